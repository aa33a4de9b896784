/*
 * Tests PaymentDevice end to end under Robolectric, through the SDK's singleton. Before each test
 * a payment gateway starts, a user logs in, and a newly numbered Bluetooth reader address is
 * paired and wired to a BluetoothReaderEnd, which records each command as hex and has
 * ReaderStandIn answer it. A registered DeviceStatusHandler records connection events as strings,
 * and the tests check the last event, the recorded commands and the reader's stored state.
 * Asynchronous results are captured in AtomicReference or thread-safe lists and read back with
 * await or awaitUntil. After each test the device is released if it was initialized, the handler
 * is unregistered and the gateway closes.
 */
package com.alnolix.mpos.sdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.alnolix.mpos.sdk.callbacks.DeviceSetupWithProgressCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.AudioJackReaderEnd;
import standin.BluetoothReaderEnd;
import standin.PaymentGateway;
import standin.ReaderStandIn;

import static com.alnolix.mpos.sdk.SdkTestSupport.await;
import static com.alnolix.mpos.sdk.SdkTestSupport.awaitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** PaymentDevice's jobs, from the SDK's start with a user logged in, against the reader stand-in on Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class PaymentDeviceTest {
    /**
     * Shared by every test in the class; each increment yields a new last octet, so the first
     * reader is 00:11:22:33:10:01.
     */
    private static final AtomicInteger READERS = new AtomicInteger();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run when JUnit creates the test instance, before startSdkAndReader, so
     * the device is fetched before the gateway starts and the login happens.
     */
    private final PaymentDevice device = Ingenico.getInstance().device();
    /**
     * These lists are thread-safe, because the handler and the reader end append to them from
     * whatever thread delivers the event while the test thread reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    /**
     * Each connection event becomes one string, so tests can compare whole sequences such as
     * connected, disconnected, connected.
     */
    private final DeviceStatusHandler handler = new DeviceStatusHandler() {
        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }

        @Override
        public void onError(String message) {
            events.add("error " + message);
        }
    };
    private PaymentGateway gateway;
    private ReaderStandIn reader;
    private BluetoothReaderEnd readerEnd;
    private String mac;

    @Before
    public void startSdkAndReader() throws Exception {
        gateway = SdkTestSupport.startGateway();
        SdkTestSupport.login();
        // each test brings a reader of its own, never set up before
        mac = String.format("00:11:22:33:10:%02X", READERS.incrementAndGet());
        // mac.substring(15, 17) is the last octet, so for 00:11:22:33:10:01 the serial is
        // "RP45BT001", which serialAndBatteryAreTheReaders expects.
        reader = new ReaderStandIn("RP45BT", "RP45BT0" + mac.substring(15, 17), mac);
        SdkTestSupport.pairReader(mac);
        // The lambda reads the reader field on every command, so a test that replaces reader after
        // this point is answered by its new reader.
        readerEnd = new BluetoothReaderEnd(mac, command -> {
            commands.add(hex(command));
            return reader.answer(command);
        });
        device.setDeviceType(DeviceType.RP45BT);
        // The handler is registered before any initialize or select, so the first connection event
        // is already recorded.
        device.registerConnectionStatusUpdates(handler);
    }

    @After
    public void releaseAll() throws Exception {
        // Release runs only for an initialized device, and the test waits for its ReleaseHandler
        // before the gateway closes.
        if (device.initialized()) {
            AtomicReference<Boolean> released = new AtomicReference<>();
            device.release(() -> released.set(true));
            await(released);
        }
        device.unregisterConnectionStatusUpdates(handler);
        gateway.close();
    }

    /** The app picked the reader earlier: initialize opens it. */
    private void connect() throws InterruptedException {
        // The Device is built from the configured type and this test's address, so initialize
        // opens the paired reader and needs no search.
        device.select(new Device(device.getType(), CommunicationType.Bluetooth, "Reader", mac));
        device.initialize(app);
        awaitUntil(device::connected);
    }

    @Test
    public void initializeEndsInOnConnected() throws Exception {
        connect();

        assertTrue(device.connected());
        assertEquals("connected", events.get(events.size() - 1));
        assertEquals(CommunicationType.Bluetooth, device.getActiveCommunicationType());
        assertEquals(DeviceType.RP45BT, device.getType());
        // A Bluetooth RP45BT allows swipe, chip and contactless, while the RP350x over the audio
        // jack further down allows only swipe and chip.
        assertEquals(List.of(POSEntryMode.Swipe, POSEntryMode.Chip, POSEntryMode.Contactless), device.allowedPOSEntryModes());
    }

    @Test
    @Config(shadows = AudioJackReaderEnd.PhoneOutput.class)
    public void initializeOverTheAudioJackEndsInOnConnected() throws Exception {
        // This reader has its own ReaderStandIn and is reached through the jack, not through the
        // paired Bluetooth end.
        AudioJackReaderEnd jack = new AudioJackReaderEnd(new ReaderStandIn("RP350X", "RP35000001", mac));
        jack.plugIn(app);
        try {
            device.setDeviceType(DeviceType.RP350x);
            device.initialize(app);
            // The headset-plug broadcast with state 1 announces the plugged reader, and it is sent
            // only after initialize.
            app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
            awaitUntil(device::connected);

            assertEquals("connected", events.get(events.size() - 1));
            assertEquals(CommunicationType.AudioJack, device.getActiveCommunicationType());
            assertEquals(List.of(POSEntryMode.Swipe, POSEntryMode.Chip), device.allowedPOSEntryModes());
        } finally {
            // The unplug runs in finally, so the jack is released even when an assertion fails.
            jack.unplug(app);
        }
    }

    @Test
    @Config(shadows = AudioJackReaderEnd.PhoneOutput.class)
    public void turnOnOverTheAudioJack() throws Exception {
        // The reader from setup is connected to the jack as well, and the callback stores one of
        // three outcome strings, of which only "success" passes.
        AudioJackReaderEnd jack = new AudioJackReaderEnd(reader);
        jack.plugIn(app);
        try {
            device.setDeviceType(DeviceType.RP450c);
            AtomicReference<String> result = new AtomicReference<>();
            device.turnOnDeviceViaAudioJack(app, new TurnOnDeviceCallback() {
                @Override
                public void success() {
                    result.set("success");
                }

                @Override
                public void failed(String message) {
                    result.set("failed " + message);
                }

                @Override
                public void notSupported() {
                    result.set("not supported");
                }
            });

            assertEquals("success", await(result));
        } finally {
            jack.unplug(app);
        }
    }

    @Test
    public void searchFindsTheReaderAndSelectConnectsIt() throws Exception {
        device.initialize(app);
        AtomicReference<Device> found = new AtomicReference<>();
        // Other discovered readers are ignored; only the one whose identifier matches this test's
        // address is stored.
        device.search(app, true, new SearchListener() {
            @Override
            public void onDeviceDiscovered(Device discovered) {
                if (mac.equals(discovered.getIdentifier())) {
                    found.set(discovered);
                }
            }

            @Override
            public void onDiscoveryComplete() {
            }
        });
        await(found);
        device.stopSearch();
        // Search and initialize alone leave the device unconnected; only the select below opens
        // the found reader.
        assertFalse(device.connected());

        device.select(found.get());
        awaitUntil(device::connected);

        assertTrue(device.connected());
        assertEquals("connected", events.get(events.size() - 1));
    }

    @Test
    public void selectWhileConnectedMovesToTheChosenReader() throws Exception {
        connect();
        // The second address comes from the same counter, so it never collides with a reader from
        // another test, and it is marked bonded before select.
        String otherMac = String.format("00:11:22:33:10:%02X", READERS.incrementAndGet());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(otherMac)).setBondState(BluetoothDevice.BOND_BONDED);
        ShadowBluetoothDevice.reset(); // Robolectric hands every device the same socket: a new one for the other reader
        new BluetoothReaderEnd(otherMac, new ReaderStandIn("RP45BT", "RP45BTOTHER", otherMac));

        device.select(new Device(DeviceType.RP45BT, CommunicationType.Bluetooth, "Other", otherMac));
        // Three events show that the first reader was disconnected before the chosen one
        // connected.
        awaitUntil(() -> events.size() == 3);
        assertEquals(List.of("connected", "disconnected", "connected"), events);

        AtomicReference<String> serial = new AtomicReference<>();
        device.getDeviceSerialNumber((status, serialNumber) -> serial.set(serialNumber));
        // The serial of the second reader proves that commands now reach the new link.
        assertEquals("RP45BTOTHER", await(serial));
    }

    @Test
    public void serialAndBatteryAreTheReaders() throws Exception {
        // The battery is set before connecting, so the level read later is the reader's own value.
        reader.setBattery(64);
        connect();

        AtomicReference<Object[]> serial = new AtomicReference<>();
        // Status and serial are stored together, so a single await provides both.
        device.getDeviceSerialNumber((status, serialNumber) -> serial.set(new Object[]{status, serialNumber}));
        assertEquals(TransactionResponseCode.SUCCESS, await(serial)[0]);
        assertEquals("RP45BT0" + mac.substring(15, 17), serial.get()[1]);

        AtomicReference<Object[]> battery = new AtomicReference<>();
        device.getBatteryLevel((status, level) -> battery.set(new Object[]{status, level}));
        assertEquals(TransactionResponseCode.SUCCESS, await(battery)[0]);
        assertEquals(64, battery.get()[1]);
    }

    @Test
    public void beepAndIdleShutdownReachTheReader() throws Exception {
        connect();

        AtomicReference<Integer> beep = new AtomicReference<>();
        device.configureBeep(false, true, beep::set);
        assertEquals(TransactionResponseCode.SUCCESS, (int) await(beep));
        // the reader's flags turn sounds off: the error beep (08) and the card prompt (02)
        assertEquals(0x0A, reader.getBeepSettings());

        AtomicReference<Integer> timeout = new AtomicReference<>();
        device.configureIdleShutdownTimeout(30, timeout::set);
        assertEquals(TransactionResponseCode.SUCCESS, (int) await(timeout));
        // 1E is 30, the idle timeout in seconds that was just requested.
        assertTrue(commands.contains("FF880401011E00"));
    }

    @Test
    public void setupLoadsTheProcessorProfile() throws Exception {
        connect();
        // A reader that has not been set up yet reports that setup is required right after it
        // connects.
        assertTrue(device.isSetupRequired());

        List<Integer> progress = new CopyOnWriteArrayList<>();
        AtomicReference<Integer> done = new AtomicReference<>();
        device.setup(new DeviceSetupWithProgressCallback() {
            @Override
            public void setupProgress(int sent, int remaining) {
                // Only the remaining count is recorded; a last value of 0 and more than five steps
                // show that the whole profile was sent step by step.
                progress.add(remaining);
            }

            @Override
            public void done(Integer statusCode) {
                done.set(statusCode);
            }
        });

        assertEquals(TransactionResponseCode.SUCCESS, (int) await(done));
        assertEquals(0, (int) progress.get(progress.size() - 1));
        assertTrue(progress.size() > 5);
        // Both AIDs and both public keys have to be stored in the reader, and the AIDs in its
        // contact and contactless lists alike.
        assertEquals(List.of("A0000000031010", "A0000000041010"), reader.getAids());
        assertEquals(List.of("A0000000031010", "A0000000041010"), reader.getContactlessAids());
        assertEquals(List.of("A00000000392", "A000000004EF"), reader.getPublicKeys());
        assertFalse(device.isSetupRequired());
        AtomicReference<Boolean> check = new AtomicReference<>();
        // checkDeviceSetup asks the reader, and it has to agree with isSetupRequired.
        device.checkDeviceSetup((status, required) -> check.set(required));
        assertFalse(await(check));
    }

    @Test
    public void setupOfAReaderWithoutContactlessLoadsItsContactPart() throws Exception {
        // Replacing the field after setup works because the reader end's lambda reads reader at
        // call time; the MOBY3000 gets only contact AIDs.
        reader = new ReaderStandIn("MOBY3000", "MOBY3000001", mac);
        device.setDeviceType(DeviceType.MOBY3000);
        connect();

        AtomicReference<Integer> done = new AtomicReference<>();
        device.setup(done::set);

        assertEquals(TransactionResponseCode.SUCCESS, (int) await(done));
        assertEquals(List.of("A0000000031010", "A0000000041010"), reader.getAids());
        assertTrue(reader.getContactlessAids().isEmpty());
        assertFalse(device.isSetupRequired());
    }

    @Test
    public void setupWithoutSessionFailsOnceAndLoadsNothing() throws Exception {
        connect();
        AtomicReference<Integer> logoff = new AtomicReference<>();
        // Logging off ends the session before setup runs.
        Ingenico.getInstance().user().logOff(logoff::set);
        await(logoff);

        List<Integer> results = new CopyOnWriteArrayList<>();
        device.setup(results::add);
        awaitUntil(() -> !results.isEmpty());
        // Running whatever is queued on the main looper lets any second result arrive before the
        // list is checked for exactly one.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(TransactionResponseCode.ERROR_SESSION_EXPIRED), results);
        assertTrue(reader.getAids().isEmpty());
        assertTrue(device.isSetupRequired());
    }

    @Test
    public void firmwareUpdateDownloadsAndReachesTheReader() throws Exception {
        byte[] firmware = new byte[10000];
        // A fixed seed gives the same 10000 bytes on every run, and the gateway offers them as
        // version 2.0.0.
        new java.util.Random(7).nextBytes(firmware);
        gateway.setFirmware("2.0.0", "Stand-in reader firmware", firmware);
        connect();

        AtomicReference<Boolean> required = new AtomicReference<>();
        device.checkFirmwareUpdate((status, updateRequired, info) -> required.set(updateRequired));
        assertTrue(await(required));

        List<String> progress = new CopyOnWriteArrayList<>();
        AtomicReference<Integer> done = new AtomicReference<>();
        device.updateFirmware(new UpdateFirmwareCallback() {
            @Override
            public void downloadProgress(Long current, Long total) {
                progress.add("download " + current + "/" + total);
            }

            @Override
            public void updateProgress(Integer current, Integer total) {
                progress.add("update " + current + "/" + total);
            }

            @Override
            public void done(Integer statusCode) {
                done.set(statusCode);
            }
        });

        assertEquals(TransactionResponseCode.SUCCESS, (int) await(done));
        // The download has to reach its full size, and the last progress report has to come from
        // the update phase.
        assertTrue(progress.toString(), progress.contains("download 10000/10000"));
        assertTrue(progress.toString(), progress.get(progress.size() - 1).startsWith("update "));
        // The reader end has to receive exactly the bytes the gateway served.
        assertArrayEquals(firmware, readerEnd.download().received());
    }

    @Test
    public void firmwareUpdateWithNothingOfferedReachesNoReader() throws Exception {
        connect();

        AtomicReference<Object[]> check = new AtomicReference<>();
        device.checkFirmwareUpdate((status, updateRequired, info) -> check.set(new Object[]{status, updateRequired}));
        assertEquals(TransactionResponseCode.SUCCESS, await(check)[0]);
        assertEquals(false, check.get()[1]);

        AtomicReference<Integer> done = new AtomicReference<>();
        device.updateFirmware(new UpdateFirmwareCallback() {
            @Override
            public void downloadProgress(Long current, Long total) {
                // With no update offered, any progress report means something was downloaded or
                // sent, and the test fails.
                fail();
            }

            @Override
            public void updateProgress(Integer current, Integer total) {
                fail();
            }

            @Override
            public void done(Integer statusCode) {
                done.set(statusCode);
            }
        });
        assertEquals(TransactionResponseCode.ERROR_NOT_FOUND, (int) await(done));
        // Null shows that no firmware transfer reached the reader.
        assertEquals(null, readerEnd.download().received());
    }

    @Test
    public void swipeReadGivesTheCardsTracks() throws Exception {
        connect();
        reader.swipeCard(new ReaderStandIn.Card("4111111111111111", "HOLDER/CARD", "3012", "201"));

        AtomicReference<Map<String, String>> card = new AtomicReference<>();
        device.readMagneticCardData((status, data) -> card.set(status == TransactionResponseCode.SUCCESS ? data : Map.of()));

        // The tracks come back as the hex of their characters; track 1 holds expiry 3012 and
        // service code 201 followed by zero padding.
        assertEquals("%B4111111111111111^HOLDER/CARD^30122010000000000?", ascii(await(card).get("Track1Data")));
        assertEquals(";4111111111111111=301220100000000?", ascii(card.get().get("Track2Data")));
    }

    @Test
    public void cardRemovalIsReported() throws Exception {
        connect();
        reader.insertCard(new ReaderStandIn.Card("4111111111111111", "HOLDER/CARD", "3012", "201"));

        AtomicReference<Integer> removed = new AtomicReference<>();
        device.waitForCardRemoval(5, removed::set);
        // The card is removed only after the removal-wait command (FF0102...) has been sent, so
        // the removal happens while that command is pending.
        awaitUntil(() -> commands.stream().anyMatch(c -> c.startsWith("FF0102")));
        reader.removeCard();

        assertEquals(TransactionResponseCode.SUCCESS, (int) await(removed));
    }

    @Test
    public void cardLeftInTheReaderIsAReaderError() throws Exception {
        // The card is never removed, and with the reader's wait set to 100 ms the removal wait
        // ends as ERROR_CARD_READER.
        reader.setWaitMillis(100);
        connect();
        reader.insertCard(new ReaderStandIn.Card("4111111111111111", "HOLDER/CARD", "3012", "201"));

        AtomicReference<Integer> removed = new AtomicReference<>();
        device.waitForCardRemoval(5, removed::set);

        assertEquals(TransactionResponseCode.ERROR_CARD_READER, (int) await(removed));
    }

    @Test
    public void releaseDisconnects() throws Exception {
        connect();

        AtomicReference<Boolean> released = new AtomicReference<>();
        device.release(() -> released.set(true));
        await(released);
        // The disconnected event can arrive after the release callback, so the test waits for it
        // on its own.
        awaitUntil(() -> events.contains("disconnected"));

        assertFalse(device.connected());
        assertFalse(device.initialized());
        assertEquals("disconnected", events.get(events.size() - 1));
    }

    @Test
    public void initializeWithNoTypeSetIsRefused() {
        try {
            // A newly created PaymentDevice has no type set, and initialize throws before doing
            // anything else.
            new PaymentDevice().initialize(app);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("DeviceType not set, see setDeviceType or setDeviceTypes", e.getMessage());
        }
    }

    @Test
    public void typeIsUnknownBeforeAReaderIsDetectedAmongSeveral() {
        // With several candidate types, getType stays UNKNOWN until a reader is detected.
        device.setDeviceTypes(List.of(DeviceType.RP450c, DeviceType.G4x));
        assertEquals(DeviceType.UNKNOWN, device.getType());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anEmptyListOfTypesIsRefused() {
        device.setDeviceTypes(List.of());
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // For a byte argument %02X prints the unsigned value, so (byte) 0xFF gives "FF".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static String ascii(String hex) {
        StringBuilder text = new StringBuilder();
        // Each pair of hex digits becomes one character, so "4142" gives "AB"; a trailing odd
        // digit is dropped.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }
}
