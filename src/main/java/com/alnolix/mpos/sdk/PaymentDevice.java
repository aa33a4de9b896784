/*
 * Wraps a card reader behind a chain of state checks and forwards each operation to NativeHelper.
 * A caller must set a device type, then call initialize, then wait for a connection;
 * checkConnected enforces that order by testing the device-type flag, then the initialized flag,
 * then the connected flag. Connection state is written only by the inner DeviceStatusDispatcher,
 * which is handed to NativeHelper at initialize and relays each status event to the registered
 * handlers on the main thread. Setup and firmware update run as AsyncTasks whose worker thread
 * blocks on a latch until the native callback reports a result.
 */
package com.alnolix.mpos.sdk;

import android.Manifest.permission;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import com.alnolix.mpos.sdk.callbacks.CheckDeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.CheckFirmwareUpdateCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureBeepCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureIdleShutdownTimeoutCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupWithProgressCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelCallback;
import com.alnolix.mpos.sdk.callbacks.GetSerialNumberCallback;
import com.alnolix.mpos.sdk.callbacks.ReadMagneticCardDataCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.alnolix.mpos.sdk.callbacks.WaitForCardRemovalCallback;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.alnolix.mpos.sdk.utils.InputParameterValidation.requiresNonEmpty;
import static com.alnolix.mpos.sdk.utils.InputParameterValidation.requiresNonNull;

public class PaymentDevice {
    /**
     * One dispatcher instance is passed to NativeHelper on every initialize; it is the only code
     * that writes connected, and it fans events out to statusHandlers.
     */
    private final DeviceStatusDispatcher statusDispatcher = new DeviceStatusDispatcher();

    /**
     * Guarded by connectionLock for registration, removal and the dispatcher's iteration, so the
     * list never changes while an event is being fanned out.
     */
    private final List<DeviceStatusHandler> statusHandlers = new ArrayList<>();

    /**
     * Each flag has its own lock object below, so reading one state never waits on another.
     */
    private boolean connected;
    private boolean initialized;
    private boolean deviceTypeSet;
    /**
     * True from the start of release(ReleaseHandler) until its native done callback runs;
     * setDeviceType, setDeviceTypes and initialize throw while it is set.
     */
    private boolean releasing;

    /**
     * Also guards statusHandlers, not just connected.
     */
    private final Object connectionLock = new Object();
    private final Object initLock = new Object();
    private final Object deviceTypeLock = new Object();
    private final Object releaseLock = new Object();

    public List<POSEntryMode> allowedPOSEntryModes() {
        checkConnected();

        return NativeHelper.allowedPOSEntryModes();
    }

    /**
     * Argument checks come before state checks, so a null callback is reported even when the
     * device is not connected.
     */
    public void checkDeviceSetup(@NonNull CheckDeviceSetupCallback callback) {
        requiresNonNull(callback, "callback cannot be null");

        checkConnected();

        NativeHelper.checkDeviceSetup(callback);
    }

    public void checkFirmwareUpdate(@NonNull CheckFirmwareUpdateCallback callback) {
        requiresNonNull(callback, "callback cannot be null");

        checkConnected();

        NativeHelper.checkFirmwareUpdate(callback);
    }

    public void configureBeep(boolean beepEnabled,
                              boolean confirmationBeepEnabled,
                              @NonNull ConfigureBeepCallback callback) {
        requiresNonNull(callback, "callback cannot be null");

        checkConnected();

        NativeHelper.configureBeep(beepEnabled, confirmationBeepEnabled, callback);
    }

    public void configureIdleShutdownTimeout(@NonNull int timeout,
                                             @NonNull ConfigureIdleShutdownTimeoutCallback callback) {
        requiresNonNull(timeout, "timeout cannot be null");
        requiresNonNull(callback, "callback cannot be null");

        checkConnected();

        NativeHelper.configureIdleShutdownTimeout(timeout, callback);
    }

    public void confirmPairing(boolean pair) {
        checkConnected();

        NativeHelper.confirmPairing(pair);
    }

    /**
     * Reads under connectionLock so a caller thread sees the value last written by the
     * dispatcher's thread.
     */
    public boolean connected() {
        synchronized (connectionLock) {
            return connected;
        }
    }

    public CommunicationType getActiveCommunicationType() {
        checkConnected();

        return NativeHelper.getActiveCommunicationType();
    }

    public void getBatteryLevel(@NonNull GetBatteryLevelCallback callback) {
        requiresNonNull(callback, "callback cannot be null");

        checkConnected();

        NativeHelper.getBatteryLevel(callback);
    }

