/*
 * Runs a link-tuning test for an audio-jack reader. It tries a fixed list of send baud, volume,
 * output voltage and receive baud combinations in order. For each one it finds a sample frequency
 * the controller will open with, opens the device, and exchanges a fixed test frame. It stops at
 * the first combination whose exchange succeeds. initTestEnvironment must run before
 * overallTestTask, because it fills the test frame, both lists and the progress totals that
 * tryOpen and tryExchangeDataOverallTest read. onData is the reply path: under mWaitLock it
 * records whether the reply began with 0x90 0x00 and calls signalfor.
 */
package com.landicorp.robert.comm.adapter;

import android.content.Context;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Progress and status go to mCommAdaptListenHandler. Results use the CommAdapter RESULT_ADAPTER_*
 * codes.
 */
public class AudioMHCommAdapter extends AudioCommAdapter {

	/** Log file name */
	private static final String TAG = "W-AudioMHCommAdapter.txt";

	/** Test send data size max constant value */
	protected static final short TEST_SEND_SIZE_MAX = 100;

	/** Test receive data buff size max constant value */
	protected static final short TEST_RECV_SIZE_MAX = 236;

	/** Test support data buff size max constant value */
	protected static final short TEST_SUPPORT_SIZE_MAX = TEST_RECV_SIZE_MAX;

	/** Test send data buff */
	protected byte[] mTestSendData;

	/** MHComm test param list */
	protected List<MHCommTestParam> mMHCommTestParamList;

	public AudioMHCommAdapter(CCommController controller, Context context) {
		super(controller, context);

	}

	/** Init test send data, sample frequency list and test param list. */
	@Override
	protected void initTestEnvironment() {
		// Init test send data
		mTestSendData = new byte[TEST_SEND_SIZE_MAX];
		// Seeding with the current time gives a different random frame on each run.
		Random r = new Random(System.currentTimeMillis());
		r.nextBytes(mTestSendData);
		// The first three bytes are overwritten with a fixed header after the random fill, so only
		// bytes 3 to 99 vary.
		mTestSendData[0] = (byte) (0xE5);
		mTestSendData[1] = (byte) (0x03);
		mTestSendData[2] = (byte) (0x61);

		// Set sample frequency list
		mSampleFrequencyList.add(44100);
		// The order of this list is the order in which tryOpen tries the frequencies.
		mSampleFrequencyList.add(48000);
		mSampleFrequencyList.add(22050);
		mSampleFrequencyList.add(96000);
		mSampleFrequencyList.add(50000);
		mSampleFrequencyList.add(32000);
		mSampleFrequencyList.add(47250);
		mSampleFrequencyList.add(50400);

		// Set MHComm test param list
		MHCommTestParam mhcommParam;
		// Fourteen combinations are built in the order they will be tested. Each field not set
		// here keeps the constructor's level-1 default.
		mMHCommTestParamList = new ArrayList<MHCommTestParam>();
		// For speed first test
		mhcommParam = new MHCommTestParam();
		mhcommParam.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		mhcommParam.SendVolume = MHCommTestParam.PARAM_2_SEND_VOLUME;
		mhcommParam.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mhcommParam);

