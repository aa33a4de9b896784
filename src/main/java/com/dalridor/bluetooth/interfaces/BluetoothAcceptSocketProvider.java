/*
 * Supplies a listening Bluetooth server socket for a service name and UUID. It must not return
 * null, so failure is reported only through IOException.
 */
package com.dalridor.bluetooth.interfaces;

import android.bluetooth.BluetoothServerSocket;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.UUID;

public interface BluetoothAcceptSocketProvider {

    @NonNull
    BluetoothServerSocket getSocketUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException;
}
