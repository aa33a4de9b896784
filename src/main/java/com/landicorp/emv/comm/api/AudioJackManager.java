/*
 * Drives a device attached through the wired headset jack via a CCommController, turning its
 * asynchronous events into a small exchange state machine and delivering results to a
 * CommunicationCallBack on a dedicated handler thread. openDevice opens the controller (up to
 * three attempts), starts the callback thread and performs a parameter handshake that blocks in
 * waitfor until onParameter or onError calls signalfor or the timeout passes. exchangeData and
 * cancelExchange send a frame, move the state and arm a one-shot timer, while controller events
 * (onSend, onMessage, onData, onCancel, onError) advance the state and post callbacks. Public
 * methods lock the instance and then lock, controller events take only lock, and lock.wait
 * releases it so those events can run while an open or close waits. Calibration events from the
 * AudioCommAdapter go to a separate CalibrateParamCallback.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.adapter.AudioCommAdapter;
import com.landicorp.robert.comm.adapter.CommAdapter;
import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.ICommDebug;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioJackManager
  extends CommunicationManagerBase
  implements CommAdapter.ICommAdapterListener<AudioCommParam>, CCommController.ICommControllerListener
{
  /**
   * Codes delivered through CommunicationCallBack.onError or returned by the public methods;
   * several share a value (-1, -2 and -3 each appear three times), so a code's meaning depends on
   * which method produced it.
   */
  public static final int ERROR_AUDIOJACK_AUDIOFOCUSLOSS = 15;
  public static final int ERROR_AUDIOJACK_BE_CANCELING = -3;
  public static final int ERROR_AUDIOJACK_BYTE_FORMAT_ERROR = 6;
  public static final int ERROR_AUDIOJACK_CANCEL_FAIL = 13;
  public static final int ERROR_AUDIOJACK_CANCEL_NOT_NEED = -1;
  public static final int ERROR_AUDIOJACK_CANCEL_SUCCESS = 12;
  public static final int ERROR_AUDIOJACK_DECODE_WAVE_FAIL = 3;
  public static final int ERROR_AUDIOJACK_DEVICE_NOT_OPEN = -2;
  public static final int ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE = -1;
  public static final int ERROR_AUDIOJACK_EXCHANGE_STATE_ERROR = 11;
  public static final int ERROR_AUDIOJACK_FRAME_FORMAT_ERROR = 7;
  public static final int ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL = -2;
  public static final int ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL = -1;
  public static final int ERROR_AUDIOJACK_MEMORY_NOT_ENOUGH = 4;
  public static final int ERROR_AUDIOJACK_NODEVICEDETECT = 14;
  public static final int ERROR_AUDIOJACK_NO_DEVICE_DETECTED = -4;
  public static final int ERROR_AUDIOJACK_READ_DATA_ERROR = 10;
  public static final int ERROR_AUDIOJACK_SHAKE_FAIL = -3;
  public static final int ERROR_AUDIOJACK_SUCCESS = 0;
  public static final int ERROR_AUDIOJACK_TIMEOUT = 5;
  public static final int ERROR_AUDIOJACK_UNKNOW_ERROR = 8;
  public static final int ERROR_AUDIOJACK_WRITE_DATA_ERROR = 9;
  public static final String STR_CANCEL_FAILURE = "Cancel exchange failure.";
  public static final String STR_CANCEL_SUCCESS = "Cancel exchange success.";
  /**
   * Process-wide instance created lazily by getInstance(Context); the no-argument getInstance only
   * reads it and returns null until that has happened.
   */
  private static AudioJackManager sharedInstance = null;
  /**
   * The callback thread and its handler exist only between a successful controller open in
   * openDevice and the next closeResource; every post first checks the handler for null because
   * events can arrive outside that window.
   */
  private CallBackHandler callBackHandler = null;
  private HandlerThread callBackThread = null;
  private CalibrateParamCallback calibrateCallback = null;
  protected CCommController mCommController = null;
  protected Context mContext = null;
  private CommunicationCallBack callBack = null;
  /**
   * True while a thread is blocked in waitfor; signalfor clears it, and onParameter and onShutdown
   * act only while it is set.
   */
  private boolean signalPending = false;
  /**
   * Guards deviceOpened, state, the timer and the buffered lists, and is also the monitor used by
   * waitfor and signalfor.
   */
  private Object lock = new Object();
  private boolean deviceOpened = false;
  private Timer exchangeTimer = null;
  protected AudioCommAdapter mAudioCommAdapter = null;
  /**
   * Progress messages and received data that arrive while still in STATE_SENDING are parked here
   * by onMessage and onData and released by onSend once the send is acknowledged; exchangeData
   * clears both before each new send.
   */
  private List<byte[]> messageList = new ArrayList<>();
  private List<byte[]> dataList = new ArrayList<>();
  /**
   * Overwritten by every successful openDevice; in MODE_DUPLEX the event handlers accept data in
   * any state except closing and closed, while MODE_MASTERSLAVE requires the matching exchange
   * state.
   */
  private CommunicationMode communicationMode = CommunicationMode.MODE_DUPLEX;
  private ExchangeState state = ExchangeState.STATE_CLOSED;

  protected AudioJackManager(Context paramContext)
  {
    this.mContext = paramContext;
    // Registering this as adapter listener routes calibration events to onComplete, onInformation
    // and onProgress below.
    this.mCommController = new CCommControllerEx();
    mAudioCommAdapter = new AudioCommAdapter(mCommController, mContext);
    mAudioCommAdapter.registerAdapterListener(this);
  }

  /**
   * Runs the open handshake: asks the controller to send its parameters and blocks up to millis
   * for onParameter to set deviceOpened; returns 0 and enters STATE_IDLE on success, otherwise
   * tears everything down and returns -3 (the value of ERROR_AUDIOJACK_SHAKE_FAIL).
   */
  private int launchDevice(long millis)
  {
    synchronized (this.lock)
    {
      Logger.shareInstance().writeLog("I-AudioJackManger.txt", "launchDevice : start...");
      // Cleared first so only a reply to this request can mark the device open.
      this.deviceOpened = false;
      if (this.mCommController.SendParameter() == 0)
      {
        // onParameter only accepts the reply while the state is STATE_OPENING, so the state must
        // be set before waiting.
        state = ExchangeState.STATE_OPENING;
        // waitfor releases lock while waiting, letting onParameter or onError run on the
        // controller's thread; an onError during opening also wakes this wait, leaving
        // deviceOpened false.
        if (waitfor(millis) == false)
        {
          Logger.shareInstance().writeLog("I-AudioJackManger.txt", "openDevice waitfor timeout...");
        }
        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "launchDevice : end...");
        if (deviceOpened)
        {
          state = ExchangeState.STATE_IDLE;
          return 0;
        }
        closeResource();
        return -3;
      }
      closeResource();
      return -3;
    }
  }

  public static AudioJackManager getInstance()
  {
    synchronized (AudioJackManager.class)
    {
      if (sharedInstance == null) {
        return null;
      }
      return sharedInstance;
    }
  }

  /**
   * A null context returns null only while no instance exists; once created, the stored instance
   * is returned whatever context is passed.
   */
  public static AudioJackManager getInstance(Context paramContext)
  {
    synchronized (AudioJackManager.class)
    {
      if (sharedInstance == null)
      {
        if (paramContext != null)
        {
          AudioJackManager manager = new AudioJackManager(paramContext);
          sharedInstance = manager;
          return manager;
        }
        return null;
      }
      return sharedInstance;
    }
  }

  public static String getLibVersion()
  {
    return "2.2.28.0229";
  }

  @Override
  public void breakOpenProcess() {}

  @Override
  public boolean calibrateCommParameter(String paramString, CalibrateParamCallback paramCalibrateParamCallback)
  {
    // The callback is stored before startAdapt so adapter events raised during startup already
    // find it; a null callback returns false without starting calibration.
    synchronized (this)
    {
      if (paramCalibrateParamCallback != null)
      {
        this.calibrateCallback = paramCalibrateParamCallback;
        return this.mAudioCommAdapter.startAdapt();
      }
      return false;
    }
  }

  @Override
  public void cancelDownload() {}

  @Override
  public int cancelExchange()
  {
    // Returns 0 once the cancel frame is sent; the outcome arrives later as onError with code 12
    // from onCancel, or code 13 from the 8000 ms timer if no cancel reply comes in master-slave
    // mode.
    synchronized (this)
    {
      synchronized (this.lock)
      {
        if (!this.mCommController.isOpened() || !this.deviceOpened) {
          return -2;
        }
        if (!isWiredHeadsetOn()) {
          return -4;
        }
        // In master-slave mode a second cancel while one is still pending is rejected with -3;
        // duplex mode allows repeated cancels.
        if ((CommunicationMode.MODE_DUPLEX != this.communicationMode) && (ExchangeState.STATE_CANCELING == this.state)) {
          return -3;
        }
        // Drops any exchange timeout so it cannot report a timeout for the exchange being
        // cancelled.
        cancelExchangeTimer();
        if (this.mCommController.SendCancel() != 0)
        {
          Logger.shareInstance().writeLog("I-AudioJackManger.txt", "SendCancel Fail...");
          return -2;
        }
        state = ExchangeState.STATE_CANCELING;
        launchExchangeTimer(new TimerTask()
        {
          @Override
          public final void run()
          {
            synchronized (AudioJackManager.this.lock)
            {
              // The timer only reports failure if no onCancel or onError has moved the state on in
              // the meantime; in duplex mode it does nothing.
              if ((CommunicationMode.MODE_DUPLEX != communicationMode) && (ExchangeState.STATE_CANCELING == state))
              {
                mCommController.flushSending();
                state = ExchangeState.STATE_IDLE;
                if ((callBack != null) && (callBackHandler != null))
                {
                  callBackHandler.PostMessageForError(13, "Cancel exchange failure.", callBack);
                }
              }
            }
          }
        }, 8000L);
        return 0;
      }
    }
  }
  
  /**
   * Also called from inside lock-holding methods; the lock is reentrant for the same thread so
   * nesting is allowed.
   */
  protected void cancelExchangeTimer()
  {
    synchronized (lock)
    {
      if (exchangeTimer != null)
      {
        exchangeTimer.cancel();
        exchangeTimer = null;
      }
    }
  }
  
  public void closeAudioResource()
  {
    synchronized (this)
    {
      closeResource();
    }
  }
  
  @Override
  public void closeDevice()
  {
    synchronized (this)
    {
      synchronized (this.lock)
      {
        // The shutdown frame is only sent while the handshake has succeeded and the plug is still
        // present; otherwise the method goes straight to local cleanup.
        if ((this.mCommController.isOpened()) && (this.deviceOpened))
        {
          cancelExchangeTimer();
          if (isWiredHeadsetOn())
          {
            // Set before sending so onShutdown recognises the reply; if SendShutDown fails there
            // is no wait at all.
            state = ExchangeState.STATE_CLOSING;
            // Waits up to 12000 ms for onShutdown or onError to signal; either way closeResource
            // runs afterwards.
            if ((this.mCommController.SendShutDown() == 0) && (waitfor(12000L) == false))
            {
              Logger.shareInstance().writeLog("I-AudioJackManger.txt", "closeDevice waitfor timeout...");
            }
          }
        }
        closeResource();
      }
    }
  }
  
  @Override
  public void closeResource()
  {
    synchronized (this)
    {
      // Closes the controller before taking lock, then resets state to STATE_CLOSED and stops the
      // callback thread; messages still queued on that thread are dropped by quit.
      this.mCommController.Close();
      cancelExchangeTimer();
      synchronized (this.lock)
      {
        this.deviceOpened = false;
        this.state = ExchangeState.STATE_CLOSED;
        if (this.callBackThread != null)
        {
          this.callBackThread.quit();
          // Avoid joining the callback thread from itself
          if (this.callBackThread.getId() != Thread.currentThread().getId())
          {
            try
            {
              // Waits at most 10000 ms for the callback thread to finish its current callback
              // before the references are dropped.
              this.callBackThread.join(10000L);
            }
            catch (InterruptedException localInterruptedException)
            {
              localInterruptedException.printStackTrace();
            }
          }
          this.callBackThread = null;
          this.callBackHandler = null;
        }
      }
    }
  }
  
  @Override
  public void downLoad(String paramString, DownloadCallback paramDownloadCallback) {}
  
  @Override
  public int exchangeData(List<Byte> paramList, long paramLong)
  {
    synchronized (this)
    {
      // Reuses whatever callback was last given to openDevice, setCallBack or a previous
      // exchangeData.
      return exchangeData(paramList, paramLong, this.callBack);
    }
  }
  
  @Override
  public int exchangeData(List<Byte> paramList, long paramLong, CommunicationCallBack paramCommunicationCallBack)
  {
    // Returns 0 once the frame is handed to the controller; the reply arrives asynchronously
    // through onSendOK, onProgress, onReceive, onTimeout or onError on the callback thread.
    synchronized (this)
    {
      synchronized (this.lock)
      {
        if (!this.mCommController.isOpened() || !this.deviceOpened) {
          return -2;
        }
        if (!isWiredHeadsetOn()) {
          return -4;
        }
        // Master-slave mode allows one exchange at a time and returns -1 unless idle; duplex mode
        // skips this check so a new send may start at any time.
        if ((ExchangeState.STATE_IDLE != this.state) && (CommunicationMode.MODE_DUPLEX != this.communicationMode)) {
          return -1;
        }
        this.callBack = paramCommunicationCallBack;
        cancelExchangeTimer();
        // Stale buffered data from an earlier exchange must not be delivered as the reply to this
        // one.
        this.dataList.clear();
        messageList.clear();
        if (this.mCommController.SendData(StringUtil.ByteList2byteArray(paramList)) != 0)
        {
          Logger.shareInstance().writeLog("I-AudioJackManger.txt", "SendData Fail...");
          return -2;
        }
        // From here onSend moves to STATE_RECVING and onData back to STATE_IDLE, cancelling this
        // timer.
        this.state = ExchangeState.STATE_SENDING;
        launchExchangeTimer(new TimerTask()
        {
          @Override
          public final void run()
          {
            synchronized (AudioJackManager.this.lock)
            {
              // A timeout is reported only in master-slave mode and only if the exchange has not
              // finished; in duplex mode the timer fires without effect.
              if (((ExchangeState.STATE_RECVING == state) || (ExchangeState.STATE_SENDING == state)) && (CommunicationMode.MODE_MASTERSLAVE == communicationMode))
              {
                mCommController.flushSending();
                state = ExchangeState.STATE_IDLE;
                if ((callBack != null) && (callBackHandler != null))
                {
                  callBackHandler.PostMessageForTimeout(callBack);
                }
              }
            }
          }
        }, paramLong);
        return 0;
      }
    }
  }
  
  @Override
  public ArrayList<DeviceInfo> getBondedDevices()
  {
    return null;
  }
  
  @Override
  public CommunicationCallBack getCallBack()
  {
    return this.callBack;
  }
  
  @Override
  public int getCommunicationMode()
  {
    // Maps the mode to an int: 1 for MODE_DUPLEX, 0 for MODE_MASTERSLAVE.
    if (this.communicationMode == CommunicationMode.MODE_DUPLEX)
    {
      return 1;
    }
    return 0;
  }
  
  public ICommDebug getDebugCtrl()
  {
    synchronized (this)
    {
      return Logger.shareInstance();
    }
  }
  
  @Override
  public DeviceCommunicationChannel getDeviceCommunicationChannel()
  {
    return DeviceCommunicationChannel.AUDIOJACK;
  }
  
  @Override
  public boolean isConnected()
  {
    synchronized (this)
    {
      // Connected means the controller is open, the parameter handshake succeeded and a wired
      // headset is currently reported by the AudioManager.
      synchronized (this.lock)
      {
        if (!this.mCommController.isOpened() || !this.deviceOpened) {
          return false;
        }
        return isWiredHeadsetOn();
      }
    }
  }
  
  protected boolean isWiredHeadsetOn()
  {
    if (mContext != null) {
      // "audio" is the value of Context.AUDIO_SERVICE, so this asks the platform AudioManager
      // whether a wired headset is plugged in.
      return ((AudioManager)this.mContext.getSystemService("audio")).isWiredHeadsetOn();
    }
    return false;
  }
  
  /**
   * Each call replaces any pending timer, so at most one exchange or cancel timeout is live at
   * once; a null task or a non-positive delay schedules nothing.
   */
  protected void launchExchangeTimer(TimerTask paramTimerTask, long paramLong)
  {
    synchronized (this.lock)
    {
      if (paramTimerTask != null)
      {
        if (paramLong > 0L)
        {
          if (this.exchangeTimer != null) {
            this.exchangeTimer.cancel();
          }
          // A daemon Timer, so a pending timeout does not keep the process alive.
          this.exchangeTimer = new Timer("Robert.AudioJackManager.Exchange.Timer", true);
          this.exchangeTimer.schedule(paramTimerTask, paramLong);
        }
      }
    }
  }
  
  @Override
  public void newDownload(String paramString, DownloadCallback paramDownloadCallback) {}
  
  @Override
  public void onCancel(byte[] paramArrayOfByte)
  {
    synchronized (this.lock)
    {
      if (!this.deviceOpened) {
        return;
      }
      // A cancel reply is accepted while a cancel is pending, or in duplex mode in any open state;
      // it ends the exchange and reports code 12 through onError.
      if ((ExchangeState.STATE_CANCELING == this.state) || ((CommunicationMode.MODE_DUPLEX == this.communicationMode) && (ExchangeState.STATE_CLOSING != this.state) && (ExchangeState.STATE_CLOSED != this.state)))
      {
        cancelExchangeTimer();
        this.state = ExchangeState.STATE_IDLE;
        if (this.callBack != null)
        {
          Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onCancel : onError cancel success.");
          if (this.callBackHandler != null) {
            this.callBackHandler.PostMessageForError(12, "Cancel exchange success.", this.callBack);
          }
        }
      }
    }
  }
  
  @Override
  public void onComplete(int paramInt, AudioCommParam paramAudioCommParam)
  {
    synchronized (this)
    {
      if (this.calibrateCallback != null) {
        // Wraps the adapter's result as an audio-jack CommParameter so it can later be passed to
        // openDevice.
        this.calibrateCallback.onComplete(paramInt, new CommParameter(paramAudioCommParam, CommParameter.CommParamType.TYPE_AUDIOJACK));
      }
    }
  }
  
  @Override
  public void onData(byte[] paramArrayOfByte)
  {
    synchronized (this.lock)
    {
      if (!this.deviceOpened) {
        return;
      }
      // This branch finishes an exchange: in master-slave mode only after onSend has moved the
      // state to STATE_RECVING, in duplex mode in any open state.
      if ((ExchangeState.STATE_RECVING == this.state) || ((CommunicationMode.MODE_DUPLEX == this.communicationMode) && (ExchangeState.STATE_CLOSING != this.state) && (ExchangeState.STATE_CLOSED != this.state)))
      {
        cancelExchangeTimer();
        this.state = ExchangeState.STATE_IDLE;
        if (this.callBack != null)
        {
          Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onData : onReceive = " + paramArrayOfByte.length);
          if (this.callBackHandler != null) {
            this.callBackHandler.PostMessageForReceive(paramArrayOfByte, this.callBack);
          }
        }
      }
      else if (ExchangeState.STATE_SENDING == this.state)
      {
        // Data arrived before the send was acknowledged; keep it for onSend
        this.dataList.clear();
        // Only the newest early frame is kept, because the list is cleared before each add.
        this.dataList.add(paramArrayOfByte);
        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onData : sending but recv data,then add to dataList");
      }
    }
  }
  
  @Override
  public void onDevicePlugged() {}
  
  @Override
  public void onDeviceUnplugged() {}
  
  @Override
  public void onError(int paramInt, String paramString)
  {
    // Controller errors end the current exchange and also wake any thread blocked in waitfor,
    // which is how a failed open or close stops waiting early.
    synchronized (this.lock)
    {
      // Map the controller error code to an ERROR_AUDIOJACK_* code
      int i = 8;
      // Example: controller code -2 becomes 5 (ERROR_AUDIOJACK_TIMEOUT), -10 becomes 14
      // (ERROR_AUDIOJACK_NODEVICEDETECT), and any unlisted code stays 8
      // (ERROR_AUDIOJACK_UNKNOW_ERROR).
      switch (paramInt)
      {
      case -11:
        // Code -11 is ignored entirely: no callback and no signalfor.
        return;
      case -10:
        i = 14;
        break;
      case -9:
        i = 15;
        break;
      case -6:
        i = -1;
        break;
      case -5:
        i = -2;
        break;
      case -4:
        i = 10;
        break;
      case -3:
      case -1:
        i = 9;
        break;
      case -2:
        i = 5;
        break;
      default:
        break;
      }
      if (this.deviceOpened)
      {
        // Code 14 marks the device closed, so later exchangeData and cancelExchange calls return
        // -2 and further controller events are ignored.
        if (i == 14) {
          this.deviceOpened = false;
        }
        // An error is reported to the callback only while an exchange or a master-slave cancel is
        // in progress, or in duplex mode in any open state; during opening deviceOpened is false,
        // so nothing is posted.
        if ((ExchangeState.STATE_RECVING == this.state) || (ExchangeState.STATE_SENDING == this.state) || ((ExchangeState.STATE_CANCELING == this.state) && (CommunicationMode.MODE_MASTERSLAVE == this.communicationMode)) || ((CommunicationMode.MODE_DUPLEX == this.communicationMode) && (ExchangeState.STATE_CLOSING != this.state) && (ExchangeState.STATE_CLOSED != this.state)))
        {
          cancelExchangeTimer();
          this.state = ExchangeState.STATE_IDLE;
          if (this.callBack != null)
          {
            Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onError : onError [" + i + "] " + paramString);
            if (this.callBackHandler != null) {
              this.callBackHandler.PostMessageForError(i, paramString, this.callBack);
            }
          }
        }
      }
      signalfor();
    }
  }
  
  @Override
  public void onInformation(String paramString, AudioCommParam paramAudioCommParam)
  {
    synchronized (this)
    {
      if (this.calibrateCallback != null) {
        this.calibrateCallback.onInformation(paramString);
      }
    }
  }
  
  @Override
  public void onMessage(byte[] paramArrayOfByte)
  {
    synchronized (this.lock)
    {
      if (!this.deviceOpened) {
        return;
      }
      // Progress frames are passed through immediately once the send is acknowledged, without
      // changing the state or the timer.
      if ((ExchangeState.STATE_RECVING == this.state) || ((CommunicationMode.MODE_DUPLEX == this.communicationMode) && (ExchangeState.STATE_CLOSING != this.state) && (ExchangeState.STATE_CLOSED != this.state)))
      {
        if ((this.callBack != null) && (this.callBackHandler != null)) {
          this.callBackHandler.PostMessageForProgress(paramArrayOfByte, this.callBack);
        }
      }
      else if (ExchangeState.STATE_SENDING == this.state)
      {
        // Unlike dataList, every progress frame received while sending is kept, in arrival order.
        this.messageList.add(paramArrayOfByte);
        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onData : sending but recv message,then add to messageList = " + this.messageList.size());
      }
    }
  }
  
  @Override
  public void onParameter(byte[] paramArrayOfByte)
  {
    synchronized (this.lock)
    {
      // Only a reply that arrives while launchDevice is waiting in STATE_OPENING counts; a late
      // reply after a timeout is ignored because signalPending is then false.
      if (this.signalPending && ExchangeState.STATE_OPENING == this.state)
      {
        cancelExchangeTimer();
        this.deviceOpened = true;
        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onParameter : open success");
        signalfor();
      }
    }
  }

  @Override
  public void onProgress(double paramDouble)
  {
    synchronized (this)
    {
      if (this.calibrateCallback != null) {
        this.calibrateCallback.onProgress(paramDouble);
      }
    }
  }

  @Override
  public void onSend(byte paramByte)
  {
    synchronized (this.lock)
    {
      if (!this.deviceOpened) {
        return;
      }
      // Only a send report carrying the byte value 68 advances the exchange; any other value is
      // ignored.
      if (paramByte != 68) {
        return;
      }
      // Proceeds only in STATE_SENDING, or in duplex mode in any open state.
      if ((ExchangeState.STATE_SENDING != this.state) && ((CommunicationMode.MODE_DUPLEX != this.communicationMode) || (ExchangeState.STATE_CLOSING == this.state) || (ExchangeState.STATE_CLOSED == this.state))) {
        return;
      }
      // The state changes even when no callback is set, so a later onData still completes the
      // exchange.
      this.state = ExchangeState.STATE_RECVING;
      if (this.callBack == null) {
        return;
      }
      Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onSend : onSendOK");
      if (this.callBackHandler != null) {
        this.callBackHandler.PostMessageForSendOK(this.callBack);
      }
      // Deliver messages that arrived while sending
      if (this.messageList.size() > 0)
      {
        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onSend : onProgress = " + this.messageList.size());
        if (this.callBackHandler != null) {
          for (int i = 0; i < this.messageList.size(); i++)
          {
            this.callBackHandler.PostMessageForProgress(this.messageList.get(i), this.callBack);
          }
        }
        this.messageList.clear();
      }
      // Deliver data that arrived while sending
      if (this.dataList.size() > 0)
      {
        cancelExchangeTimer();
        this.state = ExchangeState.STATE_IDLE;
        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onSend : onReceive = " + this.dataList.size());
        if (this.callBackHandler != null)
        {
          // Example: if frames A and then B arrived during sending, onData cleared the list before
          // adding B, so only B is posted here as the reply.
          this.callBackHandler.PostMessageForReceive(this.dataList.get(-1 + this.dataList.size()), this.callBack);
        }
        this.dataList.clear();
      }
    }
  }

  @Override
  public void onShutdown(byte[] paramArrayOfByte)
  {
    synchronized (this.lock)
    {
      // Mirrors onParameter for the close handshake started by closeDevice.
      if (this.signalPending && ExchangeState.STATE_CLOSING == this.state)
      {
        cancelExchangeTimer();
        this.state = ExchangeState.STATE_CLOSED;
        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onShutdown : close success");
        signalfor();
      }
    }
  }
  
  protected int openAJDevice(AudioCommParam paramAudioCommParam, Context paramContext, CCommController.ICommControllerListener paramICommControllerListener)
  {
    // Passes this manager as the controller listener, so onData, onSend, onError and the other
    // controller events arrive at this class.
    return this.mCommController.Open(paramAudioCommParam, paramContext, paramICommControllerListener, CCommController.CommProject.PRJ_COMM_F2F);
  }
  
  @Override
  public int openDevice(String paramString)
  {
    synchronized (this)
    {
      // Defaults chain down to master-slave mode, no callback and a 12000 ms handshake timeout.
      return openDevice(paramString, (CommParameter) null);
    }
  }
  
  @Override
  public int openDevice(String paramString, CommParameter paramCommParameter)
  {
    synchronized (this)
    {
      return openDevice(paramString, paramCommParameter, null, CommunicationMode.MODE_MASTERSLAVE);
    }
  }
  
  @Override
  public int openDevice(String paramString, CommParameter paramCommParameter, CommunicationCallBack paramCommunicationCallBack, CommunicationMode paramCommunicationMode)
  {
    synchronized (this)
    {
      return openDevice(paramString, paramCommParameter, paramCommunicationCallBack, paramCommunicationMode, 12000L);
    }
  }
  
  public int openDevice(String paramString, CommParameter paramCommParameter, CommunicationCallBack paramCommunicationCallBack, CommunicationMode paramCommunicationMode, long paramLong)
  {
    synchronized (this)
    {
      Logger.shareInstance().writeLog("I-AudioJackManger.txt", "openDevice : enter...");
      // Reopening always starts from STATE_CLOSED with any previous callback thread stopped.
      closeResource();
      Logger.shareInstance().writeLog("I-AudioJackManger.txt", "openDevice : closeResource ok...");
      if (!isWiredHeadsetOn()) {
        return -4;
      }
      AudioCommParam localAudioCommParam = null;
      if (paramCommParameter != null) {
        localAudioCommParam = paramCommParameter.getAudioCommParam();
      }
      int result = -2;
      // Up to three attempts: -6 and -5 close resources and retry, any other failure returns -2 at
      // once. Example: -5 then 0 leaves result 0 and continues; three -6 results return -1.
      for (int attempt = 0; attempt < 3; attempt++)
      {
        int openResult = openAJDevice(localAudioCommParam, this.mContext, this);
        result = 0;
        if (openResult == 0) {
          break;
        }
        switch (openResult)
        {
        case -6: 
          closeResource();
          result = -1;
          break;
        case -5: 
          closeResource();
          result = -2;
          break;
        default: 
          closeResource();
          return -2;
        }
      }
      if (result != 0) {
        return result;
      }
      Logger.shareInstance().writeLog("I-AudioJackManger.txt", "openDevice : open Controller ok...");
      synchronized (this.lock)
      {
        this.callBack = paramCommunicationCallBack;
        this.communicationMode = paramCommunicationMode;
        cancelExchangeTimer();
        // A fresh handler thread per open is needed because closeResource quits the previous one.
        this.callBackThread = new HandlerThread("Robert.AudioJackManager.CallBackThread");
        this.callBackThread.start();
        this.callBackHandler = new CallBackHandler(this.callBackThread.getLooper());
        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "openDevice : ready launchDevice...");
        // Still holds lock here; launchDevice waits on the same monitor, which releases it for the
        // controller's events.
        return launchDevice(paramLong);
      }
    }
  }
  
  @Override
  public int openDevice(String paramString, CommunicationCallBack paramCommunicationCallBack)
  {
    synchronized (this)
    {
      // This overload defaults to duplex mode, unlike openDevice(String) which defaults to
      // master-slave.
      return openDevice(paramString, null, paramCommunicationCallBack, CommunicationMode.MODE_DUPLEX);
    }
  }
  
  @Override
  public int openDevice(String paramString, CommunicationCallBack paramCommunicationCallBack, CommunicationMode paramCommunicationMode)
  {
    synchronized (this)
    {
      return openDevice(paramString, null, paramCommunicationCallBack, paramCommunicationMode);
    }
  }
  
  @Override
  public int openDeviceWithSetpin(String paramString1, String paramString2, CommunicationCallBack paramCommunicationCallBack)
  {
    synchronized (this)
    {
      return 0;
    }
  }
  
  @Override
  public int openDeviceWithSetpin(String paramString1, String paramString2, CommunicationCallBack paramCommunicationCallBack, CommunicationMode paramCommunicationMode)
  {
    synchronized (this)
    {
      return 0;
    }
  }
  
  @Override
  public void setCallBack(CommunicationCallBack paramCommunicationCallBack)
  {
    // Affects only later posts; messages already queued keep the callback captured in their
    // CallBackParams.
    this.callBack = paramCommunicationCallBack;
  }
  
  protected void signalfor()
  {
    synchronized (this.lock)
    {
      this.signalPending = false;
      // notify wakes a single waiter; only one of launchDevice or closeDevice can be waiting at a
      // time because both run while holding the instance monitor.
      this.lock.notify();
    }
  }
  
  @Override
  public void stopCalibrate()
  {
    synchronized (this)
    {
      this.mAudioCommAdapter.stopAdapt();
    }
  }
  
  /** Waits until signalfor() is called; returns false when the timeout elapses first. */
  protected boolean waitfor(long paramLong)
  {
    synchronized (this.lock)
    {
      // Set before waiting so a signalfor during the wait can be told apart from a spurious
      // wakeup.
      this.signalPending = true;
      long l = System.currentTimeMillis();
      do
      {
        try
        {
          this.lock.wait(paramLong);
          // continue jumps to the loop test: if signalfor cleared signalPending, return true;
          // otherwise wait again, with elapsed time measured from the original start.
          if (System.currentTimeMillis() - l < paramLong) {
            continue;
          }
          // Example: with paramLong 12000, a wait that ends 12000 ms or more after the start
          // returns false even if the signal also arrived.
          this.signalPending = false;
          return false;
        }
        catch (InterruptedException localInterruptedException)
        {
          localInterruptedException.printStackTrace();
        }
      } while (this.signalPending);
      return true;
    }
  }
  
  /**
   * Lifecycle: CLOSED, OPENING during the handshake, IDLE when ready, SENDING until onSend,
   * RECVING until onData, CANCELING until onCancel, CLOSING until onShutdown.
   */
  private static enum ExchangeState
  {
    STATE_CLOSED,  STATE_OPENING,  STATE_IDLE,  STATE_SENDING,  STATE_RECVING,  STATE_CANCELING,  STATE_CLOSING;
    
    private ExchangeState() {}
  }
  
  /**
   * Runs every CommunicationCallBack call on the manager's callback thread, so client code never
   * runs on the controller's thread or while lock is held.
   */
  protected class CallBackHandler
    extends Handler
  {
    public static final int CALLBACK_ON_ERROR = 5;
    public static final int CALLBACK_ON_PROGRESS = 2;
    public static final int CALLBACK_ON_RECEIVE = 3;
    public static final int CALLBACK_ON_SENDOK = 1;
    public static final int CALLBACK_ON_TIMEOUT = 4;
    
    public CallBackHandler(Looper paramLooper)
    {
      super(paramLooper);
    }
    
    public void PostMessageForError(int paramInt, String paramString, CommunicationCallBack paramCommunicationCallBack)
    {
      // The callback is captured at post time, so a later setCallBack does not redirect this
      // message.
      CallBackParams localCallBackParams = new CallBackParams(paramCommunicationCallBack);
      localCallBackParams.code = paramInt;
      localCallBackParams.details = paramString;
      obtainMessage(5, localCallBackParams).sendToTarget();
    }
    
    public void PostMessageForProgress(byte[] paramArrayOfByte, CommunicationCallBack paramCommunicationCallBack)
    {
      CallBackParams localCallBackParams = new CallBackParams(paramCommunicationCallBack);
      localCallBackParams.data = paramArrayOfByte;
      obtainMessage(2, localCallBackParams).sendToTarget();
    }
    
    public void PostMessageForReceive(byte[] paramArrayOfByte, CommunicationCallBack paramCommunicationCallBack)
    {
      CallBackParams localCallBackParams = new CallBackParams(paramCommunicationCallBack);
      localCallBackParams.data = paramArrayOfByte;
      obtainMessage(3, localCallBackParams).sendToTarget();
    }
    
    public void PostMessageForSendOK(CommunicationCallBack paramCommunicationCallBack)
    {
      obtainMessage(1, new CallBackParams(paramCommunicationCallBack)).sendToTarget();
    }
    
    public void PostMessageForTimeout(CommunicationCallBack paramCommunicationCallBack)
    {
      obtainMessage(4, new CallBackParams(paramCommunicationCallBack)).sendToTarget();
    }
    
    /**
     * Carries the target callback and the payload of one posted message; only the fields the
     * message type needs are set.
     */
    public class CallBackParams
    {
      public CommunicationCallBack cb = null;
      public int code = 0;
      public byte[] data = null;
      public String details = null;
      
      public CallBackParams(CommunicationCallBack paramCommunicationCallBack)
      {
        this.cb = paramCommunicationCallBack;
      }
    }
    
    @Override
    public void handleMessage(Message paramMessage)
    {
      // Messages without CallBackParams or without a callback are dropped; the what value picks
      // the callback method, matching the CALLBACK_ON_* constants.
      super.handleMessage(paramMessage);
      CallBackParams localCallBackParams = (CallBackParams)paramMessage.obj;
      if (localCallBackParams == null) {
        return;
      }
      if (localCallBackParams.cb == null) {
        return;
      }
      switch (paramMessage.what)
      {
      case 1: 
        localCallBackParams.cb.onSendOK();
        return;
      case 2: 
        localCallBackParams.cb.onProgress(localCallBackParams.data);
        return;
      case 3: 
        localCallBackParams.cb.onReceive(localCallBackParams.data);
        return;
      case 4: 
        localCallBackParams.cb.onTimeout();
        return;
      case 5: 
        localCallBackParams.cb.onError(localCallBackParams.code, localCallBackParams.details);
        return;
      default: 
        return;
      }
    }
  }
}
