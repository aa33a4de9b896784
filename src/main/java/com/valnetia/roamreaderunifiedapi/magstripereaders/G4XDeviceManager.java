/*
 * Drives an audio-jack magnetic-stripe reader through the SwiperController library and exposes it
 * through the SDK's device, configuration and transaction manager interfaces, answering most
 * configuration, contactless, key and firmware calls with a NOT_SUPPORTED_BY_READER error. Swipe
 * start and stop requests go through a bounded command queue guarded by the commandRunning flag: a
 * dispatched command keeps the flag set until a SwiperEventListener callback clears it and drains
 * the queue again. KSN and version reads bypass that queue. The public methods and the listener
 * share swipeResponseHandler, ksnResponseHandler and currentCommand so each asynchronous result
 * reaches the caller that asked for it. initialize must run before swipe or KSN requests reach the
 * library, and release deletes the controller and detaches the status handler.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.BaseDeviceManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Obtained only through getInstance, and returned as its own ConfigurationManager and
 * TransactionManager.
 */
public final class G4XDeviceManager extends BaseDeviceManager implements ConfigurationManager,
        TransactionManager {

    private static final String TAG = G4XDeviceManager.class.getSimpleName();

    /**
     * True while a dispatched library operation owns the reader. processCommandQueue claims it
     * with getAndSet so only one caller dispatches. onDecodeCompleted, onDecodeError,
     * onDevicePlugged, onError, onInterrupted, onWaitingForCardSwipe, onDeviceUnplugged and
     * release clear it.
     */
    private final AtomicBoolean commandRunning = new AtomicBoolean(false);

    /**
     * Holds up to 20 pending swipe commands. ArrayBlockingQueue.add throws IllegalStateException
     * once all 20 slots are taken, and enqueueCommand does not catch it, so the exception reaches
     * the public caller.
     */
    private final ArrayBlockingQueue<Command> commandQueue =
            new ArrayBlockingQueue<Command>(20);
    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static DeviceManager instance;
    /**
     * Null until initialize creates it, and null again after release; most methods check it before
     * use.
     */
    private SwiperController swiper;
    private DeviceStatusHandler deviceStatusHandler;
    /**
     * Receives progress and the single result of the current swipe. waitForMagneticCardSwipe sets
     * it. It is nulled once a result, error, timeout or interruption has been delivered, or by
     * stopWaitingForMagneticCardSwipe.
     */
    private DeviceResponseHandler swipeResponseHandler;
    /**
     * Receives the result of retrieveKSN. onInterrupted and onTimeout serve it before any swipe
     * handler.
     */
    private DeviceResponseHandler ksnResponseHandler;
    /**
     * Tells onError and onGetKsnCompleted which request a library callback belongs to. Each swipe
     * or KSN request overwrites it, and stopWaitingForMagneticCardSwipe nulls it.
     */
    private Command currentCommand;
    /**
     * Set true by a successful initialize and false by release.
     */
    private boolean initialized;

    /**
     * Private, so getInstance is the only way to obtain the manager; the library API version is
     * logged once per created instance.
     */
    private G4XDeviceManager() {
        LogUtils.write(TAG, "BBPOS API version::" + SwiperController.getSwiperAPIVersion());
    }

    /**
     * The listener is bound when the controller is created, so every later library callback lands
     * in SwiperEventListener. Only the application context is handed to the library, not the
     * caller's context.
     */
    private void initSwiper(final Context context) {
        SwiperEventListener eventListener = new SwiperEventListener();
        SwiperController.createInstance(context.getApplicationContext(), eventListener);
        swiper = SwiperController.getInstance();
        configureSwiper();
    }

    /**
     * The command is queued first and the queue is then drained at once. If the reader is free,
     * the command runs synchronously on this thread; otherwise it waits for the next listener
     * callback that clears commandRunning.
     */
    private void enqueueCommand(final Command command) {
        commandQueue.add(command);
        processCommandQueue();

    }

    /**
     * Applies fixed controller settings right after creation; setCommandTimeout may later replace
     * the swipe timeout while the reader is idle.
     */
    private void configureSwiper() {
        if (swiper != null) {
            swiper.setDetectDeviceChange(true);
            swiper.setFskRequired(false);
            swiper.setSwipeTimeout(-1);
            swiper.setChargeUpTime(0.6);
            swiper.setKsnChargeUpTime(0.6);
        }
    }

    /**
     * Drains the queue one command at a time. getAndSet(true) both tests and claims the flag, so a
     * second caller returns immediately and leaves its command queued. A command that starts or
     * stops the swiper returns with the flag still set, and the matching listener callback clears
     * it and calls this method again. Example: a wait is dispatched and holds the flag. A stop
     * enqueued next finds the flag set and waits until onWaitingForCardSwipe clears it and reruns
     * this loop, which then stops the swiper if it is no longer idle.
     */
    private void processCommandQueue() {
        do {
            if (commandRunning.getAndSet(true)) {
                LogUtils.write(TAG, "unable to execute next command. command already running");
                return;
            }
            try {
                // poll returns null when another thread has already emptied the queue; the flag is
                // then simply released below.
                Command command = commandQueue.poll();
                LogUtils.write(TAG, "about to execute command: " + command);
                if (command != null) {

                    if (null != swiper) {
                        final SwiperController.SwiperControllerState state = swiper.getSwiperControllerState();
                        switch (command) {
                            // A start is only attempted from the idle state. Otherwise the command
                            // is dropped without any response and the loop moves on.
                            case WaitForMagneticCardSwipe:
                                if (SwiperController.SwiperControllerState.STATE_IDLE == state) {
                                    swiper.startSwiper();
                                    // Returns without clearing commandRunning, because the swipe
                                    // now owns the reader until a listener callback releases it.
                                    return;
                                }
                                LogUtils.write(TAG, "swiper not idle. not starting swiper");
                                break;
                            case StopWaitingForMagneticCardSwipe:
                                // A stop is only attempted when the swiper is busy; a stop against
                                // an idle swiper is dropped.
                                if (SwiperController.SwiperControllerState.STATE_IDLE != state) {
                                    swiper.stopSwiper();
                                    return;
                                }
                                LogUtils.write(TAG, "swiper idle. not stopping swiper");
                                break;
                            // Any other command is consumed without action; this class only ever
                            // queues swipe start and stop.
                            default:
                                LogUtils.write(TAG, "no action for command. clearing command running flag");

                        }
                    } else {
                        LogUtils.write(TAG, "swiperController is not initialized");
                        // Without a controller, the current swipe handler is told the reader is
                        // not initialized and is then detached, so it gets no second response.
                        notifyHandlerOfError(command, ErrorCode.ReaderNotInitialized, swipeResponseHandler);
                        swipeResponseHandler = null;
                    }
                }
            } catch (IllegalStateException e) {
                // A library IllegalStateException is only logged. The flag is still released
                // below, so the queue does not stay blocked.
                LogUtils.write(TAG, "illegal state exception: " + e.toString());
            }
            // Reached for every command that did not dispatch work, including after an exception.
            commandRunning.set(false);
        } while (commandQueue.size() > 0);
    }

    /**
     * Creates the single manager on the first call and returns the same object afterwards.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new G4XDeviceManager();
        }
        return instance;
    }

    /**
     * Reports success without touching the reader.
     */
    @Override
    public Boolean activateDevice(Device parameters) {
        return true;
    }

    /**
     * Only the swipe wait is cancelled; a pending KSN request is left to finish.
     */
    @Override
    public void cancelLastCommand() {
        stopWaitingForMagneticCardSwipe();
    }

    /**
     * Nothing to cancel, because searchDevices completes synchronously.
     */
    @Override
    public void cancelSearch() {

    }

    /**
     * Like the other unsupported operations here, reports NOT_SUPPORTED_BY_READER through the
     * callback without touching the reader.
     */
    @Override
    public void clearAIDSList(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ClearAIDsList, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void clearPublicKeys(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ClearPublicKeys, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void configureBeep(Boolean successFlag, Boolean warningFlag, Boolean errorFlag, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureBeep, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    /**
     * Forwards to the overload that takes an Integer version number, passing -1. That overload
     * forwards to the one with an amount threshold type, so this call ends in the same
     * NOT_SUPPORTED_BY_READER error.
     */
    @Override
    public void configureContactlessTransactionOptions(Boolean contactless, Boolean contactlessQPBOC, Boolean contactlessPayPass, Boolean contactlessPayWave, Boolean contactlessExpressPay, Boolean contactlessJCB, Boolean expressPayParameterOut, Boolean paywaveHighlightEntryPoint, Boolean magSwipeWhenContactlessFailure, DeviceResponseHandler callback) {
        configureContactlessTransactionOptions(contactless, contactlessQPBOC, contactlessPayPass, contactlessPayWave, contactlessExpressPay, contactlessJCB,
                expressPayParameterOut, paywaveHighlightEntryPoint, magSwipeWhenContactlessFailure, -1, callback);
    }

    @Override
    public void configureContactlessTransactionOptions(Boolean qvsdcOutputFormatEnable, Boolean qvsdcMagSwipeWhenContactlessFailureOverride, Boolean qvsdcOklessUsedForMobileWallet, Boolean qvsdcEnable, Boolean qvsdcForceOnlineEnable, Boolean cvm2ndTapEnable, Boolean kernelTypesOutputFormatEnable, Boolean promptFormatEnable, Boolean brazilFormatEnable, Boolean enterAllPinDigitsEnable, Boolean mTutsDisplay, Integer amountThresholdType, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureContactlessTransaction, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    /**
     * Pads the two missing Boolean options with false and passes the version number on as the
     * amount threshold type of the final overload, which reports NOT_SUPPORTED_BY_READER.
     */
    @Override
    public void configureContactlessTransactionOptions(Boolean magSwipeWhenContactlessFailure, Boolean qvsdcSupport, Boolean mobileDeviceOperatingWithFastOK, Boolean dynamicReaderLimitsSupport, Boolean kernelSwitchSupport, Boolean reselectionSupport, Boolean tapsSupport, Boolean tornTransaction, Boolean cardholderConfirmation, Integer outputVersionNumber, DeviceResponseHandler callback) {
        configureContactlessTransactionOptions(magSwipeWhenContactlessFailure, qvsdcSupport, mobileDeviceOperatingWithFastOK, dynamicReaderLimitsSupport, kernelSwitchSupport, reselectionSupport,
                tapsSupport, tornTransaction, cardholderConfirmation, false, false, outputVersionNumber, callback);
    }

    /**
     * Does nothing; requestPairing already reports pairing as unsupported.
     */
    @Override
    public void confirmPairing(Boolean pairingStatus) {

    }

    @Override
    public void disableContactless(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.DisableContactless, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void enableContactless(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.EnableContactless, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.EnableFirmwareUpdateMode, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void enableRkiMode(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.EnableRkiMode, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void generateBeep(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.GenerateBeep, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    /**
     * Constant; the only device searchDevices ever reports is an audio-jack device.
     */
    @Override
    public CommunicationType getActiveCommunicationType() {
        return CommunicationType.AudioJack;
    }

    /**
     * Returns a new empty list on each call; discovery results are delivered only through
     * searchDevices.
     */
    @Override
    public List<Device> getAvailableDevices() {
        return new ArrayList<>();
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.BatteryInfo, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler deviceResponseHandler) {
        notifyHandlerOfError(Command.ReadCapabilities, ErrorCode.NOT_SUPPORTED_BY_READER, deviceResponseHandler);
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.DeviceStatistics, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    /**
     * Display and keypad requests are answered by the base class's not-supported controls.
     */
    @Override
    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public void getFirmwareVersion(FirmwareComponentType componentType, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.GetFirmwareVersion, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    /**
     * Returns null both when no controller exists and when the library reports no device present.
     * Otherwise the library state is mapped by DeviceStatus.getReaderState.
     */
    @Override
    public DeviceStatus getStatus() {
        if (isReady()) {
            return DeviceStatus.getReaderState(swiper.getSwiperControllerState());
        }
        return null;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.G4x;
    }

    /**
     * Returns false and changes nothing for a null context. The controller is created only once,
     * so repeated calls reuse it and just replace the status handler. When the reader is idle,
     * isSwiperHere asks the library to probe the jack, and the answer comes back through
     * onSwiperHere to whatever status handler is registered at that moment. True is returned
     * before that answer arrives, so it does not mean a reader is present.
     */
    @Override
    public boolean initialize(Context context, DeviceStatusHandler callback) {
        if (context != null) {
            if (swiper == null) {
                initSwiper(context);
            }

            if (swiper != null) {
                LogUtils.write(TAG, "initReader: Swiper state = " + swiper.getSwiperControllerState());
                if (swiper.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                    swiper.isSwiperHere();
                }
            }
            deviceStatusHandler = callback;
            initialized = true;
            return true;
        }
        return false;
    }

    /**
     * Always returns false and creates no controller; callers must use the two-argument
     * initialize.
     */
    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler1, CalibrationParameters calibrationParameters) {
        return false;
    }

    /**
     * True only when a controller exists and the library reports a device as present.
     */
    @Override
    public boolean isReady() {
        return swiper != null && swiper.isDevicePresent();
    }

    @Override
    public void loadSessionKey(Integer keyType, String KCV, String encryptedKeyData, String encryptedTDK, String encryptedPIN, String encryptionDecryptionTestString, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.LoadSessionKey, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void readCertificateFilesVersion(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ReadCertificateFilesVersion, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void readKeyMappingInfo(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ReadKeyMappingInfo, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    /**
     * Runs outside the command queue on the AsyncTask thread pool; the answer reaches the callback
     * from onPostExecute.
     */
    @Override
    public void readVersion(DeviceResponseHandler callback) {
        new ReadVersionTask(callback).execute();

    }

    /**
     * Replaces the handler that receives connect, disconnect and status errors. Null is accepted
     * and silences those events, because every use checks for null.
     */
    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler callback) {
        deviceStatusHandler = callback;
    }

    /**
     * closeHandler.done is called after teardown, so closeHandler must not be null.
     */
    @Override
    public void release(ReleaseHandler closeHandler) {
        release();
        closeHandler.done();
    }

    /**
     * Queued commands are discarded and the flag reset before the controller is torn down. A busy
     * swiper is stopped before deleteSwiper, and the status handler hears onDisconnected before it
     * is detached. Always returns true. Because swiper is null again, a later initialize builds a
     * fresh controller.
     */
    @Override
    public boolean release() {
        commandRunning.set(false);
        commandQueue.clear();
        if (swiper != null) {
            if (swiper.getSwiperControllerState() != SwiperController.SwiperControllerState.STATE_IDLE) {
                swiper.stopSwiper();
            }
            swiper.deleteSwiper();
            swiper = null;
        }
        if (deviceStatusHandler != null) {
            deviceStatusHandler.onDisconnected();
        }
        initialized = false;
        deviceStatusHandler = null;
        return true;
    }

    /**
     * Audio-jack pairing is reported as unsupported to both listener types.
     */
    @Override
    public void requestPairing(AudioJackPairingListener listener) {
        listener.onPairNotSupported();
    }

    @Override
    public void requestPairing(AudioJackPairingListenerWithDevice listener) {
        listener.onPairNotSupported();
    }

    @Override
    public void resetDevice(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ResetDevice, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    /**
     * Bypasses the command queue and commandRunning, so it only runs from the idle state. A busy
     * reader gives ReaderGeneralError, and a missing controller gives ReaderNotInitialized. The
     * handler and currentCommand are stored before getSwiperKsn so the callbacks can find them.
     * The result arrives in onGetKsnCompleted, or as an error through onError, onInterrupted or
     * onTimeout.
     */
    @Override
    public void retrieveKSN(DeviceResponseHandler callback) {
        LogUtils.write(TAG, "retrieveKSN");
        if (swiper != null) {
            if (swiper.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                ksnResponseHandler = callback;
                currentCommand = Command.RetrieveKSN;
                swiper.getSwiperKsn();
            } else {
                notifyHandlerOfError(Command.RetrieveKSN, ErrorCode.ReaderGeneralError, callback);
            }
        } else {
            notifyHandlerOfError(Command.RetrieveKSN, ErrorCode.ReaderNotInitialized, callback);
        }
    }

    @Override
    public void revokePublicKey(PublicKey publicKey, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.RevokePublicKey, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    /**
     * ********
     * Search Interface
     * *********
     */
    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        // Both the shorter and the longer overload end in the three-argument version; the
        // Bluetooth flag and interval are ignored.
        searchDevices(context, true, searchListener);
    }

    /**
     * Reports exactly one fixed audio-jack device and completes, synchronously on the calling
     * thread, without probing the jack. Presence is only checked through initialize and
     * onSwiperHere.
     */
    @Override
    public void searchDevices(Context context, Boolean bluetooth, SearchListener searchListener) {
        Device device = new Device(getType(), CommunicationType.AudioJack, "G4x", "Audio Jack");
        searchListener.onDeviceDiscovered(device);
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context context, Boolean bluetooth, Long interval, SearchListener searchListener) {
        searchDevices(context, true, searchListener);

    }

    /**
     * The error names whatever object the map holds under Parameter.Command, which is null when
     * that key is absent.
     */
    @Override
    public void sendCommand(Map<Parameter, Object> command, DeviceResponseHandler callback) {
        notifyHandlerOfError(command.get(Parameter.Command), ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }


    /**
     * The raw command string itself is passed as the command identifier of the error.
     */
    @Override
    public void sendRawcommand(String command, DeviceResponseHandler callback) {
        notifyHandlerOfError(command, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setAmountDOL(List<Parameter> data, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureAmountDOLData, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    /**
     * Applied only while the swiper is idle. During a swipe, or before initialize, the value is
     * dropped rather than queued.
     */
    @Override
    public void setCommandTimeout(Integer timeoutInSeconds) {
        if (swiper != null) {
            if (swiper.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                swiper.setSwipeTimeout(timeoutInSeconds);
            }
        }
    }

    @Override
    public void setContactlessOnlineDOL(List<Parameter> parameters, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureContactlessOnlineDOLData, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setContactlessResponseDOL(List<Parameter> parameters, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureContactlessResponseDOLData, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setEnergySaverModeTime(Integer timeoutInMinutes, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.EnergySaverModeTime, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    /**
     * The expected-DOL setters keep nothing, because this manager builds no DOL-based responses.
     */
    @Override
    public void setExpectedAmountDOL(List<Parameter> data) {

    }

    @Override
    public void setExpectedContactlessOnlineDOL(List<Parameter> parameters) {

    }

    @Override
    public void setExpectedContactlessResponseDOL(List<Parameter> parameters) {

    }

    @Override
    public void setExpectedOnlineDOL(List<Parameter> data) {

    }

    @Override
    public void setExpectedResponseDOL(List<Parameter> data) {

    }

    @Override
    public void setFirmwareVersion(FirmwareComponentType component, String fileName, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.SetFirmwareVersion, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setOnlineDOL(List<Parameter> data, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureOnlineDOLData, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setResponseDOL(List<Parameter> data, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureResponseDOLData, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setShutDownModeTime(Integer timeoutInMinutes, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ShutDownModeTime, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setUserInterfaceOptions(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureUserInterfaceOptions, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setUserInterfaceOptions(Integer displayMode, LanguageCode languageCode, Byte goMessageIndex, Byte noGoMessageIndex, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureUserInterfaceOptions, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    /**
     * Calibration is skipped: the listener is told Ignored at once, with no parameters.
     */
    @Override
    public void startCalibration(Context context, CalibrationListener callback) {
        callback.onComplete(CalibrationResult.Ignored, null);
    }

    @Override
    public void stopCalibration(Context context) {

    }

    /**
     * The stop is enqueued and may run synchronously before the fields are cleared. Clearing
     * swipeResponseHandler and currentCommand afterwards means a decode result or error for the
     * cancelled swipe is no longer delivered to the caller. If another command holds the flag, the
     * stop waits in the queue until a listener callback drains it.
     */
    @Override
    public void stopWaitingForMagneticCardSwipe() {
        LogUtils.write(TAG, "stop waiting for magnetic card swipe");
        enqueueCommand(Command.StopWaitingForMagneticCardSwipe);
        swipeResponseHandler = null;
        currentCommand = null;
    }

    @Override
    public void submitAIDList(Set<ApplicationIdentifier> aidList, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.SubmitAIDsList, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void submitAIDWithTLVDataList(Set<ApplicationIdentifier> aidList, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.SubmitAIDsWithTLVDataList, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void submitContactlessAIDList(Set<ApplicationIdentifier> aidList, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.SubmitContactlessAIDsList, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.SubmitPublicKey, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void triggerRki(String data, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.TriggerRki, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    /**
     * Powering the reader over the jack is reported as unsupported.
     */
    @Override
    public void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback deviceCallback) {
        deviceCallback.notSupported();
    }

    @Override
    public void updateFirmware(String fileName, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.UpdateFirmware, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void waitForCardRemoval(Integer timeoutInSeconds, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.WaitForCardRemoval, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    /**
     * currentCommand and the handler are set before enqueueing, because the queue may start the
     * swiper immediately and the callbacks read both fields. A second call replaces the handler,
     * so the first caller receives no response. If the swiper is not idle, the start is dropped
     * while the handler stays registered.
     */
    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler callback) {
        LogUtils.write(TAG, "wait for magnetic card swipe");
        this.currentCommand = Command.WaitForMagneticCardSwipe;
        this.swipeResponseHandler = callback;
        enqueueCommand(Command.WaitForMagneticCardSwipe);

    }

    /**
     * Reads the firmware version off the main thread and reports it from onPostExecute,
     * independent of commandRunning.
     */
    private class ReadVersionTask extends AsyncTask<Void, Void, String> {
        DeviceResponseHandler responseHandler;

        ReadVersionTask(DeviceResponseHandler callback) {
            responseHandler = callback;
        }

        /**
         * Only an idle controller is asked. When the controller is missing or busy, the null
         * result becomes an ERROR_READING_VERSION response.
         */
        @Override
        protected String doInBackground(Void... voids) {
            String version = null;
            if (swiper != null && swiper.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                version = "Firmware Version : " + swiper.getSwiperFirmwareVersion() + " API Version: " + SwiperController.getSwiperAPIVersion();
            }
            return version;
        }

        /**
         * Runs the task on the shared thread pool executor instead of the default executor.
         */
        @SuppressLint("NewApi")
        void execute() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * TextUtils.isEmpty treats both null and an empty string as failure, so the handler always
         * gets exactly one response, carrying either ReaderVersion or an error code.
         */
        @Override
        protected void onPostExecute(String version) {
            EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.Command, Command.ReadVersion);
            if (TextUtils.isEmpty(version)) {
                response.put(Parameter.ResponseCode, ResponseCode.Error);
                response.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_VERSION);
            } else {
                response.put(Parameter.ResponseCode, ResponseCode.Success);
                response.put(Parameter.ReaderVersion, version);
            }
            responseHandler.onResponse(response);
        }

    }

    /**
     * Receives the SwiperController events and turns them into handler responses. Most events that
     * end or hand back a command release commandRunning and drain the queue, so the next queued
     * swipe command can run.
     */
    private class SwiperEventListener implements SwiperController.SwiperStateChangedListener {

        SwiperEventListener() {

        }

        /**
         * Progress only; the flag is kept because the swipe is still running.
         */
        @Override
        public void onCardSwipeDetected() {
            LogUtils.write(TAG, "onCardSwipeDetected");
            if (swipeResponseHandler != null) {
                swipeResponseHandler.onProgress(ProgressMessage.SwipeDetected, "Swipe detected...");
            }
        }

        /**
         * Only key names are logged, not the track or card values. The packed track entry is
         * always added, built from the format ID, encrypted track and partial track even if some
         * of them are missing. The other entries are copied only when present, with maskedPAN
         * stored as PAN and expiryDate as CardExpDate. Nulling the handler gives the caller one
         * result per request, and the flag is released even when no handler was waiting.
         */
        @Override
        public void onDecodeCompleted(HashMap<String, String> dataMap) {
            LogUtils.write(TAG, "onDecodeCompleted");
            LogUtils.write(TAG, "decode data keys: " + dataMap.keySet());
            if (swipeResponseHandler != null) {
                EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
                response.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                response.put(Parameter.PackedEncryptedTrack, SwiperController.packEncTrackData(dataMap.get("formatID"), dataMap.get("encTrack"), dataMap.get("partialTrack")));
                if (dataMap.get("encTrack") != null) {
                    response.put(Parameter.EncryptedTrack, dataMap.get("encTrack"));
                }
                if (dataMap.get("formatID") != null) {
                    response.put(Parameter.FormatID, dataMap.get("formatID"));
                }
                if (dataMap.get("partialTrack") != null) {
                    response.put(Parameter.PartialTrackData, dataMap.get("partialTrack"));
                }

                if (dataMap.get("track1Status") != null) {
                    response.put(Parameter.Track1Status, dataMap.get("track1Status"));
                }
                if (dataMap.get("track2Status") != null) {
                    response.put(Parameter.Track2Status, dataMap.get("track2Status"));
                }
                if (dataMap.get("ksn") != null) {
                    response.put(Parameter.KSN, dataMap.get("ksn"));
                }
                if (dataMap.get("maskedPAN") != null) {
                    response.put(Parameter.PAN, dataMap.get("maskedPAN"));
                }
                if (dataMap.get("cardholderName") != null) {
                    response.put(Parameter.CardHolderName, dataMap.get("cardholderName"));
                }
                if (dataMap.get("expiryDate") != null) {
                    response.put(Parameter.CardExpDate, dataMap.get("expiryDate"));
                }
                response.put(Parameter.ResponseCode, ResponseCode.Success);
                swipeResponseHandler.onResponse(response);
                swipeResponseHandler = null;
            }
            LogUtils.write(TAG, "decode completed. clearing command running flag");
            commandRunning.set(false);
            processCommandQueue();
        }

        /**
         * Maps the five listed DecodeResult values to their G4X error codes and any other value to
         * the unknown-decode code. For example, DECODE_CRC_ERROR yields G4X_DECODE_CRC_ERROR with
         * the message "CRC error". Without a waiting handler, only the flag release follows.
         */
        @Override
        public void onDecodeError(SwiperController.DecodeResult decodeResult) {
            if (swipeResponseHandler != null) {

                ErrorCode errorCode;
                String errorMessage;
                if (decodeResult == SwiperController.DecodeResult.DECODE_SWIPE_FAIL) {
                    errorMessage = "Swipe fail";
                    errorCode = ErrorCode.G4X_DECODE_SWIPE_FAIL;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_TAP_FAIL) {
                    errorMessage = "Tap fail";
                    errorCode = ErrorCode.G4X_DECODE_TAP_FAIL;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_CRC_ERROR) {
                    errorMessage = "CRC error";
                    errorCode = ErrorCode.G4X_DECODE_CRC_ERROR;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_COMM_ERROR) {
                    errorMessage = "Communication error";
                    errorCode = ErrorCode.G4X_DECODE_COMM_ERROR;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED) {
                    errorMessage = "Card not supported";
                    errorCode = ErrorCode.G4X_DECODE_CARD_NOT_SUPPORTED;
                } else {
                    errorMessage = "Unknown decode error";
                    errorCode = ErrorCode.G4x_DECODE_UNKNOWN_ERROR;
                }
                LogUtils.write(TAG, errorMessage);
                LogUtils.write(TAG, "Swiper state = " + swiper.getSwiperControllerState());
                EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
                response.put(Parameter.ResponseCode, ResponseCode.Error);
                response.put(Parameter.ErrorCode, errorCode);
                response.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                swipeResponseHandler.onResponse(response);
                swipeResponseHandler = null;
            }
            LogUtils.write(TAG, "decode error. clearing command running flag");
            commandRunning.set(false);
            processCommandQueue();
        }

        /**
         * Re-probes the reader on each plug-in while idle, so onSwiperHere decides between
         * connected and wrong device. An IllegalStateException is reported to the status handler
         * rather than thrown. The flag is then released and the queue drained.
         */
        @Override
        public void onDevicePlugged() {
            LogUtils.write(TAG, "onDevicePlugged");
            try {

                if (swiper != null && swiper.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                    swiper.isSwiperHere();
                }
            } catch (IllegalStateException e) {
                LogUtils.write(TAG, "Invalid state");
                if (deviceStatusHandler != null) {
                    deviceStatusHandler.onError("Swiper is in invalid state.");
                }
            }
            LogUtils.write(TAG, "device plugged in. clearing command running flag");
            commandRunning.set(false);
            processCommandQueue();
        }

        /**
         * Queued commands are dropped without any response to their handlers, and pending swipe or
         * KSN handlers are not notified here. The queue is not drained afterwards because it has
         * just been emptied.
         */
        @Override
        public void onDeviceUnplugged() {
            LogUtils.write(TAG, "onDeviceUnplugged");
            if (deviceStatusHandler != null) {
                deviceStatusHandler.onDisconnected();
            } else {
                LogUtils.write(TAG, "Swiper is in Invalid state.");
            }

            LogUtils.write(TAG, "device disconnected. clearing command running flag and command queue");
            commandRunning.set(false);
            commandQueue.clear();
        }

        /**
         * The error is routed by currentCommand: a KSN request gets ERROR_READING_KSN, and a swipe
         * gets ReaderGeneralError. Any other value, including null after
         * stopWaitingForMagneticCardSwipe, is only logged. Both routed cases carry the library's
         * message under ErrorDetails, and currentCommand itself is left unchanged.
         */
        @Override
        public void onError(String errorMessage) {
            LogUtils.write(TAG, "onError::" + errorMessage);
            EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.Command, currentCommand);

            response.put(Parameter.ErrorDetails, errorMessage);
            if (currentCommand == Command.RetrieveKSN) {
                response.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_KSN);
                if (ksnResponseHandler != null) {
                    ksnResponseHandler.onResponse(response);
                }
                ksnResponseHandler = null;

            } else if (currentCommand == Command.WaitForMagneticCardSwipe) {
                response.put(Parameter.ErrorCode, ErrorCode.ReaderGeneralError);
                if (swipeResponseHandler != null) {
                    swipeResponseHandler.onResponse(response);
                }
                swipeResponseHandler = null;
            }
            LogUtils.write(TAG, "general device error. clearing command running flag");
            commandRunning.set(false);
            processCommandQueue();

        }

        /**
         * Acts only while currentCommand is still RetrieveKSN. If waitForMagneticCardSwipe ran
         * after retrieveKSN, the KSN is dropped and ksnResponseHandler stays set. commandRunning
         * is left alone because retrieveKSN never claimed it.
         */
        @Override
        public void onGetKsnCompleted(String ksn) {
            LogUtils.write(TAG, "onGetKsnCompleted::" + ksn);
            if (currentCommand == Command.RetrieveKSN) {
                EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
                response.put(Parameter.Command, Command.RetrieveKSN);

                // a successful response carries a non-empty KSN
                if (!TextUtils.isEmpty(ksn)) {
                    response.put(Parameter.KSN, ksn);
                    response.put(Parameter.ResponseCode, ResponseCode.Success);
                } else {
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_KSN);
                }
                if (ksnResponseHandler != null) {
                    ksnResponseHandler.onResponse(response);
                }
                ksnResponseHandler = null;
            }
        }

        /**
         * The KSN handler is served first, so when both a KSN and a swipe handler are pending,
         * only the KSN caller is told and the swipe handler stays registered. The flag is then
         * released and the queue drained.
         */
        @Override
        public void onInterrupted() {
            LogUtils.write(TAG, "onInterrupted");
            if (ksnResponseHandler != null) {
                notifyHandlerOfError(Command.RetrieveKSN, ErrorCode.ReaderInterrupted, ksnResponseHandler);
                ksnResponseHandler = null;
            } else if (swipeResponseHandler != null) {
                notifyHandlerOfError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderInterrupted, swipeResponseHandler);
                swipeResponseHandler = null;
            }
            LogUtils.write(TAG, "interrupted. clearing command running flag");
            commandRunning.set(false);
            processCommandQueue();
        }

        /**
         * Log only; presence changes are handled in onDevicePlugged, onDeviceUnplugged and
         * onSwiperHere.
         */
        @Override
        public void onNoDeviceDetected() {
            LogUtils.write(TAG, "onNoDeviceDetected");
        }

        /**
         * With no status handler, the result is only logged. A false result sends onDisconnected
         * and then onError, in that order.
         */
        @Override
        public void onSwiperHere(boolean decice) {
            LogUtils.write(TAG, "onSwiperHere::" + decice);
            if (deviceStatusHandler != null) {
                if (decice) {
                    deviceStatusHandler.onConnected();
                } else {
                    LogUtils.write(TAG, "Swiper is in Invalid state.");
                    deviceStatusHandler.onDisconnected();
                    deviceStatusHandler.onError("Connected Device is not G4x");
                }
            }
        }

        /**
         * Uses the same precedence as onInterrupted, but leaves commandRunning and the queue
         * untouched.
         */
        @Override
        public void onTimeout() {
            LogUtils.write(TAG, "onTimeout");
            if (ksnResponseHandler != null) {
                notifyHandlerOfError(Command.RetrieveKSN, ErrorCode.ReaderTimeout, ksnResponseHandler);
                ksnResponseHandler = null;
            } else if (swipeResponseHandler != null) {
                notifyHandlerOfError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderTimeout, swipeResponseHandler);
                swipeResponseHandler = null;
            }
        }

        /**
         * The flag is released as soon as the reader is waiting, so a queued stop can be
         * dispatched while the swipe is still pending. The eventual decode or error callback then
         * releases the flag again.
         */
        @Override
        public void onWaitingForCardSwipe() {
            LogUtils.write(TAG, "onWaitingForCardSwipe");
            if (swipeResponseHandler != null) {
                swipeResponseHandler.onProgress(ProgressMessage.WaitingforCardSwipe, "Waiting for card swipe...");
            }
            LogUtils.write(TAG, "waiting for swipe. clearing command running flag");
            commandRunning.set(false);
            processCommandQueue();
        }

        /**
         * Log only; no handler or flag state changes.
         */
        @Override
        public void onWaitingForDevice() {
            LogUtils.write(TAG, "onWaitingForDevice");
        }
    }

}
