/*
 * A singleton created on the first non-null context. openDevice connects, starts a daemon Reader
 * thread and waits on a queue for the handshake reply. From then on, each incoming frame goes
 * through received(), which passes it to the handshake queue, the download queue or the
 * CommunicationCallBack. Outgoing frames are serialized on sendLock, and reply timers run on one
 * daemon scheduler that replies cancel. The flags opened, linkUp, busy and canceling are shared
 * among callers, the reader and the timer, and shutLink resets the link ones.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommDataFormat;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.liu.comm.api.FrameParseException;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.liu.comm.api.ResultCode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The Bluetooth link to a reader: an RFCOMM (SPP) socket carrying FrameUtil's single frames
 * (STX type number length data LRC ETX). Open sends a 'P' frame and waits for the reader's 'P';
 * a command goes out as a 'D' frame and the reader answers 'A' (taken, reported as onSendOK), 'M'
 * (progress) and a 'D' with the reply; cancel is 'C' answered by 'C', close sends 'S'.
 * In master-slave mode an exchange with no reply in time reaches onTimeout; in duplex mode the time
 * limit covers only the reader's taking of the command ('A'), then the reply is waited for however
 * long. Errors reach onError with the ResultCode numbers: 5 command not taken in time (duplex),
 * 7 broken frame, 12/13 cancel, 20 link dropped.
 * <p>
 * A firmware download rides on 'D' frames whose data starts with "DL": "DLS" + size(4) +
 * block count(2) + name, then "DLB" + block index(2) + up to 512 bytes, then "DLE" + CRC16 of
 * the file; the reader echoes each three-byte head followed by a status byte (0 = accepted).
 * The DownloadCallback is called from the ...Report threads (DownloadProgressReport and the like),
 * one per event; newDownload uses the NewDownload...Report ones where the two differ.
 */
public class BluetoothManager extends CommunicationManagerBase {
    private static final String TAG = "BluetoothManager";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Milliseconds openDevice waits for the reader's 'P' after sending its own.
     */
    private static final long HANDSHAKE_TIMEOUT = 3000;
    /**
     * Passed to FrameUtil when it parses a frame that Reader has already read in full.
     */
    private static final long FRAME_TIMEOUT = 3000;
    /**
     * Master-slave only: how long cancelExchange waits for the reader's 'C' before reporting a
     * failed cancel.
     */
    private static final long CANCEL_TIMEOUT = 8000;
    /**
     * For each download message, step gives up and returns -1 after this many milliseconds without
     * a reply.
     */
    private static final long DOWNLOAD_REPLY_TIMEOUT = 5000;
    /**
     * Bytes of file data per DLB message: a 1300-byte file makes (1300 + 511) / 512 = 3 blocks of
     * 512, 512 and 276 bytes.
     */
    private static final int BLOCK_SIZE = 512;
    /**
     * Offered to a waiting queue to wake it early. The handshake wait then fails through the
     * breakOpen check, and step rejects it as shorter than 4 bytes.
     */
    private static final byte[] NO_REPLY = new byte[0];

    /**
     * Guarded by the class lock in both getInstance methods.
     */
    private static BluetoothManager sharedInstance = null;
    /**
     * Static and unlocked; PairingReceiver copies it to a local before each use.
     */
    private static PasskeyCallBack passkeyCallBack = null;

    /** The download's callback, and the one that hears "device not open". */
    volatile DownloadCallback downloadCallback;
    volatile DownloadCallback notOpenCallback;
    /** The link is up (false makes the download report -11). */
    volatile boolean linkUp;
    /** Index of the block just sent, block count of the file, grand total of blocks. */
    volatile int blockIndex;
    volatile int blockCount;
    volatile int totalBlocks;