    public void getDeviceSerialNumber(@NonNull GetSerialNumberCallback callback) {
        requiresNonNull(callback, "callback cannot be null");

        checkConnected();

        NativeHelper.getSerialNumber(callback);
    }

    /**
     * Needs only a device type, not initialize or a connection.
     */
    public DeviceType getType() {
        checkDeviceTypeSet();

        return NativeHelper.getType();
    }

    public void initialize(@NonNull Context context) {
        requiresNonNull(context, "context cannot be null");

        checkDeviceTypeSet();

        checkNotReleasing();

        // Set before the native call, so a handler registered while initializeDeviceManager is
        // still running already gets a current-state callback.
        synchronized (initLock) {
            initialized = true;
        }

        // The dispatcher is handed out only here, so without initialize no status event reaches
        // this object and connected stays false.
        NativeHelper.initializeDeviceManager(context, statusDispatcher);
    }

    public boolean initialized() {
        synchronized (initLock) {
            return initialized;
        }
    }

    public boolean isSetupRequired() {
        checkConnected();

        return NativeHelper.isSetupRequired();
    }

    @RequiresPermission(permission.INTERNET)
    public void readMagneticCardData(@NonNull ReadMagneticCardDataCallback callback) {
        requiresNonNull(callback, "callback cannot be null");

        checkConnected();

        NativeHelper.readMagneticCardData(callback);
    }

    public void registerConnectionStatusUpdates(@NonNull DeviceStatusHandler handler) {
        requiresNonNull(handler, "status handler cannot be null");

        synchronized (connectionLock) {
            // contains uses equals, so registering the same handler twice still yields one
            // callback per event.
            if (!statusHandlers.contains(handler)) {
                // trigger callbacks on the handler depending on the current connection state, but
                // only if the deviceManager is initialized
                if (initialized()) {
                    // connected is read directly because connectionLock is already held;
                    // initialized() above takes initLock inside connectionLock, and no shown path
                    // nests them the other way. This catch-up callback runs synchronously on the
                    // caller's thread, unlike dispatcher events, which are posted to the main
                    // looper.
                    if (connected) {
                        handler.onConnected();
                    } else {
                        handler.onDisconnected();
                    }
                }

                statusHandlers.add(handler);
            }
        }
    }

    /**
     * Synchronous variant: clears initialized at once and never raises releasing, so nothing
     * blocks a new initialize. connected is left as is; only a dispatcher event changes it.
     */
    public void release() {
        checkInitialized();

        synchronized (initLock) {
            initialized = false;
        }

        NativeHelper.releaseDevice();
    }

    public void release(@NonNull final ReleaseHandler releaseHandler) {
        requiresNonNull(releaseHandler, "release handler cannot be null");

        checkInitialized();

        synchronized (releaseLock) {
            // Raised before the native call so that setDeviceType, setDeviceTypes and initialize
            // throw until the native release reports done.
            releasing = true;
        }

        NativeHelper.releaseDeviceWithHandler(new ReleaseHandler() {
            @Override
            public void done() {
                // initialized is cleared and releasing lowered before the caller's done runs, so
                // the caller may call initialize again from inside done.
                synchronized (initLock) {
                    initialized = false;
                }

                synchronized (releaseLock) {
                    releasing = false;
                }

                releaseHandler.done();
            }
        });
    }

    public void requestPairing(@NonNull AudioJackPairingListener listener) {
        requiresNonNull(listener, "pairing listener cannot be null");

        checkConnected();

        NativeHelper.requestPairing(listener);
    }

    /**
     * Overload is chosen by listener type; this one forwards to the native call that also reports
     * the device.
     */
    public void requestPairing(@NonNull AudioJackPairingListenerWithDevice listener) {
        requiresNonNull(listener, "pairing listener cannot be null");

        checkConnected();

        NativeHelper.requestPairingWithDevice(listener);
    }

    @RequiresPermission(allOf = {permission.BLUETOOTH, permission.BLUETOOTH_ADMIN, permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION})
    public void search(@NonNull Context context,
                       @NonNull SearchListener searchListener) {
        // Defaults detectPreviouslyPairedDevices to true.
        search(context, true, searchListener);
    }

    @RequiresPermission(allOf = {permission.BLUETOOTH, permission.BLUETOOTH_ADMIN, permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION})
    public void search(@NonNull Context context,
                       boolean detectPreviouslyPairedDevices,
                       long searchDuration,
                       @NonNull SearchListener searchListener) {
        requiresNonNull(context, "context cannot be null");
        requiresNonNull(searchListener, "search listener cannot be null");

        // Searching needs only a device type, not initialize or a connection.
        checkDeviceTypeSet();

        NativeHelper.searchDevicesWithDuration(context, detectPreviouslyPairedDevices, searchDuration, searchListener);
    }

