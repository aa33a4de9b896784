/*
 * Talks to a card reader through the reader API's DeviceManager directly, with no payment SDK or
 * gateway. A Bluetooth address is marked bonded and given reader behaviour. The device is named to
 * the configuration manager instead of being searched for, and initialize connects it. The
 * connect, disconnect and response callbacks feed one queue, and next takes events from it in
 * arrival order while idling the main looper, so each step asserts on the event it caused.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BluetoothReaderEnd;
import standin.ReaderStandIn;

/** An app connects to an RP750x card reader over Bluetooth, reads its battery and takes a card swipe. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReaderApiExample {

    /**
     * Holds strings for connect and disconnect and maps for reader responses; both handlers add to
     * it and only next reads it.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Test
    public void connectReadBatteryAndSwipe() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The reader (played by the stand-in) at its Bluetooth address.
        String readerAddress = "00:11:22:33:44:55";
        ReaderStandIn reader = new ReaderStandIn("RP750X", "SN0042", readerAddress);
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(readerAddress)).setBondState(BluetoothDevice.BOND_BONDED);
        new BluetoothReaderEnd(readerAddress, reader);

        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);
        // Activating the device with its type, link and address up front lets initialize connect
        // to it without a search.
        manager.getConfigurationManager().activateDevice(
                new Device(DeviceType.RP750x, CommunicationType.Bluetooth, "RP750X", readerAddress));
        manager.initialize(context, new DeviceStatusHandler() {
            @Override public void onConnected() { events.add("connected"); }
            @Override public void onDisconnected() { events.add("disconnected"); }
            @Override public void onError(String message) { System.out.println("Reader error: " + message); }
        });
        // The connection must be the first event; any other one fails here.
        assertEquals("connected", next());

        DeviceResponseHandler handler = new DeviceResponseHandler() {
            @Override public void onResponse(Map<Parameter, Object> response) { events.add(response); }
            @Override public void onProgress(ProgressMessage message, String info) { System.out.println(message); }
        };
        manager.getBatteryStatus(handler);
        System.out.println("Battery: " + ((Map<?, ?>) next()).get(Parameter.BatteryLevel) + " %");

        // The swipe wait is armed before the card is swiped, so the swipe's response is the next
        // event.
        manager.getTransactionManager().waitForMagneticCardSwipe(handler);
        reader.swipeCard(new ReaderStandIn.Card("4761739001010010", "DOE/JANE", "2712", "201"));
        Map<?, ?> card = (Map<?, ?>) next();
        System.out.println("Card " + card.get(Parameter.RedactedCardNumber) + " of " + card.get(Parameter.CardHolderName));
        // The redacted form keeps the first six and last four digits: 4761739001010010 becomes
        // 476173, six stars, then 0010.
        assertEquals("476173******0010", card.get(Parameter.RedactedCardNumber));

        manager.release();
        // After release, the next event must be the disconnect.
        assertEquals("disconnected", next());
    }

    /** The next reader event; the app's main thread runs meanwhile. */
    private Object next() throws InterruptedException {
        // Each pass idles the looper, then waits up to 10 ms for an event, until 5 s have passed.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Object event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        // Unlike the waitFor helpers in the other examples, running out of time throws here.
        throw new AssertionError("no reader event within 5 s");
    }
}
