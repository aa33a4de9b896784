package com.bbpos.swiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bbpos.swiper.AudioSwipeRecorder.SwipeStatus;
import com.bbpos.swiper.FskSignalEncoder.Command2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Drives the audio-jack swiper: each command is one AudioSwipeRecorder session on its own thread,
 * whose statuses come back on the main thread and are handed to the listener. One session runs
 * at a time; starting another while one runs throws IllegalStateException.
 */
public class SwiperController {

	public enum DecodeResult {
		DECODE_SUCCESS,
		DECODE_SWIPE_FAIL,
		DECODE_TAP_FAIL,
		DECODE_CRC_ERROR,
		DECODE_COMM_ERROR,
		DECODE_CARD_NOT_SUPPORTED,
		DECODE_UNKNOWN_ERROR
	}

	public enum SwiperControllerState {
		STATE_IDLE,
		STATE_WAITING_FOR_DEVICE,
		STATE_RECORDING,
		STATE_DECODING
	}

	public interface SwiperStateChangedListener {
		void onCardSwipeDetected();

		void onDecodeCompleted(HashMap<String, String> cardData);

		void onDecodeError(DecodeResult decodeResult);

		void onDevicePlugged();

		void onDeviceUnplugged();

		void onError(String errorMessage);

		void onGetKsnCompleted(String ksn);

		void onInterrupted();

		void onNoDeviceDetected();

		void onSwiperHere(boolean isHere);

		void onTimeout();

		void onWaitingForCardSwipe();

		void onWaitingForDevice();
	}

	private static final String API_VERSION = "1.0.0";
	private static SwiperController instance;

	private final Context context;
	private final SwiperStateChangedListener listener;
	private final AudioManager audioManager;
	private volatile SwiperControllerState state = SwiperControllerState.STATE_IDLE;
	private volatile AudioSwipeRecorder recorder;
	private BroadcastReceiver headsetReceiver;
	private boolean fskRequired = true;
	private double swipeTimeout = -1;
	private double chargeUpTime = 0.6;
	private double ksnChargeUpTime = 0.6;

	private SwiperController(Context context, SwiperStateChangedListener listener) {
		this.context = context;
		this.listener = listener;
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static String getSwiperAPIVersion() {
		return API_VERSION;
	}

	public static void createInstance(Context context, SwiperStateChangedListener listener) {
		if (instance != null)
			instance.deleteSwiper();
		instance = new SwiperController(context, listener);
	}

	public static SwiperController getInstance() {
		return instance;
	}

	/** Format ID, the encrypted track's length in bytes (4 hex digits), the encrypted track, the partial track in hex. */
	public static String packEncTrackData(String formatID, String encTrack, String partialTrack) {
		String enc = encTrack == null ? "" : encTrack;
		StringBuilder sb = new StringBuilder(formatID == null ? "" : formatID);
		sb.append(String.format(Locale.US, "%04X", enc.length() / 2)).append(enc);
		if (partialTrack != null) {
			for (char c : partialTrack.toCharArray())
				sb.append(String.format(Locale.US, "%02X", (int)c));
		}
		return sb.toString();
	}

	public SwiperControllerState getSwiperControllerState() {
		return state;
	}

	public boolean isDevicePresent() {
		return audioManager.isWiredHeadsetOn();
	}

	public void startSwiper() {
		start(Command2.ENABLE_SWIPE, chargeUpTime, swipeTimeout);
	}

	/** Answers through onSwiperHere. */
	public void isSwiperHere() {
		start(Command2.IS_SWIPER_HERE, ksnChargeUpTime, 0);
	}

	/** Answers through onGetKsnCompleted. */
	public void getSwiperKsn() {
		start(Command2.GET_KSN, ksnChargeUpTime, 0);
	}

	/** Interrupts the running session; the listener hears onInterrupted. */
	public void stopSwiper() {
		AudioSwipeRecorder running = recorder;
		if (running != null)
			running.running = false;
	}

	/**
	 * Asks the swiper and waits for its answer, so it must not run on the main thread. Returns ""
	 * when no device is plugged in or nothing was read.
	 */
	public String getSwiperFirmwareVersion() {
		AudioSwipeRecorder session;
		synchronized (this) {
			checkIdle();
			if (!isDevicePresent())
				return "";
			// Its statuses are not for the listener: the answer is the return value.
			Handler quiet = new Handler(Looper.getMainLooper(), message -> true);
			session = new AudioSwipeRecorder(context, quiet, Command2.GET_FIRMWARE_VERSION, !fskRequired, ksnChargeUpTime, 0, "", new SwiperOptions());
			state = SwiperControllerState.STATE_RECORDING;
			recorder = session;
		}
		session.run();
		recorder = null;
		state = SwiperControllerState.STATE_IDLE;
		return session.firmwareVersion;
	}

	public void deleteSwiper() {
		stopSwiper();
		setDetectDeviceChange(false);
		if (instance == this)
			instance = null;
	}

	/** Reports the headset jack's plug and unplug through onDevicePlugged / onDeviceUnplugged. */
	public void setDetectDeviceChange(boolean detect) {
		if (detect && headsetReceiver == null) {
			headsetReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					if (intent.getIntExtra("state", 0) == 1)
						listener.onDevicePlugged();
					else
						listener.onDeviceUnplugged();
				}
			};
			context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		} else if (!detect && headsetReceiver != null) {
			context.unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
	}

