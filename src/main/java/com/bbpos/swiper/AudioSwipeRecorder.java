/*
 * Runs one record-and-decode session with an audio-jack card reader. It raises the music stream
 * volume, plays an encoded command tone through an AudioTrack, records the microphone at 44100 Hz
 * in fixed-size blocks, and pushes every sample through a per-sample filter, slicer and
 * pulse-width state machine held in an AudioDecoder. run calls startRecordingSession, which builds
 * the tone for the configured command, feeds warm-up blocks through readBlocks, then hands over to
 * recordAndDecode, which parses the first completed packet with PacketParser. Every exit path goes
 * through stopRecording, which stops playback, releases the recorder, restores the volume and
 * posts one final status to the Handler. For swipes, a PlaybackThread streams the swipe tone in a
 * loop on its own thread until a packet arrives and switches it to the stop tone.
 */
package com.bbpos.swiper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bbpos.swiper.AudioDecoder.DecoderMode;
import com.bbpos.swiper.AudioDecoder.Edge;
import com.bbpos.swiper.AudioDecoder.SignalLevel;
import com.bbpos.swiper.DecoderState.Phase;
import com.bbpos.swiper.FskSignalEncoder.Command2;
import com.bbpos.swiper.FskSignalEncoder.Command3;
import com.bbpos.swiper.SwiperController.DecodeResult;

import java.util.HashMap;
import java.util.Locale;

/**
 * Single-use Runnable: the constructor sets running to true, stopRecording clears it, and nothing
 * in the class sets it back, so each session needs a new instance.
 */
final class AudioSwipeRecorder implements Runnable {
	/**
	 * Latest status. sendStatus writes it before posting, and readBlocks writes ERROR or
	 * INTERRUPTED directly so startRecordingSession can tell why warm-up stopped. recordAndDecode
	 * checks it for INTERRUPTED after a packet is decoded.
	 */
	SwipeStatus state;
	String firmwareVersion;		// return variable
	double batteryVoltage;		// return variable
	String formatId;			// return variable
	/**
	 * Set from PacketParser.getKsn; an empty string is treated as not found, and a non-empty value
	 * becomes the extra info posted with DECODE_KSN_SUCCESS.
	 */
	private String ksn;
	/**
	 * Filled by PacketParser.parseCardData from a card packet and posted as the extra info of
	 * DECODE_CARD_SUCCESS.
	 */
	private HashMap<String, String> cardData;
	private String decodeResultText;
	/**
	 * Becomes true once the decoder reports swipeStarted. It limits CARD_SWIPE_DETECTED to one
	 * post, and it switches recordAndDecode from the block-count timeout to ending when the
	 * decoder falls back to IDLE.
	 */
	private boolean cardDetected;
	/**
	 * Blocks per second: 44100 samples are split into this many equal blocks, and second-based
	 * settings are multiplied by it to get block counts.
	 */
	private static final int blockDivisor;
	/**
	 * Samples per block: 44100 / 50 = 882 (20 ms) on most devices, 44100 / 10 = 4410 (100 ms) on
	 * the devices picked out in the static block.
	 */
	private static final int blockSamples;
	/**
	 * Worked values: (int)(50 * 0.65) = 32 blocks, or (int)(10 * 0.65) = 6. It is added to the
	 * warm-up for command sessions and, divided by blockDivisor, passed to the encoder as seconds.
	 */
	private static final int preambleSamples;
	/**
	 * (int)(50 * 0.02) = 1, but (int)(10 * 0.02) = 0, so devices using 10 blocks per second get no
	 * guard term in the command timeouts.
	 */
	private static final int guardBlocks;
	/**
	 * Serves both as the buffer size of the streaming AudioTrack and as the chunk size
	 * PlaybackThread writes per call.
	 */
	private static int minPlaybackBufferSize;

	private AudioManager audioManager;
	/**
	 * Captured in the constructor so stopRecording can put the music stream back to its level
	 * before the session.
	 */
	private int originalVolume;
	/**
	 * Target volume: the stream maximum plus options.volumeOffset. startRecordingSession refuses
	 * to start unless the stream volume reads back equal to this value.
	 */
	private int maxVolume;
	private AudioRecord audioRecord;
	private AudioTrack audioTrack;
	/**
	 * Together with playbackThread, non-null only while a PlaybackThread exists. stopPlayback
	 * clears both after joining, so the next startPlayback creates a fresh pair.
	 */
	private PlaybackThread playbackTask;
	private Thread playbackThread;

	private Context context;
	private Handler handler;
	/**
	 * Selects the tone to play, the timeout rule, the progress status and how a decoded packet is
	 * interpreted.
	 */
	private Command2 command;
	/**
	 * When false, a decoded swipe switches playback to the stop tone, and recordAndDecode waits
	 * for that tone to finish before stopping.
	 */
	private boolean waitForPlayback;
	private boolean lowLatency;
	/**
	 * Delay before play, in blocks: waitBeforePlay 0.5 s * 50 = 25 blocks. These blocks are
	 * decoded only to settle the decoder; any packet in them is dropped.
	 */
	private int startBlocks;
	/**
	 * Timeout in blocks, for example 10 s * 50 = 500. A value of zero or less disables the
	 * block-count timeout. Command sessions other than ENABLE_SWIPE replace it with a value
	 * derived from the tone length.
	 */
	private int timeoutBlocks;

	/**
	 * The four tone buffers hold 44100 Hz stereo 8-bit PCM from FskSignalEncoder;
	 * startRecordingSession fills only the ones the command needs.
	 */
	private byte[] swipeAudio;
	private byte[] stopFskAudio;
	private byte[] ksnAudio;
	private byte[] formatIdAudio;
	/**
	 * Parsed from mkey in the constructor and passed only to FskSignalEncoder.encodeCommand for
	 * the format-id tone.
	 */
	private int sampleOffset;
	private DecodeResult decodeResult;

	/**
	 * Checked after each block by readBlocks and recordAndDecode, and by the playback loop through
	 * its own flag; once false, the read loops end with INTERRUPTED.
	 */
	boolean running;
	/**
	 * Upper-cased once with Locale.US in the static block and compared when choosing the output
	 * stream type.
	 */
	private static final String deviceModelUpper;

	private final SignalLevel signalLevel = SignalLevel.SILENCE;
	private DecoderMode decoderMode = DecoderMode.NORMAL;
	private int decoderVariant = 0;
	/**
	 * Holds all filter, slicer, pulse and packet state. processSamples reads and writes its fields
	 * directly, so this state carries over from block to block for the whole session.
	 */
	private AudioDecoder decoder = null;

	/**
	 * Streams swipeAudio or stopFskAudio into the shared streaming audioTrack in chunks. While it
	 * runs, startPlayback can retarget it by setting needsFlush, command and repeatCount, which is
	 * why those fields are volatile.
	 */
	final class PlaybackThread implements Runnable {
		private AudioSwipeRecorder owner;

		volatile boolean running = false;
		volatile boolean needsFlush = false;
		volatile Command3 command;
		/**
		 * -1 repeats the clip until running is cleared; a positive value plays it that many times.
		 */
		volatile int repeatCount;

		public PlaybackThread(Command3 command, int repeatCount) {
			this.owner = AudioSwipeRecorder.this;
			this.command = command;
			this.repeatCount = repeatCount;
		}

		@Override
		public final void run() {
			// stopPlayback clears this flag and then joins the thread, so both loops below check
			// it.
			running = true;
			// audioTrack must already be the streaming track created in startRecordingSession;
			// play() is called before any data is written, and writes then feed it as it drains.
			owner.audioTrack.play();

			int loopCount = repeatCount;
			Command3 cmd3Prev = null;
			byte[] audio = null;
			int audioLen = 0, offset;
			int toWrite;
			while (running && (loopCount == -1 || loopCount > 0)) {
				// Commands are compared by reference. A change, including the first pass where
				// cmd3Prev is null, loads the matching clip and restarts the repeat count.
				if (cmd3Prev != command) {
					cmd3Prev = command;

					// Only SWIPE and STOP_FSK have clips; any other command keeps whatever clip
					// was loaded before.
					if (command == Command3.SWIPE)
						audio = swipeAudio;
					else if (command == Command3.STOP_FSK)
						audio = stopFskAudio;
					audioLen = audio.length;
					loopCount = repeatCount;
					// Cleared with the new clip loaded, so the request that caused the switch does
					// not cut the new clip short.
					needsFlush = false;
				}

				// Writes the clip in chunks of minPlaybackBufferSize, trimming the last one.
				// Example: 10000 bytes with a 4096-byte minimum gives writes of 4096, 4096 and
				// 1808.
				for (offset = 0; offset < audioLen; offset += minPlaybackBufferSize) {
					if (offset + minPlaybackBufferSize >= audioLen)
						toWrite = audioLen - offset;
					else
						toWrite = minPlaybackBufferSize;
					// In streaming mode this write waits until the track has room, which paces the
					// loop to the playback rate.
					owner.audioTrack.write(audio, offset, toWrite);

					// Raised by startPlayback when a new command arrives. flush drops queued audio
					// of the old clip so the new one starts promptly, and the break returns to the
					// outer loop, where the change is picked up.
					if (needsFlush) {
						owner.audioTrack.flush();
						break;
					}
					// Lets stopPlayback end the thread between chunks instead of after a whole
					// clip.
					if (!running)
						break;
				}

				// -1 is never decremented. Example: STOP_FSK with a count of 2 plays the clip
				// twice and then leaves the loop.
				if (loopCount != -1)
					loopCount--;
			}

			// The thread releases the track itself when it ends, so a finished STOP_FSK run leaves
			// audioTrack null; the wait loop in recordAndDecode treats that as playback done.
			owner.releaseAudioTrack();
		}
	}

