/*
 * Shared device manager for Landi-based readers. It finds readers over the interfaces a subclass
 * reports as supported, opens the chosen channel and installs firmware. A search resets
 * availableDevices and stores the SearchListener. Devices then arrive from the Landi library
 * through discoverOneDevice and, optionally, from a background scan of bonded Bluetooth devices;
 * both paths go through postAvailableDevice, which drops duplicates. initialize must run before
 * commands or firmware updates, because it stores the application context and obtains mCommManager
 * for commChannel. Firmware updates coordinate through the isUpdatingFirmwareViaUsb flag and
 * usbInternalDeviceStatusHandler, and their results are posted to the UI thread.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.landicorp.download.download;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class LandiDeviceManagerBase.
 * <p>
 * <h1>LandiDeviceManagerBase</h1>
 **/
abstract class LandiDeviceManagerBase extends LandiReader implements CommunicationManagerBase.DeviceSearchListener {

    private static final String TAG = LandiDeviceManagerBase.class.getSimpleName();

    /**
     * Receives discovery callbacks for the current search only. It is set by searchDevices and
     * cleared by cancelSearch and release, so callbacks that arrive later are dropped.
     */
    private SearchListener searchListener;

    /**
     * Devices reported during the current search. It is created or cleared at the start of every
     * searchDevices call, so postAvailableDevice depends on a search having started first.
     */
    protected List<Device> availableDevices;

    /**
     * Both controls are taken from the subclass hooks during initialize and may be null for
     * readers without a display or keypad.
     */
    protected DisplayControl mDisplayControl;
    protected KeyPadControl mKeyPadControl;


    /**
     * Constructor
     */
    protected LandiDeviceManagerBase() {
        super();
        // Logs the Landi library version once for each manager instance.
        LogUtils.write(TAG, "Landi API version::" + CommunicationManagerBase.getLibVersion());
    }

    /**
     * Cancels pending device search.
     */
    public void cancelSearch() {
        // The listener is cleared before the library search is stopped, so discoverComplete and
        // postAvailableDevice forward nothing that arrives during or after the stop.
        searchListener = null;
        CommunicationManagerBase.stopSearchDevices();
    }

    /**
     * Called when device discovery has been complete.
     */
    public void discoverComplete() {
        if (searchListener != null) {
            searchListener.onDiscoveryComplete();
        }
    }

    /**
     * Called when a new device is discovered.
     *
     * @param deviceInfo the deviceInfo
     */
    public void discoverOneDevice(DeviceInfo deviceInfo) {

        // The device stays null for a Bluetooth result with no identifier, and postAvailableDevice
        // then ignores it.
        Device device = null;
        EnumMap<Parameter, Object> params = new EnumMap<Parameter, Object>(
                Parameter.class);

        // An audio-jack result is used only when the reader supports that interface. Otherwise it
        // falls through to the USB branch below.
        if (supportsAudioJackInterface()
                && deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
            // The audio jack has no name or address, so the fixed label "AUDIOJACK" fills both
            // fields.
            device = new Device(getType(), CommunicationType.AudioJack, "AUDIOJACK", "AUDIOJACK");
        } else if (deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
            if (deviceInfo.getIdentifier() != null) {
                // RSSI is attached so the listener can rank Bluetooth readers by signal strength.
                params.put(Parameter.BluetoothDeviceRssi, deviceInfo.getRSSI());
                device = new Device(getType(), CommunicationType.Bluetooth,
                        deviceInfo.getName(), deviceInfo.getIdentifier(), params);
            }
        } else {
            // Every channel that is not matched above is treated as USB. The library's device name
            // is used as the key into UsbManager's device list, and the matching UsbDevice (which
            // may be null if none matches) is carried in the parameters.
            UsbManager usbManager = (UsbManager) context
                    .getSystemService(Context.USB_SERVICE);

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            UsbDevice usbDevice = deviceList.get(deviceInfo.getName());
            params.put(Parameter.UsbDeviceInfo, usbDevice);
            device = new Device(getType(), CommunicationType.Usb,
                    deviceInfo.getName(), deviceInfo.getIdentifier(), params);
        }

        postAvailableDevice(device);

    }

