/*
 * Gets a server socket from the provider, then loops on accept() and hands each socket to the
 * listener. The loop ends when the thread is canceled or the state provider reports CONNECTED. A
 * failure ends the thread with one onAcceptThreadError unless cancel came first, and finally
 * closes the server socket on every exit from the loop.
 */
package com.dalridor.bluetooth.threads;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.dalridor.bluetooth.BluetoothServer;
import com.dalridor.bluetooth.BluetoothSettings;
import com.dalridor.bluetooth.exceptions.AcceptSocketException;
import com.dalridor.bluetooth.exceptions.GettingSocketException;
import com.dalridor.bluetooth.interfaces.AcceptThreadListener;
import com.dalridor.bluetooth.interfaces.BluetoothAcceptSocketProvider;
import com.dalridor.bluetooth.interfaces.ConnectionStateProvider;

import java.io.IOException;

/**
 * Opens the RFCOMM server socket named by the settings and waits for a client. It stops once the
 * connection state turns CONNECTED (the listener has taken the client) and closes the server socket.
 */
public class AcceptThread extends Thread {
    private final BluetoothSettings mSettings;
    private final BluetoothAcceptSocketProvider mSocketProvider;
    private final AcceptThreadListener mListener;
    private final ConnectionStateProvider mConnectionProvider;
    /**
     * Volatile because cancel() on another thread closes the socket that run() opened. It stays
     * null until the provider returns one.
     */
    private volatile BluetoothServerSocket mServerSocket;
    /**
     * Set by cancel before closing, so the IOException that the close causes in accept() is
     * treated as a cancel and not reported.
     */
    private volatile boolean mCanceled;

    public AcceptThread(BluetoothSettings settings, BluetoothAcceptSocketProvider socketProvider,
                        AcceptThreadListener listener, ConnectionStateProvider connectionProvider) {
        mSettings = settings;
        mSocketProvider = socketProvider;
        mListener = listener;
        mConnectionProvider = connectionProvider;
    }

    @Override
    public void run() {
        try {
            mServerSocket = mSocketProvider.getSocketUsingRfcommWithServiceRecord(
                    mSettings.getServerName(), mSettings.getServerId());
        } catch (IOException e) {
            if (!mCanceled) {
                mListener.onAcceptThreadError(new GettingSocketException(
                        "Can't listen on RFCOMM: " + e.getMessage()));
            }
            return;
        }
        try {
            // The state is rechecked after each accept. onClientAccepted sets CONNECTED before
            // returning, so the loop ends right after handing over a client; a null socket just
            // loops again.
            while (!mCanceled
                    && mConnectionProvider.provideConnectionState() != BluetoothServer.STATE_CONNECTED) {
                BluetoothSocket socket;
                try {
                    socket = mServerSocket.accept();
                } catch (IOException e) {
                    if (!mCanceled) {
                        mListener.onAcceptThreadError(new AcceptSocketException(
                                "Accepting a client failed: " + e.getMessage()));
                    }
                    return;
                }
                if (socket != null) {
                    mListener.onClientAccepted(socket);
                }
            }
        } finally {
            closeServerSocket();
        }
    }

    /** Ends the wait for a client. The interrupt also wakes an accept() that closing does not. */
    public void cancel() {
        mCanceled = true;
        closeServerSocket();
        interrupt();
    }

    private void closeServerSocket() {
        // Reads the volatile field once, so cancel and finally may both close the same socket; an
        // IOException from the second close is swallowed.
        BluetoothServerSocket serverSocket = mServerSocket;
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // already closed or never opened: nothing to release
        }
    }
}