	static {
		// API level 7 and two specific device identifiers use 10 larger blocks per second; all
		// other devices use 50. Every derived constant below follows from this choice.
		if (Build.VERSION.SDK_INT == 7 || Build.MODEL.equalsIgnoreCase("XT702") || Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson"))
			blockDivisor = 10;
		else
			blockDivisor = 50;		// must divide 44100 with no remainder

		blockSamples = 44100 / blockDivisor;								// samples per block

		preambleSamples = (int)(blockDivisor * 0.65);			// preamble length in blocks

		guardBlocks = (int)(blockDivisor * 0.02);

		// Platform minimum buffer, in bytes, for 44100 Hz stereo 8-bit output.
		minPlaybackBufferSize = AudioTrack.getMinBufferSize (44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);

		Build.MANUFACTURER.toUpperCase(Locale.US);
		deviceModelUpper = Build.MODEL.toUpperCase(Locale.US);
	}

	/**
	 * Stores session settings and converts seconds to blocks; no recorder or player is created
	 * here. Example with blockDivisor 50: waitBeforePlay 0.4 gives 20 start blocks and timeout
	 * 12.5 gives 625 timeout blocks.
	 */
	public AudioSwipeRecorder(Context context, Handler handler, Command2 command, boolean waitForPlayback, double waitBeforePlay, double timeout, String mkey, SwiperOptions options) {
		super();

		int sampleOffsetInt;

		firmwareVersion = "";
		batteryVoltage = -1;
		formatId = "";
		ksn = "";
		cardData = new HashMap<String, String>();
		cardDetected = false;

		this.context = context;
		this.handler = handler;
		this.command = command;
		this.waitForPlayback = waitForPlayback;
		this.startBlocks = (int)(waitBeforePlay * blockDivisor);
		this.timeoutBlocks = (int)(timeout * blockDivisor);
		// An empty mkey means offset 0. Any other value must be a decimal integer, or
		// Integer.parseInt throws NumberFormatException out of the constructor; a null mkey also
		// reaches parseInt.
		if (!"".equals(mkey))
			sampleOffsetInt = Integer.parseInt(mkey);
		else
			sampleOffsetInt = 0;
		this.sampleOffset = sampleOffsetInt;

		this.running = true;
		this.state = SwipeStatus.IDLE;

		audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		// Both volumes are read now, before startRecordingSession changes anything, so the
		// original level can be restored.
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// options.volumeOffset is added to the stream maximum; a negative offset makes the session
		// target a lower volume.
		maxVolume += options.volumeOffset;
		lowLatency = options.lowLatency;

		decoderMode = options.decoderMode;
		decoderVariant = options.decoderVariant;
		// The decoder is built from the options' mode and variant; processSamples branches on
		// decoder.mode for every sample.
		decoder = new AudioDecoder (signalLevel, decoderMode, decoderVariant);
	}

	/**
	 * Shared teardown for every outcome. running is cleared first so the read loops and the
	 * playback thread stop. The playback thread is joined before the recorder is released, the
	 * volume is restored only if it changed, and the status is posted last.
	 */
	private void stopRecording(SwipeStatus result, Object extraInfo) {
		running = false;
		stopPlayback();

		if (audioRecord != null) {
			// 0 is AudioRecord.STATE_UNINITIALIZED. stop is only called on an initialized
			// recorder, but release runs either way.
			if (audioRecord.getState() != 0)
				audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}

		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != originalVolume)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_VIBRATE);

