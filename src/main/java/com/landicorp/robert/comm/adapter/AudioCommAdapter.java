/*
 * Searches for audio-channel settings that let a device exchange data reliably, by stepping
 * through combinations of send volume, audio source, receive baud rate and voltage on a background
 * worker thread. For each combination it does three things: it opens the controller at a workable
 * sample rate, sends parameters and waits for onParameter, then sends test frames of three sizes
 * and waits for onData or onError. Success rates are kept in a map keyed by rate. The worker
 * blocks on mWaitLock in waitfor, and the controller callbacks wake it through signalfor.
 * Progress, info and completion reach the registered listener through a handler on its own looper
 * thread, which finally releases the adapter.
 */
package com.landicorp.robert.comm.adapter;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

public class AudioCommAdapter extends CommAdapter<AudioCommParam> implements CCommController.ICommControllerListener {
	
	/**
	 * Extra milliseconds added to the device-open wait only while mIsLaunchFlag is set, that is
	 * until the first device open of a run succeeds.
	 */
	protected static final int WAIT_TIMEOUT_LAUNCH				= 6000;
	/**
	 * Added to every computed exchange timeout, so even tiny frames wait at least 3000 ms.
	 */
	protected static final int WAIT_TIMEOUT_MIN					= 3000;
	/**
	 * Base receive baud rate; initTestEnvironment derives the list 3675, 1837 and 918 from it by
	 * integer halving.
	 */
	protected static final short TEST_BAUDRATE_STANDARD			= 3675;
	/**
	 * Frame length set on mCommParam before each open; the test frames later override it with
	 * their own lengths.
	 */
	protected static final short TEST_EXCHANGE_SIZE_MAX			= 512;
	
	/**
	 * Listener callbacks are made only from handleMessage, on this handler's looper thread, while
	 * holding the adapter lock, so they are serialized with startAdapt, stopAdapt and
	 * registerAdapterListener.
	 */
	protected class CommAdaptListenHandler extends Handler {
		
		public static final int HANDLER_WHAT_PROGRESS = 0;
		public static final int HANDLER_WHAT_INFO = 1;
		public static final int HANDLER_WHAT_COMPLETE = 2;
		public static final int HANDLER_WHAT_RELEASE = 3;
		
		public CommAdaptListenHandler(Looper looper)
		{
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			synchronized (AudioCommAdapter.this) {
				
				// Messages are dropped when no listener is registered.
				if (null == AudioCommAdapter.this.mCommAdapterListener)
				{
					return;
				}
				
				switch (msg.what)
				{
				case HANDLER_WHAT_PROGRESS:
					// arg1 is the current step and arg2 the total, e.g. 66 of 3961 gives about
					// 0.0167; values above 1.0 are logged and clamped so the listener never sees
					// more than complete.
					double rate = (double)(msg.arg1)/msg.arg2;
					if (rate > 1.0)
					{
						Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "CommAdaptListenHandler : HANDLER_WHAT_PROGRESS rate error = " + rate);
						rate = 1.0;
					}
					AudioCommAdapter.this.mCommAdapterListener.onProgress(rate);
					break;
				case HANDLER_WHAT_INFO:
					try {
						// The payload is the two-element list built by SendMessageForInfo, text at
						// index 0 and parameter snapshot at index 1; a wrong shape is caught and
						// logged instead of ending the looper.
						@SuppressWarnings("unchecked")
						List<Object> infoObj = (List<Object>)msg.obj;
						if (null != infoObj)
						{
							String info = (String)infoObj.get(0);
							AudioCommParam commParam = (AudioCommParam)infoObj.get(1);
							AudioCommAdapter.this.mCommAdapterListener.onInformation(info, commParam);
						}
					} catch (Exception e) {
						Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "CommAdaptListenHandler : HANDLER_WHAT_INFO Exception = " + e.getMessage());
					}
					break;
				case HANDLER_WHAT_COMPLETE:
					try {
						AudioCommParam commParam = (AudioCommParam)msg.obj;
						AudioCommAdapter.this.mCommAdapterListener.onComplete(msg.arg1, commParam);
					} catch (Exception e) {
						Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "CommAdaptListenHandler : HANDLER_WHAT_COMPLETE Exception = " + e.getMessage());
					}
					break;
				case HANDLER_WHAT_RELEASE:
					// A release message from an earlier run can reach an old handler after
					// initialize has installed a new one; then only that old looper is quit and
					// the current run is left alone.
					if (AudioCommAdapter.this.mCommAdaptListenHandler == this)
					{
						AudioCommAdapter.this.release();
					}
					else
					{
						getLooper().quit();
					}
					break;

