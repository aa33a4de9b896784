/*
 * Bound to one accepted socket: the constructor opens both streams, and run() reads up to 1024
 * bytes at a time and forwards each chunk until it is canceled, the state leaves CONNECTED, or a
 * read fails. write() is called from other threads and flushes each message. Each failure becomes
 * a single onConnectedThreadError, which is suppressed after cancel for read failures.
 */
package com.dalridor.bluetooth.threads;

import android.bluetooth.BluetoothSocket;

import com.dalridor.bluetooth.BluetoothServer;
import com.dalridor.bluetooth.exceptions.SendingDataException;
import com.dalridor.bluetooth.exceptions.StreamInitializeException;
import com.dalridor.bluetooth.exceptions.StreamReadingException;
import com.dalridor.bluetooth.interfaces.ConnectedThreadListener;
import com.dalridor.bluetooth.interfaces.ConnectionStateProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Serves one accepted client: reads its bytes while the connection state is CONNECTED and writes
 * what the server sends. A client that hangs up ends the thread with a StreamReadingException.
 */
public class ConnectedThread extends Thread {
    private static final int BUFFER_SIZE = 1024;

    private final BluetoothSocket mSocket;
    private final ConnectedThreadListener mListener;
    private final ConnectionStateProvider mConnectionProvider;
    private InputStream mInStream;
    private OutputStream mOutStream;
    /**
     * Holds the text of a stream-opening failure so run() and write() can report it; it stays null
     * when both streams opened.
     */
    private String mStreamError;
    private volatile boolean mCanceled;

    public ConnectedThread(BluetoothSocket socket, ConnectedThreadListener listener,
                           ConnectionStateProvider connectionProvider) {
        mSocket = socket;
        mListener = listener;
        mConnectionProvider = connectionProvider;
        try {
            mInStream = socket.getInputStream();
            mOutStream = socket.getOutputStream();
        } catch (IOException e) {
            // The constructor may not throw: run() reports it.
            mStreamError = "Can't open the socket's streams: " + e.getMessage();
        }
    }

    @Override
    public void run() {
        // A failure captured by the constructor surfaces here as the thread's first and only
        // event.
        if (mStreamError != null) {
            mListener.onConnectedThreadError(new StreamInitializeException(mStreamError));
            return;
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        while (!mCanceled
                && mConnectionProvider.provideConnectionState() == BluetoothServer.STATE_CONNECTED) {
            int count;
            try {
                count = mInStream.read(buffer);
            } catch (IOException e) {
                reportReadError("Reading from the client failed: " + e.getMessage());
                return;
            }
            // -1 marks the end of the stream; any count from 1 to 1024 is forwarded.
            if (count < 0) {
                reportReadError("The client closed the connection");
                return;
            }
            // A fresh array of exactly count bytes is passed, so the next read can refill the
            // buffer while the listener keeps the message; reading 3 bytes gives a 3-byte array.
            mListener.onBytesReceivedFromBluetooth(Arrays.copyOf(buffer, count));
        }
    }

    public void write(byte[] msg) throws SendingDataException {
        // mOutStream is null only when the constructor failed, so the stored message becomes the
        // exception's text.
        if (mOutStream == null) {
            throw new SendingDataException(mStreamError);
        }
        try {
            mOutStream.write(msg);
            mOutStream.flush();
        } catch (IOException e) {
            throw new SendingDataException("Sending to the client failed: " + e.getMessage());
        }
    }

    /** Closes the client's socket; the interrupt also wakes a read that closing does not. */
    public void cancel() {
        mCanceled = true;
        try {
            mSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
        interrupt();
    }

    private void reportReadError(String message) {
        // A read failure caused by cancel closing the socket is expected and is not reported, so
        // stopping the server does not restart listening through onConnectedThreadError.
        if (!mCanceled) {
            mListener.onConnectedThreadError(new StreamReadingException(message));
        }
    }
}
