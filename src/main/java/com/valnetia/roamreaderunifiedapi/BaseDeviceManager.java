/*
 * Supplies helpers shared by device managers: fallback display and keypad controls that answer
 * every call with a not-supported error, a builder for error response maps, a main-thread check
 * and poster, and registration of a receiver for headset events. Subclasses can hand out the
 * fallback controls when a reader lacks that hardware, so callers still get a response through
 * their handler.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;

public abstract class BaseDeviceManager implements DeviceManager
{

	// fail safe device API implementations
	private DisplayControl notSupportedDisplayControl = new DisplayControl()
	{

		@Override
		public void clearDisplay(DeviceResponseHandler responseDataListener)
		{
			sendCommandNotSupportedError(Command.DisplayControl, responseDataListener);
		}

		@Override
		public void enableBackLight(boolean enable, DeviceResponseHandler responseDataListener)
		{
			sendCommandNotSupportedError(Command.DisplayControl, responseDataListener);
		}

		@Override
		public void writeText(Integer line, Integer row, DisplayTextCharset charset, String text, DeviceResponseHandler responseDataListener)
		{
			sendCommandNotSupportedError(Command.DisplayControl, responseDataListener);
		}
	};

	/**
	 * Every method answers with Command.KeyPadControl and NOT_SUPPORTED_BY_READER; all other
	 * arguments are ignored.
	 */
	private KeyPadControl notSupportedKeyPadControl = new KeyPadControl()
	{
		@Override
		public void collectKeyedCardData(DeviceResponseHandler responseDataListener)
		{
			sendCommandNotSupportedError(Command.KeyPadControl, responseDataListener);
		}

		@Override
		public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode language, String message, String amount, String currencyCode,
				Boolean ussePinBypassKey, Integer useWorkingPinKey, DeviceResponseHandler responseDataListener)
		{
			sendCommandNotSupportedError(Command.KeyPadControl, responseDataListener);
		}

		@Override
		public void promptPinTDESBlockWithEncryptedPAN(LanguageCode language, String message, String amount, String currencyCode, String pinbypassKey,
				Boolean usePinBypassKey, Integer pinblockFormat, DeviceResponseHandler responseDataListener)
		{
			sendCommandNotSupportedError(Command.KeyPadControl, responseDataListener);
		}
	};

	/**
	 * Builds a map with exactly three entries; for example
	 * sendCommandNotSupportedError(Command.DisplayControl, h) hands h {Command: DisplayControl,
	 * ResponseCode: Error, ErrorCode: NOT_SUPPORTED_BY_READER}. A new map is built on each call.
	 */
	protected EnumMap<Parameter, Object> createErrorResponseMap(Object command, ErrorCode errorCode)
	{
		final EnumMap<Parameter, Object> errorMap = new EnumMap<Parameter, Object>(Parameter.class);
		errorMap.put(Parameter.Command, command);
		errorMap.put(Parameter.ResponseCode, ResponseCode.Error);
		errorMap.put(Parameter.ErrorCode, errorCode);

		return errorMap;
	}

	protected DisplayControl getNotSupportedDisplayControl()
	{
		return notSupportedDisplayControl;
	}

	protected KeyPadControl getNotSupportedKeyPadControl()
	{
		return notSupportedKeyPadControl;
	}

	protected boolean isUiThread()
	{
		// A thread with no Looper gets null from myLooper and so counts as off the main thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	protected void notifyHandlerOfError(Object command, ErrorCode errorCode, DeviceResponseHandler deviceResponseHandler)
	{
		// A null handler is allowed; the error is then only logged.
		if (deviceResponseHandler != null)
		{
			deviceResponseHandler.onResponse(createErrorResponseMap(command, errorCode));
		}
		else
		{
			LogUtils.write(BaseDeviceManager.class.getSimpleName(), "failed to notify handler of error:" + errorCode.toString() + " for cmd: " + command);
		}
	}

	protected void postRunnableOnUiThread(Runnable runnable)
	{
		// The runnable always runs later from the main thread's queue, even when this is called on
		// the main thread.
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(runnable);
	}

	protected void registerAudioJackListener(Context context, BroadcastReceiver broadcastReceiver)
	{
		// A null context or receiver makes this a no-op.
		if (context != null && broadcastReceiver != null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			context.registerReceiver(broadcastReceiver, filter);
		}
	}

	protected void sendCommandNotSupportedError(Command command, DeviceResponseHandler deviceResponseHandler)
	{
		notifyHandlerOfError(command, ErrorCode.NOT_SUPPORTED_BY_READER, deviceResponseHandler);
	}

	protected void unregisterAudioJackListener(Context context, BroadcastReceiver broadcastReceiver)
	{
		if (context != null && broadcastReceiver != null)
		{
			// Android throws IllegalArgumentException for a receiver that is not registered;
			// catching it lets release run after a skipped or repeated registration, logging
			// instead of failing.
			try
			{
				context.unregisterReceiver(broadcastReceiver);
			}
			catch (Exception ex)
			{
				LogUtils.write("unregisterAudioJackListener", ex);
			}
		}
	}
}
