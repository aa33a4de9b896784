/*
 * Callbacks that receive either an accepted client socket or a Throwable error.
 */
package com.dalridor.bluetooth.interfaces;

import android.bluetooth.BluetoothSocket;

public interface AcceptThreadListener {

    void onClientAccepted(BluetoothSocket socket);

    void onAcceptThreadError(Throwable e);
}