		sendStatus(result, extraInfo);
	}

	/**
	 * Warm-up reader. It decodes the given number of blocks so the decoder's filters and state
	 * settle on the signal, and discards any packet processSamples returns. It returns true after
	 * all blocks. On a failed read or a cleared running flag, it stores ERROR or INTERRUPTED in
	 * state and returns false without posting, leaving that to the caller.
	 */
	private boolean readBlocks(int blocks) {
		int block = 0;
		int bytesRead;
		short[] samples;
		SwipeStatus stoppedStatus;

		// feed this many blocks to the decoder, ignoring any packet
		if (blocks == 0)
			return true;

		// One buffer of blockSamples shorts is reused for every read.
		samples = new short[blockSamples];
		while (true) {
			if (block >= blocks)
				return true;

			// AudioRecord.read returns the number of shorts read, or a negative error code; zero
			// or less ends warm-up with ERROR.
			bytesRead = audioRecord.read(samples, 0, blockSamples);
			if (0 >= bytesRead) {
				stoppedStatus = SwipeStatus.ERROR;
				break;
			}
			// running is checked after the read, so a block read just before an interruption is
			// dropped undecoded.
			if (!running) {
				stoppedStatus = SwipeStatus.INTERRUPTED;
				break;
			}

			// the important bit!
			processSamples(samples);

			block++;
		}

		// state is set without sendStatus; startRecordingSession reads it to choose the extra text
		// and then posts through stopRecording.
		state = stoppedStatus;
		return false;
	}

	/**
	 * Starts or retargets the streaming playback. It returns false when there is no track or the
	 * track's state is not 1, AudioTrack.STATE_INITIALIZED. The first call creates the task and
	 * its thread; later calls while the task exists only update its volatile fields and raise
	 * needsFlush, so the running loop flushes and switches clips.
	 */
	private boolean startPlayback(Command3 command, int repeatCount) {
		if (audioTrack == null)
			return false;
		if (audioTrack.getState() == 1) {
		} else {
			return false;
		}

		if (playbackTask == null)
			playbackTask = new PlaybackThread(command, repeatCount);
		else {
			playbackTask.needsFlush = true;
			playbackTask.command = command;
			playbackTask.repeatCount = repeatCount;
		}
		// A thread is started only when none is recorded; stopPlayback is what clears the recorded
		// one.
		if (playbackThread == null) {
			playbackThread = new Thread(playbackTask);
			playbackThread.start();
		}

		return true;
	}

	/**
	 * Plays a whole command tone once in static mode. Any existing track is stopped and released,
	 * and a new one sized exactly to the clip is created, filled and started. It returns true only
	 * if the track initialized and reports play state 3, PLAYSTATE_PLAYING, right after play(). A
	 * null clip returns false without touching the current track.
	 */
	private boolean playAudio(byte[] audio) {
		if (audio == null )
			return false;

		if (audioTrack != null) {
			if (audioTrack.getState() == 1) {
				audioTrack.stop();
			}
			audioTrack.release();
			audioTrack = null;
		}

		int streamType;
		// One specific device model gets the voice-call stream; all others use the music stream,
		// whose volume startRecordingSession raised.
		if (deviceModelUpper.equalsIgnoreCase("SM-T530NU"))
			streamType = AudioManager.STREAM_VOICE_CALL;
		else
			streamType = AudioManager.STREAM_MUSIC;

		audioTrack = new AudioTrack (
				streamType,
				44100,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_8BIT,
				audio.length,
				AudioTrack.MODE_STATIC);

		// A static track plays only what was written before play(), so the whole clip is written
		// here first.
		audioTrack.write(audio, 0, audio.length);
		audioTrack.setStereoVolume(1.0f, 1.0f);

		if (audioTrack != null ) {
			// State 0 means the track failed to initialize; it is released and the caller reports
			// FAIL_TO_START.
			if (audioTrack.getState() == 0) {
				audioTrack.release();
				audioTrack = null;
				return false;
			}
		} else {
			return false;
		}
		audioTrack.play();
		if (audioTrack.getPlayState() == 3) {
		} else {
			return false;
		}
		return true;
	}

	/**
	 * @param buffer block of 16-bit samples
	 * @return decoded packet, or an empty array if none was completed
	 */
	private byte[] processSamples(short[] buffer) {
		// For each sample: store it in ring slot tap0 (indices wrap at 64); make a two-valued
		// signal in decoder.levels (0x7FFF or -0x8000) through the mode's path; detect alternating
		// edges to measure pulse widths; and step the IDLE, PREAMBLE and DATA state machine that
		// turns widths into bits. The taps are then rotated. The method returns as soon as a
		// packet is ready, so the remaining samples of that block are not decoded.
		int i, buffer_i;

		for (buffer_i = 0; buffer_i < buffer.length; buffer_i++) {
			short sample = buffer[buffer_i];
			decoder.input[decoder.tap0] = sample;

			if (decoder.mode == DecoderMode.NORMAL) {
				// NORMAL mode filter choice: bit 0x02 filters every sample, bit 0x20 picks the
				// band-pass set, and otherwise one of two low-pass sets is chosen by whether the
				// bit rate is below 6000.
				if ((decoder.filterFlags & 0b00000010) == 0b00000010) { // LP Filter
					if ((decoder.filterFlags & 0b00100000) == 0b00100000) { // Band pass
						// Direct-form recursive filter of order eight: nine weighted input samples
						// minus eight weighted earlier outputs, read through tap0 to tap8, so
						// those taps must name the last nine slots.
						decoder.filtered[decoder.tap0] =
							+ 0.000012254131636585  * decoder.input[decoder.tap0]
							+ 0.00009803305309268  * decoder.input[decoder.tap1]
							+ 0.00034311568582438  * decoder.input[decoder.tap2]
							+ 0.00068623137164876  * decoder.input[decoder.tap3]
							+ 0.00085778921456095  * decoder.input[decoder.tap4]
							+ 0.00068623137164876  * decoder.input[decoder.tap5]
							+ 0.00034311568582438  * decoder.input[decoder.tap6]
							+ 0.00009803305309268  * decoder.input[decoder.tap7]
							+ 0.000012254131636585  * decoder.input[decoder.tap8]

							- ( -5.082691067292929 * decoder.filtered[decoder.tap1]
							+ 11.671939441545106 * decoder.filtered[decoder.tap2]
							- 15.716031988819847 * decoder.filtered[decoder.tap3]
							+ 13.515543856388458 * decoder.filtered[decoder.tap4]
							- 7.579335682826081 * decoder.filtered[decoder.tap5]
							+ 2.700585579498258 * decoder.filtered[decoder.tap6]
							- 0.557983022920296 * decoder.filtered[decoder.tap7]
							+ 0.051109942126294 * decoder.filtered[decoder.tap8]
							);

					} else {
						// The coefficient set switches at a bit rate of 6000; the same threshold
						// gates single-sample spike removal below.
						if (decoder.state.getBitRate() < 6000) {
							decoder.filtered[decoder.tap0] =
								+ 0.00122130219055  * decoder.input[decoder.tap0]
								+ 0.009770417524403  * decoder.input[decoder.tap1]
								+ 0.034196461335411  * decoder.input[decoder.tap2]
								+ 0.068392922670821  * decoder.input[decoder.tap3]
								+ 0.085491153338527  * decoder.input[decoder.tap4]
								+ 0.068392922670821  * decoder.input[decoder.tap5]
								+ 0.034196461335411  * decoder.input[decoder.tap6]
								+ 0.009770417524403  * decoder.input[decoder.tap7]
								+ 0.00122130219055  * decoder.input[decoder.tap8]

								- ( -2.18280371723522  * decoder.filtered[decoder.tap1]
								+ 2.990304913083172  * decoder.filtered[decoder.tap2]
								- 2.530910169286827  * decoder.filtered[decoder.tap3]
								+ 1.500195796490402  * decoder.filtered[decoder.tap4]
								- 0.600903424979110  * decoder.filtered[decoder.tap5]
								+ 0.160374894400523  * decoder.filtered[decoder.tap6]
								- 0.025450316727860  * decoder.filtered[decoder.tap7]
								+ 0.001845385035817  * decoder.filtered[decoder.tap8]
								);

						} else {
							decoder.filtered[decoder.tap0] =
								+ 0.015790482894183  * decoder.input[decoder.tap0]
								+ 0.126323863153463  * decoder.input[decoder.tap1]
								+ 0.442133521037121  * decoder.input[decoder.tap2]
								+ 0.884267042074242  * decoder.input[decoder.tap3]
								+ 1.105333802592802  * decoder.input[decoder.tap4]
								+ 0.884267042074242  * decoder.input[decoder.tap5]
								+ 0.442133521037121  * decoder.input[decoder.tap6]
								+ 0.126323863153463  * decoder.input[decoder.tap7]
								+ 0.015790482894183  * decoder.input[decoder.tap8]

								- ( 0.703089537654633  * decoder.filtered[decoder.tap1]
								+ 1.260523059873258  * decoder.filtered[decoder.tap2]
								+ 0.553059169732008  * decoder.filtered[decoder.tap3]
								+ 0.392799319753115  * decoder.filtered[decoder.tap4]
								+ 0.098826343469480  * decoder.filtered[decoder.tap5]
								+ 0.030423827492119  * decoder.filtered[decoder.tap6]
								+ 0.003366207326548  * decoder.filtered[decoder.tap7]
								+ 0.000276155609659  * decoder.filtered[decoder.tap8]
								);
						}
					}
				} else if (decoder.state.getPhase() == Phase.IDLE && decoder.muteTicks == 0 && decoder.repeatState == 0 || ((decoder.filterFlags & 0b00000001) == 0b00000001)) { // LP Filter Bypass.

					// Bypass applies while idle with no mute ticks and no repeat in progress, or
					// whenever bit 0x01 is set. Because && binds tighter than ||, bit 0x01 alone
					// is enough.
					decoder.filtered[decoder.tap0] = decoder.input[decoder.tap0];

				} else {
					// Same filters as the forced branch. Only this branch counts muteTicks down.
					if ((decoder.filterFlags & 0b00100000) == 0b00100000) { // Band pass
						decoder.filtered[decoder.tap0] =
							+ 0.000012254131636585  * decoder.input[decoder.tap0]

							  + 0.00009803305309268  * decoder.input[decoder.tap1]

							  + 0.00034311568582438  * decoder.input[decoder.tap2]

							  + 0.00068623137164876  * decoder.input[decoder.tap3]

							  + 0.00085778921456095  * decoder.input[decoder.tap4]

							  + 0.00068623137164876  * decoder.input[decoder.tap5]

							  + 0.00034311568582438  * decoder.input[decoder.tap6]

							  + 0.00009803305309268  * decoder.input[decoder.tap7]

							  + 0.000012254131636585  * decoder.input[decoder.tap8]

							  - ( -5.082691067292929 * decoder.filtered[decoder.tap1]

							  + 11.671939441545106 * decoder.filtered[decoder.tap2]

							  - 15.716031988819847 * decoder.filtered[decoder.tap3]

							  + 13.515543856388458 * decoder.filtered[decoder.tap4]

							  - 7.579335682826081 * decoder.filtered[decoder.tap5]

							  + 2.700585579498258 * decoder.filtered[decoder.tap6]

							  - 0.557983022920296 * decoder.filtered[decoder.tap7]

							  + 0.051109942126294 * decoder.filtered[decoder.tap8]

							  );

					} else {
						if (decoder.state.getBitRate() < 6000) {
							decoder.filtered[decoder.tap0] = 
								+ 0.00122130219055  * decoder.input[decoder.tap0] 

								  + 0.009770417524403  * decoder.input[decoder.tap1] 

								  + 0.034196461335411  * decoder.input[decoder.tap2] 

								  + 0.068392922670821  * decoder.input[decoder.tap3] 

								  + 0.085491153338527  * decoder.input[decoder.tap4] 

								  + 0.068392922670821  * decoder.input[decoder.tap5] 

								  + 0.034196461335411  * decoder.input[decoder.tap6] 

								  + 0.009770417524403  * decoder.input[decoder.tap7] 

								  + 0.00122130219055  * decoder.input[decoder.tap8] 

								  - ( -2.18280371723522  * decoder.filtered[decoder.tap1] 

								  + 2.990304913083172  * decoder.filtered[decoder.tap2] 

								  - 2.530910169286827  * decoder.filtered[decoder.tap3] 

								  + 1.500195796490402  * decoder.filtered[decoder.tap4] 

								  - 0.600903424979110  * decoder.filtered[decoder.tap5] 

								  + 0.160374894400523  * decoder.filtered[decoder.tap6] 

								  - 0.025450316727860  * decoder.filtered[decoder.tap7] 

								  + 0.001845385035817  * decoder.filtered[decoder.tap8] 

								  );
						} else {
							decoder.filtered[decoder.tap0] = 
								+ 0.015790482894183  * decoder.input[decoder.tap0] 

								  + 0.126323863153463  * decoder.input[decoder.tap1] 

								  + 0.442133521037121  * decoder.input[decoder.tap2] 

								  + 0.884267042074242  * decoder.input[decoder.tap3] 

								  + 1.105333802592802  * decoder.input[decoder.tap4] 

								  + 0.884267042074242  * decoder.input[decoder.tap5] 

								  + 0.442133521037121  * decoder.input[decoder.tap6] 

								  + 0.126323863153463  * decoder.input[decoder.tap7] 

								  + 0.015790482894183  * decoder.input[decoder.tap8] 

								  - ( 0.703089537654633  * decoder.filtered[decoder.tap1] 

								  + 1.260523059873258  * decoder.filtered[decoder.tap2] 

								  + 0.553059169732008  * decoder.filtered[decoder.tap3] 

								  + 0.392799319753115  * decoder.filtered[decoder.tap4] 

								  + 0.098826343469480  * decoder.filtered[decoder.tap5] 

								  + 0.030423827492119  * decoder.filtered[decoder.tap6] 

								  + 0.003366207326548  * decoder.filtered[decoder.tap7] 

								  + 0.000276155609659  * decoder.filtered[decoder.tap8] 

								  );
						}
					}

					// While muteTicks is non-zero the bypass test above fails, so after the 150
					// ticks set at preamble start, filtering stays on for 150 filtered samples
					// even if the state machine drops back to IDLE.
					if (decoder.muteTicks > 0) {
						decoder.muteTicks -= 1;
					}
				}

				// Slicer with hysteresis: values between lowThreshold and highThreshold keep the
				// previous level, so small noise around zero does not toggle the output.
				if (decoder.filtered[decoder.tap0] >= decoder.highThreshold) {
					decoder.levels[decoder.tap0] = 0x7FFF;
				} else if (decoder.filtered[decoder.tap0] <= decoder.lowThreshold) {
					decoder.levels[decoder.tap0] = -0x8000;
				} else {
					decoder.levels[decoder.tap0] = decoder.levels[decoder.tap1];
				}

				// At bit rates below 6000, unless bit 0x10 is set, a one-sample spike
				// (low-high-low or high-low-high across tap2, tap1, tap0) is overwritten with its
				// neighbours' level before edge detection reads it.
				if (decoder.state.getBitRate() < 6000 && ((decoder.filterFlags & 0b00010000) != 0b00010000)) {
					if (decoder.levels[decoder.tap2] <= -0x8000 && decoder.levels[decoder.tap1] >= 0x7FFF && decoder.levels[decoder.tap0] <= -0x8000) {
						decoder.levels[decoder.tap1] = -0x8000;
					} else if (decoder.levels[decoder.tap2] >= 0x7FFF && decoder.levels[decoder.tap1] <= -0x8000 && decoder.levels[decoder.tap0] >= 0x7FFF) {
						decoder.levels[decoder.tap1] = 0x7FFF;
					}
				}

				// Below 5000, two-sample spikes across tap3 to tap0 are flattened the same way.
				if (decoder.state.getBitRate() < 5000) {
					if (decoder.levels[decoder.tap3] <= -0x8000 && decoder.levels[decoder.tap2] >= 0x7FFF && decoder.levels[decoder.tap1] >= 0x7FFF && decoder.levels[decoder.tap0] <= -0x8000) {
						decoder.levels[decoder.tap1] = -0x8000;
						decoder.levels[decoder.tap2] = -0x8000;
					} else if (decoder.levels[decoder.tap3] >= 0x7FFF && decoder.levels[decoder.tap2] <= -0x8000 && decoder.levels[decoder.tap1] <= -0x8000 && decoder.levels[decoder.tap0] >= 0x7FFF) {
						decoder.levels[decoder.tap1] = 0x7FFF;
						decoder.levels[decoder.tap2] = 0x7FFF;
					}
				}
			} else if (decoder.mode == DecoderMode.MOTOROLA) {
				// This mode uses the raw input and toggles the level on large peaks instead of
				// slicing.
				decoder.filtered[decoder.tap0] = decoder.input[decoder.tap0];
				if (decoder.holdTicks == 0) {
					// tap5 is a peak when it is at least every sample from tap10 (five earlier) to
					// tap0 (five later) and at least 7000, so each decision lands five samples
					// after the peak.
					if (decoder.filtered[decoder.tap5] >= decoder.filtered[decoder.tap10] && decoder.filtered[decoder.tap5] >= decoder.filtered[decoder.tap9] && decoder.filtered[decoder.tap5] >= decoder.filtered[decoder.tap8] && decoder.filtered[decoder.tap5] >= decoder.filtered[decoder.tap7] && decoder.filtered[decoder.tap5] >= decoder.filtered[decoder.tap6] && decoder.filtered[decoder.tap5] >= decoder.filtered[decoder.tap0] && decoder.filtered[decoder.tap5] >= decoder.filtered[decoder.tap1] && decoder.filtered[decoder.tap5] >= decoder.filtered[decoder.tap2] && decoder.filtered[decoder.tap5] >= decoder.filtered[decoder.tap3] && decoder.filtered[decoder.tap5] >= decoder.filtered[decoder.tap4] && decoder.filtered[decoder.tap5] >= 7000 && (decoder.filtered[decoder.tap5] > 0 || decoder.filtered[AudioDecoder.prevIndex(decoder.tap0, 4)] > 0)) {
						// A peak flips the level only if it comes at most 14 or at least 18
						// samples after the last accepted peak. Example: last accepted peak at
						// sample 100 and a new one at 116 gives 16, so the prior level is held.
						if ((decoder.sampleCount - decoder.lastPeakTime) <= 14 || (decoder.sampleCount - decoder.lastPeakTime) >= 18) { // Find first large peak

							// The new level at tap5 is the opposite of the level stored at
							// prevIndex(tap0, 6).
							if (decoder.levels[AudioDecoder.prevIndex(decoder.tap0, 6)] >= 0) {
								decoder.levels[decoder.tap5] = -0x8000;
							} else {
								decoder.levels[decoder.tap5] = 0x7FFF;
							}
							// For the next seven samples no peak is tested; the else branch below
							// only copies the level and counts down.
							decoder.holdTicks = 7;
							decoder.lastPeakTime = decoder.sampleCount;

						} else {
							decoder.levels[decoder.tap5] = decoder.levels[AudioDecoder.prevIndex(decoder.tap0, 6)];
						}

					} else {
						decoder.levels[decoder.tap5] = decoder.levels[AudioDecoder.prevIndex(decoder.tap0, 6)];
					}
				} else {
					decoder.levels[decoder.tap5] = decoder.levels[AudioDecoder.prevIndex(decoder.tap0, 6)];
					if (decoder.holdTicks > 0) {
						decoder.holdTicks -= 1;
					}
				}
			} else if (decoder.mode == DecoderMode.NexusOneWithOldSwiper) {
				// This mode first removes one- and two-sample clipping spikes from the raw input
				// in decoder.clipped. It then filters three samples late, producing filtered[tap3]
				// from clipped[tap3..tap11], so the spike fixes on tap1 and tap2 are in place
				// before those samples enter the filter.
				decoder.clipped[decoder.tap0] = decoder.input[decoder.tap0];

				// Saturated signal detection
				if (decoder.clipped[decoder.tap2] <= -0x8000 && decoder.clipped[decoder.tap1] >= 0x7FFF && decoder.clipped[decoder.tap0] <= -0x8000) {
					decoder.clipped[decoder.tap1] = -0x8000;
				} else if (decoder.clipped[decoder.tap2] >= 0x7FFF && decoder.clipped[decoder.tap1] <= -0x8000 && decoder.clipped[decoder.tap0] >= 0x7FFF) {
					decoder.clipped[decoder.tap1] = 0x7FFF;
				}

				if (decoder.clipped[decoder.tap3] <= -0x8000 && decoder.clipped[decoder.tap2] >= 0x7FFF && decoder.clipped[decoder.tap1] >= 0x7FFF && decoder.clipped[decoder.tap0] <= -0x8000) {
					decoder.clipped[decoder.tap1] = -0x8000;
					decoder.clipped[decoder.tap2] = -0x8000;
				} else if (decoder.clipped[decoder.tap3] >= 0x7FFF && decoder.clipped[decoder.tap2] <= -0x8000 && decoder.clipped[decoder.tap1] <= -0x8000 && decoder.clipped[decoder.tap0] >= 0x7FFF) {
					decoder.clipped[decoder.tap1] = 0x7FFF;
					decoder.clipped[decoder.tap2] = 0x7FFF;
				}

				decoder.filtered[decoder.tap3] = 
					+ 0.00122130219055  * decoder.clipped[decoder.tap3] 

					  + 0.009770417524403  * decoder.clipped[decoder.tap4] 

					  + 0.034196461335411  * decoder.clipped[decoder.tap5] 

					  + 0.068392922670821  * decoder.clipped[decoder.tap6] 

					  + 0.085491153338527  * decoder.clipped[decoder.tap7] 

					  + 0.068392922670821  * decoder.clipped[decoder.tap8] 

					  + 0.034196461335411  * decoder.clipped[decoder.tap9] 

					  + 0.009770417524403  * decoder.clipped[decoder.tap10] 

					  + 0.00122130219055  * decoder.clipped[decoder.tap11] 

					  - ( -2.18280371723522  * decoder.filtered[decoder.tap4] 

					  + 2.990304913083172  * decoder.filtered[decoder.tap5] 

					  - 2.530910169286827  * decoder.filtered[decoder.tap6] 

					  + 1.500195796490402  * decoder.filtered[decoder.tap7] 

					  - 0.600903424979110  * decoder.filtered[decoder.tap8] 

					  + 0.160374894400523  * decoder.filtered[decoder.tap9] 

					  - 0.025450316727860  * decoder.filtered[decoder.tap10] 

					  + 0.001845385035817  * decoder.filtered[decoder.tap11] 

					  );

				// Slicing and spike removal also run three samples late, on tap3 to tap6 of
				// levels.
				if (decoder.filtered[decoder.tap3] >= decoder.highThreshold) {
					decoder.levels[decoder.tap3] = 0x7FFF;
				} else if (decoder.filtered[decoder.tap3] <= decoder.lowThreshold) {
					decoder.levels[decoder.tap3] = -0x8000;
				} else {
					decoder.levels[decoder.tap3] = decoder.levels[decoder.tap4];
				}

				if (decoder.levels[decoder.tap5] <= -0x8000 && decoder.levels[decoder.tap4] >= 0x7FFF && decoder.levels[decoder.tap3] <= -0x8000) {
					decoder.levels[decoder.tap4] = -0x8000;
				} else if (decoder.levels[decoder.tap5] >= 0x7FFF && decoder.levels[decoder.tap4] <= -0x8000 && decoder.levels[decoder.tap3] >= 0x7FFF) {
					decoder.levels[decoder.tap4] = 0x7FFF;
				}

				// Saturated signal detection
				if (decoder.levels[decoder.tap6] <= -0x8000 && decoder.levels[decoder.tap5] >= 0x7FFF && decoder.levels[decoder.tap4] >= 0x7FFF && decoder.levels[decoder.tap3] <= -0x8000) {
					decoder.levels[decoder.tap4] = -0x8000;
					decoder.levels[decoder.tap5] = -0x8000;
				} else if (decoder.levels[decoder.tap6] >= 0x7FFF && decoder.levels[decoder.tap5] <= -0x8000 && decoder.levels[decoder.tap4] <= -0x8000 && decoder.levels[decoder.tap3] >= 0x7FFF) {
					decoder.levels[decoder.tap4] = 0x7FFF;
					decoder.levels[decoder.tap5] = 0x7FFF;
				}
			} else if (decoder.mode == DecoderMode.DiffNew2K) {
				// This mode filters, then takes a two-sample slope (filtered now minus filtered
				// two samples ago) and looks for peaks of its magnitude. Each accepted peak
				// becomes a signed marker, and the level follows the marker's sign 30 samples
				// later.
				decoder.filtered[decoder.tap0] =
					+ 0.000056153572214 * decoder.input[decoder.tap0] 

					  + 0.00044922857771 * decoder.input[decoder.tap1] 

					  + 0.001572300021984 * decoder.input[decoder.tap2]

					  + 0.003144600043967 * decoder.input[decoder.tap3]

					  + 0.003930750054959 * decoder.input[decoder.tap4]

					  + 0.003144600043967 * decoder.input[decoder.tap5]

					  + 0.001572300021984 * decoder.input[decoder.tap6]

					  + 0.00044922857771 * decoder.input[decoder.tap7]

					  + 0.000056153572214 * decoder.input[decoder.tap8]


					  - ( -4.355808286466951 * decoder.filtered[decoder.tap1] 

					  + 8.818291617321238 * decoder.filtered[decoder.tap2]

					  - 10.652441899879769 * decoder.filtered[decoder.tap3] 

					  + 8.326165573036315 * decoder.filtered[decoder.tap4] 

					  - 4.286901445233071 * decoder.filtered[decoder.tap5] 

					  + 1.414001912920507 * decoder.filtered[decoder.tap6] 

					  - 0.272318832763285 * decoder.filtered[decoder.tap7]

					  + 0.023386675551722 * decoder.filtered[decoder.tap8]

					  );

				decoder.delta[decoder.tap0] = (int)(decoder.filtered[decoder.tap0] - decoder.filtered[decoder.tap2]);
				decoder.deltaAbs[decoder.tap0] = Math.abs(decoder.delta[decoder.tap0]);
				// Cleared before the test, so a stale flag from the slot's earlier use does not
				// create a peak.
				decoder.peakFlags[decoder.tap5] = 0;

				if (decoder.blindTicks == 0) {
					// tap5 is a peak when its magnitude is at least 100 and no smaller than that
					// at tap8, tap9, tap10 (earlier) and tap2, tap1, tap0 (later); tap3, tap4,
					// tap6 and tap7 are not compared.
					if ((decoder.deltaAbs[decoder.tap5] >= 100) && ((decoder.deltaAbs[decoder.tap5] - decoder.deltaAbs[decoder.tap8]) >= 0) && ((decoder.deltaAbs[decoder.tap5] - decoder.deltaAbs[decoder.tap9]) >= 0) && ((decoder.deltaAbs[decoder.tap5] - decoder.deltaAbs[decoder.tap10]) >= 0) && ((decoder.deltaAbs[decoder.tap5] - decoder.deltaAbs[decoder.tap2]) >= 0) && ((decoder.deltaAbs[decoder.tap5] - decoder.deltaAbs[decoder.tap1]) >= 0) && ((decoder.deltaAbs[decoder.tap5] - decoder.deltaAbs[decoder.tap0]) >= 0)) {
						decoder.peakFlags[decoder.tap5] = 1;
						// The countdown below runs on this same sample, so peak tests are blocked
						// for the next seven samples.
						decoder.blindTicks = 8; // blind time of 8 sample ticks after a detected peak
					}
				}

				if (decoder.blindTicks > 0) {
					decoder.blindTicks = decoder.blindTicks - 1;
				}

				// peaks holds the signed slope at a detected peak and 0 elsewhere.
				decoder.peaks[decoder.tap5] = decoder.peakFlags[decoder.tap5] * decoder.delta[decoder.tap5];
				// edgePeaks[tap5] is only written when a peak is found, so each slot is zeroed
				// after the level stage has read it at 30 back, before the index wraps round to it
				// again.
				decoder.edgePeaks[AudioDecoder.prevIndex(decoder.tap0, 31)] = 0;
				decoder.sinceLastPeak = decoder.sampleCount - decoder.lastEdgePeakTime;

				if (decoder.peaks[decoder.tap5] > 0) {

					decoder.edgePeaks[decoder.tap5] = decoder.peaks[decoder.tap5];

					// A positive peak within 30 samples of a previous positive peak erases the
					// earlier marker before the level stage reaches it, so a run of same-sign
					// peaks leaves only the last. Example: peaks at samples 200 and 220 are 20
					// apart, so the one at 200 is dropped.
					if (decoder.lastPeakValue > 0 && decoder.sinceLastPeak <= 30) {
						decoder.edgePeaks[decoder.lastPeakIndex] = 0;
					}

					decoder.lastPeakValue = decoder.edgePeaks[decoder.tap5];
					decoder.lastPeakIndex = decoder.tap5;
					decoder.lastEdgePeakTime = decoder.sampleCount;

				} else if (decoder.peaks[decoder.tap5] < 0) {

					decoder.edgePeaks[decoder.tap5] = decoder.peaks[decoder.tap5];

					if (decoder.lastPeakValue < 0 && decoder.sinceLastPeak <= 30) {
						decoder.edgePeaks[decoder.lastPeakIndex] = 0;
					}

					decoder.lastPeakValue = decoder.edgePeaks[decoder.tap5];
					decoder.lastPeakIndex = decoder.tap5;
					decoder.lastEdgePeakTime = decoder.sampleCount;
				}

				// After 30 samples without a peak, the remembered sign is forgotten, so the next
				// peak never erases an older marker.
				if (decoder.sinceLastPeak > 30) {
					decoder.lastPeakValue = 0;
				}

				// Reading markers 30 samples late gives later same-sign peaks time to erase
				// earlier ones.
				if (decoder.edgePeaks[AudioDecoder.prevIndex(decoder.tap0, 30)] > 0) {
					decoder.levels[decoder.tap0] = 0x7FFF;
				} else if (decoder.edgePeaks[AudioDecoder.prevIndex(decoder.tap0, 30)] < 0) {
					decoder.levels[decoder.tap0] = -0x8000;
				} else {
					decoder.levels[decoder.tap0] = decoder.levels[decoder.tap1];
				}

			} else if (decoder.mode == DecoderMode.DiffNew4K) {
				// Same scheme as the previous mode, with a three-sample slope, a four-tick blind
				// time and comparisons against tap7, tap8, tap3 and tap2.
				decoder.filtered[decoder.tap0] =
					+ 0.000189134728832 * decoder.input[decoder.tap0] 

					  + 0.00151307783066 * decoder.input[decoder.tap1] 

					  + 0.005295772407309 * decoder.input[decoder.tap2] 

					  + 0.010591544814617 * decoder.input[decoder.tap3] 

					  + 0.013239431018271 * decoder.input[decoder.tap4] 

					  + 0.010591544814617 * decoder.input[decoder.tap5] 

					  + 0.005295772407309 * decoder.input[decoder.tap6] 

					  + 0.00151307783066 * decoder.input[decoder.tap7] 

					  + 0.000189134728832 * decoder.input[decoder.tap8] 


					  - ( -3.630227895916819 * decoder.filtered[decoder.tap1] 

					  + 6.428098786417692 * decoder.filtered[decoder.tap2] 

					  - 6.942983628806667 * decoder.filtered[decoder.tap3] 

					  + 4.932067023910494 * decoder.filtered[decoder.tap4] 

					  - 2.335152309910459 * decoder.filtered[decoder.tap5] 

					  + 0.715004275771348 * decoder.filtered[decoder.tap6] 

					  - 0.128800362342363 * decoder.filtered[decoder.tap7] 

					  + 0.01041260145788 * decoder.filtered[decoder.tap8] 

					  );

				decoder.delta[decoder.tap0] = (int)(decoder.filtered[decoder.tap0] - decoder.filtered[decoder.tap3]);
				decoder.deltaAbs[decoder.tap0] = Math.abs(decoder.delta[decoder.tap0]);
				decoder.peakFlags[decoder.tap5] = 0;

				if (decoder.blindTicks == 0) {
					if ((decoder.deltaAbs[decoder.tap5] >= 100) && ((decoder.deltaAbs[decoder.tap5] - decoder.deltaAbs[decoder.tap7]) >= 0) && ((decoder.deltaAbs[decoder.tap5] - decoder.deltaAbs[decoder.tap8]) >= 0) && ((decoder.deltaAbs[decoder.tap5] - decoder.deltaAbs[decoder.tap3]) >= 0) && ((decoder.deltaAbs[decoder.tap5] - decoder.deltaAbs[decoder.tap2]) >= 0)) {
						decoder.peakFlags[decoder.tap5] = 1;
						// With the same-sample countdown below, peak tests are blocked for the
						// next three samples.
						decoder.blindTicks = 4; // blind time of 4 sample ticks after a detected peak
					}
				}

				if (decoder.blindTicks > 0) {
					decoder.blindTicks = decoder.blindTicks - 1;
				}

				decoder.peaks[decoder.tap5] = decoder.peakFlags[decoder.tap5] * decoder.delta[decoder.tap5];
				decoder.edgePeaks[AudioDecoder.prevIndex(decoder.tap0, 31)] = 0;
				decoder.sinceLastPeak = decoder.sampleCount - decoder.lastEdgePeakTime;

				if (decoder.peaks[decoder.tap5] > 0) {

					decoder.edgePeaks[decoder.tap5] = decoder.peaks[decoder.tap5];

					if (decoder.lastPeakValue > 0 && decoder.sinceLastPeak <= 30) {
						decoder.edgePeaks[decoder.lastPeakIndex] = 0;
					}

					decoder.lastPeakValue = decoder.edgePeaks[decoder.tap5];
					decoder.lastPeakIndex = decoder.tap5;
					decoder.lastEdgePeakTime = decoder.sampleCount;

				} else if (decoder.peaks[decoder.tap5] < 0) {

					decoder.edgePeaks[decoder.tap5] = decoder.peaks[decoder.tap5];

					if (decoder.lastPeakValue < 0 && decoder.sinceLastPeak <= 30) {
						decoder.edgePeaks[decoder.lastPeakIndex] = 0;
					}

					decoder.lastPeakValue = decoder.edgePeaks[decoder.tap5];
					decoder.lastPeakIndex = decoder.tap5;
					decoder.lastEdgePeakTime = decoder.sampleCount;
				}

				if (decoder.sinceLastPeak > 30) {
					decoder.lastPeakValue = 0;
				}

				if (decoder.edgePeaks[AudioDecoder.prevIndex(decoder.tap0, 30)] > 0) {
					decoder.levels[decoder.tap0] = 0x7FFF;
				} else if (decoder.edgePeaks[AudioDecoder.prevIndex(decoder.tap0, 30)] < 0) {
					decoder.levels[decoder.tap0] = -0x8000;
				} else {
					decoder.levels[decoder.tap0] = decoder.levels[decoder.tap1];
				}
			}

			// edge detect state
			// check for edge
			if (decoder.levels[decoder.edgeIndex] > decoder.levels[decoder.prevEdgeIndex]) {
				// Direction comes from the two level slots at edgeIndex and prevEdgeIndex, which
				// advance in step but separately from the taps; equal levels give NO_EDGE.
				decoder.edge = Edge.RAISING;
			} else if (decoder.levels[decoder.edgeIndex] < decoder.levels[decoder.prevEdgeIndex]) {
				decoder.edge = Edge.FALLING;
			} else {
				decoder.edge = Edge.NO_EDGE;
			}

			// A pulse ends only when this edge is opposite to the last recorded one; NO_EDGE
			// samples and repeats of the same direction fall through. pulseWidth is the sample
			// count since the previous edge, for example edges at samples 1000 and 1011 give 11.
			if ((decoder.edge == Edge.RAISING && decoder.lastEdge == Edge.FALLING) || (decoder.edge == Edge.FALLING && decoder.lastEdge == Edge.RAISING)) {
				// pulse detect state
				// see if completed a valid pulse
				decoder.pulseWidth = (int)(decoder.sampleCount - decoder.lastEdgeTime);
				// The increment further down runs on this sample too, so the count reads 1 after
				// it.
				decoder.ticksSinceEdge = 0;

				// --- attempt to sync with preamble and then locate data packet start and then decode bits ---
				if (decoder.state.getPhase() == Phase.IDLE) {
					// not synchronized to anything yet - outside preamble/packet

					// check for start of preamble
					if (decoder.isBitDuration((double)(decoder.pulseWidth + decoder.lastPulseWidth)) && decoder.isHalfBitDuration(decoder.pulseWidth) && decoder.isHalfBitDuration(decoder.lastPulseWidth)) {
						// good preamble pulse so change the state
						decoder.state.setPhase(Phase.PREAMBLE); // change state
						// A pair starts a preamble when each pulse is a half-bit and together they
						// make a bit; the pulse counter restarts here.
						decoder.preamblePulses = 0; // no preamble pulses detected yet

						decoder.setReceiving(true);
						decoder.startCapture();
						// In NORMAL mode this keeps filtering on for 150 filtered samples even if
						// the machine drops back to IDLE.
						decoder.muteTicks = 150;
					} else {
						// two pulses not a match
						decoder.state.setPhase(Phase.IDLE);
						// A non-matching pair keeps the machine idle; the next pulse is tested
						// together with this one.
						decoder.setReceiving(false);
					}

				} else if (decoder.state.getPhase() == Phase.PREAMBLE) {
					// currently receiving preamble, check whether the data packet starts here
					int totalPulse = decoder.pulseWidth + decoder.lastPulseWidth;
					boolean preambleEnded = false;

					// the preambleEnded check is not full preamble validation but a simple check to decide whether to start decoding data
					if (totalPulse >= decoder.state.getMinBitDuration() && totalPulse <= decoder.state.getMaxBitDuration()
							&& decoder.isBitDuration((double)decoder.pulseWidth) && decoder.isHalfBitDuration(decoder.lastPulseWidth)) {
						// Data start is accepted after at least 48 preamble pulses with the
						// 48-pulse average inside the state's band, or at once during a repeat
						// (repeatState 2 with repeats left), which skips the pulse count.
						if (decoder.preamblePulses >= 48 && decoder.widthAverage >= decoder.state.minWidthAverage && decoder.widthAverage <= decoder.state.maxWidthAverage)
							preambleEnded = true;
						else if (decoder.repeatState == 2 && decoder.repeatCount > 0)
							preambleEnded = true;
					}

					if (preambleEnded) {
						decoder.dataFlag = 1;

						// change state
						decoder.state.setPhase(Phase.DATA);

						// Called at each data start; the same call is made when syncCount reaches
						// 21.
						decoder.tagPacket();

						// zero the pulse buffer and reset the packet indices
						for (i = 0; i < 20; i++) {
							// Clears all 20 slots of the pulse ring, so old widths from an earlier
							// packet cannot be matched.
							decoder.pulses[i] = 0;
						}
						decoder.pulseWriteIndex = 0;
						decoder.pulseReadIndex = 0;
						// Repeat bookkeeping: state 1 becomes 2 on entering data, and each data
						// start uses one repeat. Example: repeatCount 2 allows two repeat starts,
						// and the third data start resets repeatState to 0.
						if (decoder.repeatState == 1) {
							decoder.repeatState = 2;
						}
						if (decoder.repeatCount > 0) {
							decoder.repeatCount = decoder.repeatCount - 1;
						} else {
							decoder.repeatState = 0;
						}
					} else {
						// carry on checking the preamble
						if (decoder.isBitDuration((double)(decoder.pulseWidth + decoder.lastPulseWidth))) {
							// Each bit-length pair in the preamble counts one pulse and updates
							// sync; reaching a syncCount of 21 tags the packet.
							decoder.preamblePulses = decoder.preamblePulses + 1;
							decoder.updateSync();
							if (decoder.syncCount == 21) {
								decoder.tagPacket();
							}

							int L_Dur = decoder.pulseWidth;

							// Accepted width range. Example with bitLength 20: (int)(20 * 0.7 / 2)
							// = 7 and (int)(20 * 1.3 / 2) = 13, and the maximum is then widened to
							// 20 + 2 = 22, giving 7 to 22.
							int Set_MinWidth_PreambleBit_Dur = (int)(decoder.state.getBitLength() * 0.7 / 2.0);
							int Set_MaxWidth_PreambleBit_Dur = (int)(decoder.state.getBitLength() * 1.3 / 2.0);
							int bitLength = (int)decoder.state.getBitLength();

							if (Set_MinWidth_PreambleBit_Dur > (bitLength - 2))
								Set_MinWidth_PreambleBit_Dur = bitLength - 2;
							if (Set_MaxWidth_PreambleBit_Dur < (bitLength + 2))
								Set_MaxWidth_PreambleBit_Dur = bitLength + 2;

							// Out-of-range widths are stored as 9999 so they skew the average
							// instead of being ignored.
							if ((L_Dur < Set_MinWidth_PreambleBit_Dur) || (L_Dur > Set_MaxWidth_PreambleBit_Dur))
								L_Dur = 9999;

							// running average of the last 48 pulse widths
							decoder.widthSum -= decoder.widthHistory[decoder.widthIndex];
							// Ring of 48 widths: the slot's old value is subtracted and the new
							// one added and stored, so widthSum matches the 48 slots. One 9999
							// entry raises the average by about 208.
							decoder.widthSum += L_Dur;
							decoder.widthHistory[decoder.widthIndex] = L_Dur;
							decoder.widthAverage = decoder.widthSum / 48.0;
							decoder.widthIndex = AudioDecoder.nextIndex(decoder.widthIndex, 48);

						} else {
							// end of preamble in middle of pulse pair so packet could be invalid
							decoder.state.setPhase(Phase.IDLE);
							// A pair that no longer sums to a bit ends the preamble attempt, and
							// the search restarts from IDLE.
							decoder.setReceiving(false);
						}
					}
				} else if (decoder.state.getPhase() == Phase.DATA) {
					// pulse pair could be a 0, 1 or invalid
					// update edge buffer ready for data packet search and decode process

					decoder.pulses[decoder.pulseWriteIndex] = decoder.pulseWidth;
					// p1 to p4 are four consecutive slots starting at the read index, wrapping at
					// 20.
					decoder.p1 = decoder.pulseReadIndex; // p1 value
					decoder.p2 = AudioDecoder.nextIndex(decoder.p1, 20); // p2 value
					decoder.p3 = AudioDecoder.nextIndex(decoder.p2, 20); // p3 value
					decoder.p4 = AudioDecoder.nextIndex(decoder.p3, 20); // p4 value

					// only search for a valid packet once at least five pulse durations have been captured
					decoder.pendingPulses = decoder.pulseWriteIndex < decoder.pulseReadIndex ? (decoder.pulseWriteIndex + 20 - decoder.pulseReadIndex) : (decoder.pulseWriteIndex - decoder.pulseReadIndex);
					// Pending pulses count forward from read to write around the 20-slot ring.
					// Example: write 3 and read 18 give 3 + 20 - 18 = 5, enough to try a match.
					if (decoder.pendingPulses >= 5) {
						// check for valid 0 or 1, looking at the buffered pulse sequence
						if (decoder.isSymbolDuration(decoder.pulses[decoder.p1] + decoder.pulses[decoder.p2] + decoder.pulses[decoder.p3] + decoder.pulses[decoder.p4])) {
							// Rules are tried in order, with short meaning isWithin 0.2 to 0.8 and
							// long meaning 0.7 to 1.3: four pulses making one symbol give 00,
							// short-short-long gives 01, long-short-short gives 10, and two longs
							// give 11. The remaining rules are single-pair fallbacks, and a
							// sequence matching none of them drops the machine to IDLE.
							decoder.appendBit(0);
							decoder.appendBit(0);
						} else if (decoder.isSymbolDuration(decoder.pulses[decoder.p1] + decoder.pulses[decoder.p2] + decoder.pulses[decoder.p3]) && decoder.isWithin(decoder.pulses[decoder.p1], 0.2, 0.8) && decoder.isWithin(decoder.pulses[decoder.p2], 0.2, 0.8) && decoder.isWithin(decoder.pulses[decoder.p3], 0.7, 1.3)) {
							decoder.appendBit(0);
							decoder.appendBit(1);
						} else if (decoder.isSymbolDuration(decoder.pulses[decoder.p1] + decoder.pulses[decoder.p2] + decoder.pulses[decoder.p3]) && decoder.isWithin(decoder.pulses[decoder.p1], 0.7, 1.3) && decoder.isWithin(decoder.pulses[decoder.p2], 0.2, 0.8) && decoder.isWithin(decoder.pulses[decoder.p3], 0.2, 0.8)) {
							decoder.appendBit(1);
							decoder.appendBit(0);
						} else if (decoder.isSymbolDuration(decoder.pulses[decoder.p1] + decoder.pulses[decoder.p2]) && decoder.isWithin(decoder.pulses[decoder.p1], 0.7, 1.3) && decoder.isWithin(decoder.pulses[decoder.p2], 0.7, 1.3)) {
							decoder.appendBit(1);
							decoder.appendBit(1);
						} else if (decoder.isBitDuration((double)(decoder.pulses[decoder.p1] + decoder.pulses[decoder.p2]))) {
							decoder.appendBit(0);
						} else if (decoder.isBitDuration((double)decoder.pulses[decoder.p1]) || decoder.isWithin(decoder.pulses[decoder.p1], 0.75, 2.0)) {
							decoder.appendBit(1);
							
						} else if (decoder.isBitDuration((double)(decoder.pulses[decoder.p2] + decoder.pulses[decoder.p3]))) {
							decoder.appendBit(1);
							decoder.appendBit(0);
						} else if (decoder.isWithin(decoder.pulses[decoder.p2], 0.75, 2.0)) {
							decoder.appendBit(1);
							decoder.appendBit(1);
						} else {
							// invalid so something gone wrong or sync lost
							decoder.state.setPhase(Phase.IDLE);
							decoder.setReceiving(false);
						}
					}

					// advance the write index
					decoder.pulseWriteIndex = AudioDecoder.nextIndex(decoder.pulseWriteIndex, 20);

					// Sync is also updated for every data pulse, so a syncCount of 21 tags the
					// packet here as well.
					decoder.updateSync();
					if (decoder.syncCount == 21) {
						decoder.tagPacket();
					}
				}

				// Every completed pulse, in any phase, becomes the reference for the next width.
				decoder.lastEdgeTime = decoder.sampleCount;
				decoder.lastEdge = decoder.edge;
				decoder.lastPulseWidth = decoder.pulseWidth;

			} else if (decoder.edge != Edge.NO_EDGE && decoder.lastEdge == Edge.NO_EDGE) {
				// true edge so log time and period
				decoder.lastEdgeTime = decoder.sampleCount;	// new edge time
				// First edge after a flat signal: 99999 as the previous width makes sure the next
				// pulse cannot pair into a preamble start, and the machine is reset to IDLE.
				decoder.lastEdge = decoder.edge; // edge state
				decoder.lastPulseWidth = 99999;
				decoder.state.setPhase(Phase.IDLE);
				decoder.setReceiving(false);
			}

			// inc time since last edge
			decoder.ticksSinceEdge = decoder.ticksSinceEdge + 1;

			// check timeout
			if (decoder.ticksSinceEdge > decoder.state.edgeTimeout) {
				// period between pulses has expired so ...
				decoder.ticksSinceEdge = 0;
				// No edge for more than edgeTimeout samples abandons any preamble or packet in
				// progress.
				decoder.state.setPhase(Phase.IDLE);
				decoder.setReceiving(false);
			}

			// After the shift, tapN names the slot written N samples ago. tap0 advances and wraps
			// at 64, for example 63 becomes 0 while tap1 becomes 63.
			decoder.tap11 = decoder.tap10;
			decoder.tap10 = decoder.tap9;
			decoder.tap9 = decoder.tap8;
			decoder.tap8 = decoder.tap7;
			decoder.tap7 = decoder.tap6;
			decoder.tap6 = decoder.tap5;
			decoder.tap5 = decoder.tap4;
			decoder.tap4 = decoder.tap3;
			decoder.tap3 = decoder.tap2;
			decoder.tap2 = decoder.tap1;
			decoder.tap1 = decoder.tap0;
			decoder.tap0++;
			if (decoder.tap0 >= 64)
				decoder.tap0 = 0;
			decoder.prevEdgeIndex = decoder.edgeIndex;
			decoder.edgeIndex++;
			if (decoder.edgeIndex >= 64)
				decoder.edgeIndex = 0;

			// sampleCount is the time base for pulse widths, peak spacing and marker age.
			decoder.sampleCount++;

			// The packet is copied so the decoder's buffer can be reused, and swipeStarted is
			// cleared; cardDetected stays true for the rest of the session.
			if (decoder.state.packetReady) {
				// copy and release the packet buffer
				byte packet[] = new byte[decoder.state.packetLength];
				System.arraycopy(decoder.state.packet, 0, packet, 0, decoder.state.packetLength);
				decoder.state.packetReady = false;
				decoder.state.swipeStarted = false;
				return packet;
			}

			// Posted at most once per session, and only while recording a card; one device model
			// skips it here and gets it when the packet arrives.
			if (!cardDetected && decoder.state.swipeStarted) {
				if (state == SwipeStatus.RECORDING_CARD && !Build.MODEL.contains("Nexus 9"))
					sendStatus(SwipeStatus.CARD_SWIPE_DETECTED, "");
				cardDetected = true;		// set this to avoid sending this state again
			}
		}

		return new byte[0];
	}

	/**
	 * Posts message code 2 with the status ordinal in both arg1 and arg2 and extraInfo as obj, so
	 * reordering SwipeStatus changes what receivers see.
	 */
	private void sendStatus(SwipeStatus resultStatus, Object extraInfo) {
		state = resultStatus;
		Message message = handler.obtainMessage(2, state.ordinal(), state.ordinal(), extraInfo);
		handler.sendMessage(message);
	}

	/**
	 * Main read loop after warm-up. It reads and decodes blocks until interruption, a read
	 * failure, a timeout or a decoded packet, maps the outcome to one SwipeStatus plus extra info,
	 * and hands both to stopRecording, which every path calls once.
	 */
	private void recordAndDecode() {
		int timeout = timeoutBlocks;
		double commandTime;

		int bytesRead;
		short[] samples = new short[blockSamples];
		byte[] data;
		SwipeStatus stoppedStatus = SwipeStatus.IDLE;
		Object extraInfo = null;

		// command audio is 44100 Hz stereo 8-bit, i.e. 88200 bytes per second
		if (command == Command2.SET_FORMAT_ID) {
			// Command sessions replace timeoutBlocks with tone time plus expected reply duration
			// plus guardBlocks, times blockDivisor. Example: a 44100-byte tone lasts 0.5 s, so
			// with a reply duration D the timeout is (int)((0.5 + D + 1) * 50) blocks.
			commandTime = formatIdAudio.length / 88200.0;
			timeout = (int)((commandTime + PacketParser.PacketFormat.FORMAT_ID_SET_FID.getDuration() + guardBlocks) * blockDivisor);
		} else if (command == Command2.GET_KSN || command == Command2.IS_SWIPER_HERE || command == Command2.GET_FIRMWARE_VERSION || command == Command2.GET_BATTERY_VOLTAGE) {
			commandTime = ksnAudio.length / 88200.0;
			timeout = (int)((commandTime + PacketParser.PacketFormat.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.getDuration() + guardBlocks) * blockDivisor);
		}

		if (command == Command2.SET_FORMAT_ID || command == Command2.GET_FIRMWARE_VERSION || command == Command2.GET_BATTERY_VOLTAGE) {
			// Progress status for the UI; IS_SWIPER_HERE posts none.
			sendStatus(SwipeStatus.RECORDING_INFO, "");
		} else if (command == Command2.GET_KSN) {
			sendStatus(SwipeStatus.RECORDING_KSN, "");
		} else if (command == Command2.ENABLE_SWIPE) {
			sendStatus(SwipeStatus.RECORDING_CARD, "");
		}

		int index = 0;
		boolean timeoutExpired = false;
		// Reset per loop so the swipe-end rule below only applies after a swipe starts in this
		// session.
		cardDetected = false;
		while (true) {
			if (!running) {
				stoppedStatus = SwipeStatus.INTERRUPTED;
				extraInfo = "Interrupted.";
				break;
			}

			bytesRead = audioRecord.read(samples, 0, blockSamples);
			if (0 >= bytesRead) {
				stoppedStatus = SwipeStatus.ERROR;
				extraInfo = "Record failed.";
				break;
			}

			// Counts only blocks read in this loop; warm-up blocks do not count toward the
			// timeout.
			index++;

			timeoutExpired = false;
			data = processSamples(samples);
			// Two ends count as expiry. After a swipe began, a block with no packet while the
			// decoder is IDLE means the signal stopped without a packet. Before that, the block
			// count reaches timeout; this check is skipped when timeout is zero or less.
			if ((cardDetected && data.length == 0 && decoder.state.phase == Phase.IDLE) || (!cardDetected && timeout > 0 && index >= timeout)) {
				timeoutExpired = true;
			}

			if (timeoutExpired) {
				extraInfo = "";
				// Each command has its own not-detected status; ENABLE_SWIPE and any other command
				// end as TIMEOUT.
				if (command == Command2.SET_FORMAT_ID)
					stoppedStatus = SwipeStatus.SET_FID_FAILED;
				else if (command == Command2.GET_FIRMWARE_VERSION)
					stoppedStatus = SwipeStatus.NO_FIRMWARE_VERSION_DETECTED;
				else if (command == Command2.GET_BATTERY_VOLTAGE)
					stoppedStatus = SwipeStatus.NO_BATTERY_VOLTAGE_DETECTED;
				else if (command == Command2.IS_SWIPER_HERE)
					stoppedStatus = SwipeStatus.NO_SWIPER_DETECTED;
				else if (command == Command2.GET_KSN)
					stoppedStatus = SwipeStatus.NO_KSN_DETECTED;
				else {
					stoppedStatus = SwipeStatus.TIMEOUT;
					extraInfo = "Timeout.";
				}
				break;
			}

			// No packet yet, so the next block is read.
			if (data.length <= 0) {
				continue;
			}


			// A packet arrived. Swipe sessions switch the looping tone to the stop tone played
			// twice unless waitForPlayback is set; other commands stop playback now.
			if (command == Command2.ENABLE_SWIPE) {
				if (Build.MODEL.contains("Nexus 9")) {
					sendStatus(SwipeStatus.CARD_SWIPE_DETECTED, "");
				}
				if (!waitForPlayback) {
					startPlayback(Command3.STOP_FSK, 2);
				}
			} else {
				stopPlayback();
			}

			byte[] decodedData = PacketParser.decode(data);
			// Starts pessimistic; only the success path below sets DECODE_SUCCESS.
			decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
			decodeResultText = "";
			// Labelled block: break decode skips the remaining parsing with stoppedStatus already
			// set and goes on to the shared result handling.
			decode: {
				// A null result or one of at most one byte carries only an error code, which
				// PacketParser turns into a result and text.
				if (decodedData == null || decodedData.length <= 1) {
					decodeResult = PacketParser.getDecodeResult(decodedData);
					decodeResultText = PacketParser.getDecodeResultString(decodedData);

					if (command != Command2.ENABLE_SWIPE)
					{
						// For command sessions a null or empty result ends as DECODE_CARD_FAIL
						// whatever the command was.
						if (decodedData == null || decodedData.length == 0) {
							stoppedStatus = SwipeStatus.DECODE_CARD_FAIL;
							break decode;
						} else if (PacketParser.isReadError(decodedData) ||
								PacketParser.isCardError(decodedData) ||
								PacketParser.isCommError(decodedData)
								) {
							decodeResult = DecodeResult.DECODE_COMM_ERROR;
						}
					}

					// Every known command leaves here with its FAIL status, so a result of one
					// byte or less never reaches the success parsing.
					if (command == Command2.GET_FIRMWARE_VERSION) {
						stoppedStatus = SwipeStatus.DECODE_FIRMWARE_VERSION_FAIL;
						break decode;
					} else if (command == Command2.GET_BATTERY_VOLTAGE) {
						stoppedStatus = SwipeStatus.DECODE_BATTERY_VOLTAGE_FAIL;
						break decode;
					} else if (command == Command2.SET_FORMAT_ID) {
						stoppedStatus = SwipeStatus.DECODE_SET_FID_ACK_FAIL;
						break decode;
					} else if (command == Command2.GET_KSN || command == Command2.IS_SWIPER_HERE) {
						stoppedStatus = SwipeStatus.DECODE_KSN_FAIL;
						break decode;
					} else if (command == Command2.ENABLE_SWIPE) {
						stoppedStatus = SwipeStatus.DECODE_CARD_FAIL;
						break decode;
					}
				}

				// A full-length swipe packet can still carry a read or card error, which ends the
				// session as a card failure.
				if (command == Command2.ENABLE_SWIPE && (PacketParser.isReadError(decodedData) || PacketParser.isCardError(decodedData))) {
					decodeResult = PacketParser.getDecodeResult(decodedData);
					decodeResultText = PacketParser.getDecodeResultString(decodedData);

					stoppedStatus = SwipeStatus.DECODE_CARD_FAIL;
					break decode;
				}

				decodeResult = DecodeResult.DECODE_SUCCESS;

				// Each branch presets its FAIL status and upgrades it only when a usable value is
				// found.
				if (command == Command2.GET_FIRMWARE_VERSION) {
					stoppedStatus = SwipeStatus.DECODE_FIRMWARE_VERSION_FAIL;

					String version[] = PacketParser.getFirmwareVersion(decodedData);
					if (version.length == 0) {
						decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
					} else {
						// The version needs at least three parts: parts 1, 2, 7 give "1.2.7".
						StringBuilder sb = new StringBuilder(String.valueOf(version[0])).append(".").append(version[1]).append(".").append(version[2]);
						firmwareVersion = new String(sb.toString());              
						stoppedStatus = SwipeStatus.DECODE_FIRMWARE_VERSION_SUCCESS;
					}
				} else if (command == Command2.GET_BATTERY_VOLTAGE) {
					stoppedStatus = SwipeStatus.DECODE_BATTERY_VOLTAGE_FAIL;
					batteryVoltage = PacketParser.getBatteryVoltage(decodedData);

					// -1 is the not-found value, the same as the constructor default.
					if (batteryVoltage == -1) {
						decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
					} else {
						stoppedStatus = SwipeStatus.DECODE_BATTERY_VOLTAGE_SUCCESS;   
					}
				} else if (command == Command2.SET_FORMAT_ID) {
					stoppedStatus = SwipeStatus.DECODE_SET_FID_ACK_FAIL;
					String acknowledgementString = PacketParser.getFormatIdAck();
					if ("".equals(acknowledgementString)) {
						decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
					} else {
						formatId = acknowledgementString;
						stoppedStatus = SwipeStatus.DECODE_SET_FID_ACK_SUCCESS;   
					}
				} else if (command == Command2.GET_KSN || command == Command2.IS_SWIPER_HERE) {
					stoppedStatus = SwipeStatus.DECODE_KSN_FAIL;
					ksn = PacketParser.getKsn(decodedData);
					if ("".equals(ksn)) {
						decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
					} else {
						stoppedStatus = SwipeStatus.DECODE_KSN_SUCCESS;   
					}
				} else {
					// A swipe session can also receive a KSN packet, which is handled the same way
					// as a KSN request.
					if (!PacketParser.isKsnPacket(decodedData)) {
						PacketParser.parseCardData(decodedData, cardData);
						PacketParser.finishCardData(decodedData);

						stoppedStatus = SwipeStatus.DECODE_CARD_SUCCESS;

					} else {
						stoppedStatus = SwipeStatus.DECODE_KSN_FAIL;
						ksn = PacketParser.getKsn(decodedData);
						if ("".equals(ksn)) {
							decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
						} else {
							stoppedStatus = SwipeStatus.DECODE_KSN_SUCCESS;   
						}
					}
				}
			}

			// state may have been set to INTERRUPTED while decoding; that overrides the decode
			// outcome.
			if (state == SwipeStatus.INTERRUPTED) {
				stoppedStatus = SwipeStatus.INTERRUPTED;
				extraInfo = "Interrupted.";
				break;
			}

			// For presence checks only a KSN decoded successfully counts as the device being
			// present.
			if (command == Command2.IS_SWIPER_HERE) {
				if (stoppedStatus == SwipeStatus.DECODE_KSN_SUCCESS)
					stoppedStatus = SwipeStatus.SWIPER_OUTPUT_DETECTED;
				else
					stoppedStatus = SwipeStatus.NO_SWIPER_DETECTED;
				extraInfo = "";
				break;
			}

			if (command == Command2.ENABLE_SWIPE) {
				// These swipe failures end with a map of decodeResultString and decoderResult as
				// the extra info.
				if (decodeResult == DecodeResult.DECODE_SWIPE_FAIL ||
					decodeResult == DecodeResult.DECODE_TAP_FAIL ||
					decodeResult == DecodeResult.DECODE_CARD_NOT_SUPPORTED) {
					HashMap<String, Object> decodeData = new HashMap<String, Object>();
					decodeData.put("decodeResultString", decodeResultText);
					decodeData.put("decoderResult", decodeResult);
					extraInfo = decodeData;
					break;
				}
			}

			// Extra info by outcome: nothing for firmware, battery and format-id success, the key
			// string for KSN, the card map for cards, and the decode map for everything else.
			if (stoppedStatus == SwipeStatus.DECODE_FIRMWARE_VERSION_SUCCESS ||
				stoppedStatus == SwipeStatus.DECODE_BATTERY_VOLTAGE_SUCCESS ||
				stoppedStatus == SwipeStatus.DECODE_SET_FID_ACK_SUCCESS) {
				extraInfo = null;
			} else if (stoppedStatus == SwipeStatus.DECODE_KSN_SUCCESS) {
				extraInfo = ksn;
			} else if (stoppedStatus == SwipeStatus.DECODE_CARD_SUCCESS) {
				extraInfo = cardData;
			} else {
				HashMap<String, Object> decodeData = new HashMap<String, Object>();
				decodeData.put("decodeResultString", decodeResultText);
				decodeData.put("decoderResult", decodeResult);
				extraInfo = decodeData;
			}

			// wait until the stop signal has finished playing
			if (command == Command2.ENABLE_SWIPE && !waitForPlayback) {
				// Polls the playback head every 100 ms and stops waiting once it stops moving or
				// the playback thread has released the track. The first check compares against 0,
				// so a head still at 0 ends the wait at once.
				int lastPosition = 0;
				try {
					while (audioTrack != null) {
						int currentPosition = audioTrack.getPlaybackHeadPosition();
						if (currentPosition == lastPosition) {
							break;
						}
						Thread.sleep(100);
						lastPosition = currentPosition;
					}
				} catch (Exception e) {
				}
			}
			// Reached only after a packet; the final break paths use the call below.
			stopRecording(stoppedStatus, extraInfo);
			return;
		}

		stopRecording(stoppedStatus, extraInfo);
	}

	/**
	 * Stops the track only if it is initialized (state 1), always releases it and drops the
	 * reference; called from both the session thread and the playback thread.
	 */
	private void releaseAudioTrack() {
		if (audioTrack != null) {
			if (audioTrack.getState() == 1) {
				audioTrack.stop();
			}
			audioTrack.release();
			audioTrack = null;
		}
	}

	/**
	 * Clears the thread's flag and joins it, so its last chunk write and its own release finish
	 * before the track is released here. An InterruptedException is ignored so teardown continues.
	 */
	private void stopPlayback() {
		if (playbackTask != null)
			playbackTask.running = false;

		if (playbackThread != null) {
			try {
				playbackThread.join();
			} catch (InterruptedException e) {
			}
			playbackTask = null;
			playbackThread = null;
		}

		releaseAudioTrack();
	}

	/**
	 * Session setup in order: audio priority, volume at the target, create the recorder, build the
	 * command tone, start recording, start the tone, decode warm-up blocks, then recordAndDecode.
	 * Each failure stops through stopRecording with FAIL_TO_START and a reason text, or with the
	 * warm-up's status.
	 */
	public final void startRecordingSession() {
		// 220500 bytes of 16-bit mono audio is 110250 samples, 2.5 s at 44100 Hz.
		int bufferSize = 220500;

		SwipeStatus stoppedStatus = SwipeStatus.FAIL_TO_START;
		String extraInfo = "";

		// Urgent-audio priority for the thread that reads the recorder, so blocks are read in
		// time.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// If setting the volume with FLAG_VIBRATE does not take effect, a second request shows the
		// system volume UI; volumeSet is not re-read after it, so this session still ends with the
		// volume warning.
		boolean volumeSet = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == maxVolume);
		if (!volumeSet) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_VIBRATE);
			volumeSet = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == maxVolume);
			if (!volumeSet) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
			}
		}

		if (!volumeSet) {
			stoppedStatus = SwipeStatus.FAIL_TO_START;
			extraInfo = "Volume warning not accepted";
		} else {
			boolean success = true;
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
			}
			// Mono 16-bit microphone input at 44100 Hz, matching the blockSamples shorts read per
			// block.
			audioRecord = new AudioRecord (
					MediaRecorder.AudioSource.MIC,
					44100,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					bufferSize);

			if (audioRecord != null) {
				// State 0 is AudioRecord.STATE_UNINITIALIZED; such a recorder is released and
				// counted as a failure.
				if (audioRecord.getState() != 0) {
				} else  {
					audioRecord.release();
					audioRecord = null;
					success = false;
				}
			} else {
				success = false;
			}
			if (!success) {
				stoppedStatus = SwipeStatus.FAIL_TO_START;
				extraInfo = "Failed to create audio recorder";
			} else {

				// Only the buffers this command uses are built. startBlocks / blockDivisor turns
				// blocks back into seconds, for example 25 / 50 = 0.5 s.
				if (command == Command2.SET_FORMAT_ID) {
					formatIdAudio = FskSignalEncoder.encodeCommand(this.sampleOffset, ((double)startBlocks / blockDivisor));
				} else if (command == Command2.GET_KSN || command == Command2.IS_SWIPER_HERE || command == Command2.GET_FIRMWARE_VERSION || command == Command2.GET_BATTERY_VOLTAGE) {
					// The second argument is a block count turned into seconds: 32 / 50 = 0.64 s
					// with the default divisor.
					ksnAudio = FskSignalEncoder.buildCommandFrame((((double)startBlocks / blockDivisor)), ((double)preambleSamples / blockDivisor), this.lowLatency);
				} else {
					swipeAudio = FskSignalEncoder.buildHeader(this.lowLatency);
					stopFskAudio = FskSignalEncoder.buildPreamble();
				}

				if (audioRecord == null || audioRecord.getState() == 0) {
					success = false;
				} else {
					audioRecord.startRecording();
				}

				if (!success) {
					stoppedStatus = SwipeStatus.FAIL_TO_START;
					extraInfo = "Failed to start audio recorder";
				} else {


					int blocks;
					// Command sessions play the tone once in static mode and skip startBlocks plus
					// preambleSamples blocks, for example 25 + 32 = 57 blocks (1.14 s), before
					// decoding for real.
					if (command == Command2.GET_KSN || command == Command2.IS_SWIPER_HERE || command == Command2.GET_FIRMWARE_VERSION || command == Command2.GET_BATTERY_VOLTAGE) {
						if (!playAudio(ksnAudio)) {
							stoppedStatus = SwipeStatus.FAIL_TO_START;
							extraInfo = "Failed to start audio player"; 
							stopRecording(stoppedStatus, extraInfo);
							return;
						}
						blocks = startBlocks + preambleSamples;
					} else if (command == Command2.SET_FORMAT_ID) {
						if (!playAudio(formatIdAudio)) {
							stoppedStatus = SwipeStatus.FAIL_TO_START;
							extraInfo = "Failed to start audio player"; 
							stopRecording(stoppedStatus, extraInfo);
							return;
						}
						blocks = startBlocks;
					} else if (command == Command2.ENABLE_SWIPE) {
						// Swipe sessions replace any track with a streaming one of minimum size,
						// filled by PlaybackThread instead of written up front.
						releaseAudioTrack();

						int streamType;
						if (deviceModelUpper.equalsIgnoreCase("SM-T530NU"))
							streamType = AudioManager.STREAM_VOICE_CALL;
						else
							streamType = AudioManager.STREAM_MUSIC;

						audioTrack = new AudioTrack (
								streamType,
								44100,
								AudioFormat.CHANNEL_OUT_STEREO,
								AudioFormat.ENCODING_PCM_8BIT,
								minPlaybackBufferSize,
								AudioTrack.MODE_STREAM);
						audioTrack.setStereoVolume(1.0f, 1.0f);
						if (audioTrack != null) {
							if (audioTrack.getState() != 0) {
							} else {
								audioTrack.release();
								audioTrack = null;
								success = false;
							}
						} else  {
							success = false;
						}
						// On success the swipe tone is looped without limit (-1) until a packet
						// arrives or stopPlayback ends it.
						if (!success) {
							stoppedStatus = SwipeStatus.FAIL_TO_START;
							extraInfo = "Failed to create audio player"; 
							stopRecording(stoppedStatus, extraInfo);
							return;

						} else if (!startPlayback(Command3.SWIPE, -1)) {
							stoppedStatus = SwipeStatus.FAIL_TO_START;
							extraInfo = "Failed to start audio track"; 
							stopRecording(stoppedStatus, extraInfo);
							return;
						}
						blocks = startBlocks;
					} else {
						// Any other command fails before anything is played.
						stoppedStatus = SwipeStatus.FAIL_TO_START;
						extraInfo = "Unknown command";
						stopRecording(stoppedStatus, extraInfo);
						return;
					}

					// readBlocks has already stored INTERRUPTED or ERROR in state, which becomes
					// the final status.
					if (!readBlocks(blocks)) {
						if (state == SwipeStatus.INTERRUPTED) {
							stoppedStatus = state;
							extraInfo = "Interrupted";
						} else {
							stoppedStatus = state;
							extraInfo = "Record failed";
						}
						stopRecording(stoppedStatus, extraInfo);
						return;
					}
					recordAndDecode();
					return;
				}
			}
		}
		stopRecording(stoppedStatus, extraInfo);
	}

	@Override
	public final void run() {
		// The whole session runs on the calling thread; startRecordingSession returns only after
		// stopRecording has posted the final status.
		startRecordingSession();
	}


	/**
	 * Statuses are posted by ordinal, so constants must keep their order for receivers that
	 * compare ordinals.
	 */
	enum SwipeStatus
	{
		IDLE,
		FAIL_TO_START,
		ERROR,
		INTERRUPTED,
		TIMEOUT,
		NO_DEVICES_DETECTED,
		NO_FIRMWARE_VERSION_DETECTED,
		NO_BATTERY_VOLTAGE_DETECTED,
		NO_KSN_DETECTED,
		NO_SWIPER_DETECTED,
		SET_FID_FAILED,

		/**
		 * Progress statuses posted during a session; CARD_SWIPE_DETECTED is also posted
		 * mid-session and is never a final result.
		 */
		RECORDING_INFO,
		RECORDING_KSN,
		RECORDING_CARD,
		CARD_SWIPE_DETECTED,

		SWIPER_OUTPUT_DETECTED,

		/**
		 * Success results; recordAndDecode presets the matching FAIL status and upgrades to these
		 * only when a usable value is parsed.
		 */
		DECODE_SET_FID_ACK_SUCCESS,
		DECODE_FIRMWARE_VERSION_SUCCESS,
		DECODE_BATTERY_VOLTAGE_SUCCESS,
		DECODE_KSN_SUCCESS,
		DECODE_CARD_SUCCESS,

		/**
		 * Failure results for a packet that arrived but could not be used.
		 */
		DECODE_SET_FID_ACK_FAIL,
		DECODE_FIRMWARE_VERSION_FAIL,
		DECODE_BATTERY_VOLTAGE_FAIL,
		DECODE_KSN_FAIL,
		DECODE_CARD_FAIL,
	}
}
