/*
 * Wraps a list of preferred reader types and, when a headset is plugged in, tries them one at a
 * time until one connects. Each candidate comes from RoamReaderUnifiedAPI.getDeviceManager and is
 * initialized with the private ManagerStatusHandler. An error from that candidate advances
 * currentIndex, releases it and initializes the next type, while a connection is passed on to the
 * caller's status handler. After a connected reader disconnects, its type moves to the front of
 * the list so the next plug tries it first. Public DeviceManager calls go to whichever candidate
 * is current, or do nothing when there is none.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.emvreaders.LandiReader;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AutoDetectDeviceManager extends BaseDeviceManager
{

	private static final String LOG_TAG = AutoDetectDeviceManager.class.getSimpleName();

	// members
	private CalibrationParameters calibrationParameters;
	/**
	 * True between a detection-started and a detection-stopped callback, so repeated plug or
	 * unplug events do not fire onDetectionStarted or onDetectionStopped twice in a row.
	 */
	private boolean audioJackDetecting;
	/**
	 * Set only once a candidate is confirmed in onReallyConnected2; onDisconnected ignores
	 * disconnects while it is false, so a candidate that drops before confirming neither notifies
	 * the caller nor reorders the list.
	 */
	private boolean connected;
	/**
	 * Index into preferredDeviceTypes of the candidate being tried; a value equal to the list size
	 * means every type has been tried.
	 */
	private int currentIndex;
	private DeviceManager currentDeviceManager;
	private List<DeviceType> preferredDeviceTypes;

	private Context appContext;

	private DeviceStatusHandler statusHandler;

	private ManagerStatusHandler internalStatusHandler;
	private HeadsetPlugReceiver headsetReceiver;

	/**
	 * Lets a second initialize call unregister the earlier registration of headsetReceiver before
	 * registering it again.
	 */
	private boolean listenerRegistered;

	public AutoDetectDeviceManager(List<DeviceType> preferredDeviceTypes)
	{
		LogUtils.write(LOG_TAG, "Construct AutoDetectDeviceManager");
		// Copied so the reordering in onDisconnected changes only this list, not the caller's; a
		// null argument throws from the ArrayList constructor.
		this.preferredDeviceTypes = new ArrayList<DeviceType>(preferredDeviceTypes);
		internalStatusHandler = new ManagerStatusHandler();
		headsetReceiver = new HeadsetPlugReceiver();
	}

	/**
	 * Initializes the candidate at currentIndex with the internal handler, passing
	 * calibrationParameters when initialize was given them; past the end of the list it reports
	 * detection stopped instead. The outcome arrives later through ManagerStatusHandler.
	 */
	private void initializeCurrentDevice()
	{
		// initialize next DM
		if (currentIndex < preferredDeviceTypes.size())
		{
			LogUtils.write(LOG_TAG, "initialize(" + currentIndex + ")");
			currentDeviceManager = RoamReaderUnifiedAPI.getDeviceManager(preferredDeviceTypes.get(currentIndex));
			if (currentDeviceManager != null)
			{
				LogUtils.write(LOG_TAG, "DM.init: " + currentDeviceManager.getType().getDisplayName());
				if (calibrationParameters != null)
					currentDeviceManager.initialize(appContext, internalStatusHandler, calibrationParameters);
				else
					currentDeviceManager.initialize(appContext, internalStatusHandler);
			}
		}
		else
		{
			LogUtils.write(LOG_TAG, "End of the preferred device types list, stop detection");
			notifyDetectionStopped();
		}
	}

	// releases the current DM and then tries the device type at the current index
	private boolean releaseCurrentDevice()
	{
		// The next candidate is only initialized inside done(), so the old manager has finished
		// releasing before the following type is tried.
		if (currentDeviceManager != null)
		{
			currentDeviceManager.release(new ReleaseHandler()
			{
				@Override
				public void done()
				{
					currentDeviceManager = null;
					connected = false;
					initializeCurrentDevice();
				}
			});
			return true;
		}
		return true;
	}

	private void notifyDetectionStarted()
	{
		// Only handlers implementing the audio-jack variant are told about detection; plain
		// handlers get nothing.
		if (statusHandler instanceof DeviceStatusHandlerWithAudioJackDetection)
		{
			if (!audioJackDetecting)
			{
				audioJackDetecting = true;
				((DeviceStatusHandlerWithAudioJackDetection) statusHandler).onDetectionStarted();
			}
		}
	}

	private void notifyDetectionStopped()
	{
		if (statusHandler instanceof DeviceStatusHandlerWithAudioJackDetection)
		{
			if (audioJackDetecting)
			{
				audioJackDetecting = false;
				((DeviceStatusHandlerWithAudioJackDetection) statusHandler).onDetectionStopped();
			}
		}
	}

	@Override
	public final void cancelSearch()
	{
		if (currentDeviceManager != null)
			currentDeviceManager.cancelSearch();
	}

	@Override
	public final void confirmPairing(Boolean pairingConfirmed)
	{
		if (currentDeviceManager != null)
			currentDeviceManager.confirmPairing(pairingConfirmed);
	}

	@Override
	public final void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler)
	{
		if (currentDeviceManager != null)
			currentDeviceManager.enableFirmwareUpdateMode(responseHandler);
	}

	@Override
	public final CommunicationType getActiveCommunicationType()
	{
		// Without a current candidate the queries answer UNKNOWN, null or false, and the void
		// commands here drop the call without invoking any handler.
		return currentDeviceManager != null ? currentDeviceManager.getActiveCommunicationType() : CommunicationType.UNKNOWN;
	}

	@Override
	public final void getBatteryStatus(DeviceResponseHandler responseHandler)
	{
		if (currentDeviceManager != null)
			currentDeviceManager.getBatteryStatus(responseHandler);
	}

	@Override
	public final ConfigurationManager getConfigurationManager()
	{
		return currentDeviceManager != null ? currentDeviceManager.getConfigurationManager() : null;
	}

	@Override
	public final void getDeviceStatistics(DeviceResponseHandler responseDataListener)
	{
		if (currentDeviceManager != null)
			currentDeviceManager.getDeviceStatistics(responseDataListener);
	}

	@Override
	public final DeviceStatus getStatus()
	{
		return currentDeviceManager != null ? currentDeviceManager.getStatus() : null;
	}

	@Override
	public final TransactionManager getTransactionManager()
	{
		return currentDeviceManager != null ? currentDeviceManager.getTransactionManager() : null;
	}

	@Override
	public final DeviceType getType()
	{
		return currentDeviceManager != null ? currentDeviceManager.getType() : null;
	}

	@Override
	public final boolean initialize(Context context, DeviceStatusHandler statusHandler)
	{
		// if already initialized and listener registered, unregister it
		if (appContext != null && listenerRegistered)
			unregisterAudioJackListener(appContext, headsetReceiver);

		// The application context is kept rather than the one passed in, since it outlives any
		// Activity and is reused for the receiver and for every candidate's initialize.
		appContext = context.getApplicationContext();
		this.statusHandler = statusHandler;

		// No candidate is initialized here; detection begins only when the receiver sees a
		// headset-plugged event.
		registerAudioJackListener(appContext, headsetReceiver);
		listenerRegistered = true;
		return true;
	}

	@Override
	public final boolean initialize(Context context, DeviceStatusHandler statusHandler, CalibrationParameters calibrationParameters)
	{
		// Stored before delegating so every candidate initialized later receives them; both
		// release methods clear them.
		this.calibrationParameters = calibrationParameters;
		return initialize(context, statusHandler);
	}

	@Override
	public final boolean isReady()
	{
		return currentDeviceManager != null ? currentDeviceManager.isReady() : false;
	}

	@Override
	public final void registerDeviceStatusHandler(DeviceStatusHandler statusHandler)
	{
		this.statusHandler = statusHandler;
	}

	@Override
	public final void release(ReleaseHandler releaseHandler)
	{
		LogUtils.write(LOG_TAG, "release with ReleaseHandler");

		// Clearing calibration and unregistering the receiver first keeps plug events from
		// initializing another candidate during teardown.
		calibrationParameters = null;
		unregisterAudioJackListener(appContext, headsetReceiver);
		if (currentDeviceManager != null)
		{
			LogUtils.write(LOG_TAG, "release: doing like release() & calling currentDeviceManager.release()");
			// Replacing the candidate's handler with null first detaches it from
			// ManagerStatusHandler, so events raised during its release neither advance detection
			// nor reach the caller.
			currentDeviceManager.registerDeviceStatusHandler(null);
			currentDeviceManager.release(releaseHandler);
		}
		else
		{
			LogUtils.write(LOG_TAG, "release: NOT calling currentDeviceManager.release()");
			// With no candidate the handler is called at once on this thread; a null handler is
			// accepted.
			if (releaseHandler != null)
				releaseHandler.done();
		}
	}

	@Override
	public final boolean release()
	{
		LogUtils.write(LOG_TAG, "release");

		calibrationParameters = null;
		unregisterAudioJackListener(appContext, headsetReceiver);
		if (currentDeviceManager != null)
		{
			currentDeviceManager.registerDeviceStatusHandler(null);
			currentDeviceManager.release();
			currentDeviceManager = null;
		}

		return true;
	}

	@Override
	public final void requestPairing(AudioJackPairingListener audioJackPairingListener)
	{
		if (currentDeviceManager != null)
			currentDeviceManager.requestPairing(audioJackPairingListener);
	}

	@Override
	public final void requestPairing(AudioJackPairingListenerWithDevice audioJackPairingListener)
	{
		if (currentDeviceManager != null)
			currentDeviceManager.requestPairing(audioJackPairingListener);
	}

	@Override
	public final void searchDevices(Context context, SearchListener searchListener)
	{
		// Defaults blePairingRequired to true.
		searchDevices(context, true, searchListener);
	}

	@Override
	public final void searchDevices(Context context, Boolean blePairingRequired, SearchListener searchListener)
	{
		if (currentDeviceManager != null)
			currentDeviceManager.searchDevices(context, blePairingRequired, searchListener);
	}

	@Override
	public final void searchDevices(Context context, Boolean blePairingRequired, Long searchDuration, SearchListener searchListener)
	{
		if (currentDeviceManager != null)
			currentDeviceManager.searchDevices(context, blePairingRequired, searchDuration, searchListener);
	}

	@Override
	public final void startCalibration(Context context, CalibrationListener calibrationListener)
	{
		// Calibration is not done at this level: the listener is answered immediately with Ignored
		// and a null second argument, so it must not be null.
		calibrationListener.onComplete(CalibrationResult.Ignored, null);
	}

	@Override
	public final void stopCalibration(Context context)
	{
	}

	@Override
	public final void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback turnOnDeviceCallback)
	{
		if (currentDeviceManager != null)
			currentDeviceManager.turnOnDeviceViaAudioJack(context, turnOnDeviceCallback);
	}

	@Override
	public final void updateFirmware(String firmwareFilePath, DeviceResponseHandler deviceResponseHandler)
	{
		if (currentDeviceManager != null)
			currentDeviceManager.updateFirmware(firmwareFilePath, deviceResponseHandler);
	}

	/**
	 * Installed as the status handler of every candidate; turns candidate events either into
	 * connection reports for the caller or into moving on to the next preferred type.
	 */
	private final class ManagerStatusHandler implements DeviceStatusHandler
	{

		/**
		 * Final step of a connection: marks connected, clears the detection flag without calling
		 * onDetectionStopped, and tells the caller's handler. Does nothing if the candidate has
		 * already been cleared.
		 */
		private void onReallyConnected2()
		{
			LogUtils.write(LOG_TAG, "onReallyConnected() " + getCurrentDeviceName());
			if (currentDeviceManager != null)
			{
				connected = true;
				if (statusHandler != null)
				{
					audioJackDetecting = false;
					statusHandler.onConnected();
				}
			}
		}

		private String getCurrentDeviceName()
		{
			return currentDeviceManager == null ? "null" : currentDeviceManager.getType().getDisplayName();
		}

		@Override
		public final void onConnected()
		{
			LogUtils.write(LOG_TAG, "onConnected() " + getCurrentDeviceName());
			// A LandiReader connection is not reported yet; its version is read first and
			// VersionResponseHandler decides whether the attached hardware matches the type being
			// tried.
			if (currentDeviceManager instanceof LandiReader)
			{
				currentDeviceManager.getConfigurationManager().readVersion(new VersionResponseHandler());
			}
			else
			{
				onReallyConnected2();
			}
		}

		@Override
		public final void onDisconnected()
		{
			LogUtils.write(LOG_TAG, "onDisconnected() " + getCurrentDeviceName());
			if (connected)
			{
				// After notifying, the connected type is moved to index 0 and currentIndex reset
				// to 0; with [A, B, C] and C connected at index 2, the list becomes [C, A, B], so
				// C is tried first on the next plug.
				connected = false;

				if (statusHandler != null)
					statusHandler.onDisconnected();

				// put the connected DM type to the top
				preferredDeviceTypes.add(0, preferredDeviceTypes.remove(currentIndex));
				currentIndex = 0;
			}
		}

		@Override
		public final void onError(String description)
		{
			LogUtils.write(LOG_TAG, "onError() " + getCurrentDeviceName());
			// Advanced before releasing because the release callback initializes whatever type
			// currentIndex then points at; with three types and an error at index 2, the index
			// becomes 3 and the callback reports detection stopped.
			currentIndex++;
			releaseCurrentDevice();
		}

		private final class VersionResponseHandler implements DeviceResponseHandler
		{
			@Override
			public final void onProgress(ProgressMessage progressMessage, String additionalMessage)
			{
			}

			@Override
			public final void onResponse(Map<Parameter, Object> responseData)
			{
				// A response whose code is Error is not examined further.
				if (ResponseCode.Error != responseData.get(Parameter.ResponseCode))
				{
					final ReaderVersionInfo info = (ReaderVersionInfo) responseData.get(Parameter.ReaderVersionInfo);
					if (info != null)
					{
						// Checks that the reader's reported hardware type belongs to the
						// DeviceType being tried; a mismatch is treated like any other candidate
						// error, so the next preferred type is tried.
						if (currentDeviceManager.getType().matchesHardwareType(info.getHardwareType()))
						{
							onReallyConnected2();
						}
						else
						{
							onError("Hardware Type Mismatch");
						}
					}
					else
					{
						onError("ReadVersionInfo tag not in response");
					}
				}
			}
		}
	}

	/**
	 * Registered through the base class in initialize and unregistered in both release methods;
	 * each plug event starts or resumes trying candidates.
	 */
	private final class HeadsetPlugReceiver extends BroadcastReceiver
	{

		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// The base filter also delivers the becoming-noisy action, which falls through here
			// without effect.
			final String action = intent.getAction();

			if (Intent.ACTION_HEADSET_PLUG.equals(action))
			{
				// The state extra is 0 for unplugged and 1 for plugged; a missing extra reads as
				// -1 and matches neither case.
				switch (intent.getIntExtra("state", -1))
				{
					case 0:
						LogUtils.write(LOG_TAG, "Headset is unplugged");
						notifyDetectionStopped();
						break;
					case 1:
						LogUtils.write(LOG_TAG, "Headset is plugged");
						notifyDetectionStarted();

						// restart from the top once the list has been exhausted
						if (currentIndex >= preferredDeviceTypes.size())
						{
							// Once the list is exhausted, a new plug restarts from the first type;
							// otherwise it resumes at the type currentIndex already points to.
							currentIndex = 0;
						}

						initializeCurrentDevice();
						break;
				}
			}
		}
	}
}
