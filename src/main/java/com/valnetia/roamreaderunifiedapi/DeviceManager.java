package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

/**
 * Contract for every reader manager. Call initialize before anything else and release when done;
 * connection changes arrive on the DeviceStatusHandler. DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS
 * is 10 * 1000L = 10,000 ms, ten seconds, and as an interface field it is implicitly public static
 * final. Boxed parameters such as Boolean and Long accept null, so each implementation decides
 * what null means. AutoDetectDeviceManager forwards every method to whichever manager it is
 * trying, and returns null, false or CommunicationType.UNKNOWN while none is current.
 */
public interface DeviceManager
{

	/**
	 * defines the default device discovery duration timeout
	 */
	Long DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS = 10 * 1000L;

	/**
	 * Cancels the device search from the active scan for target devices.
	 */
	void cancelSearch();

	/**
	 * This method allows the user to confirm or deny a pairing.
	 *
	 * @param pairingConfirmed true if they choose to pair, false if they deny it.
	 */
	void confirmPairing(Boolean pairingConfirmed);

	/**
	 * If supported, asks the current linked device to enable firmware update mode.
	 *
	 * @param deviceResponseHandler
	 */
	void enableFirmwareUpdateMode(DeviceResponseHandler deviceResponseHandler);

	/**
	 * Gets the active communication type of the device.
	 *
	 * @return CommunicationType
	 */
	CommunicationType getActiveCommunicationType();

	/**
	 * retrieves the device's battery status
	 *
	 * @param deviceResponseHandler the handler the response is returned to
	 */
	void getBatteryStatus(DeviceResponseHandler deviceResponseHandler);

	/**
	 * This retrieves device configuration methods that are specific to an implemented device.
	 *
	 * @return Instance of {@link ConfigurationManager}
	 */
	ConfigurationManager getConfigurationManager();

	/**
	 * retrieves the device statistics
	 *
	 * @param deviceResponseHandler the handler the response is returned to
	 */
	void getDeviceStatistics(DeviceResponseHandler deviceResponseHandler);

	/**
	 * returns the device {@link DeviceStatus}
	 *
	 * @return DeviceStatus
	 */
	DeviceStatus getStatus();

	/**
	 * Gets the transaction manager, which is used to perform transactions.
	 *
	 * @return an instance of TransactionManager
	 */
	TransactionManager getTransactionManager();

	/**
	 * Gets the device type from the initialized device.
	 *
	 * @return DeviceType
	 */
	DeviceType getType();

	/**
	 * Initializes the device manager with the application context and the {@link DeviceStatusHandler} to pass off device
	 * status messages (connection, disconnections).
	 *
	 * @param context the application context
	 * @param deviceStatusHandler an object for communication the status of the device (connections, disconnections)
	 * @return true if initialized
	 */
	boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler);

	/**
	 * Initializes the device manager with the application context and the {@link DeviceStatusHandler} to pass off device
	 * status messages (connection, disconnections), using calibration data for audio jack devices.
	 *
	 * @param context the application context
	 * @param deviceStatusHandler an object for communication the status of the device (connections, disconnections).
	 * @param parameters The parameters for configuring ('calibrating') the audio jack device for use.
	 * @return true if initialized
	 */
	public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler, CalibrationParameters parameters);

	/**
	 * Checks if the device is ready.
	 *
	 * @return
	 */
	boolean isReady();

	/**
	 * Registers a {@link DeviceStatusHandler}, to watch the connection status of the device outside of the
	 * initialization process.
	 *
	 * @param deviceStatusHandler the handler for connection/disconnection information
	 */
	void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler);

	/**
	 * This method releases the device manager and the current (linked) device.
	 *
	 * @param releaseHandler handler notified when the release is done.
	 */
	void release(ReleaseHandler releaseHandler);

	/**
	 * This method releases the device manager and the current (linked) device.
	 */
	boolean release();

	/**
	 * This method requests pairing from an audio jack device
	 *
	 * @param audioJackPairingListener listener for the pairing result
	 */
	void requestPairing(AudioJackPairingListener audioJackPairingListener);

	/**
	 * This method requests pairing from an audio jack device
	 *
	 * @param audioJackPairingListener listener for the pairing result, including the device
	 */
	void requestPairing(AudioJackPairingListenerWithDevice audioJackPairingListener);

	/**
	 * Searches for target devices and notifies the caller of discovered devices
	 *
	 * @param bleDiscoveryListener collects handlers which notify of devices, discovery complete, and discovery errors and upon discovery stopped
	 */
	void searchDevices(Context context, SearchListener bleDiscoveryListener);

	/**
	 * Searches for target devices and notifies the caller of discovered devices
	 *
	 * @param blePairingRequired whether pairing is required
	 * @param bleDiscoveryListener collects handlers which notify of devices, discovery complete, and discovery errors and upon discovery stopped
	 */
	void searchDevices(Context context, Boolean blePairingRequired, SearchListener bleDiscoveryListener);

	/**
	 * Searches for target devices and notifies the caller of discovered devices
	 *
	 * @param blePairingRequired whether pairing is required
	 * @param duration the length of time in milliseconds to scan for devices
	 * @param bleDiscoveryListener collects handlers which notify of devices, discovery complete, and discovery errors and upon discovery stopped
	 */
	void searchDevices(Context context, Boolean blePairingRequired, Long duration, SearchListener bleDiscoveryListener);

	/**
	 * Calibrates the audio jack reader with the mobile, the result is returned in the CalibrationListener
	 *
	 * @param calibrationListener listener for the calibration result
	 */
	void startCalibration(Context context, CalibrationListener calibrationListener);

	/**
	 * Stops an in progress calibration.
	 */
	void stopCalibration(Context context);

	/**
	 * Turns on the device via the audio jack, if the device supports it.
	 */
	void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback callback);

	/**
	 * Updates the firmware on the target device.
	 *
	 * @param path the path to the FW update file
	 * @param responseDataListener the response handler which we get the update progress from
	 */
	void updateFirmware(String path, DeviceResponseHandler responseDataListener);

}
