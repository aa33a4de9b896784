/*
 * Checks the Bluetooth channel of CommunicationManagerBase against BluetoothReaderEnd, which
 * answers on the device's RFCOMM link with 90 00 followed by the command. setUp grants the runtime
 * permissions, resets the singleton manager, enables the adapter and marks the reader bonded, so
 * every test starts from the same paired device. The tests cover exchanges in duplex and
 * master-slave mode, aborting an open, passkey delivery, discovery, firmware download, corrupt
 * frames and a dropped link. They compare the listener's events as text.
 */
package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.liu.comm.api.BluetoothCommParam;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import standin.BluetoothReaderEnd;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BluetoothManagerTest {
    private static final String MAC = "00:11:22:33:44:55";

    private Application app;
    private BluetoothReaderEnd reader;
    private CommunicationManagerBase manager;
    private final Replies replies = new Replies();
    /**
     * Read by the reader's reply function on another thread while tests set it, so the field is
     * volatile. At zero, parkNanos returns at once.
     */
    private volatile long replyDelay;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Cleared because the singleton outlives a test and would keep the previous test's
        // connection.
        ReflectionHelpers.setStaticField(BluetoothManager.class, "sharedInstance", null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter.getRemoteDevice(MAC)).setBondState(BluetoothDevice.BOND_BONDED);
        // the reader echoes each command behind 90 00
        reader = new BluetoothReaderEnd(MAC, command -> {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(replyDelay));
            // For command 1A 2B the copy gives 90 00 00 00 and arraycopy fills the last two bytes,
            // giving 90 00 1A 2B, which is the "receive:90001A2B" expected below.
            byte[] reply = Arrays.copyOf(new byte[] {(byte) 0x90, 0x00}, 2 + command.length);
            System.arraycopy(command, 0, reply, 2, command.length);
            return reply;
        });
        manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
    }

    @After
    public void tearDown() {
        // Runs even when a test never opened the device or the open was aborted.
        manager.closeDevice();
    }

    private void open() {
        assertEquals(0, openDevice());
    }

    private int openDevice() {
        return openDevice(CommunicationMode.MODE_DUPLEX);
    }

    private int openDevice(CommunicationMode mode) {
        // Every open uses the same NO_DELAY parameter, so the tests differ only in mode.
        CommParameter noDelay = new CommParameter(new BluetoothCommParam(BluetoothCommParam.PARAMETER_NUMBER_NO_DELAY),
                CommParameter.CommParamType.TYPE_BLUETOOTH);
        return manager.openDevice(MAC, noDelay, replies, mode);
    }

    @Test
    public void exchangeReachesTheReaderAndTheReplyComesBack() throws Exception {
        open();
        assertTrue(manager.isConnected());
        assertEquals(0, manager.exchangeData(Arrays.asList((byte) 0x1A, (byte) 0x2B), 3000));
        assertEquals("receive:90001A2B", replies.next());
    }

    @Test
    public void duplexTimeLimitCoversOnlyTheReadersTakingOfTheCommand() throws Exception {
        open();
        // A reply 600 ms late against a 300 ms limit still returns 0 with the reply delivered.
        // Only after silence, when the reader stops answering, is error 5 expected instead.
        replyDelay = 600;
        assertEquals(0, manager.exchangeData(Arrays.asList((byte) 0x01), 300));
        assertEquals("receive:900001", replies.next());
        reader.silence();
        assertEquals(0, manager.exchangeData(Arrays.asList((byte) 0x02), 300));
        assertEquals("error:5", replies.next());
    }

    @Test
    public void masterSlaveExchangeWithNoReplyInTimeTimesOut() throws Exception {
        assertEquals(0, openDevice(CommunicationMode.MODE_MASTERSLAVE));
        // The same 600 ms against 300 ms that passes in duplex mode is expected to end in
        // "timeout" here.
        replyDelay = 600;
        assertEquals(0, manager.exchangeData(Arrays.asList((byte) 0x01), 300));
        assertEquals("timeout", replies.next());
    }

    @Test
    public void breakOpenProcessStopsAnUnansweredHandshake() throws Exception {
        // With the reader silent the handshake never completes, so openDevice blocks on the
        // executor thread until breakOpenProcess interrupts it, and it must then return -4 within
        // 5 s.
        reader.silence();
        ExecutorService opener = Executors.newSingleThreadExecutor();
        try {
            Future<Integer> opening = opener.submit(() -> openDevice());
            // Gives the open time to reach the handshake before it is broken.
            Thread.sleep(500);
            manager.breakOpenProcess();
            assertEquals(-4, (int) opening.get(5, TimeUnit.SECONDS));
        } finally {
            opener.shutdown();
        }
        assertFalse(manager.isConnected());
    }

    @Test
    public void cancelIsConfirmedAndCloseEndsTheLink() throws Exception {
        open();
        assertEquals(0, manager.cancelExchange());
        assertEquals("error:12", replies.next());
        manager.closeDevice();
        assertFalse(manager.isConnected());
        assertEquals(-2, manager.exchangeData(Arrays.asList((byte) 0x01), 3000));
    }

    @Test
    public void passkeyShownWhileOpeningReachesTheApp() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // the app's socket to the reader (the one the stand-in sits behind) connects only when let
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // blockConnect holds the connect so the open stays in progress while pairing requests are
        // broadcast.
        shadowOf(socket).blockConnect();
        List<Integer> keys = new CopyOnWriteArrayList<>();
        BluetoothManager.setPasskeyCallback(keys::add);
        ExecutorService opener = Executors.newSingleThreadExecutor();
        try {
            Future<?> opening = opener.submit(this::open);
            // Broadcasts every 20 ms, at most 100 times, and idles the main looper so the receiver
            // runs. It stops at the first recorded key, which is why exactly one key is expected.
            for (int i = 0; i < 100 && keys.isEmpty(); i++) {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 123456));
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(socket).unblockConnect();
            opening.get(5, TimeUnit.SECONDS);
        } finally {
            // The passkey callback is static, so it is cleared to keep it out of later tests.
            BluetoothManager.setPasskeyCallback(null);
            opener.shutdown();
        }
        assertEquals(Arrays.asList(123456), keys);
        assertTrue(manager.isConnected());
    }

    @Test
    public void searchReportsTheReaderFoundThenCompletes() {
        List<String> seen = new ArrayList<>();
        DeviceSearchListener listener = new DeviceSearchListener() {
            @Override
            public void discoverOneDevice(DeviceInfo device) {
                seen.add(device.getDevChannel() + " " + device.getIdentifier() + " " + device.getRSSI());
            }

            @Override
            public void discoverComplete() {
                seen.add("complete");
            }
        };
        assertEquals(0, CommunicationManagerBase.searchDevices(listener, CommunicationManagerBase.SearchMode.BLUETOOTH, app, 10000));
        // Discovery results come only through these broadcasts. The RSSI extra is a short, and the
        // looper idle delivers both events before the check.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(MAC))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("BLUETOOTH " + MAC + " -60", "complete"), seen);
    }

    @Test
    public void firmwareFileArrivesWholeWithProgressAndCompletion() throws Exception {
        open();
        // Seed 7 makes the 1300 bytes the same on every run. The test expects them to arrive in
        // three parts, each reported as progress, then completion.
        byte[] firmware = new byte[1300];
        new Random(7).nextBytes(firmware);
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), firmware);
        List<String> events = new ArrayList<>();
        manager.downLoad(file.getPath(), new DownloadCallback() {
            @Override
            public void onDownloadComplete() {
                events.add("complete");
            }

            @Override
            public void onDownloadProgress(int current, int total) {
                events.add(current + "/" + total);
            }

            @Override
            public void onDownloadError(int errorCode) {
                events.add("error " + errorCode);
            }
        });
        // Checked right after downLoad returns with a plain ArrayList, so every callback is
        // expected before the call returns.
        assertEquals(Arrays.asList("1/3", "2/3", "3/3", "complete"), events);
        assertArrayEquals(firmware, reader.download().received());
    }

    @Test
    public void brokenFrameGivesFrameFormatErrorAndLinkStaysUp() throws Exception {
        open();
        byte[] frame = BluetoothReaderEnd.frame((byte) 'D', new byte[] {1, 2, 3});
        // XOR with 0x55 flips four bits of the byte second from the end, spoiling the frame
        // without changing its length.
        frame[frame.length - 2] ^= 0x55;
        reader.sendRaw(frame);
        assertEquals("error:7", replies.next());
        // A following exchange still succeeds, so a bad frame leaves the link open.
        assertEquals(0, manager.exchangeData(Arrays.asList((byte) 0x01), 3000));
        assertEquals("receive:900001", replies.next());
    }

    @Test
    public void droppedLinkGivesDisconnectedAndStopsDownloads() throws Exception {
        open();
        reader.drop();
        assertEquals("error:20", replies.next());
        assertFalse(manager.isConnected());
        // -2 is also what an exchange returns after closeDevice, so a dropped link and a closed
        // one look the same to callers.
        assertEquals(-2, manager.exchangeData(Arrays.asList((byte) 0x01), 3000));
        List<Integer> errors = new ArrayList<>();
        manager.downLoad("unused", new DownloadCallback() {
            @Override
            public void onDownloadComplete() {
            }

            @Override
            public void onDownloadProgress(int current, int total) {
            }

            @Override
            public void onDownloadError(int errorCode) {
                errors.add(errorCode);
            }
        });
        // Only onDownloadError is expected, once, with -6, and it must fire before downLoad
        // returns.
        assertEquals(Arrays.asList(-6), errors);
    }
}
