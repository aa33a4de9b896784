/*
 * Contract for a Bluetooth server: one listener gets its events, it sends bytes to a client, and
 * it starts and stops.
 */
package com.dalridor.bluetooth;

import com.dalridor.bluetooth.interfaces.BluetoothServerListener;

public interface BluetoothServer {
    int STATE_STOPPED = 0;
    int STATE_LISTENING = 1;
    int STATE_CONNECTED = 2;

    void setServerListener(BluetoothServerListener listener);

    void sendToClient(byte[] msg);

    void startServer();

    void stopServer();

}
