/*
 * Reports whether Bluetooth is on. The provider class checks the default adapter on each call.
 */
package com.dalridor.bluetooth.interfaces;

public interface BluetoothStateProvider {
    boolean isEnabled();
}
