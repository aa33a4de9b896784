/*
 * Stand-in for a card reader (a device that can't be had here): its USB end. It plugs a reader
 * (vendor 0x26f1, product 0x5650) into Robolectric's UsbManager and, once the app has opened it,
 * reads the app's 64-byte reports ([count][payload][padding]) from the connection and answers
 * through it. In HID mode each report's payload is one command; in TLV mode the payloads join
 * into frames 02 01 LEN(2) | T L(2) DATA | LRC 03, and a type 0x11 command is answered with a
 * type 0x11 frame (type 0x16, cancel, gets no answer). Download messages go to FirmwareDownload.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.landicorp.usb.driver.usbDeviceDriver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import org.robolectric.util.ReflectionHelpers;

public class UsbReaderEnd implements Runnable {
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    private final Context context;
    private final ReaderFirmware firmware;
    private final boolean tlv;
    private final FirmwareDownload download = new FirmwareDownload();
    private final UsbDevice device;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private volatile UsbDeviceConnection connection;
    private final Thread thread;

    /** Plugs the reader in; tlv picks how it reads the app's reports. */
    public UsbReaderEnd(Context context, ReaderFirmware firmware, boolean tlv) {
        this.context = context;
        this.firmware = firmware;
        this.tlv = tlv;
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", 3, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 3, 64, 1), new UsbEndpoint(0x01, 3, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        device = new UsbDevice.Builder(DEVICE_NAME, 0x26f1, 0x5650, 0, 0, 0, "stand-in", "reader", "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        thread = new Thread(this, "UsbReaderEnd");
        thread.setDaemon(true);
        thread.start();
    }

    public FirmwareDownload download() {
        return download;
    }

    /** Sends one report as it is (e.g. a broken frame). */
    public synchronized void sendReport(byte[] payload) throws InterruptedException {
        byte[] report = new byte[64];
        report[0] = (byte) payload.length;
        System.arraycopy(payload, 0, report, 1, payload.length);
        for (int tries = 0; ; tries++) {
            try {
                if (connection == null) {
                    throw new IllegalStateException("not opened yet");
                }
                shadowOf(connection).writeIncomingData(report);
                return;
            } catch (IllegalStateException e) {
                // The app has not opened the reader or queued its read request yet.
                if (tries > 200) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
    }

    /** The reader is pulled out. */
    public void unplug() {
        thread.interrupt();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    public static byte[] tlvFrame(byte type, byte[] data) {
        byte[] f = new byte[9 + data.length];
        f[0] = 0x02;
        f[1] = 0x01;
        f[2] = (byte) ((data.length + 3) >> 8);
        f[3] = (byte) (data.length + 3);
        f[4] = type;
        f[5] = (byte) (data.length >> 8);
        f[6] = (byte) data.length;
        System.arraycopy(data, 0, f, 7, data.length);
        byte lrc = 0;
        for (int i = 4; i < 7 + data.length; i++) {
            lrc ^= f[i];
        }
        f[7 + data.length] = lrc;
        f[8 + data.length] = 0x03;
        return f;
    }

    @Override
    public void run() {
        try {
            while (connection == null) {
                Thread.sleep(10);
                usbDeviceDriver driver = usbDeviceDriver.getInstance();
                if (driver != null) {
                    connection = ReflectionHelpers.getField(driver, "mUsbDeviceConnection");
                }
            }
            DataInputStream fromApp = new DataInputStream(shadowOf(connection).getOutgoingDataStream());
            byte[] report = new byte[64];
            while (!Thread.currentThread().isInterrupted()) {
                fromApp.readFully(report);
                byte[] payload = Arrays.copyOfRange(report, 1, 1 + (report[0] & 0x3f));
                if (tlv) {
                    pending.write(payload);
                    takeFrame();
                } else {
                    send(answer(payload));
                }
            }
        } catch (IOException | InterruptedException e) {
            // unplugged or closed
        }
    }

    private void takeFrame() throws InterruptedException {
        byte[] b = pending.toByteArray();
        if (b.length < 9 || b.length < 6 + (((b[2] & 0xff) << 8) | (b[3] & 0xff))) {
            return;
        }
        pending.reset();
        byte[] data = Arrays.copyOfRange(b, 7, 7 + (((b[5] & 0xff) << 8) | (b[6] & 0xff)));
        if (b[4] == 0x11) {
            send(tlvFrame((byte) 0x11, answer(data)));
        }
    }

    private byte[] answer(byte[] command) {
        return FirmwareDownload.isDownload(command) ? download.answer(command) : firmware.answer(command);
    }

    /** Cuts bytes into reports of up to 63 bytes. */
    private void send(byte[] bytes) throws InterruptedException {
        for (int i = 0; i < bytes.length; i += 63) {
            sendReport(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 63)));
        }
    }
}
