/*
 * Callbacks for bytes received, errors, and integer state changes coming from a server.
 */
package com.dalridor.bluetooth.interfaces;

public interface BluetoothServerListener {

    void onBytesReceived(byte[] msg);

    void onError(Throwable e);

    void onStateChanged(int state);

}
