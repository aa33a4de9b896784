/*
 * Builds a BluetoothServer on the device's default Bluetooth adapter and gives the implementation
 * four collaborators: a source of listening RFCOMM server sockets, a check that the adapter is
 * enabled, a factory for the accept and connected threads, and a logger backed by Android Log.
 * Each collaborator is an anonymous class, so the implementation reaches the adapter and the
 * threads only through interfaces.
 */
package com.dalridor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dalridor.bluetooth.interfaces.AcceptThreadListener;
import com.dalridor.bluetooth.interfaces.BluetoothAcceptSocketProvider;
import com.dalridor.bluetooth.interfaces.BluetoothStateProvider;
import com.dalridor.bluetooth.interfaces.BluetoothThreadsFabric;
import com.dalridor.bluetooth.interfaces.ConnectedThreadListener;
import com.dalridor.bluetooth.interfaces.ConnectionStateProvider;
import com.dalridor.bluetooth.threads.AcceptThread;
import com.dalridor.bluetooth.threads.ConnectedThread;

import java.io.IOException;
import java.util.UUID;

public class BluetoothServerProvider {

    /**
     * Every call builds a new server with new collaborators and caches nothing, so callers must
     * keep the returned instance to stop that same server later.
     */
    public static BluetoothServer getBluetoothServer(BluetoothSettings settings) {
        return new BluetoothServerImpl(settings,
                new BluetoothAcceptSocketProvider() {
                    @Override
                    @NonNull
                    public BluetoothServerSocket getSocketUsingRfcommWithServiceRecord
                            (String name, UUID uuid) throws IOException {
                        // Opens a listening socket whose service discovery record advertises the
                        // given name and UUID. An IOException from the adapter is passed on to the
                        // caller.
                        return BluetoothAdapter.getDefaultAdapter().
                                listenUsingInsecureRfcommWithServiceRecord(name, uuid);
                    }
                },
                new BluetoothStateProvider() {
                    @Override
                    public boolean isEnabled() {
                        // The adapter is asked on every call, so the result follows the adapter's
                        // current on or off state.
                        return BluetoothAdapter.getDefaultAdapter().isEnabled();
                    }
                },
                new BluetoothThreadsFabric() {
                    @Override
                    public AcceptThread getAcceptThread(BluetoothSettings settings,
                                                        BluetoothAcceptSocketProvider socketProvider,
                                                        AcceptThreadListener listener,
                                                        ConnectionStateProvider connectionProvider) {
                        return new AcceptThread(settings, socketProvider, listener, connectionProvider);
                    }

                    @Override
                    public ConnectedThread getConnectedThread(BluetoothSocket socket, ConnectedThreadListener listener,
                                                              ConnectionStateProvider connectionProvider) {
                        return new ConnectedThread(socket, listener, connectionProvider);
                    }
                },
                new Logger() {
                    @Override
                    public void logError(String errorMsg) {
                        // Errors and debug messages both use the tag "Rtg_Server", which is the
                        // shared TAG followed by "Server".
                        Log.e(TAG + "Server", errorMsg);
                    }

                    @Override
                    public void logMessage(String msg) {
                        Log.d(TAG + "Server", msg);
                    }
                });
    }
}