    public void enableFirmwareUpdateMode(final DeviceResponseHandler responseHandler) {
        LandiReader.ResponseHandlerAdapter handler = new LandiReader.ResponseHandlerAdapter(responseHandler);

        // Runs the reader command through CommandExecutor with the shared timeout.
        // shouldSetupConnection decides whether a connection is opened first, and the adapter
        // forwards the reply to responseHandler.
        new CommandExecutor(Command.EnableFirmwareUpdateMode, getEnableFirmwareUpdateCommand(), mTimeout)
                .execute(shouldSetupConnection(), this, handler);
    }

    /**
     * Returns the Bluetooth devices bonded with this device.
     *
     * @return the available devices
     */
    public List<Device> getAvailableDevices() {

        // Runs synchronously on the calling thread and does not filter out null addresses, unlike
        // the background task used by searchDevices.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        List<Device> result = new ArrayList<Device>();

        for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices()) {
            Device device = new Device(getType(), CommunicationType.Bluetooth, bluetoothDevice.getName(),
                    bluetoothDevice.getAddress());
            result.add(device);
        }

        return result;
    }

    /**
     * Gets the device statistics.
     *
     * @param responseHandler the response handler
     */
    public void getDeviceStatistics(final DeviceResponseHandler responseHandler) {
        LandiReader.ResponseHandlerAdapter handler = new LandiReader.ResponseHandlerAdapter(responseHandler);

        // Same execution path as enableFirmwareUpdateMode, only with the statistics command.
        new CommandExecutor(Command.DeviceStatistics, getDeviceStatisticsCommand(), mTimeout)
                .execute(shouldSetupConnection(), this, handler);
    }

    public boolean initialize(Context context, DeviceStatusHandler currentDeviceStatusHandler) {
        // A receiver registered under a previous context is unregistered with that same context
        // before the context is replaced, so re-initializing does not leave two receivers.
        if (supportsAudioJackInterface() && this.context != null
                && isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        }

        // Only the application context is kept, so the manager does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.currentDeviceStatusHandler = currentDeviceStatusHandler;

        LogUtils.write(TAG, "initialize::communicationChannel::"
                + commChannel.toString());

        // Obtains the library manager for the channel already chosen in commChannel. Commands and
        // firmware downloads use this object.
        mCommManager = CommunicationManagerBase.getInstance(commChannel, this.context);
        mDisplayControl = getDisplayControl();
        mKeyPadControl = getKeypadControl();
        // Bluetooth and both USB modes open the device at once. A reader on the audio jack instead
        // waits for the headset-plug receiver to report that something is plugged in.
        if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH
                || commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID
                || commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {
            startOpenDeviceTask(null);
        } else if (supportsAudioJackInterface()) {

            registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
            isRegisteredForHeadsetPlugStateUpdates = true;

        }
        // The caller's original context, not the application context, is passed on to the parent.
        return super.initialize(context, currentDeviceStatusHandler);
    }

    /**
     * Adds a newly found device to the available devices and reports it to
     * the listener registered via searchDevices.
     *
     * @param device the device
     */
    protected void postAvailableDevice(Device device) {
        if (device != null) {

            // Duplicates are detected through Device equality. A bonded device that the live scan
            // also reports is therefore posted only once.
            if (availableDevices.contains(device)) {
                return;
            }
            LogUtils.write(TAG, "postAvailableDevice::" + device.toString());
            availableDevices.add(device);

            if (searchListener != null) {
                searchListener.onDeviceDiscovered(device);
            }
        }
    }

    public boolean release() {
        LogUtils.write(TAG, "release::" + commChannel.toString());
        // The receiver is unregistered only on the audio-jack channel, but the flag and the
        // listener are reset on every channel.
        if (supportsAudioJackInterface() && commChannel == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK
                && isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
        }

        isRegisteredForHeadsetPlugStateUpdates = false;
        searchListener = null;
        return super.release();
    }

    /**
     * Searches for devices, including already paired Bluetooth devices, and
     * reports the devices found via the listener.
     *
     * @param searchListener the searchListener
     */
    public void searchDevices(Context context, SearchListener searchListener) {

        // Defaults to including paired Bluetooth devices.
        searchDevices(context, true, searchListener);

    }

    /**
     * Searches for devices and reports the devices found via the listener.
     * If includePaired is true, Bluetooth devices already paired with the
     * current device will also be reported.
     *
     * @param includePaired  the includePaired
     * @param searchListener the searchListener
     */
    public void searchDevices(Context context, Boolean includePaired, SearchListener searchListener) {

        // Uses DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS as the search length.
        searchDevices(context, includePaired, DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS, searchListener);
    }

    /**
     * Searches for devices over the interfaces this reader supports and
     * reports the devices found via the listener. If includePaired is true,
     * Bluetooth devices already paired with the current device will also be
     * reported asynchronously.
     *
     * @param includePaired  the includePaired
     * @param timeout        the search duration in milliseconds
     * @param searchListener the searchListener
     */
    public void searchDevices(Context context, Boolean includePaired, Long timeout, SearchListener searchListener) {
        // A context that is already set is kept. The caller's context is stored only when
        // initialize has not run yet.
        if (this.context == null)
            this.context = context.getApplicationContext();

        if (availableDevices != null) {
            availableDevices.clear();
        } else {
            availableDevices = new ArrayList<Device>();
        }
        this.searchListener = searchListener;

        // Bonded devices are read on a background thread and posted on the main thread, alongside
        // the library search started below.
        if (includePaired) {
            // search paired devices
            BluetoothDeviceSearchTask searchPairedDevicesTask = new BluetoothDeviceSearchTask();
            searchPairedDevicesTask.startSearch();
        }

        // The first branch whose interfaces all match wins, and AUDIOJACK remains if none do. For
        // example, a reader with Bluetooth and USB but no audio jack gets BLUETOOTH_USB, and a
        // reader with USB alone gets USB.
        CommunicationManagerBase.SearchMode searchMode = CommunicationManagerBase.SearchMode.AUDIOJACK;

        if (supportsAudioJackInterface() && supportsBluetoothInterface() && supportsUSBInterface()) {
            searchMode = CommunicationManagerBase.SearchMode.AUDIOJACK_BLUETOOTH_USB;
        } else if (supportsAudioJackInterface() && supportsBluetoothInterface()) {
            searchMode = CommunicationManagerBase.SearchMode.AUDIOJACK_BLUETOOTH;
        } else if (supportsAudioJackInterface() && supportsUSBInterface()) {
            searchMode = CommunicationManagerBase.SearchMode.AUDIOJACK_USB;
        } else if (supportsBluetoothInterface() && supportsUSBInterface()) {
            searchMode = CommunicationManagerBase.SearchMode.BLUETOOTH_USB;
        } else if (supportsBluetoothInterface()) {
            searchMode = CommunicationManagerBase.SearchMode.BLUETOOTH;
        } else if (supportsUSBInterface()) {
            searchMode = CommunicationManagerBase.SearchMode.USB;
        } else if (supportsAudioJackInterface()) {
            searchMode = CommunicationManagerBase.SearchMode.AUDIOJACK;
        }

        // This manager is the search callback, so results return through discoverOneDevice and
        // discoverComplete. The caller's context is passed here even when an earlier one is
        // stored.
        CommunicationManagerBase.searchDevices(this, searchMode, context, timeout);
    }

    public void updateFirmware(final String firmwarePath, final DeviceResponseHandler responseHandler) {

        LogUtils.write(TAG, "Updating firmware via commChannel::" + commChannel);

        // Both USB modes go through updateFirmwareViaUsb. Every other channel downloads through
        // mCommManager on a new thread, so the caller is not blocked.
        if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV ||
                commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {

            updateFirmwareViaUsb(firmwarePath, responseHandler);

        } else {

            new Thread() {
                @Override
                public void run() {
                    if (mCommManager != null) {
                        mCommManager.downLoad(firmwarePath, new FirmwareDownloadCallback(responseHandler));
                    } else {
                        // Without initialize there is no communication manager, so
                        // ReaderNotInitialized is posted to the caller instead.
                        postResponseOnUiThread(responseHandler,
                                createErrorResponseMap(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized));
                    }
                }
            }.start();

        }

    }

    public void updateFirmwareViaUsb(final String firmwarePath, final DeviceResponseHandler responseHandler) {

        // In USB TLV mode the reader is first switched to HID mode; the download
        // starts once it has reconnected as HID.

        isUpdatingFirmwareViaUsb = true;

        if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {
            // Installed before the reopen, so that the HID connection event reaches this handler
            // and starts the download with the same path and handler.
            usbInternalDeviceStatusHandler = new FirmwareUpdateStatusHandler(firmwarePath, responseHandler);


            openUsbInHidMode();

        } else {

            if (mCommManager != null) {


                // Already in HID mode: the download starts on a new thread, off the calling thread.
                new Thread() {
                    @Override
                    public void run() {
                        download download = new download();
                        // Uses the standalone download helper on the HID connection.
                        download.downLoad(mCommManager, firmwarePath, new FirmwareDownloadCallback(responseHandler), true);
                    }
                }.start();


            } else {
                postResponseOnUiThread(responseHandler,
                        createErrorResponseMap(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized));
            }

        }


    }

    /**
     * The Class BluetoothDeviceSearchTask.
     */
    private class BluetoothDeviceSearchTask extends AsyncTask<Void, Void, List<Device>> {

        /**
         * Load paired bluetooth devices.
         *
         * @param params the params
         * @return the list
         */
        protected List<Device> loadBondedDevices(Void... params) {

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            List<Device> result = new ArrayList<Device>();

            for (BluetoothDevice bluetoothDevice : bluetoothAdapter
                    .getBondedDevices()) {
                // Bonded devices without an address are skipped, because the address is the
                // identifier a connection needs.
                if (bluetoothDevice.getAddress() != null) {

                    Device device = new Device(getType(),
                            CommunicationType.Bluetooth,
                            bluetoothDevice.getName(),
                            bluetoothDevice.getAddress());

                    result.add(device);
                }
            }
            return result;

        }

        /**
         * Start search.
         */
        @SuppressLint("NewApi")
        protected void startSearch() {
            // The paired-device scan runs on the shared thread pool, so it runs alongside other
            // AsyncTasks.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Post devices.
         *
         * @param bluetoothDevices the bluetooth devices
         */
        protected void postDevices(final List<Device> bluetoothDevices) {
            for (Device device : bluetoothDevices) {
                postAvailableDevice(device);
            }
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected List<Device> doInBackground(Void... params) {
            return loadBondedDevices(params);
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(List<Device> result) {
            // Runs on the main thread, so listener callbacks for bonded devices arrive there.
            postDevices(result);
        }
    }

    /**
     * Turns library download events into responses for one caller. The handler reference is
     * dropped after the final success or error response.
     */
    private class FirmwareDownloadCallback implements DownloadCallback {

        private DeviceResponseHandler responseHandler;

        private FirmwareDownloadCallback(DeviceResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
        }

        public void onDownloadComplete() {
            LogUtils.write(TAG, "onDownloadComplete");
            // Clearing the flag here stops FirmwareUpdateStatusHandler from reporting the
            // disconnect that follows a completed update as an error.
            isUpdatingFirmwareViaUsb = false;
            usbInternalDeviceStatusHandler = null;

            EnumMap<Parameter, Object> responseMap = new EnumMap<Parameter, Object>(Parameter.class);
            responseMap.put(Parameter.Command, Command.UpdateFirmware);
            responseMap.put(Parameter.ResponseCode, ResponseCode.Success);

            postResponseOnUiThread(responseHandler, responseMap);

            responseHandler = null;

            // After a successful update the current status handler is told the reader is
            // disconnected.
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false,
                    null);
        }

        public void onDownloadError(int i) {
            LogUtils.write(TAG, "onDownloadError::" + i);
            // The flag is cleared but the USB status handler is kept, unlike on completion.
            isUpdatingFirmwareViaUsb = false;

            ErrorCode errorCode;
            // Each known negative library code maps to its own ErrorCode, and any other value
            // becomes DOWNLOAD_ERROR_UNKNOWN_ERROR.
            switch(i) {
                case -15:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
                    break;
                case -14:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
                    break;
                case -13:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
                    break;
                case -12:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
                    break;
                case -11:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
                    // A Bluetooth disconnect during the download is also reported as a
                    // disconnected status.
                    postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, null);
                    break;
                case -10:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
                    break;
                case -9:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
                    break;
                case -8:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
                    break;
                case -7:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
                    break;
                case -6:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
                    break;
                case -5:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
                    break;
                case -4:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
                    break;
                case -3:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
                    break;
                case -2:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
                    break;
                case -1:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
                    break;
                default:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;
            }

            EnumMap<Parameter, Object> responseMap = new EnumMap<Parameter, Object>(Parameter.class);
            responseMap.put(Parameter.Command, Command.UpdateFirmware);
            responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
            responseMap.put(Parameter.ErrorCode, errorCode);

            postResponseOnUiThread(responseHandler, responseMap);

            responseHandler = null;
        }

        public void onDownloadProgress(int progress, int total) {
            LogUtils.write(TAG, "onDownloadProgress::" + progress + "/" + total);
            // Progress is sent as the text "progress/total", for example "512/2048".
            postProgressOnUiThread(responseHandler, ProgressMessage.UpdatingFirmware, progress + "/" + total);
        }
    }

    /**
     * Waits for the reader to reconnect in HID mode and then starts the download. Disconnects and
     * errors are answered only while isUpdatingFirmwareViaUsb is set.
     */
    private class FirmwareUpdateStatusHandler implements DeviceStatusHandler {

        String firmwarePath;
        DeviceResponseHandler responseHandler;

        FirmwareUpdateStatusHandler(String firmwarePath, DeviceResponseHandler responseHandler) {
            this.firmwarePath = firmwarePath;
            this.responseHandler = responseHandler;
        }

        @Override
        public void onConnected() {

            // If the reader reconnects in any mode other than HID, the download is not attempted
            // and ReaderNotInitialized is posted.
            if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
                new Thread() {
                    @Override
                    public void run() {
                        if (mCommManager != null) {
                            download download = new download();
                            download.downLoad(mCommManager,
                                    firmwarePath,
                                    new FirmwareDownloadCallback(responseHandler), true);
                        } else {
                            postResponseOnUiThread(responseHandler,
                                    createErrorResponseMap(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized));
                        }

                    }
                }.start();
            } else {
                postResponseOnUiThread(responseHandler,
                        createErrorResponseMap(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized));
            }
        }

        @Override
        public void onDisconnected() {
            // Once a download has finished or failed the flag is false, so a later disconnect
            // produces no response.
            if (isUpdatingFirmwareViaUsb) {
                postResponseOnUiThread(responseHandler,
                        createErrorResponseMap(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected));
            }
        }

        @Override
        public void onError(String errorMessage) {
            if (isUpdatingFirmwareViaUsb) {
                postResponseOnUiThread(responseHandler,
                        createErrorResponseMap(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected));
            }
        }
    }

}