		mhcommParam = new MHCommTestParam();
		mhcommParam.SendBaud = MHCommTestParam.PARAM_1_SEND_BAUDRATE;
		mhcommParam.SendVolume = MHCommTestParam.PARAM_1_SEND_VOLUME;
		mhcommParam.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mhcommParam);

		mhcommParam = new MHCommTestParam();
		mhcommParam.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		mhcommParam.SendVolume = MHCommTestParam.PARAM_2_SEND_VOLUME;
		mhcommParam.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mhcommParam);

		mhcommParam = new MHCommTestParam();
		mhcommParam.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		mhcommParam.SendVolume = MHCommTestParam.PARAM_2_SEND_VOLUME;
		mhcommParam.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mhcommParam);

		mhcommParam = new MHCommTestParam();
		mhcommParam.SendBaud = MHCommTestParam.PARAM_1_SEND_BAUDRATE;
		mhcommParam.SendVolume = MHCommTestParam.PARAM_1_SEND_VOLUME;
		mhcommParam.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mhcommParam);

		mhcommParam = new MHCommTestParam();
		mhcommParam.SendBaud = MHCommTestParam.PARAM_1_SEND_BAUDRATE;
		mhcommParam.SendVolume = MHCommTestParam.PARAM_1_SEND_VOLUME;
		mhcommParam.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mhcommParam);

		// For speed second test
		mhcommParam = new MHCommTestParam();
		// SendBaud and SendVolume are not set here, so these entries keep 3675 and 1f and vary
		// only receive baud and voltage.
		mhcommParam.RecvBaud = MHCommTestParam.PARAM_2_RECV_BAUDRATE;
		mhcommParam.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mhcommParam);

		mhcommParam = new MHCommTestParam();
		mhcommParam.RecvBaud = MHCommTestParam.PARAM_3_RECV_BAUDRATE;
		mhcommParam.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mhcommParam);

		mhcommParam = new MHCommTestParam();
		mhcommParam.RecvBaud = MHCommTestParam.PARAM_2_RECV_BAUDRATE;
		mhcommParam.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mhcommParam);

		mhcommParam = new MHCommTestParam();
		mhcommParam.RecvBaud = MHCommTestParam.PARAM_3_RECV_BAUDRATE;
		mhcommParam.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mhcommParam);

		mhcommParam = new MHCommTestParam();
		mhcommParam.RecvBaud = MHCommTestParam.PARAM_2_RECV_BAUDRATE;
		mhcommParam.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mhcommParam);

		mhcommParam = new MHCommTestParam();
		mhcommParam.RecvBaud = MHCommTestParam.PARAM_3_RECV_BAUDRATE;
		mhcommParam.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mhcommParam);

		// For voltage test
		mhcommParam = new MHCommTestParam();
		// Only the voltage differs from the defaults, so this entry sends at 3675 with volume 1f.
		mhcommParam.Voltage = MHCommTestParam.PARAM_4_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mhcommParam);

		mhcommParam = new MHCommTestParam();
		mhcommParam.Voltage = MHCommTestParam.PARAM_4_OUTPUT_VOLTAGE;
		mhcommParam.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		mhcommParam.SendVolume = MHCommTestParam.PARAM_2_SEND_VOLUME;
		mMHCommTestParamList.add(mhcommParam);

		// Init test progress parameter
		mCurrentTestProgress = 0;
		// Each combination is given 22 units: +1 after tryOpen, +2 after tryOpenDevice, +20 after
		// the exchange, then a full 22 added. With 14 entries the total is 22*14+1 = 309, so
		// running the whole loop reaches 308 of 309.
		mOneTestProgress = 22;
		mTotalTestProgress = mOneTestProgress * mMHCommTestParamList.size() + 1;

	}

	@Override
	public void onData(byte[] data) {
		Logger.shareInstance().writeLog(TAG, "onData");
		// The reply is ignored unless a sender has set mWaitFlag. The lock keeps mDataFlag and the
		// wake-up consistent with that sender.
		synchronized (mWaitLock) {
			if (mWaitFlag) {
				Logger.shareInstance().writeLog(TAG,
						"onData len = " + (data != null ? data.length : 0));
				// mDataFlag is cleared first, so any reply that fails the check below reads as
				// failure.
				mDataFlag = false;
				// At least three bytes are required, so a bare two-byte 0x90 0x00 still counts as
				// failure.
				if (data != null && data.length > 2 && data[0] == (byte) 0x90
						&& data[1] == (byte) 0x00) {
					Logger.shareInstance().writeLog(TAG,
							"onData : response ok");
					mDataFlag = true;
				}
				signalfor();
			}

		}
	}

	@Override
	protected int overallTestTask() {

		mIsLaunchFlag = true;

		int ret = -1;

		// Iterator mhcomm param list for test
		Iterator<MHCommTestParam> iter = mMHCommTestParamList.iterator();
		while (iter.hasNext()) {
			final MHCommTestParam item = iter.next();

			// Set speed and output voltage value to audio param instance
			mCommParam.XCP_setSendBaud((short) item.SendBaud);
			mCommParam.XCP_setVoltage((short) item.Voltage);
			mCommParam.XCP_setSendVolume(item.SendVolume);
			mCommParam.XCP_setRecvBaud((short) item.RecvBaud);
			mCommParam.XCP_setFrameLength((short) item.FrameLength);

			// Try open processing
			ret = tryOpen(mCommParam);
			mCommAdaptListenHandler.SendMessageForProgress(
					mCurrentTestProgress + 1, mTotalTestProgress);
			// Each stage runs only if the previous one returned success. The ret from a failed
			// stage carries through to the checks below.
			if (ret == RESULT_ADAPTER_SUCCESS) {
				// Try open device
				ret = tryOpenDevice(mCommParam);
				mCommAdaptListenHandler.SendMessageForProgress(
						mCurrentTestProgress + 2, mTotalTestProgress);
			}
			if (ret == RESULT_ADAPTER_SUCCESS) {
				// Try exchange data test
				mIsLaunchFlag = false;
				ret = tryExchangeDataOverallTest(mCommParam);
				if (ret == RESULT_ADAPTER_SUCCESS) {
					// The first successful exchange ends the search at once, without the final
					// progress step for that combination.
					return ret;
				}
			}

			// Update progress
			mCurrentTestProgress += mOneTestProgress;
			mCommAdaptListenHandler.SendMessageForProgress(
					mCurrentTestProgress, mTotalTestProgress);

			// A failure moves on to the next combination, but an interrupt stops the loop. The
			// method returns the ret from the last attempt, or -1 if the list is empty.
			if (RESULT_ADAPTER_INTERRUPT == ret) {
				break;
			}
		}

		return ret;
	}

	@Override
	protected int tryOpen(AudioCommParam param) {
		int ret = RESULT_ADAPTER_SUCCESS;

		// mInterrupted is checked before each frequency, so a stop request returns
		// RESULT_ADAPTER_INTERRUPT between attempts.
		Iterator<Integer> iter = mSampleFrequencyList.iterator();
		boolean success = false;
		while (iter.hasNext()) {

			int sf = iter.next();
			if (mInterrupted) {
				return RESULT_ADAPTER_INTERRUPT;
			}

			// Integer division skips frequencies less than twice the send baud. For example,
			// 22050/2500 = 8 and is kept; none of the listed rates is skipped for bauds 1800 to
			// 3675.
			if (sf / param.XCP_getSendBaud() < 2) {
				continue;
			}

			param.XCP_setPlaySampleFrequency(sf);
			param.XCP_setRecordSampleFrequency(sf);

			// The listener receives a clone, taken after the sample frequencies were set for this
			// attempt.
			mCommAdaptListenHandler.SendMessageForInfo(
					"Try open controller.", param.clone());
			ret = mController.Open(param, mContext, this,
					CCommController.CommProject.PRJ_COMM_MH);

			if (ret == RESULT_ADAPTER_SUCCESS) {
				success = true;
				mCommAdaptListenHandler.SendMessageForInfo(
						"Open controller success.", param.clone());
				Logger.shareInstance()
						.writeLog(TAG, "try open success." + sf);
				// On success the list is narrowed to the working frequency, so every later call to
				// tryOpen tries only that frequency.
				mSampleFrequencyList.clear();
				mSampleFrequencyList.add(sf);
				break;
			}
		}

		// This covers both cases: every frequency was skipped, or the controller refused every
		// one. Either way the result is RESULT_ADAPTER_FAIL.
		if (!success) {
			ret = RESULT_ADAPTER_FAIL;
			mCommAdaptListenHandler.SendMessageForInfo(
					"Open controller failure.", param.clone());
		}

		return ret;
	}

	/**
	 * Try Test Exchange Data
	 * 
	 * @param param
	 *            comm params
	 * @return success: RESULT_ADAPTER_SUCCESS, failure: RESULT_ADAPTER_FAIL,
	 *         interrupted: RESULT_ADAPTER_INTERRUPT
	 */
	@Override
	protected int tryExchangeDataOverallTest(AudioCommParam param) {

		int ret = RESULT_ADAPTER_FAIL;
		// Construct test param instance
		TestParam testParam = new TestParam();

		// Message handler
		String message;

		// Start: try exchange data
		byte[] testData = mTestSendData;

		Logger.shareInstance().writeLog(TAG,
				"tryExchangeDataOverallTest:test frame len = " + testData.length);
		// testParam carries a clone of the parameters, and its toString is appended to the result
		// message below.
		testParam.mAudioCommParam = param.clone();
		message = "Try test exchange data.";
		mCommAdaptListenHandler.SendMessageForInfo(message,
				param.clone());
		ret = tryExchangeDataTest(testData, testParam);
		mCommAdaptListenHandler.SendMessageForProgress(
				mCurrentTestProgress + 20, mTotalTestProgress);
			// A code other than the three known ones is logged and returned without the final info
			// message.
			switch (ret) {
			case RESULT_ADAPTER_SUCCESS:
				message = "Test exchange data success,";
				break;
			case RESULT_ADAPTER_FAIL:
				message = "Test exchange data fail,";
				break;
			case RESULT_ADAPTER_INTERRUPT:
				message = "Test exchange data interrupted,";
				break;
			default:
				Logger.shareInstance().writeLog(
						TAG,
						"tryExchangeDataOverallTest : tryExchangeDataTest return value error : "
								+ ret);
				return ret;
			}
			message += testParam.toString();
			mCommAdaptListenHandler.SendMessageForInfo(message,
					testParam.mAudioCommParam.clone());
		return ret;
	}
	
	/**
	 * The constructor sets each field to its level-1 value. Entries in the test list override only
	 * some fields, so unset ones fall back to 3675 baud, volume 1f and voltage 0.
	 */
	protected class MHCommTestParam {
		public static final int PARAM_1_SEND_BAUDRATE = 3675;
		public int SendBaud;
		public static final float PARAM_1_SEND_VOLUME = 1f;
		public float SendVolume;
		public static final int PARAM_1_OUTPUT_VOLTAGE = 0;
		public int Voltage;

		public static final int PARAM_1_RECV_BAUDRATE = 3675;
		public int RecvBaud;

		/**
		 * Every combination uses the same frame length, the 236-byte receive buffer size.
		 */
		public final int FrameLength = TEST_RECV_SIZE_MAX;

		public static final int PARAM_2_SEND_BAUDRATE = 2500;
		public static final float PARAM_2_SEND_VOLUME = 0.4f;
		public static final int PARAM_2_OUTPUT_VOLTAGE = 1;
		public static final int PARAM_2_RECV_BAUDRATE = 2500;

		public static final int PARAM_3_OUTPUT_VOLTAGE = 2;
		public static final int PARAM_3_RECV_BAUDRATE = 1800;

		public static final int PARAM_4_OUTPUT_VOLTAGE = 3;

		protected MHCommTestParam() {
			this.SendBaud = PARAM_1_SEND_BAUDRATE;
			this.SendVolume = PARAM_1_SEND_VOLUME;
			this.Voltage = PARAM_1_OUTPUT_VOLTAGE;
			this.RecvBaud = PARAM_1_RECV_BAUDRATE;
		}
	}

}