	/** Without FSK the swiper is not sent the stop tone after a swipe. */
	public void setFskRequired(boolean required) {
		fskRequired = required;
	}

	/** Seconds to wait for a swipe; zero or less waits without limit. */
	public void setSwipeTimeout(double seconds) {
		swipeTimeout = seconds;
	}

	/** Seconds of charge-up tone before a swipe session listens. */
	public void setChargeUpTime(double seconds) {
		chargeUpTime = seconds;
	}

	/** Seconds of command tone before the swiper is asked for its KSN packet. */
	public void setKsnChargeUpTime(double seconds) {
		ksnChargeUpTime = seconds;
	}

	private void checkIdle() {
		if (state != SwiperControllerState.STATE_IDLE)
			throw new IllegalStateException("Swiper is busy: " + state);
	}

	private synchronized void start(Command2 command, double waitBeforePlay, double timeout) {
		checkIdle();
		if (!isDevicePresent()) {
			listener.onNoDeviceDetected();
			return;
		}
		Session session = new Session();
		session.recorder = new AudioSwipeRecorder(context, new Handler(Looper.getMainLooper(), session), command, !fskRequired, waitBeforePlay, timeout, "", new SwiperOptions());
		state = SwiperControllerState.STATE_RECORDING;
		recorder = session.recorder;
		new Thread(session.recorder, "SwiperSession").start();
	}

	/** The statuses of one session; those of a session that is no longer current are dropped. */
	private final class Session implements Handler.Callback {
		AudioSwipeRecorder recorder;

		@Override
		public boolean handleMessage(Message message) {
			if (recorder != SwiperController.this.recorder)
				return true;
			SwipeStatus status = SwipeStatus.values()[message.arg1];
			switch (status) {
			case IDLE:
			case RECORDING_INFO:
			case RECORDING_KSN:
				return true;
			case RECORDING_CARD:
				listener.onWaitingForCardSwipe();
				return true;
			case CARD_SWIPE_DETECTED:
				state = SwiperControllerState.STATE_DECODING;
				listener.onCardSwipeDetected();
				return true;
			default:
				// Every other status ends the session; the controller is idle before the listener hears it.
				SwiperController.this.recorder = null;
				state = SwiperControllerState.STATE_IDLE;
				report(status, message.obj);
				return true;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void report(SwipeStatus status, Object extraInfo) {
		switch (status) {
		case INTERRUPTED:
			listener.onInterrupted();
			break;
		case TIMEOUT:
		case NO_KSN_DETECTED:
			listener.onTimeout();
			break;
		case SWIPER_OUTPUT_DETECTED:
		case NO_SWIPER_DETECTED:
			listener.onSwiperHere(status == SwipeStatus.SWIPER_OUTPUT_DETECTED);
			break;
		case DECODE_KSN_SUCCESS:
			listener.onGetKsnCompleted((String)extraInfo);
			break;
		case DECODE_CARD_SUCCESS:
			listener.onDecodeCompleted((HashMap<String, String>)extraInfo);
			break;
		case DECODE_CARD_FAIL:
			listener.onDecodeError((DecodeResult)((Map<String, Object>)extraInfo).get("decoderResult"));
			break;
		case DECODE_KSN_FAIL:
			listener.onError((String)((Map<String, Object>)extraInfo).get("decodeResultString"));
			break;
		case FAIL_TO_START:
		case ERROR:
			listener.onError(String.valueOf(extraInfo));
			break;
		default:
			// The answers to firmware, battery and format-ID requests are read from the session itself.
			break;
		}
	}
}