    private final Context mContext;
    /**
     * Serializes send(), so frames from callers, the download and closeDevice never interleave
     * their bytes on the socket.
     */
    private final Object sendLock = new Object();
    /**
     * One daemon thread runs every exchange, cancel and discovery timeout, so expire and the
     * discovery finish run on it, one at a time.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BluetoothManager.timer");
        t.setDaemon(true);
        return t;
    });
    private BluetoothSocket socket;
    private OutputStream out;
    private Thread reader;
    /**
     * opened means the handshake succeeded; linkUp means the socket is live. isConnected needs
     * both.
     */
    private volatile boolean opened;
    /**
     * Set by breakOpenProcess from another thread. openDevice resets it on entry and checks it
     * after pairing, after a failed connect and after the handshake, returning -4.
     */
    private volatile boolean breakOpen;
    /**
     * Non-null only while openDevice waits for the handshake; received() offers the data of 'P'
     * frames to it.
     */
    private volatile LinkedBlockingQueue<byte[]> handshake;
    /**
     * Non-null only while a download runs, so it also tells download and received() that one is in
     * progress.
     */
    private volatile LinkedBlockingQueue<byte[]> downloadReplies;
    private volatile boolean downloadCancelled;
    /**
     * True from a sent command until its reply, a timeout, a cancel answer or an error. In
     * master-slave mode it makes a second exchangeData return -1.
     */
    private volatile boolean busy;
    /**
     * True between a sent cancel and either the reader's 'C' or the cancel timeout.
     */
    private volatile boolean canceling;
    /**
     * The single scheduled expiry; cancelTimer clears it, and each new exchange or cancel replaces
     * it.
     */
    private ScheduledFuture<?> pending;
    private CommunicationCallBack callBack;
    /**
     * Duplex until an openDevice call supplies a mode.
     */
    private CommunicationMode commMode = CommunicationMode.MODE_DUPLEX;
    /**
     * Set only for the length of openDeviceWithSetpin, so PairingReceiver can answer a pairing
     * request with it.
     */
    private String pin;

    /**
     * RSSI window for discovery; the defaults let every device through. Both bounds are inclusive:
     * with low -70 and high 0, -70 passes and -71 is dropped.
     */
    private short lowRSSI = Short.MIN_VALUE;
    private short highRSSI = Short.MAX_VALUE;
    private DiscoveryReceiver discovery;
    private PairingReceiver pairing;

    public interface PasskeyCallBack {
        void onPasskey(int passkey);
    }

    protected BluetoothManager(Context context) {
        mContext = context;
    }

    /**
     * Returns null until getInstance(Context) has been called with a non-null context.
     */
    public static BluetoothManager getInstance() {
        synchronized (BluetoothManager.class) {
            return sharedInstance;
        }
    }

    /** Creates the instance on the first non-null context; later contexts are ignored. */
    public static BluetoothManager getInstance(Context context) {
        synchronized (BluetoothManager.class) {
            if (sharedInstance == null && context != null) {
                sharedInstance = new BluetoothManager(context);
            }
            return sharedInstance;
        }
    }

    /** Told the passkey shown while openDevice pairs; null stops it. */
    public static void setPasskeyCallback(PasskeyCallBack callBack) {
        passkeyCallBack = callBack;
    }

    public void SetRSSIParam(short low, short high) {
        lowRSSI = low;
        highRSSI = high;
    }

    // ---------------------------------------------------------------- discovery

