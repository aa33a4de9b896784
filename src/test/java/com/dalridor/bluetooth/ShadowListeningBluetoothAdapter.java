package com.dalridor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test shadow of the Bluetooth adapter that keeps each server socket it listens with, so that a
 * test can play the other phone: connect to the server and use the socket's streams.
 */
@Implements(BluetoothAdapter.class)
public class ShadowListeningBluetoothAdapter extends ShadowBluetoothAdapter {
    private final BlockingQueue<BluetoothServerSocket> mListening = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        BluetoothServerSocket serverSocket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        mListening.add(serverSocket);
        return serverSocket;
    }

    /** Waits for the server's next listening socket and connects a remote device to it. */
    public static BluetoothSocket connectClient() throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowListeningBluetoothAdapter shadow = Shadow.extract(adapter);
        BluetoothServerSocket serverSocket = shadow.mListening.poll(2, TimeUnit.SECONDS);
        assertNotNull("the server never listened", serverSocket);
        return shadowOf(serverSocket).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
    }
}
