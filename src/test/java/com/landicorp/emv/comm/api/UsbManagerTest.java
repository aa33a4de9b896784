/*
 * Runs the USB communication managers end to end against a UsbReaderEnd whose firmware answers
 * every command. setUp clears the static singletons of the managers, the USB API and the driver,
 * so each test builds its objects again. A test opens a TLV or HID manager in duplex mode through
 * open(), which keeps the manager for tearDown to close, and reads callbacks through Replies,
 * where next() skips "sent" and waits up to 10 s. The tests cover an exchange on each channel,
 * cancel and close, USB search, a frame with a bad check byte, unplugging, and starting the two
 * log helpers twice.
 */
package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.usb.driver.usbDeviceDriver;
import com.landicorp.usb.manager.UsbManagerAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.ReaderFirmware;
import standin.UsbReaderEnd;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UsbManagerTest {
    /** The reader answers each command with 90 00 and the command's first byte. */
    private static final ReaderFirmware FIRMWARE = command -> new byte[] {(byte) 0x90, 0x00, command[0]};

    private Application app;
    /**
     * Set only by open(). It stays null in tests that never open a device, which is why tearDown
     * checks it before closing.
     */
    private CommunicationManagerBase manager;
    /**
     * JUnit makes a new test instance for each test, so each test's events start from an empty
     * queue.
     */
    private final Replies replies = new Replies();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The singletons outlive a test; each test starts from none.
        ReflectionHelpers.setStaticField(UsbManager_HID.class, "sharedInstance", null);
        ReflectionHelpers.setStaticField(UsbManager_TLV.class, "sharedInstance", null);
        // ReflectionHelpers.setStaticField throws if the named field is missing, so renaming one
        // of these static fields makes every test fail in setUp.
        ReflectionHelpers.setStaticField(UsbManagerAPI.class, "instance", null);
        ReflectionHelpers.setStaticField(usbDeviceDriver.class, "mUsbDeviceDriver", null);
    }

    @After
    public void tearDown() {
        // closeDevice also runs after a test that has already closed its manager, so a second
        // close has to be harmless for those tests to pass.
        if (manager != null) {
            manager.closeDevice();
        }
    }

    private UsbReaderEnd open(DeviceCommunicationChannel channel) {
        // The reader end is built before the manager exists, and its third argument is true only
        // for USB_TLV. It is returned so a test can push reports or unplug it.
        UsbReaderEnd reader = new UsbReaderEnd(app, FIRMWARE, channel == DeviceCommunicationChannel.USB_TLV);
        manager = CommunicationManagerBase.getInstance(channel, app);
        // The empty device name and duplex mode are what every test opens with, and a return of 0
        // is required before any exchange.
        assertEquals(0, manager.openDevice("", replies, CommunicationMode.MODE_DUPLEX));
        return reader;
    }

    @Test
    public void tlvExchangeReachesTheReaderAndTheReplyComesBack() throws Exception {
        open(DeviceCommunicationChannel.USB_TLV);
        // The return of 0 means only that the exchange was accepted. The reply arrives later
        // through onReceive, with a timeout of 3000.
        assertEquals(0, manager.exchangeData(Arrays.asList((byte) 0x5A, (byte) 0x01), 3000));
        // FIRMWARE answers 5A 01 with 90 00 followed by 5A, which Replies writes as the hex
        // "90005A".
        assertEquals("receive:90005A", replies.next());
    }

    @Test
    public void hidExchangeReachesTheReaderAndTheReplyComesBack() throws Exception {
        open(DeviceCommunicationChannel.USB_HID);
        assertEquals(0, manager.exchangeData(Arrays.asList((byte) 0x44, (byte) 0x01), 3000));
        assertEquals("receive:900044", replies.next());
    }

    @Test
    public void cancelIsReportedAndCloseEndsTheLink() throws Exception {
        open(DeviceCommunicationChannel.USB_TLV);
        manager.cancelExchange();
        // The cancel comes back through onError, with the code constant taken from UsbManager_HID
        // even though the channel is TLV.
        assertEquals("error:" + UsbManager_HID.CANCEL_SUCCESS, replies.next());
        manager.closeDevice();
        assertFalse(manager.isConnected());
        // After closeDevice, a new exchange is refused at once with -1 instead of 0.
        assertEquals(-1, manager.exchangeData(Arrays.asList((byte) 0x01), 3000));
    }

    @Test
    public void searchFindsThePluggedReader() {
        // The reader end is not kept, because building it is enough to make it visible to the
        // search.
        new UsbReaderEnd(app, FIRMWARE, true);
        List<String> seen = new ArrayList<>();
        CommunicationManagerBase.searchDevices(new DeviceSearchListener() {
            @Override
            public void discoverOneDevice(DeviceInfo device) {
                seen.add(device.getDevChannel() + " " + device.getName());
            }

            @Override
            public void discoverComplete() {
                seen.add("complete");
            }
        }, CommunicationManagerBase.SearchMode.USB, app, 1000);
        // seen is checked right after searchDevices returns, with no waiting, so both listener
        // calls must have happened by then. Exactly one device must be found, on USB_TLV, before
        // "complete".
        assertEquals(Arrays.asList("USB_TLV " + UsbReaderEnd.DEVICE_NAME, "complete"), seen);
    }

    @Test
    public void brokenTlvFrameGivesLrcError() throws Exception {
        UsbReaderEnd reader = open(DeviceCommunicationChannel.USB_TLV);
        byte[] frame = UsbReaderEnd.tlvFrame((byte) 0x11, new byte[] {1, 2});
        // In a TLV frame the byte before the last one is the LRC, as CommPackageTest shows. XOR
        // with 0x55 changes it and leaves the final byte as it is.
        frame[frame.length - 2] ^= 0x55;
        // The report is pushed from the reader side without any command, so the error comes only
        // from parsing this frame.
        reader.sendReport(frame);
        assertEquals("error:" + UsbManager_HID.FRAME_LRC_ERROR, replies.next());
    }

    @Test
    public void unplugGivesUnplugErrorAndCloses() throws Exception {
        UsbReaderEnd reader = open(DeviceCommunicationChannel.USB_TLV);
        reader.unplug();
        // Unplugging shows up first as an onError with the unplug code, and after that isConnected
        // is false.
        assertEquals("error:" + UsbManager_HID.FRAME_USB_UNPLUG_ERROR, replies.next());
        assertFalse(manager.isConnected());
    }

    @Test
    public void logcatHelperStartedTwiceKeepsItsDumper() {
        com.landicorp.usb.util.LogcatHelper usbLog = com.landicorp.usb.util.LogcatHelper.getInstance(app);
        com.landicorp.liu.comm.api.LogcatHelper bluetoothLog = com.landicorp.liu.comm.api.LogcatHelper.getInstance(app);
        // The test has no assertion: it passes if neither start, repeated, throws. The finally
        // block stops both helpers even if a start fails.
        try {
            usbLog.start();
            usbLog.start();
            bluetoothLog.start();
            bluetoothLog.start();
        } finally {
            usbLog.stop();
            bluetoothLog.stop();
        }
    }
}
