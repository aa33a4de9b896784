/*
 * Callbacks that receive either the bytes read or an error from a connected thread.
 */
package com.dalridor.bluetooth.interfaces;

public interface ConnectedThreadListener {

    void onBytesReceivedFromBluetooth(byte[] msg);

    void onConnectedThreadError(Throwable e);
}
