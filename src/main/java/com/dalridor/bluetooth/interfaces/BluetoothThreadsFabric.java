/*
 * Factory that creates the accept and connected thread objects. The version in
 * BluetoothServerProvider passes every argument unchanged to the matching constructor, so another
 * implementation can return different thread instances.
 */
package com.dalridor.bluetooth.interfaces;

import android.bluetooth.BluetoothSocket;

import com.dalridor.bluetooth.BluetoothSettings;
import com.dalridor.bluetooth.threads.AcceptThread;
import com.dalridor.bluetooth.threads.ConnectedThread;

public interface BluetoothThreadsFabric {
    AcceptThread getAcceptThread(BluetoothSettings settings, BluetoothAcceptSocketProvider socketProvider
            , AcceptThreadListener listener, ConnectionStateProvider connectionProvider);

    ConnectedThread getConnectedThread(BluetoothSocket socket, ConnectedThreadListener listener,
                                       ConnectionStateProvider connectionProvider);
}
