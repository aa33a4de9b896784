/*
 * Drives BluetoothServer end to end under Robolectric, with ShadowListeningBluetoothAdapter
 * playing the remote phone. Each test starts a server, connects a socket to the socket it listens
 * on, and checks the callbacks that come back. The Events listener turns every callback into an
 * entry in one of three blocking queues, because the server calls back from its own threads, and
 * next waits up to two seconds for each expected entry. start swaps in a new server and clears
 * only the state queue. The @After hook stops whatever server a test left running.
 */
package com.dalridor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.dalridor.bluetooth.exceptions.AcceptSocketException;
import com.dalridor.bluetooth.exceptions.GettingSocketException;
import com.dalridor.bluetooth.exceptions.SendingDataException;
import com.dalridor.bluetooth.exceptions.StreamReadingException;
import com.dalridor.bluetooth.interfaces.AcceptThreadListener;
import com.dalridor.bluetooth.interfaces.BluetoothAcceptSocketProvider;
import com.dalridor.bluetooth.interfaces.BluetoothServerListener;
import com.dalridor.bluetooth.interfaces.BluetoothThreadsFabric;
import com.dalridor.bluetooth.interfaces.ConnectedThreadListener;
import com.dalridor.bluetooth.interfaces.ConnectionStateProvider;
import com.dalridor.bluetooth.threads.AcceptThread;
import com.dalridor.bluetooth.threads.ConnectedThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.dalridor.bluetooth.BluetoothServer.STATE_CONNECTED;
import static com.dalridor.bluetooth.BluetoothServer.STATE_LISTENING;
import static com.dalridor.bluetooth.BluetoothServer.STATE_STOPPED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom shadow replaces the adapter so that each listening server socket is recorded and a
 * test can connect to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListeningBluetoothAdapter.class)
