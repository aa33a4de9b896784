/*
 * Shows a Bluetooth server, built from settings holding a name and a service UUID, that receives
 * bytes from a client and sends bytes back. ShadowListeningBluetoothAdapter stands in for the
 * adapter, and connectClient hands the test the client's socket. Bytes written to that socket's
 * input-stream feeder are what the server reads, and the output-stream sink holds what the server
 * writes. The listener puts each received message on a queue, which the test polls with a timeout.
 */
package examples;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.dalridor.bluetooth.BluetoothServer;
import com.dalridor.bluetooth.BluetoothServerProvider;
import com.dalridor.bluetooth.BluetoothSettings;
import com.dalridor.bluetooth.ShadowListeningBluetoothAdapter;
import com.dalridor.bluetooth.interfaces.BluetoothServerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A Bluetooth server that takes one phone, hears "hello" from it and answers "hi". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListeningBluetoothAdapter.class)
public class BluetoothServerExample {

    @Test
    public void serveOnePhone() throws Exception {
        // The adapter is enabled before the server is created and started.
        BluetoothAdapter.getDefaultAdapter().enable();
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();

        BluetoothServer server = BluetoothServerProvider.getBluetoothServer(
                new BluetoothSettings("Passenger screen", UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66")));
        server.setServerListener(new BluetoothServerListener() {
            @Override
            public void onBytesReceived(byte[] msg) {
                // Each call becomes one queue entry, decoded as UTF-8 on its own, so bytes
                // delivered in two calls would show up as two strings.
                heard.add(new String(msg, StandardCharsets.UTF_8));
            }

            @Override
            public void onError(Throwable e) {
                System.out.println("Bluetooth server error: " + e.getMessage());
            }

            @Override
            public void onStateChanged(int state) {
                System.out.println("Bluetooth server state: " + state);
            }
        });
        server.startServer();

        // The other phone connects and talks (played here through Robolectric's socket shadows).
        BluetoothSocket phone = ShadowListeningBluetoothAdapter.connectClient();
        // Writing to the client socket's feeder is how "hello" reaches the server.
        shadowOf(phone).getInputStreamFeeder().write("hello".getBytes(StandardCharsets.UTF_8));

        // If nothing is heard within two seconds, poll returns null and this equality fails.
        assertEquals("hello", heard.poll(2, TimeUnit.SECONDS));
        server.sendToClient("hi".getBytes(StandardCharsets.UTF_8));
        // readNBytes(2) takes exactly the two bytes of "hi" that the server wrote to the client
        // socket.
        assertEquals("hi", new String(shadowOf(phone).getOutputStreamSink().readNBytes(2), StandardCharsets.UTF_8));

        server.stopServer();
    }
}