    @RequiresPermission(allOf = {permission.BLUETOOTH, permission.BLUETOOTH_ADMIN, permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION})
    public void search(@NonNull Context context,
                       boolean detectPreviouslyPairedDevices,
                       @NonNull SearchListener searchListener) {
        requiresNonNull(context, "context cannot be null");
        requiresNonNull(searchListener, "search listener cannot be null");

        checkDeviceTypeSet();

        NativeHelper.searchDevices(context, detectPreviouslyPairedDevices, searchListener);
    }

    public void select(@NonNull Device device) {
        requiresNonNull(device, "device cannot be null");

        checkDeviceTypeSet();

        // This method does not change connected; a successful connection shows up later only
        // through the dispatcher's onConnected.
        NativeHelper.connectDevice(device);
    }

    @RequiresPermission(allOf = {permission.BLUETOOTH, permission.BLUETOOTH_ADMIN, permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION, permission.MODIFY_AUDIO_SETTINGS, permission.RECORD_AUDIO})
    public void setDeviceType(@NonNull DeviceType deviceType) {
        requiresNonNull(deviceType, "deviceType cannot be null");

        checkNotReleasing();

        // Set before the native call and never cleared by any method in this class, including both
        // release methods.
        synchronized (deviceTypeLock) {
            deviceTypeSet = true;
        }

        NativeHelper.setDeviceType(deviceType);
    }

    @RequiresPermission(allOf = {permission.MODIFY_AUDIO_SETTINGS, permission.RECORD_AUDIO})
    public void setDeviceTypes(@NonNull List<DeviceType> deviceTypes) {
        requiresNonNull(deviceTypes, "deviceTypes cannot be null");

        // An empty list is rejected after the null check.
        requiresNonEmpty(deviceTypes);

        checkNotReleasing();

        // A list containing any of these three types is rejected before the flag is set, so a
        // failed call leaves the device-type state unchanged.
        if (deviceTypes.contains(DeviceType.MOBY3000) || deviceTypes.contains(DeviceType.RP45BT) || deviceTypes.contains(DeviceType.MOBY8500)) {
            throw new IllegalArgumentException("deviceTypes should contain only card readers that can communicate via audio jack");
        }

        synchronized (deviceTypeLock) {
            deviceTypeSet = true;
        }

        NativeHelper.setDeviceTypes(deviceTypes);
    }

