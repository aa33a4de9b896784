/*
 * Keeps one worker thread per phase: listen() asks the fabric for an AcceptThread,
 * onClientAccepted swaps it for a ConnectedThread, and onConnectedThreadError swaps back. The
 * synchronized methods change the threads and the state together, while the workers poll the
 * volatile state through provideConnectionState to decide when to end their loops. setState and
 * reportError funnel every notification through the logger and then the current listener.
 */
package com.dalridor.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.dalridor.bluetooth.exceptions.GettingSocketException;
import com.dalridor.bluetooth.exceptions.SendingDataException;
import com.dalridor.bluetooth.interfaces.AcceptThreadListener;
import com.dalridor.bluetooth.interfaces.BluetoothAcceptSocketProvider;
import com.dalridor.bluetooth.interfaces.BluetoothServerListener;
import com.dalridor.bluetooth.interfaces.BluetoothStateProvider;
import com.dalridor.bluetooth.interfaces.BluetoothThreadsFabric;
import com.dalridor.bluetooth.interfaces.ConnectedThreadListener;
import com.dalridor.bluetooth.interfaces.ConnectionStateProvider;
import com.dalridor.bluetooth.threads.AcceptThread;
import com.dalridor.bluetooth.threads.ConnectedThread;

import java.io.IOException;

/**
 * One client at a time: LISTENING until a client is accepted, then CONNECTED. A lost connection
 * is reported through onError and the server listens again; stopServer closes all and reports
 * STOPPED. Listener calls come from the server's threads, except those of startServer, stopServer and
 * sendToClient, which come on the caller's thread.
 */
class BluetoothServerImpl implements BluetoothServer, AcceptThreadListener,
        ConnectedThreadListener, ConnectionStateProvider {
    private final BluetoothSettings mSettings;
    private final BluetoothAcceptSocketProvider mSocketProvider;
    private final BluetoothStateProvider mStateProvider;
    private final BluetoothThreadsFabric mThreadsFabric;
    private final Logger mLogger;
    /**
     * Volatile so worker threads see the latest listener without the lock. Each use copies it to a
     * local first, so a concurrent setServerListener(null) cannot cause a call on null.
     */
    private volatile BluetoothServerListener mListener;
    /**
     * Written only under the lock, through setState, but read without the lock by
     * provideConnectionState.
     */
    private volatile int mState = STATE_STOPPED;
    private AcceptThread mAcceptThread;
    private ConnectedThread mConnectedThread;

    BluetoothServerImpl(BluetoothSettings settings, BluetoothAcceptSocketProvider socketProvider,
                        BluetoothStateProvider stateProvider, BluetoothThreadsFabric threadsFabric,
                        Logger logger) {
        mSettings = settings;
        mSocketProvider = socketProvider;
        mStateProvider = stateProvider;
        mThreadsFabric = threadsFabric;
        mLogger = logger;
    }

    @Override
    public void setServerListener(BluetoothServerListener listener) {
        mListener = listener;
    }

    @Override
    public void sendToClient(byte[] msg) {
        ConnectedThread connectedThread;
        synchronized (this) {
            // The thread is taken under the lock but written to outside it, so a slow write does
            // not hold up state changes. If the link drops in between, write throws and the error
            // is reported.
            connectedThread = mState == STATE_CONNECTED ? mConnectedThread : null;
        }
        if (connectedThread == null) {
            reportError(new SendingDataException("No client is connected"));
            return;
        }
        try {
            connectedThread.write(msg);
        } catch (SendingDataException e) {
            reportError(e);
        }
    }

    @Override
    public synchronized void startServer() {
        if (!mStateProvider.isEnabled()) {
            reportError(new GettingSocketException("Bluetooth is disabled"));
            return;
        }
        // listen cancels any running threads first, so a second startServer restarts listening
        // instead of adding a second accept thread.
        listen();
    }

    @Override
    public synchronized void stopServer() {
        cancelThreads();
        setState(STATE_STOPPED);
    }

    @Override
    public synchronized void onClientAccepted(BluetoothSocket socket) {
        // A socket that arrives after stopServer, or once a client is already connected, is closed
        // and ignored.
        if (mState != STATE_LISTENING) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // the server was stopped meanwhile; the client is dropped either way
            }
            return;
        }
        // The accept thread ends by itself once the state is CONNECTED.
        mAcceptThread = null;
        // CONNECTED is set before the thread starts because ConnectedThread reads only while the
        // state is CONNECTED; started earlier, it could see LISTENING and exit at once.
        mConnectedThread = mThreadsFabric.getConnectedThread(socket, this, this);
        setState(STATE_CONNECTED);
        mConnectedThread.start();
    }

    @Override
    public synchronized void onAcceptThreadError(Throwable e) {
        reportError(e);
        // Only a failure while listening stops the server. A late accept error after a client was
        // taken, or after stopServer, is reported but changes no state.
        if (mState == STATE_LISTENING) {
            cancelThreads();
            setState(STATE_STOPPED);
        }
    }

    @Override
    public void onBytesReceivedFromBluetooth(byte[] msg) {
        BluetoothServerListener listener = mListener;
        if (listener != null) {
            listener.onBytesReceived(msg);
        }
    }

    @Override
    public synchronized void onConnectedThreadError(Throwable e) {
        reportError(e);
        if (mState == STATE_CONNECTED) {
            listen();
        }
    }

    @Override
    public int provideConnectionState() {
        return mState;
    }

    private void listen() {
        cancelThreads();
        mAcceptThread = mThreadsFabric.getAcceptThread(mSettings, mSocketProvider, this, this);
        // Set before start: coming from CONNECTED, a thread started first could read CONNECTED and
        // leave its loop before accepting anyone.
        setState(STATE_LISTENING);
        mAcceptThread.start();
    }

    private void cancelThreads() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private void setState(int state) {
        if (mState == state) {
            return;
        }
        mState = state;
        mLogger.logMessage("State: " + BluetoothStateToString.getState(state));
        BluetoothServerListener listener = mListener;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    private void reportError(Throwable e) {
        // onError runs on the reporting thread, and for startServer and the thread callbacks it
        // runs while the server's lock is held.
        mLogger.logError(e.getMessage());
        BluetoothServerListener listener = mListener;
        if (listener != null) {
            listener.onError(e);
        }
    }
}
