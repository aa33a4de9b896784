/*
 * Maps a BluetoothServer state constant to its constant name for use in logs.
 */
package com.dalridor.bluetooth;

public class BluetoothStateToString {

    public static String getState(int state) {
        switch (state) {
            case BluetoothServer.STATE_STOPPED:
                return "STATE_STOPPED";
            case BluetoothServer.STATE_LISTENING:
                return "STATE_LISTENING";
            case BluetoothServer.STATE_CONNECTED:
                return "STATE_CONNECTED";
        }
        // Any value other than 0, 1 or 2, for example -1, falls through to UNDEFINED.
        return "UNDEFINED";
    }
}