    public void setup(@NonNull DeviceSetupCallback callback) {
        requiresNonNull(callback, "callback cannot be null");

        checkConnected();

        // Setup runs off the caller's thread; the result reaches callback.done through
        // onPostExecute on the main thread.
        final DeviceSetupTask setupTask = new DeviceSetupTask(callback);

        // From Honeycomb on, plain execute() runs tasks one at a time on a serial executor, so the
        // thread pool is chosen explicitly to keep a long blocking setup from delaying other
        // AsyncTasks.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setupTask.execute();
        }
    }

    public void setup(@NonNull DeviceSetupWithProgressCallback callback) {
        requiresNonNull(callback, "callback cannot be null");

        checkConnected();

        final DeviceSetupWithProgressTask setupTask = new DeviceSetupWithProgressTask(callback);
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setupTask.execute();
        }
    }

    public void stopSearch() {
        // Needs only a device type, like search.
        checkDeviceTypeSet();

        NativeHelper.stopSearch();
    }

    public void turnOnDeviceViaAudioJack(@NonNull Context context,
                                         @NonNull TurnOnDeviceCallback callback) {
        requiresNonNull(callback, "callback cannot be null");

        requiresNonNull(context, "context cannot be null");

        // No state checks at all, so this can run before setDeviceType or initialize.
        NativeHelper.turnOnDeviceViaAudioJack(context, callback);
    }

    public void unregisterConnectionStatusUpdates(@NonNull DeviceStatusHandler handler) {
        requiresNonNull(handler, "status handler cannot be null");

        synchronized (connectionLock) {
            // Removing a handler that was never registered does nothing. Events already posted to
            // the main looper before removal are still delivered to it.
            if (statusHandlers.contains(handler)) {
                statusHandlers.remove(handler);
            }
        }
    }

    public void updateFirmware(@NonNull UpdateFirmwareCallback callback) {
        requiresNonNull(callback, "callback cannot be null");

        checkConnected();

        // Same pattern as setup: a worker thread waits for the native result, then done is
        // delivered on the main thread.
        final UpdateFirmwareTask setupTask = new UpdateFirmwareTask(callback);

        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setupTask.execute();
        }
    }

    public void waitForCardRemoval(@NonNull Integer removalTimeout,
                                   @NonNull WaitForCardRemovalCallback callback) {
        requiresNonNull(callback, "card removal callback cannot be null");

        requiresNonNull(removalTimeout, "cardRemovalTimeout cannot be null");

        // Requires initialize but, unlike the other device commands, not a connection.
        checkInitialized();

        NativeHelper.waitForCardRemoval(removalTimeout, callback);
    }

    private boolean isDeviceTypeSet() {
        synchronized (deviceTypeLock) {
            return deviceTypeSet;
        }
    }

    private boolean isReleasing() {
        synchronized (releaseLock) {
            return releasing;
        }
    }

    /**
     * The order of checks decides the message: the earliest missing step is reported. For example,
     * with a device type set but no initialize, the error names initialize rather than the
     * connection.
     */
    private void checkConnected() {
        checkDeviceTypeSet();

        checkInitialized();

        if (!connected()) {
            throw new IllegalStateException("Device is not connected, see setDeviceType/setDeviceTypes and initialize");
        }
    }

    private void checkNotReleasing() {
        if (isReleasing()) {
            throw new IllegalStateException("Device resources are being released. Wait for the ReleaseHandler callback's done method to be invoked before initializing again.");
        }
    }

    private void checkDeviceTypeSet() {
        if (!isDeviceTypeSet()) {
            throw new IllegalStateException("DeviceType not set, see setDeviceType or setDeviceTypes");
        }
    }

    private void checkInitialized() {
        checkDeviceTypeSet();

        if (!initialized()) {
            throw new IllegalStateException("Device is not yet initialized, see initialize");
        }
    }

    /**
     * Turns the asynchronous native setupDevice into a blocking call on a worker thread.
     * doInBackground waits on a one-shot latch that the native done callback releases, then
     * returns the stored result to onPostExecute, which hands it to the caller's callback on the
     * main thread.
     */
    final class DeviceSetupTask extends AsyncTask<Void, Void, Integer> {
        private final DeviceSetupCallback callback;

        private final CountDownLatch setupLatch = new CountDownLatch(1);

        /**
         * Written on the native callback's thread before countDown and read after await; the latch
         * guarantees the write is visible. If done never ran, the initial value is what gets
         * returned.
         */
        private Integer setupResult = 4999;

        DeviceSetupTask(DeviceSetupCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final void onPostExecute(Integer setupResult) {
            callback.done(setupResult);
        }

        @Override
        protected final Integer doInBackground(Void... voids) {
            return runSetup();
        }

        private Integer runSetup() {
            NativeHelper.setupDevice(new DeviceSetupCallback() {
                @Override
                public void done(Integer setupResult) {
                    DeviceSetupTask.this.setupResult = setupResult;

                    setupLatch.countDown();
                }
            });

            try {
                setupLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return setupResult;
        }
    }

    /**
     * Same latch pattern as DeviceSetupTask, with the native progress callbacks relayed through
     * publishProgress so that setupProgress runs on the main thread.
     */
    final class DeviceSetupWithProgressTask extends AsyncTask<Void, Integer, Integer> {
        private final DeviceSetupWithProgressCallback callback;

        private final CountDownLatch setupLatch = new CountDownLatch(1);

        private Integer setupResult = 4999;

        DeviceSetupWithProgressTask(DeviceSetupWithProgressCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final void onPostExecute(Integer setupResult) {
            callback.done(setupResult);
        }

        @Override
        protected final void onProgressUpdate(Integer... progresses) {
            super.onProgressUpdate(progresses);
            // Progress is always published as exactly two values, progress then remaining, so
            // indexes 0 and 1 are always present.
            callback.setupProgress(progresses[0], progresses[1]);
        }

        @Override
        protected final Integer doInBackground(Void... voids) {
            return runSetupWithProgress();
        }

        private Integer runSetupWithProgress() {
            NativeHelper.setupDeviceWithProgress(new DeviceSetupWithProgressCallback() {
                @Override
                public void done(Integer setupResult) {
                    DeviceSetupWithProgressTask.this.setupResult = setupResult;

                    setupLatch.countDown();
                }

                @Override
                public void setupProgress(int progress, int remaining) {
                    // AsyncTask posts each publishProgress to the main thread, where
                    // onProgressUpdate forwards it to the caller's callback.
                    publishProgress(progress, remaining);
                }
            });

            try {
                setupLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return setupResult;
        }
    }

    /**
     * Download and update progress share one Long channel: element 0 is a marker that tells them
     * apart, and elements 1 and 2 carry the current and total values.
     */
    final class UpdateFirmwareTask extends AsyncTask<Void, Long, Integer> {
        private final UpdateFirmwareCallback callback;

        private final CountDownLatch updateLatch = new CountDownLatch(1);

        private Integer updateResult = 4999;

        /**
         * The two markers only need to differ from each other; onProgressUpdate compares element 0
         * against downloadMarker alone.
         */
        private final Long downloadMarker = -1L;
        private final Long updateMarker = -2L;

        UpdateFirmwareTask(UpdateFirmwareCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final void onPostExecute(Integer updateResult) {
            callback.done(updateResult);
        }

        @Override
        protected final void onProgressUpdate(Long... progressOptions) {
            super.onProgressUpdate(progressOptions);

            // equals is used because the values are boxed Longs. For example, (-1, 512, 2048)
            // becomes downloadProgress(512, 2048), and (-2, 3, 10) becomes updateProgress(3, 10)
            // after narrowing to int, which loses nothing because those values started as ints.
            if (downloadMarker.equals(progressOptions[0])) {
                callback.downloadProgress(progressOptions[1], progressOptions[2]);
            } else {
                callback.updateProgress(progressOptions[1].intValue(), progressOptions[2].intValue());
            }
        }

        @Override
        protected final Integer doInBackground(Void... voids) {
            return runFirmwareUpdate();
        }

        private Integer runFirmwareUpdate() {
            NativeHelper.doFirmwareUpdate(new UpdateFirmwareCallback() {
                @Override
                public void done(Integer updateResult) {
                    UpdateFirmwareTask.this.updateResult = updateResult;

                    updateLatch.countDown();
                }

                @Override
                public void downloadProgress(Long currentProgress, Long totalProgress) {
                    publishProgress(downloadMarker, currentProgress, totalProgress);
                }

                @Override
                public void updateProgress(Integer currentProgress, Integer totalProgress) {
                    // Widened to long so they fit the shared Long channel; onProgressUpdate
                    // narrows them back.
                    publishProgress(updateMarker, currentProgress.longValue(), totalProgress.longValue());
                }
            });

            try {
                updateLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return updateResult;
        }
    }

    /**
     * Receives NativeHelper's status events on whatever thread they arrive on, updates connected
     * under connectionLock and reposts each event to every registered handler on the main looper.
     * Handler code therefore runs on the UI thread rather than inside the native callback.
     */
    private final class DeviceStatusDispatcher implements DeviceStatusHandlerWithAudioJackDetection {
        @Override
        public void onConnected() {
            synchronized (connectionLock) {
                connected = true;

                for (final DeviceStatusHandler handler : statusHandlers) {
                    // The Runnable captures the handler at posting time, so a handler removed
                    // after this post still receives this event. A new Handler is created for each
                    // post, and all of them are bound to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onConnected();
                        }
                    });
                }
            }
        }

        @Override
        public void onDisconnected() {
            synchronized (connectionLock) {
                connected = false;

                for (final DeviceStatusHandler handler : statusHandlers) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onDisconnected();
                        }
                    });
                }
            }
        }

        @Override
        public void onError(final String errorMessage) {
            synchronized (connectionLock) {
                // An error counts as a disconnect for the connected flag, with or without a
                // message.
                connected = false;

                for (final DeviceStatusHandler handler : statusHandlers) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // without a message the error is reported as a disconnect
                            if (errorMessage != null) {
                                handler.onError(errorMessage);
                            } else {
                                handler.onDisconnected();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onDetectionStarted() {
            synchronized (connectionLock) {
                for (final DeviceStatusHandler handler : statusHandlers) {
                    // Only handlers that implement the audio-jack extension receive detection
                    // events; plain handlers are skipped. Detection events leave connected
                    // unchanged.
                    if (handler instanceof DeviceStatusHandlerWithAudioJackDetection) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((DeviceStatusHandlerWithAudioJackDetection)handler).onDetectionStarted();
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onDetectionStopped() {
            synchronized (connectionLock) {
                for (final DeviceStatusHandler handler : statusHandlers) {
                    if (handler instanceof DeviceStatusHandlerWithAudioJackDetection) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((DeviceStatusHandlerWithAudioJackDetection)handler).onDetectionStopped();
                            }
                        });
                    }
                }
            }
        }
    }
}
