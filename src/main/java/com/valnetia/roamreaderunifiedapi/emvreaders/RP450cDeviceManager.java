/*
 * Singleton manager for the RP450c reader that pairs it over Bluetooth with help from the audio
 * jack. requestPairing stores the listener, and a PairTask runs on the AsyncTask thread pool. The
 * task reads the reader's Bluetooth MAC address and name over the audio jack, then opens a
 * Bluetooth connection with a passkey callback registered. If a passkey arrives, a payload is
 * fetched over audio and the app is asked to confirm it. The task then waits up to 30 seconds for
 * confirmPairing. Results go to the listener on the main thread. The shared fields
 * pairingListener, passkeyConfirmCondition, passkeysMatch and notifyPairFailedCondition link the
 * task, the app's calls and the callbacks.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class RP450cDeviceManager extends LandiDeviceManagerBase {
    private static final String logTag = RP450cDeviceManager.class.getSimpleName();
    private static DeviceManager instance;
    /**
     * Holds either an AudioJackPairingListener or an AudioJackPairingListenerWithDevice. A
     * non-null value means a pairing is in progress, so a second requestPairing is ignored until a
     * success or failure callback clears it.
     */
    private Object pairingListener;
    /**
     * Created by startPairing and opened by confirmPairing to wake pairFromAudio. While it is
     * null, confirmPairing only forces passkeysMatch to false.
     */
    private ConditionVariable passkeyConfirmCondition;
    /**
     * The app's answer from confirmPairing. pairFromAudio reads it after the wait and resets it to
     * false when it finishes.
     */
    private boolean passkeysMatch;
    /**
     * Created at the start of each doInBackground and opened at the end of pairFromAudio. On the
     * failure path, doInBackground waits on it before reporting the failure.
     */
    private ConditionVariable notifyPairFailedCondition;

    private RP450cDeviceManager() {
    }

    /**
     * Reports failure and clears passkeyConfirmCondition, so a late confirmPairing cannot wake a
     * finished wait. When an AudioExchange is given, the step order is: cancel the pending
     * exchange, then run one empty exchange with a 5 second timeout, then close the audio
     * resource. All of this happens before the app is called back. With null, as from startPairing
     * when no context exists, the audio steps are skipped.
     */
    private void notifyPairFailed(AudioExchange audioExchange) {
        LogUtils.write(logTag, "notifyPairFailed");

        passkeyConfirmCondition = null;

        // Make sure audio channel is closed before calling back to app
        if ((audioExchange != null)) {
            int ret = audioExchange.cancelExchange();
            LogUtils.write(logTag, "notifyPairFailed::cancelExchange, ret: " + ret);

            ret = audioExchange.exchangeData(new byte[]{}, 5000);
            LogUtils.write(logTag, "notifyPairFailed::exchangeData, ret: " + ret);

            audioExchange.close();
            LogUtils.write(logTag, "notifyPairFailed::close ");
        }

        // Deliver onPairFailed on the main thread after a short delay
        final Handler handler = new Handler(Looper.getMainLooper());
        // Runs 100 ms later on the main looper. Clearing pairingListener here frees the slot so a
        // new requestPairing is accepted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    LogUtils.write(logTag, "notifyPairConfirmation with " +
                            "AudioJackPairingListenerWithDevice");
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairFailed();
                    pairingListener = null;
                } else if (pairingListener instanceof AudioJackPairingListener) {
                    LogUtils.write(logTag, "notifyPairConfirmation with " +
                            "AudioJackPairingListener");
                    ((AudioJackPairingListener) pairingListener).onPairFailed();
                    pairingListener = null;
                } else {
                    LogUtils.write(logTag, "No pairingListener to call for onPairFailed");
                }
            }
        }, 100);
    }

    /**
     * Posts onPairSucceeded to the main thread after 100 ms. Listeners of the WithDevice type also
     * receive a Bluetooth RP450c Device built from the name and MAC address.
     */
    private void notifyPairSuccess(final String name, final String identifier) {
        LogUtils.write(logTag, "notifyPairSuccess");

        // Deliver onPairSucceeded on the main thread after a short delay
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairSucceeded(createDevice(name, identifier));
                } else if (pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairSucceeded();
                }
                // Cleared whatever the listener type, ending the pairing session.
                pairingListener = null;
            }
        }, 100);
    }

    /**
     * Asks the app to compare the passkey with the payload shown by the reader. Unlike the success
     * and failure paths, it leaves pairingListener set, because a final result still follows.
     */
    private void notifyPairConfirmation(final String payload, final String passkeyString, final String name, final String macAddress) {
        // Deliver onPairConfirmation on the main thread after a short delay
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.write(logTag, "notifyPairConfirmation");
                if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairConfirmation(
                            payload, passkeyString, createDevice(name, macAddress));
                } else if (pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairConfirmation(payload, passkeyString);
                }
            }
        }, 100);
    }

    /**
     * Every Device built here is typed RP450c with the Bluetooth communication type, even though
     * pairing data arrives over the audio jack.
     */
    private Device createDevice(String name, String identifier) {
        Device device = new Device(DeviceType.RP450c, CommunicationType.Bluetooth, name, identifier);
        return device;
    }

    /**
     * context comes from the base class. Without it, failure is reported at once and no task
     * starts. Otherwise a fresh passkeyConfirmCondition is made before the task, so confirmPairing
     * has something to open.
     */
    private void startPairing() {
        if (context != null) {
            passkeyConfirmCondition = new ConditionVariable();
            (new PairTask()).start();
        } else {
            LogUtils.write(logTag, "notifyPairFailed::request pairing failed");
            notifyPairFailed(null);
        }
    }

    /**
     * Lazily creates the single instance on first call and returns the same one afterwards.
     */
    public static DeviceManager getInstance(){
        if(instance == null){
            instance = new RP450cDeviceManager();
        }
        return instance;
    }

    @Override
    public final void confirmPairing(Boolean valid) {
        if (passkeyConfirmCondition != null) {
            passkeysMatch = valid;
            passkeyConfirmCondition.open();
        } else {
            passkeysMatch = false;
        }
    }

    @Override
    public final DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public final KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    protected final boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected final boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected final boolean supportsNFC() {
        return true;
    }

    @Override
    protected final boolean supportsRKI() {
        // Remote key injection is reported as supported on every channel except the audio jack.
        return commChannel != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    }

    @Override
    protected final boolean supportsUSBInterface() {
        return true;
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.RP450c;
    }

    @Override
    public final void requestPairing(AudioJackPairingListener listener) {
        if (pairingListener == null) {
            pairingListener = listener;
            startPairing();
        }
    }

    @Override
    public final void requestPairing(AudioJackPairingListenerWithDevice listener) {
        if (pairingListener == null) {
            pairingListener = listener;
            startPairing();
        }
    }

    /**
     * Runs the pairing flow off the main thread. It also acts as the Bluetooth passkey callback
     * while the Bluetooth connection is being opened.
     */
    private class PairTask extends AsyncTask<Void, Void, Void> implements BluetoothManager.PasskeyCallBack {
        private String btName;
        private String btMacAddress;
        private boolean pairingSucceeded;
        private CommunicationManagerBase bluetoothComm = null;
        AudioExchange audioExchange;
        /**
         * Zero means no passkey has been received. setupConnectionViaBluetooth reads it to tell an
         * already-paired connection from one that needed a passkey.
         */
        private int passkey = 0;
        private String payload = "";
        private String passkeyString = "";

        private PairTask() {
            // This exchange is used by pairFromAudio and passed to notifyPairFailed for cleanup.
            // isBluetoothOn uses its own separate instance.
            audioExchange = new AudioExchange();
        }

        /**
         * Any exception is swallowed, including the NullPointerException when getDefaultAdapter
         * returns null on a device without Bluetooth.
         */
        private void startDiscovery2() {
            try {
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            } catch (Exception e) {
            }
        }

        private void cancelDiscovery2() {
            try {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            } catch (Exception e) {
            }
        }

        /**
         * Despite its name, this reads the reader's Bluetooth identity over the audio jack and
         * stores it in btMacAddress and btName. It returns false on any open, exchange or length
         * failure, closing the channel first. The reply layout is: one length byte, the MAC bytes,
         * one length byte, then the name bytes.
         */
        private boolean isBluetoothOn() {
            AudioExchange audioExchange = new AudioExchange();
            int ret = audioExchange.open();
            if (ret != 0) {
                LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--audio open failed,ret=" + ret);
                return false;
            }

            LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--audio open successful!");
            byte[] data = new byte[]{};
            audioExchange.clearReceived();
            ret = audioExchange.exchangeData(data, 10000);
            if (ret != 0) {
                LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--audio exchangeData failed,ret=" + ret);

                audioExchange.close();
                return false;
            }

            LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--audio exchangeData successful!");
            int cnt = audioExchange.availableCount();
            if (cnt == 0) {
                LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--no data receive");
                audioExchange.close();
                return false;
            }
            byte[] rcvData = audioExchange.readData(cnt);
            LogUtils.write(logTag, "" + ByteUtils.toHexString(rcvData) + " = " + ByteUtils.toAsciiString(rcvData));

            // The length byte is masked so values from 128 to 255 are not read as negative.
            int macLen = (rcvData[0] & 0x000000FF);
            LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--macLen=" + macLen);
            // Example: a 25-byte reply with macLen 17 passes, since 18 is not more than 25.
            if (macLen + 1 > rcvData.length) {
                LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--macLen+1>rcvData.length");
                audioExchange.close();
                return false;
            }

            byte[] btMac = new byte[macLen];
            for (int i = 0, l = 1; i < btMac.length; i++, l++) {
                btMac[i] = rcvData[l];
            }

            int nameLen = (rcvData[macLen + 1] & 0x000000FF);
            LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--macLen=" + macLen);
            // Continuing the example: nameLen 6 gives 7, which is not more than 25 - 17 - 1 = 7,
            // so the name is read from index 19 through 24.
            if (nameLen + 1 > rcvData.length - macLen - 1) {
                LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--nameLen+1>rcvData.length-macLen-1");
                audioExchange.close();
                return false;
            }

            byte[] btName = new byte[nameLen];
            for (int i = 0, l = 1 + rcvData[0] + 1; i < btName.length; i++, l++) {
                btName[i] = rcvData[l];
            }

            btMacAddress = new String(btMac, 0, btMac.length);
            this.btName = new String(btName, 0, btName.length);
            LogUtils.write(logTag, "turnConnectedDeviceBluetoothON ok");
            LogUtils.write(logTag, "btNameStr=" + this.btName
                    + ",btMacStr=" + this.btMacAddress);
            audioExchange.close();
            return true;
        }

        /**
         * Returns 2 if no Bluetooth manager exists or openDevice fails. It returns 1 if the device
         * opened with passkey still 0, meaning no passkey was needed. It returns 0 if it opened
         * after onPasskey had stored a passkey. The passkey callback is registered only around
         * openDevice and is reset to null afterwards.
         */
        private int setupConnectionViaBluetooth() {

            LogUtils.write(logTag, "setupConnectionViaBluetooth::setPasskeyCallback to " + this);
            BluetoothManager.setPasskeyCallback(this);

            bluetoothComm = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, context);
            int ret = 2;
            if (bluetoothComm != null) {
                // connect via bluetooth
                long time1 = System.currentTimeMillis();
                int posConnect = bluetoothComm.openDevice(btMacAddress);
                if (posConnect == 0) {
                    long time2 = System.currentTimeMillis();
                    LogUtils.write(logTag, "openTime=" + (time2 - time1));
                    if (passkey == 0) {
                        pairingSucceeded = true;
                        ret = 1;
                    } else {
                        ret = 0;
                    }
                }
            }

            LogUtils.write(logTag, "setupConnectionViaBluetooth::setPasskeyCallback to NULL");
            BluetoothManager.setPasskeyCallback(null);
            return ret;
        }

        /**
         * Returns 0 after releasing the Bluetooth manager's resources, or 1 when
         * setupConnectionViaBluetooth never obtained one.
         */
        private int closeBluetoothComm() {
            if (bluetoothComm != null) {
                bluetoothComm.closeResource();
                return 0;
            }
            return 1;
        }

        /**
         * Called from onPasskey. The steps are: open audio, fetch the reader's payload, ask the
         * app to confirm it, wait up to 30 seconds, then on a match run one more empty exchange.
         * Success is set when the final exchange returns no data, or returns data while the
         * passkeys match. Every path, including early failures, falls through to the reset at the
         * end, so doInBackground is always released.
         */
        private void pairFromAudio(AudioExchange audioExchange) {
            LogUtils.write(logTag, "pairFromAudio::started");
            int ret = audioExchange.open();
            if (ret != 0) {
                LogUtils.write(logTag, "pairFromAudio::cannot open audio channel, ret: " + ret);
            } else {

                LogUtils.write(logTag, "pairFromAudio::audio open successful!");
                byte[] data = new byte[]{};
                audioExchange.clearReceived();

                ret = audioExchange.exchangeData(data, 10000);
                if (ret != 0) {
                    LogUtils.write(logTag, "pairFromAudio::audio exchangeData failed, ret:" + ret);
                } else {
                    LogUtils.write(logTag, "pairFromAudio::audio exchangeData successful!");
                    int cnt = audioExchange.availableCount();
                    if (cnt == 0) {
                        LogUtils.write(logTag, "pairFromAudio::no data received");
                    } else {

                        byte[] rcvData = audioExchange.readData(cnt);
                        LogUtils.write(logTag, "pairFromAudio::rcvData: " + ByteUtils.toHexString(rcvData) + " = " + ByteUtils.toAsciiString(rcvData));

                        payload = new String(rcvData, 0, rcvData.length);

                        // The passkey is zero-padded to the payload's length so the two strings
                        // line up. For example, payload "123456" and passkey 42 give "000042".
                        passkeyString = String.format("%0" + payload.length() + "d", passkey);

                        // Ask the app to confirm the passkey
                        notifyPairConfirmation(payload, passkeyString, btName, btMacAddress);

                        // Wait up to 30 seconds for the app to confirm the passkey
                        if ((passkeyConfirmCondition != null) && !passkeyConfirmCondition.block(30000)) {
                            passkeysMatch = false;
                            LogUtils.write(logTag, "pairFromAudio::passkeyConfirmCondition.block timeout");
                        } else {
                            if (passkeysMatch) {
                                LogUtils.write(logTag, "pairFromAudio::passkeys match");
                            } else {
                                LogUtils.write(logTag, "pairFromAudio::passkeys DON'T match");
                            }
                        }
                        // close() resets the condition so an earlier open does not satisfy a later
                        // wait.
                        if (passkeyConfirmCondition != null) {
                            passkeyConfirmCondition.close();
                        }

                        // Drops any leftover bytes so the final exchange's availableCount reflects
                        // only its own reply.
                        audioExchange.clearReceived();
                        if (passkeysMatch) {
                            ret = audioExchange.exchangeData(new byte[]{}, 5000);
                            if (ret != 0) {
                                LogUtils.write(logTag, "pairFromAudio::audio exchangeData failed, ret: " + ret);
                                LogUtils.write(logTag, "pairFromAudio::cannot exchange data over audio channel");
                            } else {
                                LogUtils.write(logTag, "pairFromAudio::audio exchangeData successful!");
                                cnt = audioExchange.availableCount();
                                if (cnt == 0) {
                                    LogUtils.write(logTag, "pairFromAudio::no data receive::pairingSuccessful");
                                    pairingSucceeded = true;
                                } else {
                                    rcvData = audioExchange.readData(cnt);
                                    LogUtils.write(logTag, "pairFromAudio::rcvData="
                                            + ByteUtils.toHexString(rcvData) + " = " + ByteUtils.toAsciiString(rcvData));
                                    LogUtils.write(logTag, "pairFromAudio::audio help bt pair finish");
                                    if (passkeysMatch) {
                                        LogUtils.write(logTag, "pairFromAudio::passkeyMatch::pairingSuccessful");
                                        pairingSucceeded = true;
                                    }
                                }
                            }
                        } else {
                            LogUtils.write(logTag, "pairFromAudio::passkeys do not match");
                        }
                    }
                }
            }

            // Resets the shared confirmation state for the next pairing. Opening
            // notifyPairFailedCondition lets doInBackground stop waiting on its failure path.
            passkeyConfirmCondition = null;
            passkeysMatch = false;
            LogUtils.write(logTag, "pairFromAudio:: call notifyPairFailedCondition.open()");
            notifyPairFailedCondition.open();
            LogUtils.write(logTag, "pairFromAudio:: ended");
        }

        @SuppressLint("NewApi")
        protected void start() {
            // Runs on the thread pool executor rather than the default serial one, so the pairing
            // task runs alongside other AsyncTasks.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogUtils.write(logTag, "PairTask.doInBackground entered");
            notifyPairFailedCondition = new ConditionVariable();
            boolean isBluetoothON = isBluetoothOn();
            LogUtils.write(logTag, "isBluetoothOn::" + isBluetoothON);
            if (isBluetoothON) {
                startDiscovery2();
                int reti = setupConnectionViaBluetooth();
                LogUtils.write(logTag, "setupConnectionViaBluetooth::" + reti);
                if (reti == 0) {
                    LogUtils.write(logTag, "setupConnectionViaBluetooth::Pairing Success");
                    pairingSucceeded = true;
                } else if (1 == reti) {
                    LogUtils.write(logTag, "setupConnectionViaBluetooth::Already Paired");
                    pairingSucceeded = true;
                } else {
                    LogUtils.write(logTag, "setupConnectionViaBluetooth::Pairing Failed");
                    pairingSucceeded = false;
                }
                cancelDiscovery2();
                closeBluetoothComm();
                if (bluetoothComm != null) {
                    bluetoothComm.closeDevice();
                }
            }

            // Reopens the reader over the headset after pairing, so the reader keeps watching
            // connection state changes.
            if (isHeadsetPluggedIn()) {
                LogUtils.write(logTag, "Call openDevice so that landi reader can continue" +
                        "monitoring the connection state changes");
                startOpenDeviceTask(null);
            }

            if (pairingSucceeded) {
                notifyPairSuccess(btName, btMacAddress);
            } else {

                // Wait up to 30 seconds for the audio pairing to finish
                LogUtils.write(logTag, "PairTask.doInBackground block on notifyPairFailedCondition");
                // The result of block is ignored. Failure is reported whether pairFromAudio
                // finished or the 30 seconds ran out.
                notifyPairFailedCondition.block(30000);
                notifyPairFailed(audioExchange);

                // Make sure onDisconnected is invoked when the headset is not plugged in
                if ((!isHeadsetPluggedIn()) && (isReady())) {
                    LogUtils.write(logTag, "Call to startCloseDeviceTask to make ensure that" +
                            "onDisconnected is invoked when headset is not plugged in");
                    startCloseDeviceTask(null);
                }
            }

            notifyPairFailedCondition = null;
            LogUtils.write(logTag, "PairTask.doInBackground exited");
            return null;
        }

        @Override
        public void onPasskey(int passkey_) {
            LogUtils.write(logTag, "onPassKey:: " + passkey_ + ", now sleep for 3000ms");
            passkey = passkey_;
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pairFromAudio(audioExchange);
        }
    }

    /**
     * Wraps the audio jack manager as a blocking request and reply channel. Callback events store
     * a status and wake exchangeData. Received bytes build up in a lock-guarded list that readData
     * consumes.
     */
    private class AudioExchange {
        final CommunicationCallBack callback = new CommunicationCallBack() {
            private final String tag = "audioCommunicationCallback";

            @Override
            public void onError(int type, String msg) {
                LogUtils.write(tag, "onError--code=" + type + ", description:" + msg);
                // Only error types 14 through 17 also start closing the device, passing on the
                // error message.
                if ((17 == type) || (16 == type) || (15 == type) || (14 == type)) {
                    startCloseDeviceTask(msg);
                }
                // Any error wakes the waiting exchangeData with status 1, which it returns in
                // place of the manager's result.
                status = 1;
                responseCondition.open();
            }

            @Override
            public void onTimeout() {
                LogUtils.write(tag, "onTimeout");
                // Status 2 is returned by exchangeData after a timeout.
                status = 2;
                responseCondition.open();
            }

            @Override
            public void onReceive(byte[] data) {
                LogUtils.write(tag, "audioUtil::onReceive--rcv data len=" + data.length);
                LogUtils.write(tag, "audioUtil::onReceive--rcv data="
                        + ByteUtils.toHexString(data));

                // Appends under the lock because readData, availableCount and clearReceived run on
                // the pairing thread.
                lock.lock();
                for (byte b : data) {
                    receivedData.add(b);
                }
                lock.unlock();
                responseCondition.open();
            }

            @Override
            public void onProgress(byte[] data) {
                LogUtils.write(tag, "onProgress--data len=" + data.length);
                LogUtils.write(tag, "onProgress--data=" + ByteUtils.toHexString(data));
            }

            @Override
            public void onSendOK() {
                LogUtils.write(tag, "");
            }
        };
        private AudioJackManager audioJackManager = null;
        private ConditionVariable responseCondition = null;
        private int status = 0;
        private final List<Byte> receivedData = new ArrayList<>();
        private Lock lock = null;

        public AudioExchange() {
            // Cast to AudioJackManager, as getInstance returns the base type for the AUDIOJACK
            // channel.
            this.audioJackManager = (AudioJackManager) CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
            this.responseCondition = new ConditionVariable();
            this.status = 0;
            this.lock = new ReentrantLock();
            receivedData.clear();
        }

        /**
         * Returns -999 when no audio jack manager exists. If the manager is already connected it
         * returns 0 without reopening; otherwise it returns the openDevice result. In both cases
         * the status and received bytes are reset first.
         */
        public int open() {
            if (audioJackManager == null) {
                return -999;
            }
            status = 0;
            lock.lock();
            receivedData.clear();
            lock.unlock();
            if (audioJackManager.isConnected()) {
                return 0;
            } else {
                int ret = audioJackManager.openDevice("", callback, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
                if (ret == 0) {
                    LogUtils.write(logTag, "AudioJackManagerUtil::audio open successful!");
                } else {
                    LogUtils.write(logTag, "AudioJackManagerUtil::audio open failed,ret=" + ret);
                }
                return ret;
            }
        }

        /**
         * Sends the bytes, then blocks until a callback opens responseCondition or timeoutms
         * passes. The result is the callback status if one was set (1 for error, 2 for timeout).
         * Otherwise it is -1 when the wait timed out, or the manager's own return value. An empty
         * array sends nothing but still waits for a reply.
         */
        public int exchangeData(byte[] sendData, int timeoutms) {
            List<Byte> tosendlist = new ArrayList<Byte>();
            status = 0;
            for (byte b : sendData) {
                tosendlist.add(b);
            }

            int ret = audioJackManager.exchangeData(tosendlist, timeoutms, callback);
            if (!responseCondition.block(timeoutms)) {
                ret = -1;
            }
            // Resetting the condition keeps one exchange's wake-up from ending the next exchange's
            // wait early.
            responseCondition.close();
            return status != 0 ? status : ret;

        }

        /**
         * Removes and returns the oldest cnt bytes. If cnt exceeds what is buffered, it returns
         * and clears everything. For example, cnt 10 with 4 buffered bytes returns those 4.
         */
        public byte[] readData(int cnt) {
            byte[] data;
            lock.lock();
            if (cnt > receivedData.size()) {
                data = new byte[receivedData.size()];
                for (int i = 0; i < receivedData.size(); ++i) {
                    data[i] = receivedData.get(i);
                }
                receivedData.clear();
            } else {
                data = new byte[cnt];
                for (int i = 0; i < cnt; ++i) {
                    data[i] = receivedData.remove(0);
                }
            }
            lock.unlock();
            return data;
        }

        public int cancelExchange() {
            return this.audioJackManager.cancelExchange();
        }

        public void close() {
            if (this.audioJackManager != null) {
                this.audioJackManager.closeResource();
                LogUtils.write(logTag, "AudioJackManagerUtil::audio close successful!");
            }
        }

        /**
         * Read under the lock, so it matches what readData can return at that moment unless more
         * bytes arrive afterwards.
         */
        public int availableCount() {
            lock.lock();
            int nBytes = receivedData.size();
            lock.unlock();
            return nBytes;
        }

        public void clearReceived() {
            lock.lock();
            receivedData.clear();
            lock.unlock();
        }
    }
}