    /**
     * Reports each device found within the RSSI window, then discoverComplete when discovery
     * ends, times out or is stopped. Returns 0, -1 without an adapter, -2 when it is off, -3 when
     * discovery can't start.
     */
    public int startDiscovery(DeviceSearchListener listener, long timeout, Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return -1;
        }
        if (!adapter.isEnabled()) {
            return -2;
        }
        // A new search first ends the previous one, which reports discoverComplete to its own
        // listener.
        stopDiscovery();
        DiscoveryReceiver receiver = new DiscoveryReceiver(listener, context);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before discovery starts, so no found event is missed. If starting fails,
        // finish(false) unregisters without calling discoverComplete.
        context.registerReceiver(receiver, filter);
        synchronized (this) {
            discovery = receiver;
        }
        if (!adapter.startDiscovery()) {
            receiver.finish(false);
            return -3;
        }
        // The timeout calls finish(true) on this receiver; if the search has already ended, finish
        // returns at once.
        timer.schedule(() -> receiver.finish(true), timeout, TimeUnit.MILLISECONDS);
        return 0;
    }

    public void stopDiscovery() {
        DiscoveryReceiver receiver;
        synchronized (this) {
            receiver = discovery;
        }
        if (receiver != null) {
            receiver.finish(true);
        }
    }

    private class DiscoveryReceiver extends BroadcastReceiver {
        private final DeviceSearchListener listener;
        private final Context context;
        /**
         * Guarded by this receiver's monitor. It makes finish run once and stops device reports
         * after it.
         */
        private boolean finished;

        DiscoveryReceiver(DeviceSearchListener listener, Context context) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                finish(true);
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A missing RSSI reads as Short.MIN_VALUE, which is dropped unless lowRSSI is still at
            // its minimum.
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            if (device == null || rssi < lowRSSI || rssi > highRSSI) {
                return;
            }
            DeviceInfo info = new DeviceInfo();
            info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
            info.setName(device.getName());
            info.setIdentifier(device.getAddress());
            info.setRSSI(rssi);
            info.setBtPairedStatus(device.getBondState() == BluetoothDevice.BOND_BONDED);
            // Checked under the same lock that finish takes, so no device is reported once the
            // search has finished.
            synchronized (this) {
                if (!finished) {
                    listener.discoverOneDevice(info);
                }
            }
        }

        /** Ends this search once: unregisters, cancels discovery, and reports completion if asked. */
        void finish(boolean report) {
            synchronized (this) {
                if (finished) {
                    return;
                }
                finished = true;
            }
            // Clears the manager's field only if it still points here, so a newer search started
            // in the meantime stays tracked.
            synchronized (BluetoothManager.this) {
                if (discovery == this) {
                    discovery = null;
                }
            }
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "discovery receiver not registered");
            }
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            if (report) {
                listener.discoverComplete();
            }
        }
    }

    private class PairingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int key = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, -1);
            PasskeyCallBack cb = passkeyCallBack;
            // With a PIN from openDeviceWithSetpin, ClsUtils is given that PIN on each pairing
            // request. The passkey is forwarded only when the intent carries one, so the default
            // -1 is skipped.
            if (pin != null && device != null) {
                ClsUtils.setPin(device.getClass(), device, pin);
            }
            if (cb != null && key >= 0) {
                cb.onPasskey(key);
            }
        }
    }

    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            // Without an adapter the result is null, not an empty list.
            return null;
        }
        ArrayList<DeviceInfo> list = new ArrayList<>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            DeviceInfo info = new DeviceInfo();
            info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
            info.setName(device.getName());
            info.setIdentifier(device.getAddress());
            // Each entry is marked paired because the list comes from the bonded set; no RSSI is
            // set.
            info.setBtPairedStatus(true);
            list.add(info);
        }
        return list;
    }

    // ---------------------------------------------------------------- open / close

    @Override
    public int openDevice(String addr) {
        // Reuses the callback and mode of the previous open, or no callback and duplex the first
        // time.
        return openDevice(addr, null, callBack, commMode);
    }

    @Override
    public int openDevice(String addr, CommParameter param) {
        return openDevice(addr, param, callBack, commMode);
    }

    @Override
    public int openDevice(String addr, CommunicationCallBack callBack) {
        // Unlike openDevice(addr), this resets the mode to duplex.
        return openDevice(addr, null, callBack, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public int openDevice(String addr, CommunicationCallBack callBack, CommunicationMode mode) {
        return openDevice(addr, null, callBack, mode);
    }

    @Override
    public int openDeviceWithSetpin(String addr, String pin, CommunicationCallBack callBack) {
        return openDeviceWithSetpin(addr, pin, callBack, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public int openDeviceWithSetpin(String addr, String pin, CommunicationCallBack callBack, CommunicationMode mode) {
        // pin is visible to PairingReceiver only during this call; finally clears it whatever
        // openDevice returns.
        this.pin = pin;
        try {
            return openDevice(addr, null, callBack, mode);
        } finally {
            this.pin = null;
        }
    }

    /**
     * Connects to the reader at MAC address addr and shakes hands. Returns 0 (also when already
     * open), -1 for a bad address or no adapter, -2 when pairing or the connection fails, -3 when
     * the reader doesn't answer the handshake, -4 when breakOpenProcess stopped it.
     */
    @Override
    public synchronized int openDevice(String addr, CommParameter param, CommunicationCallBack callBack, CommunicationMode mode) {
        // A second open on an opened link returns 0 without touching the socket, the callback or
        // the mode.
        if (opened) {
            return 0;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(addr)) {
            return -1;
        }
        // A missing parameter object falls back to BluetoothCommParam's defaults.
        BluetoothCommParam bt = param == null || param.getBluetoothCommParam() == null
                ? new BluetoothCommParam() : param.getBluetoothCommParam();
        this.callBack = callBack;
        this.commMode = mode == null ? CommunicationMode.MODE_DUPLEX : mode;
        breakOpen = false;
        // Discovery is stopped first, since an ongoing scan slows down connecting.
        adapter.cancelDiscovery();
        BluetoothDevice device = adapter.getRemoteDevice(addr);
        // Registered for the whole open, not just for pair(), and unregistered in finally on every
        // return.
        pairing = new PairingReceiver();
        mContext.registerReceiver(pairing, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
        try {
            // Pairing runs only when the parameters ask for it with value 1. A failed pairing
            // returns -2, or -4 if breakOpen ended the wait, before any socket is made.
            if (bt.XCP_getNeedPair() == 1 && !pair(device)) {
                return breakOpen ? -4 : -2;
            }
            // The method number picks the kind of socket; see createSocket.
            socket = createSocket(device, bt.XCP_getRfCommMethod());
            // connect blocks until the link is up or throws IOException, which returns -2, or -4
            // after breakOpenProcess.
            socket.connect();
            if (bt.bluetoothParamNumber != BluetoothCommParam.PARAMETER_NUMBER_NO_DELAY) {
                // An optional pause between connecting and the first write, skipped for the
                // no-delay parameter set.
                Thread.sleep(bt.XCP_getSleepTime());
            }
            out = socket.getOutputStream();
            // Sets up FrameUtil before send packs any frame or the reader parses one.
            FrameUtil.init(2048, (short) 0, (short) 0, (byte) 0);
            // The queue exists before the reader starts and before 'P' is sent, so received()
            // cannot drop an early reply.
            handshake = new LinkedBlockingQueue<>();
            // linkUp must be true before the reader starts: Reader loops only while it is set, and
            // send refuses to write without it.
            linkUp = true;
            reader = new Thread(new Reader(socket.getInputStream()), "BluetoothManager.reader");
            reader.setDaemon(true);
            reader.start();
            // Three ways to fail: the 'P' write fails, no 'P' arrives within 3 s, or
            // breakOpenProcess has set its flag, possibly waking the wait with an empty reply.
            if (!send(CommDataFormat.PARAMATER, null)
                    || handshake.poll(HANDSHAKE_TIMEOUT, TimeUnit.MILLISECONDS) == null || breakOpen) {
                shutLink();
                return breakOpen ? -4 : -3;
            }
            // opened is set only after a good handshake; isConnected and exchangeData need it.
            opened = true;
            return 0;
        } catch (IOException | ReflectiveOperationException e) {
            Log.e(TAG, "openDevice: " + e);
            shutLink();
            return breakOpen ? -4 : -2;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            shutLink();
            return -4;
        } finally {
            // Cleared on every exit, so later 'P' frames and breakOpenProcess find no queue.
            handshake = null;
            try {
                mContext.unregisterReceiver(pairing);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "pairing receiver not registered");
            }
        }
    }

    /** Bonds when not bonded yet, waiting up to 30 s; the pairing receiver relays passkey and PIN. */
    private boolean pair(BluetoothDevice device) throws InterruptedException {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            return true;
        }
        if (!device.createBond()) {
            return false;
        }
        // Polls the bond state every 100 ms, up to 300 times (30 s), and stops early once
        // breakOpen is set.
        for (int i = 0; i < 300 && !breakOpen; i++) {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static BluetoothSocket createSocket(BluetoothDevice device, int method)
            throws IOException, ReflectiveOperationException {
        Class<? extends BluetoothDevice> c = device.getClass();
        // 1 gives the insecure service-record socket, 2 and 3 the channel-1 sockets that ClsUtils
        // makes, and any other value the standard service-record socket from BluetoothDevice.
        switch (method) {
            case 1:
                return ClsUtils.createInsecureRfcommSocketToServiceRecord(c, device, SPP_UUID);
            case 2:
                return ClsUtils.createRfcommSocket(c, device, 1);
            case 3:
                return ClsUtils.createInsecureRfcommSocket(c, device, 1);
            default:
                return device.createRfcommSocketToServiceRecord(SPP_UUID);
        }
    }

    @Override
    public void breakOpenProcess() {
        // Only sets the flag and, during the handshake, wakes its wait. A blocking connect is not
        // interrupted; openDevice notices the flag at its next check and returns -4.
        breakOpen = true;
        LinkedBlockingQueue<byte[]> h = handshake;
        if (h != null) {
            h.offer(NO_REPLY);
        }
    }

    @Override
    public boolean isConnected() {
        // A drop clears opened in dropped(), and shutLink clears linkUp.
        return opened && linkUp;
    }

    @Override
    public void closeDevice() {
        synchronized (this) {
            // The 'S' frame goes out only on a live, opened link; the socket is closed either way.
            if (opened && linkUp) {
                send(CommDataFormat.SHUTDOWN, null);
            }
            opened = false;
            shutLink();
        }
    }

    @Override
    public void closeResource() {
        closeDevice();
        stopDiscovery();
    }

    /** Closes the socket and stops the reader (socket streams may not wake on close alone). */
    private void shutLink() {
        // linkUp goes false first, so Reader stops looping and treats the coming IOException as a
        // close, not a drop. busy is cleared so a later exchange is not refused.
        linkUp = false;
        busy = false;
        cancelTimer();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
        // shutLink can run on the reader itself through dropped(), and then it does not interrupt
        // its own thread.
        if (reader != null && reader != Thread.currentThread()) {
            reader.interrupt();
        }
        socket = null;
        reader = null;
    }

    // ---------------------------------------------------------------- exchange

    @Override
    public int exchangeData(List<Byte> command, long timeOut) {
        return exchangeData(command, timeOut, callBack);
    }

    /**
     * Sends one command. Returns 0 when sent, -2 when not open or the write fails, -1 while a
     * master-slave exchange is still running. In master-slave mode no reply within timeOut ms gives
     * onTimeout; in duplex mode no 'A' within timeOut ms gives onError(5), and after the 'A' the
     * reply is waited for without a limit.
     */
    @Override
    public int exchangeData(List<Byte> command, long timeOut, CommunicationCallBack cb) {
        synchronized (this) {
            // Returns -2 before anything is sent when the link is not open.
            if (!opened || !linkUp) {
                return -2;
            }
            // Only master-slave refuses overlapping commands. In duplex, a new command replaces
            // the callback and restarts the timer while the earlier one is still running.
            if (busy && commMode == CommunicationMode.MODE_MASTERSLAVE) {
                return -1;
            }
            // This callback becomes the manager's callback for every later event, not only this
            // exchange's.
            callBack = cb;
            busy = true;
            cancelTimer();
            if (!send(CommDataFormat.DATA, new ArrayList<>(command))) {
                busy = false;
                return -2;
            }
            // Each exchange arms one timer, which the reply cancels, or in duplex the 'A'. With
            // timeOut 5000 and no answer, expire(false) runs 5 s later.
            pending = timer.schedule(() -> expire(false), timeOut, TimeUnit.MILLISECONDS);
            return 0;
        }
    }

    /**
     * Sends 'C'. Returns 0 when sent, -2 when not open or the write fails. The reader's 'C' gives
     * onError(12); in master-slave mode no answer within 8 s gives onError(13).
     */
    @Override
    public int cancelExchange() {
        synchronized (this) {
            if (!opened || !linkUp) {
                return -2;
            }
            cancelTimer();
            if (!send(CommDataFormat.CANCEL, null)) {
                return -2;
            }
            // canceling is set only after the 'C' frame is written, so a failed write leaves no
            // cancel pending.
            canceling = true;
            // Duplex sets no timer for the cancel; only the reader's 'C' ends it.
            if (commMode == CommunicationMode.MODE_MASTERSLAVE) {
                pending = timer.schedule(() -> expire(true), CANCEL_TIMEOUT, TimeUnit.MILLISECONDS);
            }
            return 0;
        }
    }

    private void expire(boolean cancel) {
        CommunicationCallBack cb;
        synchronized (this) {
            // A timer that fires after the answer has arrived does nothing: for an exchange busy
            // is already false, and for a cancel canceling is.
            if (cancel ? !canceling : !busy) {
                return;
            }
            busy = false;
            canceling = false;
            // The callback is read under the lock but called outside it, so a slow callback does
            // not hold the manager's lock.
            cb = callBack;
        }
        if (cb == null) {
            return;
        }
        if (cancel) {
            cb.onError(ResultCode.TRANS_ERROR_USER_CANCEL_FAILED, ResultCode.TRANS_ERROR_USER_CANCEL_FAILED_MESSAGE);
        } else if (commMode == CommunicationMode.MODE_MASTERSLAVE) {
            cb.onTimeout();
        } else {
            cb.onError(ResultCode.TRANS_ERROR_TIMEOUT, ResultCode.TRANS_ERROR_TIMEOUT_MESSAGE);
        }
    }

    private synchronized void cancelTimer() {
        if (pending != null) {
            // cancel(false) stops a timer that has not fired yet but does not interrupt one that
            // is already running.
            pending.cancel(false);
            pending = null;
        }
    }

    /** Writes one frame; false when the link is down or the write fails. */
    private boolean send(byte type, List<Byte> data) {
        synchronized (sendLock) {
            OutputStream o = out;
            if (o == null || !linkUp) {
                return false;
            }
            CommFrame frame = FrameUtil.PackBluetoothFrame(new CommData(type, data));
            // Frame layout, written by hand: STX, type, a 2-byte frame number and a 2-byte length
            // (both big-endian), then the data, LRC and ETX. That is 8 bytes of overhead, so a
            // 3-byte command makes an 11-byte write.
            int length = frame.getFrameData() == null ? 0 : frame.getFrameData().size();
            byte[] bytes = new byte[8 + length];
            bytes[0] = frame.getSTX();
            bytes[1] = frame.getFrameType();
            bytes[2] = (byte) (frame.getFrameNumber() >> 8);
            bytes[3] = (byte) frame.getFrameNumber();
            bytes[4] = (byte) (length >> 8);
            bytes[5] = (byte) length;
            for (int i = 0; i < length; i++) {
                bytes[6 + i] = frame.getFrameData().get(i);
            }
            bytes[6 + length] = frame.getFrameLRC();
            bytes[7 + length] = frame.getETX();
            try {
                // One write and one flush per frame, inside sendLock, so each frame reaches the
                // stream whole.
                o.write(bytes);
                o.flush();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "send: " + e);
                return false;
            }
        }
    }

    /** Reads frames until the link drops or is closed, and hands each on. */
    private class Reader implements Runnable {
        private final InputStream raw;

        Reader(InputStream raw) {
            this.raw = raw;
        }

        @Override
        public void run() {
            DataInputStream in = new DataInputStream(raw);
            // linkUp is read on each pass; shutLink clears it and closes the socket, so a blocked
            // read ends with an IOException.
            while (linkUp) {
                try {
                    // One whole frame is read before FrameUtil parses it: FrameUtil drops what
                    // follows a frame in the same read.
                    byte[] frame = new byte[6];
                    in.readFully(frame);
                    // Big-endian length from bytes 4 and 5: 0x01 0x02 gives 258, so 260 more bytes
                    // are read (data plus LRC and ETX).
                    int length = ((frame[4] & 0xff) << 8) | (frame[5] & 0xff);
                    // A header without STX, or with a length above 2048, is handed to FrameUtil as
                    // the 6 header bytes alone.
                    if (frame[0] == 0x02 && length <= 2048) {
                        frame = Arrays.copyOf(frame, 8 + length);
                        in.readFully(frame, 6, length + 2);
                    }
                    CommData data = FrameUtil.UnPackBluetoothFrame(new ByteArrayInputStream(frame), FRAME_TIMEOUT);
                    received(data.getType(), toArray(data.getData()));
                } catch (IOException e) {
                    // Any I/O failure, including the close from shutLink, ends the loop; the check
                    // below tells a drop apart from a close.
                    break;
                } catch (Exception e) {
                    // Only FrameParseException is survived; any other runtime exception is
                    // rethrown and ends the reader thread.
                    if (!(e instanceof FrameParseException)) {
                        throw e;
                    }
                    Log.e(TAG, "broken frame: " + e.getMessage());
                    try {
                        // Discards what is already buffered, so parsing resumes at a later frame
                        // rather than in the middle of one.
                        in.skip(in.available());
                    } catch (IOException ignored) {
                        break;
                    }
                    error(ResultCode.TRANS_DECODE_ERROR_FRAMEFORMAT, ResultCode.TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE);
                }
            }
            // A reader that is stale, because shutLink closed it or a new open replaced it, ends
            // quietly. Only the current reader on a live link reports the drop.
            if (linkUp && reader == Thread.currentThread()) {
                dropped();
            }
        }
    }

    private void dropped() {
        // opened is read before shutLink, so a drop during the handshake, before opened is set,
        // raises no disconnect error.
        boolean wasOpen = opened;
        synchronized (this) {
            opened = false;
            shutLink();
        }
        LinkedBlockingQueue<byte[]> d = downloadReplies;
        if (d != null) {
            // Wakes a download waiting in step with an empty reply, which fails at once instead of
            // after 5 s.
            d.offer(NO_REPLY);
        }
        if (wasOpen) {
            error(ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED, ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
        }
    }

    private void received(byte type, byte[] data) {
        LinkedBlockingQueue<byte[]> h = handshake;
        LinkedBlockingQueue<byte[]> d = downloadReplies;
        CommunicationCallBack cb = callBack;
        // The order of the checks matters. 'P' goes to the handshake queue and is dropped outside
        // openDevice. Data starting with DL goes to the download queue only while a download runs,
        // and any other data is a reply. The 'A', 'M', 'C' and NAK checks come after.
        if (type == CommDataFormat.PARAMATER) {
            if (h != null) {
                h.offer(data);
            }
        } else if (type == CommDataFormat.DATA && d != null && data.length >= 2 && data[0] == 'D' && data[1] == 'L') {
            d.offer(data);
        } else if (type == CommDataFormat.DATA) {
            // A reply ends the exchange: busy is cleared and its timer canceled before onReceive.
            busy = false;
            cancelTimer();
            if (cb != null) {
                cb.onReceive(data);
            }
        } else if (type == CommDataFormat.COMMAND && cb != null) {
            // In duplex the 'A' stops the timer, so the reply itself has no time limit; in
            // master-slave the timer keeps running until the reply.
            if (commMode == CommunicationMode.MODE_DUPLEX) {
                cancelTimer();
            }
            cb.onSendOK();
        } else if (type == CommDataFormat.MESSAGE && cb != null) {
            cb.onProgress(data);
        } else if (type == CommDataFormat.CANCEL) {
            // The reader's 'C' clears both flags, ending any exchange, and cancels the cancel
            // timer.
            canceling = false;
            busy = false;
            cancelTimer();
            if (cb != null) {
                cb.onError(ResultCode.TRANS_ERROR_USER_CANCEL_SUCCESS, ResultCode.TRANS_ERROR_USER_CANCEL_SUCCESS_MESSAGE);
            }
        } else if (type == CommDataFormat.NAK) {
            error(ResultCode.TRANS_DECODE_ERROR_FRAMEFORMAT, ResultCode.TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE);
        }
    }

    private void error(int code, String message) {
        // An error ends the exchange but leaves its timer armed; expire then finds busy false and
        // does nothing.
        busy = false;
        CommunicationCallBack cb = callBack;
        if (cb != null) {
            cb.onError(code, message);
        }
    }

    private static byte[] toArray(List<Byte> list) {
        // A null list becomes an empty array, so callbacks never get null data.
        byte[] bytes = new byte[list == null ? 0 : list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    // ---------------------------------------------------------------- download

    /** Downloads the firmware file at path; events come through the first group of threads. */
    @Override
    public void downLoad(String path, DownloadCallback callBack) {
        download(path, callBack, false);
    }

    /** The same download reported through the second group of threads. */
    @Override
    public void newDownload(String path, DownloadCallback callBack) {
        download(path, callBack, true);
    }

    /** Stops a running download after the block in flight; it then reports -14. */
    @Override
    public void cancelDownload() {
        downloadCancelled = true;
    }

    private void download(String path, DownloadCallback callBack, boolean second) {
        if (!isConnected()) {
            // The not-open event goes to a separate field, so a running download's callback is
            // left in place.
            notOpenCallback = callBack;
            report(DeviceNotOpenReport::new);
            return;
        }
        // One download at a time: a second call while downloadReplies is set is logged and
        // ignored, with no callback.
        if (downloadReplies != null) {
            Log.e(TAG, "download already running");
            return;
        }
        downloadCallback = callBack;
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            report(second ? NewDownloadBadPathReport::new : DownloadBadPathReport::new);
            return;
        }
        byte[] data;
        try {
            // The whole file is read into memory before the first message is sent.
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            report(second ? NewDownloadFileReadErrorReport::new : DownloadFileReadErrorReport::new);
            return;
        }
        // The cancel flag is reset only here, so a cancelDownload made before the download starts
        // has no effect on it.
        downloadCancelled = false;
        // Creating the queue makes received() route DL replies here; finally removes it whatever
        // the outcome.
        downloadReplies = new LinkedBlockingQueue<>();
        try {
            sendFile(file.getName(), data, second);
        } finally {
            downloadReplies = null;
        }
    }

    private void sendFile(String name, byte[] data, boolean second) {
        // Rounds up: 1025 bytes make 3 blocks and 1024 make 2. An empty file makes 0, so DLS is
        // followed straight by DLE.
        int blocks = (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
        blockCount = blocks;
        totalBlocks = blocks;
        // The size takes 4 bytes and the block count 2, both big-endian: 1300 bytes in 3 blocks
        // give 00 00 05 14 and 00 03, followed by the file name's bytes.
        List<Byte> start = listOf("DLS", (byte) (data.length >> 24), (byte) (data.length >> 16),
                (byte) (data.length >> 8), (byte) data.length, (byte) (blocks >> 8), (byte) blocks);
        // The name is encoded with the platform's default charset.
        for (byte b : name.getBytes()) {
            start.add(b);
        }
        int status = step(start);
        if (status != 0) {
            // A negative status means no matching reply; a positive one means the reader answered
            // with a nonzero status.
            report(status < 0 ? (second ? NewDownloadStartNoReplyReport::new : DownloadStartNoReplyReport::new)
                    : (second ? NewDownloadStartRefusedReport::new : DownloadStartRefusedReport::new));
            return;
        }
        for (int i = 0; i < blocks; i++) {
            if (downloadCancelled) {
                report(DownloadCancelledReport::new);
                return;
            }
            // The block index takes 2 bytes, big-endian: index 300 is 01 2C.
            List<Byte> block = listOf("DLB", (byte) (i >> 8), (byte) i);
            // Copies the bytes from i*512 up to but excluding min(length, (i+1)*512); for a
            // 1300-byte file, block 2 covers bytes 1024 to 1299.
            for (int j = i * BLOCK_SIZE; j < Math.min(data.length, (i + 1) * BLOCK_SIZE); j++) {
                block.add(data[j]);
            }
            status = step(block);
            if (status != 0) {
                report(status < 0 ? (second ? NewDownloadBlockNoReplyReport::new : DownloadBlockNoReplyReport::new)
                        : (second ? NewDownloadBlockRefusedReport::new : DownloadBlockRefusedReport::new));
                return;
            }
            // blockIndex is set only after the block is accepted, so the progress report sees the
            // last confirmed block.
            blockIndex = i;
            report(second ? NewDownloadProgressReport::new : DownloadProgressReport::new);
        }
        // CRC16 over the whole file, sent high byte first.
        short crc = new CRC16().getCrc(data);
        status = step(listOf("DLE", (byte) (crc >> 8), (byte) crc));
        if (status != 0) {
            report(status < 0 ? (second ? NewDownloadEndNoReplyReport::new : DownloadEndNoReplyReport::new)
                    : (second ? NewDownloadEndRefusedReport::new : DownloadEndRefusedReport::new));
            return;
        }
        report(DownloadCompleteReport::new);
    }

    /** Sends one download message; the reader's status byte, or -1 for no (matching) answer. */
    private int step(List<Byte> message) {
        if (!send(CommDataFormat.DATA, message)) {
            return -1;
        }
        try {
            byte[] reply = downloadReplies.poll(DOWNLOAD_REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
            // The reply must echo the message's third head character (S, B or E), so an answer to
            // a different message does not count.
            if (reply == null || reply.length < 4 || reply[2] != message.get(2)) {
                return -1;
            }
            // The status byte is read unsigned, from 0 to 255.
            return reply[3] & 0xff;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /**
     * The head string's bytes come first, then the raw bytes; the list is mutable so callers can
     * append data.
     */
    private static List<Byte> listOf(String head, byte... rest) {
        List<Byte> list = new ArrayList<>();
        for (byte b : head.getBytes()) {
            list.add(b);
        }
        for (byte b : rest) {
            list.add(b);
        }
        return list;
    }

    /** Runs one callback thread to its end, so the callbacks keep their order. */
    private void report(Function<BluetoothManager, Thread> event) {
        // Blocks the caller, which is the download's thread for most events, until the callback
        // returns; an interrupt stops the wait and restores the flag.
        Thread t = event.apply(this);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- the rest

    @Override
    public CommunicationCallBack getCallBack() {
        return callBack;
    }

    @Override
    public void setCallBack(CommunicationCallBack callBack) {
        // Replaces the callback for all later events, including those of an exchange already in
        // flight.
        this.callBack = callBack;
    }

    @Override
    public int getCommunicationMode() {
        // Duplex is reported as 1 and master-slave as 0.
        return commMode == CommunicationMode.MODE_DUPLEX ? 1 : 0;
    }

    /** Audio-jack only: nothing to calibrate on Bluetooth. */
    @Override
    public boolean calibrateCommParameter(String path, CalibrateParamCallback callBack) {
        return false;
    }

    @Override
    public void stopCalibrate() {
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return DeviceCommunicationChannel.BLUETOOTH;
    }
}