				default:
					break;
				}
				
			}
			
		}
		
		/**
		 * Each Send method only posts a message to the looper thread; the listener is called later
		 * there, not on the worker.
		 */
		public void SendMessageForProgress(int nCurrent, int nMaxs)
		{
			Message sendMsg = obtainMessage(HANDLER_WHAT_PROGRESS, nCurrent, nMaxs);
			sendMsg.sendToTarget();
		}
		
		public void SendMessageForInfo(String info, AudioCommParam commParam)
		{
			List<Object> infoObj = new ArrayList<Object>(2);
			infoObj.add(info);
			infoObj.add(commParam);
			Message sendMsg = obtainMessage(HANDLER_WHAT_INFO, infoObj);
			sendMsg.sendToTarget();
		}
		
		public void SendMessageForComplete(int code, AudioCommParam commParam)
		{
			Message sendMsg = obtainMessage(HANDLER_WHAT_COMPLETE, code, 0, commParam);
			sendMsg.sendToTarget();
		}
		
		public void SendMessageForRelease()
		{
			Message sendMsg = obtainMessage(HANDLER_WHAT_RELEASE);
			sendMsg.sendToTarget();
		}
	}
	
	/**
	 * Holds mTestTaskLock for the whole search so two workers from quick successive starts cannot
	 * run overallTestTask at once; every run ends by posting a release message.
	 */
	protected class CommAdaptThread extends Thread {
		
		@Override
		public void run() {
			super.run();
			
			synchronized (AudioCommAdapter.this.mTestTaskLock) {
				
				Date startTime = new Date();
				
				int nLastCode = overallTestTask();
				
				Date endTime = new Date();
				
				long elapseTime = (endTime.getTime()-startTime.getTime());
				
				// Example: 3,725,250 ms gives hours 1, minutes 62 and seconds 3725, printed after
				// the modulo as 1:2:5.250.
				long hours = elapseTime/1000/60/60;
				long minutes = elapseTime/1000/60;
				long second = elapseTime/1000;
				
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append("Elapse time : ");
				sBuilder.append(hours%60);
				sBuilder.append(":");
				sBuilder.append(minutes%60);
				sBuilder.append(":");
				sBuilder.append(second%60);
				sBuilder.append(".");
				sBuilder.append(elapseTime%1000);
				
				START_CASE:
				switch (nLastCode)
				{
					case 0:
					{
						// On success the map is non-empty because tryExchangeDataTest stores an
						// entry before returning 0; lastKey is the highest success rate, so the
						// best recorded parameters are reported.
						TestParam lastTestParam = AudioCommAdapter.this.mTestParamMap.get
								(AudioCommAdapter.this.mTestParamMap.lastKey());
						AudioCommAdapter.this.mCommAdaptListenHandler.SendMessageForInfo
							(sBuilder.toString(), lastTestParam.mAudioCommParam);
						AudioCommAdapter.this.mCommAdaptListenHandler.SendMessageForProgress
							(AudioCommAdapter.this.mTotalTestProgress, AudioCommAdapter.this.mTotalTestProgress);
						AudioCommAdapter.this.mCommAdaptListenHandler.SendMessageForComplete
							(0, lastTestParam.mAudioCommParam);
						break START_CASE;
					}
					// Failure and interruption both report an empty AudioCommParam; only failure
					// also reports progress as full.
					case -1:  //测试失败
					{
						AudioCommAdapter.this.mCommAdaptListenHandler.SendMessageForInfo
							(sBuilder.toString(), new AudioCommParam());
						AudioCommAdapter.this.mCommAdaptListenHandler.SendMessageForProgress
							(AudioCommAdapter.this.mTotalTestProgress, AudioCommAdapter.this.mTotalTestProgress);
						AudioCommAdapter.this.mCommAdaptListenHandler.SendMessageForComplete
							(-1, new AudioCommParam());
						break START_CASE;
					}
					case -2:  //测试中断
					{
						AudioCommAdapter.this.mCommAdaptListenHandler.SendMessageForInfo
							(sBuilder.toString(), new AudioCommParam());
						AudioCommAdapter.this.mCommAdaptListenHandler.SendMessageForComplete
							(-2, new AudioCommParam());
						break START_CASE;
					}
					default:
					{
						Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "CommAdaptThread : overallTestTask return unknow code : " + nLastCode);
						break;
					}
				}
				
				// Posted in every case, unknown codes included, so the handler thread releases the
				// adapter after delivering the messages queued before it.
				AudioCommAdapter.this.mCommAdaptListenHandler.SendMessageForRelease();
				
			}
			
		}
		
	}
	
	/**
	 * Tally of one frame-size test for one parameter set; clones are stored in mTestParamMap so
	 * the working instance can be reset and reused.
	 */
	protected class TestParam implements Cloneable {
		
		public AudioCommParam mAudioCommParam;
		public int mTestSuccessCount = 0;
		public int mTestTotalCount = 0;
		public double mTestSuccessRate = 0.0;
		
		/**
		 * tryExchangeDataTest stops at 20 tries, judges early stops only from try 10 on, and gives
		 * up after 3 opening tries with no success.
		 */
		public static final int TEST_TOTAL_MAX_COUNT = 20;
		public static final int TEST_TOTAL_MIN_COUNT = 10;
		public static final int TEST_FAILURE_CONTINUOUS_COUNT = 3;
		/**
		 * The float literal widens to about 0.89999998, so a rate of exactly 18 out of 20 still
		 * passes.
		 */
		public static final double TEST_SUCCESS_RATE = 0.9f;
		
		protected TestParam() {
			mAudioCommParam = new AudioCommParam();
		}
		
		public void reset()
		{
			mTestSuccessCount = 0;
			mTestTotalCount = 0;
			mTestSuccessRate = 0.0;
		}
		
		@Override
		public TestParam clone() {
			TestParam newClone;
			try {
				newClone = (TestParam)super.clone();
				if (null != this.mAudioCommParam)
				{
					newClone.mAudioCommParam = this.mAudioCommParam.clone();
				}
				else
				{
					newClone.mAudioCommParam = null;
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				Logger.shareInstance().writeLog(
						"W-AudioCommAdapter.txt", 
						"TestParam clone throw CloneNotSupportedException : " + e.getMessage());
				newClone = null;
			}
			return newClone;
		}
		
		@Override
		public String toString() {
			StringBuilder sBuilder = new StringBuilder(super.toString());
			sBuilder.append(" { ");
			sBuilder.append("successCount = ");
			sBuilder.append(mTestSuccessCount);
			sBuilder.append(" ");
			sBuilder.append("totalCount = ");
			sBuilder.append(mTestTotalCount);
			sBuilder.append(" ");
			sBuilder.append("successRate = ");
			sBuilder.append(mTestSuccessRate);
			if (null != mAudioCommParam)
			{
				sBuilder.append(mAudioCommParam.toString());
			}
			sBuilder.append(" } ");
			return sBuilder.toString();
		}
		
	}
	
	protected HandlerThread mCommAdaptListenHandlerThread;
	protected CommAdaptListenHandler mCommAdaptListenHandler;
	protected CommAdaptThread mCommAdaptThread;
	protected ICommAdapterListener<AudioCommParam> mCommAdapterListener;
	protected Context mContext = null;
	protected CCommController mController = null;
	
	protected AudioCommParam mCommParam;
	/**
	 * Keyed by success rate, so lastKey gives the best rate; put replaces an entry with an equal
	 * rate.
	 */
	protected TreeMap<Double, TestParam> mTestParamMap;
	protected List<byte[]> mTestExchangeDataList;
	/**
	 * The 512-, 256- and 128-byte test frames, filled once by buildTransferData and tried largest
	 * first.
	 */
	protected byte[] mTestExchangeData;
	protected byte[] mTestExchangeDataHalf;
	protected byte[] mTestExchangeDataQuarter;
	
	/**
	 * Narrowed by tryOpen to the single rate that opened the controller, and it stays narrowed for
	 * later combinations and later runs.
	 */
	protected List<Integer> mSampleFrequencyList;
	protected List<Integer> mRecvBaudRateList;
	protected List<Integer> mVoltageList;
	protected List<Integer> mWaveList;
	protected List<Integer> mAudioSourceList;
	protected List<Float> mSendVolumeList;
	
	/**
	 * Progress in listener steps; mOneTestProgress is the share of one parameter combination and
	 * mTotalTestProgress the whole search plus one.
	 */
	protected int mCurrentTestProgress;
	protected int mTotalTestProgress;
	protected int mOneTestProgress;
	
	/**
	 * Set by release and polled by the worker so it stops between steps.
	 */
	protected boolean mInterrupted;
	/**
	 * True only while waitfor is waiting; guarded by mWaitLock together with the result flags
	 * below.
	 */
	protected boolean mWaitFlag;
	protected Object mWaitLock;
	
	/**
	 * Set by onParameter, onData and onError and cleared by resetFlags before each request.
	 */
	protected boolean mParamFlag;
	protected boolean mDataFlag;
	protected int mLastError;
	
	protected Object mTestTaskLock;
	/**
	 * True until the first device open of a run succeeds; while true the open wait includes
	 * WAIT_TIMEOUT_LAUNCH.
	 */
	protected boolean mIsLaunchFlag;
	
	public AudioCommAdapter(CCommController controller, Context context) {
		
		mCommAdapterListener = null;
		mCommAdaptThread = null;
		mCommAdaptListenHandler = null;
		mCommAdaptListenHandlerThread = null;
		
		mTestTaskLock = new Object();
		
		this.mController = null;
		mLastError = 0;
		mCommParam = new AudioCommParam();
		mTestParamMap = new TreeMap<Double, AudioCommAdapter.TestParam>();
		mTestExchangeDataList = new ArrayList<byte[]>();
		mTestExchangeData = new byte[512];
		mTestExchangeDataHalf = new byte[256];
		mTestExchangeDataQuarter = new byte[128];
		mSampleFrequencyList = new ArrayList<Integer>();
		mRecvBaudRateList = new ArrayList<Integer>();
		mVoltageList = new ArrayList<Integer>();
		mWaveList = new ArrayList<Integer>();
		mAudioSourceList = new ArrayList<Integer>();
		mSendVolumeList = new ArrayList<Float>();
		
		mCurrentTestProgress = 0;
		mTotalTestProgress = 0;
		mOneTestProgress = 0;
		
		mInterrupted = false;
		mWaitFlag = false;
		mWaitLock = new Object();
		
		mParamFlag = false;
		mDataFlag = false;
		
		mIsLaunchFlag = true;
		
		// context is required and a null one throws; a null controller is replaced by a
		// CCommControllerEx.
		this.mController = controller;
		this.mContext = context;
		
		if (this.mContext == null)
		{
			throw new IllegalArgumentException
			("AudioCommAdapter : constructor arguments are invalid ; context = " + context);
		}
		
		if (null == this.mController)
		{
			this.mController = new CCommControllerEx();
		}
		
		// Fills the frames and candidate lists once per adapter, not once per run.
		this.initTestEnvironment();
		
	}
	
	protected void buildTransferData(byte[] data)
	{
		if (null == data)
		{
			return;
		}
		// Seeded from the clock; the random body is kept and only the six-byte header is
		// overwritten.
		new Random(System.currentTimeMillis()).nextBytes(data);
		if (data.length < 6)
		{
			return;
		}
		// Header is four 0xFF bytes, then data.length minus 6 in big-endian order; for 512 bytes
		// that is 506, stored as 0x01 and 0xFA. Arrays shorter than 6 keep only random bytes.
		data[0] = (byte) 0xFF;
		data[1] = (byte) 0xFF;
		data[2] = (byte) 0xFF;
		data[3] = (byte) 0xFF;
		short md5len = (short) (data.length - 6);
		data[4] = (byte) ((md5len >> 8) & 0xFF);
		data[5] = (byte) (md5len & 0xFF);
	}
	
	protected int calcElapseTime(
			int baudRate,
			int nDataCount)
	{
		// Integer milliseconds; e.g. 512 bytes at 3675 baud gives (522*11+46)*1000/3675 =
		// 5,788,000/3675 = 1574 ms after truncation.
		int t1 = (nDataCount + 10) * 11 + 46;
		return t1 * 1000 / baudRate;
	}
	
	/**
	 * Sums send and receive times for the frame plus an 8-byte term in each direction, then adds
	 * WAIT_TIMEOUT_MIN; with both bauds at 3675 and 512 bytes: 1574+66+1574+66+3000 = 6280 ms.
	 */
	protected int calcExchangeTime(
			AudioCommParam audioCommParam,
			int nDataCount)
	{
		int timeAll = 0;
		short recvBaudRate = audioCommParam.XCP_getRecvBaud();
		short sendBaudRate = audioCommParam.XCP_getSendBaud();

		timeAll += calcElapseTime(sendBaudRate, nDataCount);
		timeAll += calcElapseTime(sendBaudRate, 8);

		timeAll += calcElapseTime(recvBaudRate, nDataCount);
		timeAll += calcElapseTime(recvBaudRate, 8);

		timeAll += WAIT_TIMEOUT_MIN;
		
		return timeAll;
	}
	
	protected void initTestEnvironment()
	{
		
		this.buildTransferData(mTestExchangeData);
		this.buildTransferData(mTestExchangeDataHalf);
		this.buildTransferData(mTestExchangeDataQuarter);
		
		mTestExchangeDataList.clear();
		mTestExchangeDataList.add(mTestExchangeData);
		mTestExchangeDataList.add(mTestExchangeDataHalf);
		mTestExchangeDataList.add(mTestExchangeDataQuarter);
		
		mSampleFrequencyList.add(44100);
		mSampleFrequencyList.add(48000);
		mSampleFrequencyList.add(22050);
		mSampleFrequencyList.add(96000);
		mSampleFrequencyList.add(50000);
		mSampleFrequencyList.add(32000);
		mSampleFrequencyList.add(47250);
		mSampleFrequencyList.add(50400);
		
		mRecvBaudRateList.add((int)TEST_BAUDRATE_STANDARD);
		mRecvBaudRateList.add(TEST_BAUDRATE_STANDARD/2);
		mRecvBaudRateList.add(TEST_BAUDRATE_STANDARD/2/2);
		
		mVoltageList.add(1000);
		mVoltageList.add(3300);
		mVoltageList.add(250);
		mVoltageList.add(60);
		mVoltageList.add(15);
		
		mAudioSourceList.add(MediaRecorder.AudioSource.MIC);
		mAudioSourceList.add(MediaRecorder.AudioSource.VOICE_RECOGNITION);
		
		mSendVolumeList.add(1.0f);
		mSendVolumeList.add(0.2f);
		
		mCurrentTestProgress = 0;
		// 3 frames * 11 * 2 = 66 steps per combination; total = 3 bauds * 5 voltages * 2 sources *
		// 2 volumes * 66 + 1 = 3961.
		mOneTestProgress = mTestExchangeDataList.size() * 11 * 2;
		mTotalTestProgress = 	mRecvBaudRateList.size() *
								mVoltageList.size() *
								mAudioSourceList.size() * 
								mSendVolumeList.size() *
								mOneTestProgress +
								1;
		
	}
	
	/**
	 * Starts a fresh run: clears the interrupt flag, previous results and progress, then creates
	 * the handler thread before the worker so the worker can post messages from its first step.
	 * Both threads are daemons.
	 */
	protected void initialize()
	{
		synchronized (AudioCommAdapter.this) {
			
			mInterrupted = false;
			
			mTestParamMap.clear();
			mCurrentTestProgress = 0;
			
			mCommAdaptListenHandlerThread = new HandlerThread("Robert.AudioCommAdapter.CommAdaptListenHandlerThread");
			mCommAdaptListenHandlerThread.setDaemon(true);
			mCommAdaptListenHandlerThread.start();
			mCommAdaptListenHandler = new CommAdaptListenHandler(mCommAdaptListenHandlerThread.getLooper());
			
			mCommAdaptThread = new CommAdaptThread();
			mCommAdaptThread.setDaemon(true);
			mCommAdaptThread.start();
			
		}
	}
	
	/**
	 * Stops a run: sets mInterrupted and wakes any waitfor so the worker sees it, quits the looper
	 * (pending messages are discarded), waits up to 20 s for the worker unless called from the
	 * worker itself, and clears the results map.
	 */
	protected void release()
	{
		synchronized (AudioCommAdapter.this) {
			
			mInterrupted = true;
			
			signalfor();
			
			if (null != mCommAdaptListenHandlerThread)
			{
				Looper looper = mCommAdaptListenHandlerThread.getLooper();
				looper.quit();
				mCommAdaptListenHandlerThread = null;
			}
			
			if (null != mCommAdaptThread)
			{
				if (Thread.currentThread().getId() != mCommAdaptThread.getId() && 
						mCommAdaptThread.isAlive())
				{
					try {
						mCommAdaptThread.join(20000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mCommAdaptThread = null;
			}
			
			if (null != mTestParamMap)
			{
				mTestParamMap.clear();
			}
			
		}
	}
	
	@Override
	public boolean startAdapt() {
		synchronized (AudioCommAdapter.this) {
			if (null == mCommAdapterListener)
			{
				return false;
			}
			if (null != mCommAdaptThread &&
					mCommAdaptThread.isAlive())
			{
				return false;
			}
			if (null == mController || null == mContext)
			{
				return false;
			}
			this.initialize();
		}
		return true;
	}

	@Override
	public void stopAdapt() {
		synchronized (AudioCommAdapter.this) {
			this.release();
		}
	}

	@Override
	public boolean registerAdapterListener(
			ICommAdapterListener<AudioCommParam> listener)
	{
		synchronized (AudioCommAdapter.this) {
			if (null != mCommAdaptThread &&
					mCommAdaptThread.isAlive())
			{
				return false;
			}
			this.mCommAdapterListener = listener;
		}
		return true;
	}
	
	/**
	 * Called before each request so a flag or error left from an earlier reply is not taken as
	 * this one's.
	 */
	private void resetFlags()
	{
		mParamFlag = false;
		mDataFlag = false;
		mLastError = 0;
	}
	
	/**
	 * Caller must hold mWaitLock; wait releases it so callbacks can enter and call signalfor. The
	 * loop absorbs spurious wakeups, and elapsed time counts from the first wait, so false is
	 * returned once lMilliSecond has passed in total; true means signalfor cleared mWaitFlag.
	 */
	protected boolean waitfor(long lMilliSecond)
	{
		synchronized (mWaitLock) {
			mWaitFlag = true;
			long lStartTime = System.currentTimeMillis();
			do {
				try {
					mWaitLock.wait(lMilliSecond);
					if (System.currentTimeMillis() - lStartTime >= lMilliSecond)
					{
						mWaitFlag = false;
						return false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (mWaitFlag == true);
			return true;
		}
	}
	
	/**
	 * Clearing mWaitFlag before notify is what lets waitfor's loop end with true.
	 */
	protected void signalfor()
	{
		synchronized (mWaitLock) {
			mWaitFlag = false;
			mWaitLock.notify();
		}
	}
	
	/**
	 * Returns -7 when the controller is closed, -3000 on interrupt, timeout or a wake without data
	 * or error, the controller's code when SendData fails, mLastError after onError, and 0 on
	 * data.
	 */
	protected int tryExchangeData(byte[] sourceData, int nTimeout)
	{
		// The lock is held from SendData through waitfor, so a reply arriving before the wait
		// starts blocks in its callback until wait releases the lock, and is not missed.
		synchronized (mWaitLock) {
			
			if (mController.isOpened() == false)
			{
				return -7;
			}
			
			if (mInterrupted)
			{
				return -3000;
			}
			
			this.resetFlags();
			
			int nResultCode = mController.SendData(sourceData);
			
			if (0 != nResultCode)
			{
				return nResultCode;
			}
			
			if (waitfor(nTimeout) == false)
			{
				Logger.shareInstance().writeLog
					("W-AudioCommAdapter.txt", "tryExchangeData waitfor timeout..." + nTimeout);
				return -3000;
			}
			
			// When only onError woke the wait, mDataFlag stays false and mLastError decides the
			// result.
			if (true == mDataFlag)
			{
				return 0;
			}
			else
			{
				if (0 != mLastError)
				{
					return mLastError;
				}
				return -3000;
			}
			
		}
	}
	
	/**
	 * Repeats one frame exchange up to 20 times and returns 0 on pass, -1 on fail, or -2 on
	 * interruption or controller codes -10 and -9; results go into mTestParamMap keyed by success
	 * rate.
	 */
	protected int tryExchangeDataTest(byte[] data, TestParam testParam)
	{
		testParam.reset();
		
		int nTimeout = calcExchangeTime(testParam.mAudioCommParam, data.length);
		
		Logger.shareInstance().writeLog
			("W-AudioCommAdapter.txt", "Calc ExchangeData Wait Timeout = " + nTimeout);
		
		int nTryCount = 0;
		
		do {
			
			int retCode = tryExchangeData(data, nTimeout);
			
			++nTryCount;
			
			// nTryCount counts within the current combination, so progress moves one step per try.
			mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + nTryCount, mTotalTestProgress);
			
			if (mInterrupted)
			{
				return -2;
			}
			
			switch (retCode)
			{
				case 0:
				{
					++testParam.mTestSuccessCount;
					break;
				}
				case -10:
				case -9:
				{
					return -2;
				}
				default:
				{
					break;
				}
			}
			
			++testParam.mTestTotalCount;
			
			testParam.mTestSuccessRate = (double)testParam.mTestSuccessCount / testParam.mTestTotalCount;
			
			// dRestRate is the best rate still reachable if every remaining try up to 20 succeeds,
			// i.e. (20 - failures)/20; dRateTemp divides successes by the full 20, so an early
			// pass needs at least 18 successes.
			double dRestRate = (double)(TestParam.TEST_TOTAL_MAX_COUNT - testParam.mTestTotalCount + testParam.mTestSuccessCount) / 
					TestParam.TEST_TOTAL_MAX_COUNT;
			
			double dRateTemp = (double)(testParam.mTestSuccessCount) / TestParam.TEST_TOTAL_MAX_COUNT;
			
			// Only an opening run of failures triggers this; any success in the first three tries
			// disables it.
			if (0 == testParam.mTestSuccessCount &&
					testParam.mTestTotalCount >= TestParam.TEST_FAILURE_CONTINUOUS_COUNT)
			{
				//连续3次失败,不尝试了
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryExchangeDataTest : test continue failure");
				return -1;
			}
			
			// From try 10 on, e.g. 7 successes in 10 gives dRestRate 17/20 = 0.85, below 0.9, so
			// the test fails and records rate 0.7; in effect a third failure ends the test once
			// ten tries are done.
			if (testParam.mTestTotalCount >= TestParam.TEST_TOTAL_MIN_COUNT)
			{
				if (dRateTemp >= TestParam.TEST_SUCCESS_RATE)
				{
					//>=90%的成功率
					Logger.shareInstance().writeLog
						("W-AudioCommAdapter.txt", "tryExchangeDataTest : test success early and new param = " + testParam.toString());
					mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
					return 0;
				}
				if (dRestRate < TestParam.TEST_SUCCESS_RATE)
				{
					//从当前次数起,直到TEST_TOTAL_MAX_COUNT,不可能达到>=90%的成功率
					
					TestParam mapTestParam = mTestParamMap.get(testParam.mTestSuccessRate);
					
					// For an equal rate the entry with more tries wins; the working copy is cloned
					// so its later reuse does not alter the map.
					if (null != mapTestParam)
					{
						//已有成功率小于90%但测试次数更少的参数
						if (mapTestParam.mTestTotalCount < testParam.mTestTotalCount)
						{
							mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
							Logger.shareInstance().writeLog
								("W-AudioCommAdapter.txt", "tryExchangeDataTest : fail but higher rate param = " + testParam.toString());
						}
					}
					else
					{
						//第一个成功率小于90%的参数
						mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
						Logger.shareInstance().writeLog
							("W-AudioCommAdapter.txt", "tryExchangeDataTest : fail but first rate param  = " + testParam.toString());
					}
					
					Logger.shareInstance().writeLog
						("W-AudioCommAdapter.txt", "tryExchangeDataTest : test fail and new param = " + testParam.toString());
					
					return -1;
				}
			}
			
		} while (testParam.mTestTotalCount < TestParam.TEST_TOTAL_MAX_COUNT);
		
		// Reached after 20 tries without an early stop; the result is stored whatever it is, then
		// judged against 0.9.
		mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
		
		if (testParam.mTestSuccessRate >= TestParam.TEST_SUCCESS_RATE)
		{
			Logger.shareInstance().writeLog
				("W-AudioCommAdapter.txt", "tryExchangeDataTest : test max count for success and new param = " + testParam.toString());
			return 0;
		}
		else
		{
			Logger.shareInstance().writeLog
				("W-AudioCommAdapter.txt", "tryExchangeDataTest : test mac count for failure and new param = " + testParam.toString());
		}
		
		return -1;
		
	}
	
	/**
	 * Tries the 512-, 256- and 128-byte frames in turn, setting the frame length on the shared
	 * parameter each time, and stops at the first pass or interruption; otherwise the last frame's
	 * code is returned. On a pass audioCommParam keeps the frame length that worked.
	 */
	protected int tryExchangeDataOverallTest(AudioCommParam audioCommParam)
	{
		int nLastCode = 0;
		
		TestParam testParam = new TestParam();
		
		for (byte[] byteArray : mTestExchangeDataList)
		{
			audioCommParam.XCP_setFrameLength((short)byteArray.length);
			
			testParam.mAudioCommParam = audioCommParam.clone();
			
			mCommAdaptListenHandler.SendMessageForInfo("Try test exchange data.", audioCommParam.clone());
			
			nLastCode = tryExchangeDataTest(byteArray, testParam);
			
			// Advances progress by a fixed 20 steps past the combination's start after each frame,
			// not by the tries actually used.
			mCommAdaptListenHandler.SendMessageForProgress
				(mCurrentTestProgress + 20, mTotalTestProgress);
			
			switch (nLastCode)
			{
				case 0:
				{
					mCommAdaptListenHandler.SendMessageForInfo
						("Test exchange data success," + testParam.toString(), testParam.mAudioCommParam.clone());
					break;
				}
				case -1:
				{
					mCommAdaptListenHandler.SendMessageForInfo
						("Test exchange data fail," + testParam.toString(), testParam.mAudioCommParam.clone());
					break;
				}
				case -2:
				{
					mCommAdaptListenHandler.SendMessageForInfo
						("Test exchange data interrupted," + testParam.toString(), testParam.mAudioCommParam.clone());
					break;
				}
				default:
				{
					Logger.shareInstance().writeLog
						("W-AudioCommAdapter.txt", "tryExchangeDataOverallTest : tryExchangeDataTest return value error : " + nLastCode);
					break;
				}
			}
			
			if (0 == nLastCode || -2 == nLastCode)
			{
				return nLastCode;
			}
		}
		
		return nLastCode;
		
	}
	
	/**
	 * Tries each candidate sample rate for both play and record until the controller opens;
	 * returns 0, -1 after all fail, or -2 when interrupted.
	 */
	protected int tryOpen(AudioCommParam audioCommParam)
	{
		for (Integer integer : mSampleFrequencyList)
		{
			if (mInterrupted)
			{
				return -2;
			}
			// skip sample rates giving fewer than 4 samples per send bit
			if (integer/audioCommParam.XCP_getSendBaud() < 4)
			{
				// Integer division: at a send baud of 3675 even 22050 gives 6 and is kept.
				continue;
			}
			
			audioCommParam.XCP_setPlaySampleFrequency(integer);
			audioCommParam.XCP_setRecordSampleFrequency(integer);
			
			mCommAdaptListenHandler.SendMessageForInfo("Try open controller.", audioCommParam.clone());
			
			int nResultCode = mController.Open
					(	audioCommParam, mContext, this,
						CCommController.CommProject.PRJ_COMM_F2F );
			
			if (0 == nResultCode)
			{
				mCommAdaptListenHandler.SendMessageForInfo("Open controller success.", audioCommParam.clone());
				Logger.shareInstance().writeLog
					("W-AudioCommAdapter.txt", "try open success." + integer);
				// Later combinations then only try this rate.
				mSampleFrequencyList.clear();
				//保留当前能够打开的采样率值
				mSampleFrequencyList.add(integer);
				return 0;
			}
			
		}
		
		//所有可能的采样率都尝试了,均告失败
		
		mCommAdaptListenHandler.SendMessageForInfo("Open controller failure.", audioCommParam.clone());
		
		return -1;
	}
	
	/**
	 * Sends the parameter request to an opened controller and waits for onParameter, allowing a
	 * 64-byte exchange time plus WAIT_TIMEOUT_LAUNCH on a run's first open. Returns 0, -1, or -2
	 * when interrupted or when SendParameter gives -10, which ends the whole search.
	 */
	protected int tryOpenDevice(AudioCommParam audioCommParam)
	{
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice");
		
		int nLaunchTimeout = calcExchangeTime(audioCommParam, 64);
		
		if (mIsLaunchFlag)
		{
			nLaunchTimeout += WAIT_TIMEOUT_LAUNCH;
		}
		
		Logger.shareInstance().writeLog
			("W-AudioCommAdapter.txt", "Calc OpenDevice Wait Timeout = " + nLaunchTimeout);
		
		synchronized (mWaitLock) {
			
			mCommAdaptListenHandler.SendMessageForInfo("Try open device.", audioCommParam.clone());
			
			if (mController.isOpened() == false)
			{
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice is not opened...");
				return -1;
			}
			
			if (mInterrupted)
			{
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice but Interrupted.");
				return -2;
			}
			
			this.resetFlags();
			
			Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice SendParameter.");
			
			int nResultCode = mController.SendParameter();
			
			if (0 != nResultCode)
			{
				if (-10 == nResultCode)
				{
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice SendParameter fail, because of NODEVICEDETECTED.");
					return -2;
				}
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice SendParameter fail...");
				return -1;
			}
			
			Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice wait result.");
			
			// A timeout is only logged; mParamFlag alone decides the result.
			if (waitfor(nLaunchTimeout) == false)
			{
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice waitfor timeout...");
			}
			
			Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice wait result = " + mParamFlag);
			
			if (mParamFlag)
			{
				mCommAdaptListenHandler.SendMessageForInfo("Open device success.", audioCommParam.clone());
				return 0;
			}
			mCommAdaptListenHandler.SendMessageForInfo("Open device failure.", audioCommParam.clone());
			return -1;
		}
		
	}
	
	/**
	 * Walks 2 volumes, 2 audio sources, 3 receive bauds and 5 voltages, voltage changing fastest.
	 * Each combination opens the controller, opens the device and runs the frame tests; the first
	 * pass returns 0 and leaves its settings in mCommParam. -2 ends the search at once; otherwise
	 * the last combination's code is returned.
	 */
	protected int overallTestTask()
	{
		mIsLaunchFlag = true;
		
		int nLastCode = -1;
		
		for (Float sendVolume : mSendVolumeList)
		{
			for (Integer audioSource : mAudioSourceList)
			{
				for (Integer baudRate : mRecvBaudRateList)
				{
					for (Integer voltage : mVoltageList)
					{
						mCommParam.XCP_setSendVolume(sendVolume);
						mCommParam.XCP_setAudioSource(audioSource);
						mCommParam.XCP_setRecvBaud(baudRate.shortValue());
						mCommParam.XCP_setVoltage(voltage.shortValue());
						mCommParam.XCP_setFrameLength(TEST_EXCHANGE_SIZE_MAX);
						int nResultCode = tryOpen(mCommParam);
						mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + 1, mTotalTestProgress);
						if (0 == nResultCode)
						{
							nResultCode = tryOpenDevice(mCommParam);
							mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + 2, mTotalTestProgress);
							if (0 == nResultCode)
							{
								// Later device opens in this run use the shorter wait.
								mIsLaunchFlag = false;
								nResultCode = tryExchangeDataOverallTest(mCommParam);
								if (0 == nResultCode)
								{
									//success
									return 0;
								}
							}
						}
						//failure
						mCurrentTestProgress += mOneTestProgress;
						// A failed combination counts its full 66 steps, whether it failed at
						// open, device or exchange.
						mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress, mTotalTestProgress);
						nLastCode = nResultCode;
						if (-2 == nResultCode)
						{
							//interrupted
							return nResultCode;
						}
					}
				}
			}
		}
		
		return nLastCode;
	}
	
	/**
	 * Replies are ignored unless waitfor is pending, so a late reply after a timeout cannot mark
	 * the next request.
	 */
	@Override
	public void onParameter(byte[] btParameter) {
		Logger.shareInstance().writeLog
			("W-AudioCommAdapter.txt", "onParameter");
		synchronized (mWaitLock) {
			if (mWaitFlag)
			{
				mParamFlag = true;
				signalfor();
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onParameter len = " + btParameter.length);
			}
			
		}
	}

	/**
	 * Same rule as onParameter, for data replies.
	 */
	@Override
	public void onData(byte[] btData) {
		Logger.shareInstance().writeLog
			("W-AudioCommAdapter.txt", "onData");
		synchronized (mWaitLock) {
			if (mWaitFlag)
			{
				mDataFlag = true;
				signalfor();
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onData len = " + btData.length);
			}
			
		}
	}

	/**
	 * This and the later callbacks other than onError only log and do not affect a waiting
	 * exchange.
	 */
	@Override
	public void onMessage(byte[] btMessage) {
		Logger.shareInstance().writeLog
			("W-AudioCommAdapter.txt", "onMessage");
	}

	/**
	 * Unlike onParameter and onData, records the code and signals even with no wait pending;
	 * resetFlags clears the code before the next request.
	 */
	@Override
	public void onError(int nErrorCode, String strError) {
		Logger.shareInstance().writeLog
			("W-AudioCommAdapter.txt", "onError");
		synchronized (mWaitLock) {
			mLastError = nErrorCode;
			signalfor();
			Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onError - code = " + nErrorCode + " " + strError);
		}
	}

	@Override
	public void onDevicePlugged() {
		Logger.shareInstance().writeLog
			("W-AudioCommAdapter.txt", "onDevicePlugged");
	}

	@Override
	public void onDeviceUnplugged() {
		Logger.shareInstance().writeLog
			("W-AudioCommAdapter.txt", "onDeviceUnplugged");
	}

	@Override
	public void onShutdown(byte[] btShutdown) {
		Logger.shareInstance().writeLog
			("W-AudioCommAdapter.txt", "onShutdown");
	}

	@Override
	public void onCancel(byte[] btCancel) {
		Logger.shareInstance().writeLog
			("W-AudioCommAdapter.txt", "onCancel");
		
	}

	@Override
	public void onSend(byte type) {
		Logger.shareInstance().writeLog
			("W-AudioCommAdapter.txt", "onSend type = " + type);
	}

}