public class BluetoothServerTest {
    /**
     * The service name and UUID are passed unchanged to the listening call. connectClient finds
     * the socket by polling, not by these values.
     */
    private static final BluetoothSettings SETTINGS =
            new BluetoothSettings("Rtg", UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66"));

    /**
     * Shared by every server a test starts, because start registers this same listener each time.
     */
    private final Events mEvents = new Events();
    private BluetoothServer mServer;

    /**
     * Runs before each test because one test turns the adapter off and Robolectric resets state
     * between tests.
     */
    @Before
    public void enableBluetooth() {
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    @After
    public void stop() {
        if (mServer != null) {
            mServer.stopServer();
        }
    }

    @Test
    public void listensAndAClientMakesItConnected() throws Exception {
        start(BluetoothServerProvider.getBluetoothServer(SETTINGS));
        assertEquals(STATE_LISTENING, nextState());

        // The returned socket is the one the server accepts, so its shadow streams are the
        // server's own input and output.
        BluetoothSocket client = ShadowListeningBluetoothAdapter.connectClient();
        assertEquals(STATE_CONNECTED, nextState());
        assertTrue(client.isConnected());
    }

    @Test
    public void twoClientMessagesArriveInOnBytesReceived() throws Exception {
        // Bytes written to the feeder become what the server reads. Each write is expected to
        // arrive as its own onBytesReceived call, in order.
        OutputStream toServer = shadowOf(connectedClient()).getInputStreamFeeder();

        toServer.write(bytes("first"));
        assertArrayEquals(bytes("first"), next(mEvents.received));
        toServer.write(bytes("second"));
        assertArrayEquals(bytes("second"), next(mEvents.received));
    }

    @Test
    public void sendToClientReachesTheClient() throws Exception {
        BluetoothSocket client = connectedClient();

        mServer.sendToClient(bytes("receipt"));

        // "receipt" is 7 bytes in UTF-8, so readNBytes(7) takes exactly the one message the server
        // sent.
        assertArrayEquals(bytes("receipt"), shadowOf(client).getOutputStreamSink().readNBytes(7));
    }

    @Test
    public void aClientHangingUpIsReportedAndTheServerListensAgain() throws Exception {
        BluetoothSocket client = connectedClient();

        // Closing the feeder ends the server's input stream, the same as the remote side hanging
        // up.
        shadowOf(client).getInputStreamFeeder().close();

        assertTrue(next(mEvents.errors) instanceof StreamReadingException);
        // After the read failure the server is expected to close this socket and listen again,
        // without a restart, which the second connectClient confirms.
        assertEquals(STATE_LISTENING, nextState());
        assertFalse(client.isConnected());
        ShadowListeningBluetoothAdapter.connectClient();
        assertEquals(STATE_CONNECTED, nextState());
    }

    @Test
    public void stopServerDropsTheClientWithoutAnError() throws Exception {
        BluetoothSocket client = connectedClient();

        mServer.stopServer();

        assertEquals(STATE_STOPPED, nextState());
        assertFalse(client.isConnected());
        // The short wait checks that a deliberate stop is not reported through onError.
        assertNull(mEvents.errors.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void startingWithBluetoothOffReportsItAndStaysStopped() throws Exception {
        BluetoothAdapter.getDefaultAdapter().disable();

        start(BluetoothServerProvider.getBluetoothServer(SETTINGS));

        assertTrue(next(mEvents.errors) instanceof GettingSocketException);
        // Checked right after the error arrives, so it proves only that no state was queued by
        // then: with no socket the server never reaches LISTENING.
        assertTrue(mEvents.states.isEmpty());
    }

    @Test
    public void aServerSocketThatCannotBeHadOrAcceptStopsTheServer() throws Exception {
        // The first provider fails before any socket exists, giving GettingSocketException. The
        // second hands back an already closed socket, so the failure comes from accept instead. In
        // both cases the server is still expected to report LISTENING and then STOPPED.
        start(serverListeningOn((name, uuid) -> {
            throw new IOException("no RFCOMM channel");
        }));
        assertTrue(next(mEvents.errors) instanceof GettingSocketException);
        assertEquals(STATE_LISTENING, nextState());
        assertEquals(STATE_STOPPED, nextState());

        // start stops the first server and clears its states, so the two assertions below see only
        // the second server.
        start(serverListeningOn((name, uuid) -> {
            BluetoothServerSocket closed = BluetoothAdapter.getDefaultAdapter()
                    .listenUsingInsecureRfcommWithServiceRecord(name, uuid);
            closed.close();
            return closed;
        }));
        assertTrue(next(mEvents.errors) instanceof AcceptSocketException);
        assertEquals(STATE_LISTENING, nextState());
        assertEquals(STATE_STOPPED, nextState());
    }

    @Test
    public void sendingWithoutAClientOrToAClosedClientReportsSendingDataException() throws Exception {
        start(BluetoothServerProvider.getBluetoothServer(SETTINGS));
        assertEquals(STATE_LISTENING, nextState());
        // With no client connected the send fails and is reported as an error, not thrown.
        mServer.sendToClient(bytes("lost"));
        assertTrue(next(mEvents.errors) instanceof SendingDataException);

        BluetoothSocket client = ShadowListeningBluetoothAdapter.connectClient();
        assertEquals(STATE_CONNECTED, nextState());
        // Closing the sink makes the server's write fail. The final check shows a failed send
        // leaves the connection state unchanged.
        shadowOf(client).getOutputStreamSink().close();
        mServer.sendToClient(bytes("lost"));
        assertTrue(next(mEvents.errors) instanceof SendingDataException);
        assertTrue(mEvents.states.isEmpty());
    }

    /**
     * Stops the old server first and clears its queued states so a late STOPPED cannot be mistaken
     * for the new server's state. The listener is set before startServer so the first LISTENING is
     * not lost.
     */
    private void start(BluetoothServer server) {
        if (mServer != null) {
            mServer.stopServer();
            mEvents.states.clear();
        }
        mServer = server;
        mServer.setServerListener(mEvents);
        mServer.startServer();
    }

    private BluetoothSocket connectedClient() throws InterruptedException {
        start(BluetoothServerProvider.getBluetoothServer(SETTINGS));
        // connectClient runs before LISTENING is checked. That works because states are queued and
        // connectClient itself waits up to 2 s for the listening socket.
        BluetoothSocket client = ShadowListeningBluetoothAdapter.connectClient();
        assertEquals(STATE_LISTENING, nextState());
        assertEquals(STATE_CONNECTED, nextState());
        return client;
    }

    /** The server as the provider builds it, but on the given socket source. */
    private static BluetoothServer serverListeningOn(BluetoothAcceptSocketProvider socketProvider) {
        // The connection state provider always answers true. The fabric builds the real threads
        // and the logger discards everything, so only the socket source differs from the normal
        // server.
        return new BluetoothServerImpl(SETTINGS, socketProvider, () -> true,
                new BluetoothThreadsFabric() {
                    @Override
                    public AcceptThread getAcceptThread(BluetoothSettings settings,
                                                        BluetoothAcceptSocketProvider provider,
                                                        AcceptThreadListener listener,
                                                        ConnectionStateProvider connectionProvider) {
                        return new AcceptThread(settings, provider, listener, connectionProvider);
                    }

                    @Override
                    public ConnectedThread getConnectedThread(BluetoothSocket socket,
                                                              ConnectedThreadListener listener,
                                                              ConnectionStateProvider connectionProvider) {
                        return new ConnectedThread(socket, listener, connectionProvider);
                    }
                },
                new Logger() {
                    @Override
                    public void logError(String error) {
                    }

                    @Override
                    public void logMessage(String msg) {
                    }
                });
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private int nextState() throws InterruptedException {
        return next(mEvents.states);
    }

    /**
     * Fails the test with a message instead of returning null when nothing arrives within 2 s.
     */
    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(2, TimeUnit.SECONDS);
        assertNotNull("nothing came within 2 s", item);
        return item;
    }

    /**
     * Callbacks come from server threads, so every event goes into a thread-safe queue that the
     * test thread polls.
     */
    private static class Events implements BluetoothServerListener {
        final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();

        @Override
        public void onBytesReceived(byte[] msg) {
            received.add(msg);
        }

        @Override
        public void onError(Throwable e) {
            errors.add(e);
        }

        @Override
        public void onStateChanged(int state) {
            states.add(state);
        }
    }
}
