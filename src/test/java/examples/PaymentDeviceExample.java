/*
 * Drives the payment SDK end to end against a local gateway and a reader reached through
 * Robolectric's Bluetooth shadows. The test marks one address as a bonded device and gives it
 * reader behaviour. It then logs in, lets a search pick the reader, runs setup if the reader asks
 * for it, reads one swipe and releases the device. Each SDK call answers through a callback that
 * fills an AtomicReference, and waitFor idles the main looper until that reference is set.
 */
package examples;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.PaymentDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.BluetoothReaderEnd;
import standin.PaymentGateway;
import standin.ReaderStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A merchant's app finds its Bluetooth card reader, connects it, loads the processor profile into it and reads a swiped card. */
@RunWith(RobolectricTestRunner.class)
public class PaymentDeviceExample {

    @Test
    public void connectSetUpAndSwipe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stand-ins: the gateway, and a reader paired with the phone over Bluetooth.
        ReaderStandIn reader = new ReaderStandIn("RP45BT", "RP45BT0042", "00:11:22:33:44:42");
        // Granting BLUETOOTH_CONNECT lets the SDK open the reader's connection on Android versions
        // that require that permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter.getRemoteDevice("00:11:22:33:44:42")).setBondState(BluetoothDevice.BOND_BONDED);
        // Setting both the device's bond state and the adapter's bonded set makes the reader look
        // paired whichever way the code asks.
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:42")));
        // The object is not kept; only what its constructor does with the address matters.
        new BluetoothReaderEnd("00:11:22:33:44:42", reader);
        // Try-with-resources closes the gateway when the test ends, even after a failed assertion.
        try (PaymentGateway gateway = new PaymentGateway(0)) {
            gateway.addUser("merchant@example.com", "secret", "Mary", "Merchant");
            Ingenico sdk = Ingenico.getInstance();
            sdk.initialize(app, gateway.url());
            AtomicReference<Integer> login = new AtomicReference<>();
            sdk.user().login("merchant@example.com", "secret", (status, profile) -> login.set(status));
            // The login status is never checked; if no answer comes within 5 s the test simply
            // goes on.
            waitFor(() -> login.get() != null);

            // Pick the reader type, start the reader manager, and connect the first reader that the search finds.
            PaymentDevice device = sdk.device();
            device.setDeviceType(DeviceType.RP45BT);
            device.registerConnectionStatusUpdates(new DeviceStatusHandler() {
                @Override
                public void onConnected() {
                    System.out.println("Reader connected");
                }

                @Override
                public void onDisconnected() {
                    System.out.println("Reader disconnected");
                }

                @Override
                public void onError(String message) {
                    System.out.println("Reader error: " + message);
                }
            });
            device.initialize(app);
            device.search(app, new SearchListener() {
                @Override
                public void onDeviceDiscovered(Device found) {
                    // The first reader reported stops the search and is selected at once.
                    device.stopSearch();
                    device.select(found);
                }

                @Override
                public void onDiscoveryComplete() {
                }
            });
            waitFor(device::connected);

            // A fresh reader needs the processor profile (AIDs, CA keys, DOLs) before it takes cards.
            if (device.isSetupRequired()) {
                AtomicReference<Integer> setup = new AtomicReference<>();
                // The setup callback's status lands in the reference, and the test requires it to
                // be 0.
                device.setup(setup::set);
                waitFor(() -> setup.get() != null);
                assertEquals(0, (int) setup.get());
            }

            // Read a swiped card outside a payment.
            reader.swipeCard(new ReaderStandIn.Card("4111111111111111", "HOLDER/CARD", "3012", "201"));
            AtomicReference<Map<String, String>> card = new AtomicReference<>();
            // The swipe is queued on the reader before the read is asked for; the read's status is
            // ignored and only its map is kept.
            device.readMagneticCardData((status, data) -> card.set(data));
            waitFor(() -> card.get() != null);
            // Only the field names are printed, not the card data.
            System.out.println("Swiped: " + card.get().keySet());

            AtomicReference<Boolean> released = new AtomicReference<>();
            device.release(() -> released.set(true));
            waitFor(() -> released.get() != null);
        }
    }

    /** The SDK answers on the main thread: run it until the answer is in (5 s at most). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop ends as soon as done is true or 5 s have passed; a timeout returns quietly, so
        // only the caller's next step notices.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Idling runs every task already posted to the main looper, where the callbacks fire;
            // the short sleep gives other threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }
}
