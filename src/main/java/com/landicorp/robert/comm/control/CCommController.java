/*
 * Runs a framed send-and-acknowledge exchange with a device that is detected through the
 * wired-headset state, moving bytes out through a play thread and in through a decode thread.
 * Public send calls queue a typed message on a send-thread Handler. That handler packs the payload
 * into frames, plays each one and waits on a shared notification queue for the reply or ACK that
 * the receive thread pushes after unpacking incoming frames. Results, incoming data and errors
 * reach the caller's listener only through a listen-thread Handler, while a routine handler on the
 * main looper turns audio-thread events into notifications or errors. Open must succeed before any
 * send, and Close stops the threads and restores the media volume saved at Open.
 */
package com.landicorp.robert.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.link.CRoutineHandler;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.IToolPack;
import com.landicorp.robert.comm.link.IToolPackContext;
import com.landicorp.robert.comm.link.IToolUnPack;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.link.SyncQueue;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.robert.comm.setting.CSettingFactory;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

/**
 * Every public entry point is synchronized on the instance, so Open, Close and the send calls
 * never interleave with each other; the worker threads they start still read the instance's fields
 * without that lock.
 */
public class CCommController
{
    /**
     * The controller calls these methods only from ListenHandler, so they all run on the listen
     * thread and only while the controller is open with a listener set.
     */
    public static interface ICommControllerListener
    {

        public abstract void onCancel(byte data[]);

        public abstract void onData(byte data[]);

        public abstract void onDevicePlugged();

        public abstract void onDeviceUnplugged();

        public abstract void onError(int code, String message);

        public abstract void onMessage(byte data[]);

        public abstract void onParameter(byte data[]);

        public abstract void onSend(byte type);

        public abstract void onShutdown(byte data[]);
    }


    /**
     * Send and init return several of these as bare literals (-7, -10, -8, -6, -5, -3000) rather
     * than by name, so changing a value here means changing those literals too.
     */
    public static final int ERROR_CTRL_AUDIORECORD_INIT = -5;
    public static final int ERROR_CTRL_AUDIORECORD_READ = -4;
    public static final int ERROR_CTRL_AUDIOTRACK_INIT = -6;
    public static final int ERROR_CTRL_AUDIOTRACK_WRITE = -3;
    public static final int ERROR_CTRL_ILLEGALARGUMENTS = -8;
    public static final int ERROR_CTRL_LOSSAUDIOFOCUS = -9;
    public static final int ERROR_CTRL_NODEVICEDETECTED = -10;
    public static final int ERROR_CTRL_SEND_DATA_FAIL = -1;
    public static final int ERROR_CTRL_SEND_DATA_TIMEOUT = -2;
    public static final int ERROR_CTRL_UNKNOWE = -3000;
    public static final int ERROR_CTRL_UNOPEN = -7;
    public static final int ERROR_CTRL_UNPACK = -11;
    public static final int ERROR_SUCCESS = 0;
    /**
     * release passes the literal 10000L to each join instead of this constant.
     */
    protected static final int SLEEP_TIME_JOIN_THREADEXIT = 10000;
    protected static final String STR_ERROR_AUDIORECORD_INIT = "Initial or start AudioRecord occur error.";
    protected static final String STR_ERROR_AUDIORECORD_READ = "AudioRecord record data fail.";
    protected static final String STR_ERROR_AUDIOTRACK_INIT = "Initial or start AudioTrack occur error.";
    protected static final String STR_ERROR_AUDIOTRACK_WRITE = "AudioTrack write data fail.";
    protected static final String STR_ERROR_LOSSAUDIOFOCUS = "Can't keep holding the AudioFocus.";
    protected static final String STR_ERROR_NODEVICEDETECTED = "No device detected.";
    protected static final String STR_ERROR_SEND_DEAL_ACK_ERROR = "Deal with ACK of sended sub data wrong.";
    protected static final String STR_ERROR_SEND_WAIT_ACK_TIIMEOUT = "Wait ack of sended sub data timeout.";
    protected static final String STR_ERROR_UNKNOW = "Unknow error.";
    protected static final String STR_ERROR_UNPACK = "Unpack data failure.";
    protected AudioManager mAudioManager;
    protected Context mContext;
    protected DecodeThread mDecodeThread;
    protected Handler mRoutiHandler;
    protected HandlerThread mSendThread;
    protected HandlerThread mListenThread;
    /**
     * This is the single channel through which the receive thread, the routine handler and the
     * flush and exit paths reach a send that is waiting for a reply; it is created once in the
     * constructor and reused across Close and Open.
     */
    protected SyncQueue<HandoutNotify> mHandoutNotifyQueue;
    protected PlayThread mPlayThread;
    protected Handler mListenHandler;
    protected CSetting mSetting;
    protected RecvThread mRecvThread;
    protected SendHandler mSendHandler;
    /**
     * This flag becomes true only after init returns 0, and ListenHandler drops every callback
     * while it is false.
     */
    protected boolean mHaveOpened;
    protected ICommControllerListener mListener;
    /**
     * This lock guards mListener between init and release, which write it, and the listen thread,
     * which reads it.
     */
    protected Object mListenerProtectLock;
    /**
     * This holds the stream-3 volume captured by init before any send raises it to the maximum;
     * release writes it back.
     */
    protected int mPreSysMediaVolume;

    /**
     * Sets stream 3 (AudioManager.STREAM_MUSIC) to vol, first directly and then by single steps if
     * the platform settled on a different level. For example, a target of 15 that lands at 12
     * gives diffVol 3 and dir +1, so the stream is raised three times.
     */
    private void setMediaStreamVolume(int vol)
    {
        if(mAudioManager == null)
            return;
        // When the stream is already at the target, nothing is touched, so repeated calls before
        // every play attempt cost only one query.
        if(vol == mAudioManager.getStreamVolume(3))
            return;
        mAudioManager.setStreamVolume(3, vol, 0);
        int curVol = mAudioManager.getStreamVolume(3);
        // setStreamVolume can leave the stream at another level, so the gap is closed with
        // adjustStreamVolume steps, where -1 lowers and 1 raises by one step each.
        if(curVol != vol)
        {
            int diffVol = Math.abs(curVol - vol);
            int dir = curVol >= vol ? -1 : 1;
            for(int i = 0; i < diffVol; i++)
                mAudioManager.adjustStreamVolume(3, dir, 0);

        }
        // A remaining mismatch is only logged; callers get no failure signal.
        if(mAudioManager.getStreamVolume(3) != vol)
            Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("setMediaStreamVolumn fail.")).append(vol).toString());
    }

    /**
     * Only the notification queue and the listener lock are built here, so they survive Close and
     * Open cycles; everything else stays null until init runs.
     */
    public CCommController()
    {
        mListener = null;
        mContext = null;
        mAudioManager = null;
        mListenHandler = null;
        mListenThread = null;
        mPlayThread = null;
        mDecodeThread = null;
        mSetting = null;
        mRoutiHandler = null;
        mHaveOpened = false;
        mSendThread = null;
        mSendHandler = null;
        mRecvThread = null;
        mHandoutNotifyQueue = new SyncQueue<HandoutNotify>();
        mListenerProtectLock = new Object();
        mPreSysMediaVolume = 0;
    }

    /**
     * Calling this while closed does nothing; when open, it tears down every thread through
     * release before clearing the flag.
     */
    public synchronized void Close()
    {
        if(mHaveOpened)
        {
            release();
            mHaveOpened = false;
        }
    }

    /**
     * Returns false while closed. When it returns true, each sub-frame may be replayed 3 more
     * times (4 plays in all) when retry is enabled, or played once with no resend when it is
     * disabled.
     */
    public synchronized boolean EnableRetry(boolean enable)
    {
        boolean flag;
        if(!mHaveOpened || mSendHandler == null)
        {
            flag = false;
        } else
        {
            mSendHandler.enableRetry(enable);
            flag = true;
        }
        return flag;
    }

    /**
     * Reports sending only while a send-type message is still queued on the send handler;
     * Handler.hasMessages does not see a message whose handleMessage is already running.
     */
    public synchronized CTRL_STATE GetCurrentState()
    {
        if(!mHaveOpened)
            return CTRL_STATE.STATE_CLOSE;
        byte abyTypes[] = CommPackage.COMMPACKTYPE;
        int nTypeCount = abyTypes.length;
        for(int j = 0; j < nTypeCount; j++)
        {
            byte byType = abyTypes[j];
            // Types 65 and 78 are skipped here, matching Send, which never queues them.
            if(byType != 65 && byType != 78 && mSendHandler.hasMessages(byType))
                return CTRL_STATE.STATE_SENDING;
        }
        return CTRL_STATE.STATE_IDLE;
    }

    /**
     * A null listener or context throws instead of returning a code. Reopening closes the old
     * session first, and a failed init releases the threads it had already started, so the
     * controller is never left half open.
     */
    public synchronized int Open(AudioCommParam param, Context cx, ICommControllerListener listener, CommProject project)
    {
        int j;
        if(listener == null || cx == null)
        {
            StringBuilder stringbuilder = new StringBuilder("CCommController : Open arguments are invalid ; listener=");
            stringbuilder.append(listener).append(" cx=").append(cx);
            throw new IllegalArgumentException(stringbuilder.toString());
        }
        if(mHaveOpened)
            Close();
        j = init(param, cx, listener, project);
        if(j == 0)
            mHaveOpened = true;
        else
        {
            release();
            mHaveOpened = false;
        }
        return j;
    }

    /**
     * Returns -7 when closed, -10 when no wired headset is reported, -8 for a type that is missing
     * from CommPackage.COMMPACKTYPE or is 65 or 78, and 0 once the message is queued. The actual
     * transmission and its outcome are reported later through the listener.
     */
    public synchronized int Send(byte nSndCommand, byte abyData[])
    {
        if(!mHaveOpened)
            return -7;
        boolean bDeviceExist = checkDeviceExist();
        if(!bDeviceExist)
            return -10;
        byte abyTypes[] = CommPackage.COMMPACKTYPE;
        int nTypeCount = abyTypes.length;
        for(int i = 0; i < nTypeCount; i++)
        {
            byte byType = abyTypes[i];
            // ACK and NAK frames are never sent through this queue
            if(byType == nSndCommand && byType != 65 && byType != 78)
            {
                // The copy lets the caller reuse its buffer right after Send returns, while the
                // send thread reads the data later.
                byte abySendData[];
                if(abyData == null)
                    abySendData = null;
                else
                    abySendData = (byte[])abyData.clone();
                // The command byte becomes msg.what, so SendHandler's switch and the
                // removeMessages and hasMessages calls elsewhere all key on the frame type.
                mSendHandler.obtainMessage(nSndCommand, abySendData).sendToTarget();
                return 0;
            }
        }
        return -8;
    }

    public synchronized int SendCancel()
    {
        // This goes through SendNow, so a cancel pre-empts whatever is queued or in flight.
        return SendNow((byte)67, null);
    }

    public synchronized int SendData(byte abyData[])
    {
        return SendNow((byte)68, abyData);
    }

    /**
     * flushSending drops queued sends and pushes REQ_EXIT, which makes a send that is waiting for
     * a reply return; the new request then starts on an empty queue.
     */
    public synchronized int SendNow(byte type, byte data[])
    {
        flushSending();
        return Send(type, data);
    }

    /**
     * Builds a 10-byte header followed by the device model name, capped at 64 bytes in total. For
     * example, a 7-byte model gives 17 bytes, while a 60-byte model gives nTotalLen 70, nOver 6,
     * and is cut to 54 bytes so the frame is exactly 64.
     */
    public synchronized int SendParameter()
    {
        byte abyModel[] = Build.MODEL.getBytes();
        int nModelLen = abyModel.length;
        int nTotalLen = nModelLen + 10;
        // the parameter frame is limited to 64 bytes, so the model name is cut
        if(nTotalLen > 64)
        {
            int nOver = nTotalLen - 64;
            nModelLen -= nOver;
            if(nModelLen < 0)
            {
                Logger.shareInstance().writeLog("I-CCommController.txt", "SendParameter model len is negative!");
                return -3000;
            }
            nTotalLen -= nOver;
        }
        byte abyParam[] = new byte[nTotalLen];
        abyParam[0] = 0;
        // Each 16-bit setting is stored high byte first; the shift binds tighter than the mask, so
        // a rate of 9600 (0x2580) is stored as 0x25 followed by 0x80.
        abyParam[1] = (byte)(0xff & mSetting.getPlayBaudRate() >> 8);
        abyParam[2] = (byte)(0xff & mSetting.getPlayBaudRate());
        abyParam[3] = (byte)(0xff & mSetting.getRecordBaudRate() >> 8);
        abyParam[4] = (byte)(0xff & mSetting.getRecordBaudRate());
        abyParam[5] = (byte)(0xff & mSetting.getDeviceOuputVoltage() >> 8);
        abyParam[6] = (byte)(0xff & mSetting.getDeviceOuputVoltage());
        abyParam[7] = 1;
        abyParam[8] = (byte)(0xff & mSetting.getFrameMaxLength() >> 8);
        abyParam[9] = (byte)(0xff & mSetting.getFrameMaxLength());
        // The model bytes come from String.getBytes with the platform default charset and fill
        // offsets 10 onward.
        System.arraycopy(abyModel, 0, abyParam, 10, nModelLen);
        return SendNow((byte)80, abyParam);
    }

    public synchronized int SendShutDown()
    {
        return SendNow((byte)83, null);
    }

    /**
     * Device presence is inferred only from AudioManager.isWiredHeadsetOn, and the result is false
     * before init has fetched the AudioManager.
     */
    protected boolean checkDeviceExist()
    {
        Logger.shareInstance().writeLog("I-CCommController.txt", "checkDeviceExist");
        if(mAudioManager != null)
            return mAudioManager.isWiredHeadsetOn();
        else
            return false;
    }

    /**
     * Removes every queued send-type message, then pushes REQ_EXIT so a send handler that is
     * blocked waiting for a reply abandons the current message. It does nothing while closed.
     */
    protected void flushForSend()
    {
        if(!mHaveOpened)
            return;
        byte abyTypes[] = CommPackage.COMMPACKTYPE;
        int i = abyTypes.length;
        int j = 0;
        do
        {
            if(j < i)
            {
                byte byType = abyTypes[j];
                if(byType != 65 && byType != 78 && mSendHandler != null)
                    mSendHandler.removeMessages(byType);
            } else
            {
                // The queue is created in the constructor, so this check never skips the push on a
                // constructed controller.
                if(mHandoutNotifyQueue != null)
                    mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_EXIT, -1, -1, null));
                return;
            }
            j++;
        } while(true);
    }

    public synchronized void flushSending()
    {
        flushForSend();
    }

    /**
     * Starts the listen, send, receive, play and decode threads in that order and returns 0, or -6
     * or -5 when playback or decoding cannot resume. Open releases everything after a nonzero
     * result, so this method does no cleanup of its own.
     */
    protected int init(AudioCommParam param, Context context, ICommControllerListener listener, CommProject project)
    {
        mContext = context;
        // "audio" is the value of Context.AUDIO_SERVICE.
        mAudioManager = (AudioManager)mContext.getSystemService("audio");
        // The volume is captured before anything changes it, because each play attempt later
        // raises stream 3 to its maximum.
        saveCurrentSysMediaVolumn();
        synchronized(mListenerProtectLock)
        {
            mListener = listener;
        }
        CSetting csetting;
        // PRJ_COMM_MH selects the MH settings; any other value, including null, falls back to F2F.
        if(CommProject.PRJ_COMM_MH == project)
            csetting = CSettingFactory.MHCreate(param);
        else
            csetting = CSettingFactory.F2FCreate(param);
        mSetting = csetting;
        // The routine handler runs on the main looper and is installed before the play and decode
        // threads are fetched and started, so their events reach it from the start.
        mRoutiHandler = new CCtrlRoutineHandler(Looper.getMainLooper());
        mSetting.setRoutineHandler(mRoutiHandler);
        mPlayThread = mSetting.getPlayThread();
        mDecodeThread = mSetting.getDecodeThread();
        // Daemon threads do not keep the process's JVM alive if Close is never called.
        mPlayThread.setDaemon(true);
        mDecodeThread.setDaemon(true);
        mListenThread = new HandlerThread("Robert.CCommController.ListenThread");
        mListenThread.setDaemon(true);
        mListenThread.start();
        mListenHandler = new ListenHandler(mListenThread.getLooper());
        mSendThread = new HandlerThread("Robert.CCommController.SendThread");
        mSendThread.setDaemon(true);
        mSendThread.start();
        mSendHandler = new SendHandler(mSendThread.getLooper());
        // A priority of -1 is one step more favourable than the default, which helps the send
        // thread keep pace with playback.
        android.os.Process.setThreadPriority(mSendThread.getThreadId(), -1);
        mRecvThread = new RecvThread();
        mRecvThread.setDaemon(true);
        mRecvThread.start();
        // The play thread is reset before it starts.
        mPlayThread.Reset();
        mPlayThread.start();
        mDecodeThread.start();
        // The play thread is checked before the decode thread, so a failure in both reports -6.
        if(!mPlayThread.ResumePlay())
            return -6;
        if(!mDecodeThread.ResumeDecode())
            return -5;
        return 0;
    }

    /**
     * Raises stream 3 to its maximum; SendHandler calls this before every play attempt, so a user
     * who lowers the volume mid-send is overridden on the next frame.
     */
    protected void initSysMediaVolumn()
    {
        if(mAudioManager == null)
            return;
        setMediaStreamVolume(mAudioManager.getStreamMaxVolume(3));
        Logger.shareInstance().writeLog("I-CCommController.txt", "initSysMediaVolumn complete.");
    }

    public synchronized boolean isDevicePresent()
    {
        Logger.shareInstance().writeLog("I-CCommController.txt", "isDevicePresent");
        boolean flag = checkDeviceExist();
        return flag;
    }

    public synchronized boolean isOpened()
    {
        boolean flag = mHaveOpened;
        return flag;
    }

    /**
     * Stops the threads in the order decode, send, receive, play and listen. Each join is bounded
     * by 10 seconds and an interrupt is only printed, so release always runs to the end even if a
     * thread refuses to stop.
     */
    protected void release()
    {
        if(mDecodeThread != null)
        {
            Logger.shareInstance().writeLog("I-CCommController.txt", "ready release decodeThread");
            mDecodeThread.Stop();
            try
            {
                mDecodeThread.join(10000L);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        if(mSendThread != null)
        {
            Logger.shareInstance().writeLog("I-CCommController.txt", "ready release sendThread");
            // Quitting the looper discards pending send messages, and Exit then stops the message
            // currently being handled.
            mSendHandler.getLooper().quit();
            mSendHandler.Exit();
            try
            {
                mSendThread.join(10000L);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        if(mRecvThread != null)
        {
            Logger.shareInstance().writeLog("I-CCommController.txt", "ready release recvThread");
            // Exit sets the flag and interrupts the thread so that a blocking read from the decode
            // queue can return.
            mRecvThread.Exit();
            try
            {
                mRecvThread.join(10000L);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        if(mPlayThread != null)
        {
            Logger.shareInstance().writeLog("I-CCommController.txt", "ready release playThread");
            // Queued audio is flushed before the thread is stopped.
            mPlayThread.Flush();
            mPlayThread.Stop();
            try
            {
                mPlayThread.join(10000L);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        if(mListenThread != null)
        {
            Logger.shareInstance().writeLog("I-CCommController.txt", "ready release listenThread");
            // Looper.quit ends the listen thread without processing pending messages, so callbacks
            // still queued at Close are lost; this thread is not joined.
            mListenThread.getLooper().quit();
        }
        mPlayThread = null;
        mDecodeThread = null;
        mSendHandler = null;
        mSendThread = null;
        mRecvThread = null;
        // The saved volume is restored after playback has stopped, so a late play attempt cannot
        // raise it again.
        restoreSysMediaVolumn();
        mContext = null;
        Logger.shareInstance().writeLog("I-CCommController.txt", "ready wait listenThread quit");
        // Clearing the listener under the lock makes any callback that reaches the listen thread
        // after this point return without calling out.
        synchronized(mListenerProtectLock)
        {
            mListener = null;
        }
        Logger.shareInstance().writeLog("I-CCommController.txt", "release complete.");
    }

    protected void restoreSysMediaVolumn()
    {
        if(mAudioManager == null)
            return;
        setMediaStreamVolume(mPreSysMediaVolume);
    }

    protected void saveCurrentSysMediaVolumn()
    {
        if(mAudioManager == null)
            return;
        mPreSysMediaVolume = mAudioManager.getStreamVolume(3);
    }


    /**
     * One notification from the receive side or the routine handler to a waiting send. It holds
     * the request kind, the frame type and number it concerns (-1 when unused), and any unpacked
     * payload.
     */
    protected class HandoutNotify
    {

        public static final int PARAM_INVALID = -1;
        public static final int REQ_EXIT = 3;
        public static final int REQ_READ_FAIL = 2;
        public static final int REQ_SUCC = 0;
        public static final int REQ_WRITE_FAIL = 1;
        private byte packData[];
        private int packNum;
        private int packType;
        private int request;

        public byte[] GetPackData()
        {
            return packData;
        }

        public int GetPackNum()
        {
            return packNum;
        }

        public int GetPackType()
        {
            return packType;
        }

        public int GetRequest()
        {
            return request;
        }

        /**
         * All four fields end up with the constructor arguments.
         */
        public HandoutNotify(int nRequest, int nPackType, int nPackNum, byte abyPackData[])
        {
            packNum = 0;
            packType = 0;
            request = 3;
            packData = null;
            request = nRequest;
            packType = nPackType;
            packNum = nPackNum;
            packData = abyPackData;
        }
    }


    /**
     * GetCurrentState reports one of these values: closed, sending while send messages are queued,
     * or idle.
     */
    public static enum CTRL_STATE {

        STATE_SENDING,
        STATE_IDLE,
        STATE_CLOSE

    };

    /**
     * This value picks which settings factory init uses.
     */
    public static enum CommProject {

        PRJ_COMM_F2F,
        PRJ_COMM_MH

    };
    /**
     * Handles events from the play and decode threads on the main looper. Msg.what carries the
     * event, msg.arg1 the frame type and msg.arg2 the frame number.
     */
    protected class CCtrlRoutineHandler extends CRoutineHandler
    {
		public CCtrlRoutineHandler(Looper looper)
        {
			super(looper);
		}

		@Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch(msg.what)
            {
            default:
                break;

            case 0:
                Logger.shareInstance().writeLog("I-CCommController.txt", "CCtrlRoutineHandler - EVENT_PLAY_WRITE_COMPLETE");
                // A completed write is only logged; success of a send is decided by replies from
                // the receive thread, not by this event.
                if(msg.arg1 != -1 && msg.arg1 != 65 && msg.arg1 != 78)
                    Logger.shareInstance().writeLog("I-CCommController.txt", "EVENT_PLAY_WRITE_COMPLETE - write ok but no send to listenHandler!");
                break;

            case -1: 
                Logger.shareInstance().writeLog("I-CCommController.txt", "CCtrlRoutineHandler - EVENT_PLAY_WRITE_FAIL");
                // A write failure tied to a frame type is forwarded to the waiting send, which
                // then reports ERROR_CTRL_AUDIOTRACK_WRITE and abandons the message.
                if(msg.arg1 != -1)
                {
                    mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_WRITE_FAIL, msg.arg1, msg.arg2, null));
                }
                break;

            case -2: 
                Logger.shareInstance().writeLog("I-CCommController.txt", "CCtrlRoutineHandler - EVENT_RECORD_INIT_FAIL:Initial or start AudioRecord occur error.");
                // An audio-record start failure goes straight to the listener as -5, since no send
                // is waiting for it.
                mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_AUDIORECORD_INIT, 0, "Initial or start AudioRecord occur error.").sendToTarget();
                break;

            case -4:
                Logger.shareInstance().writeLog("I-CCommController.txt", "CCtrlRoutineHandler - EVENT_PLAY_INIT_FAIL:Initial or start AudioTrack occur error.");
                mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_AUDIOTRACK_INIT, 0, "Initial or start AudioTrack occur error.").sendToTarget();
                break;
            }
        }
    }

    /**
     * Delivers every listener callback on the listen thread. Msg.what selects the callback,
     * msg.arg1 carries a type or error code, and msg.obj carries a byte array or an error string.
     */
    protected class ListenHandler extends Handler
    {

        public static final int LISTEN_CALLBACK_DEVICEPLUGGED = 7;
        public static final int LISTEN_CALLBACK_DEVICEUNPLUGGED = 8;
        public static final int LISTEN_CALLBACK_ONCANCEL = 3;
        public static final int LISTEN_CALLBACK_ONDATA = 2;
        public static final int LISTEN_CALLBACK_ONERROR = 6;
        public static final int LISTEN_CALLBACK_ONMESSAGE = 5;
        public static final int LISTEN_CALLBACK_ONPARAMETER = 1;
        public static final int LISTEN_CALLBACK_ONSEND = 0;
        public static final int LISTEN_CALLBACK_ONSHUTDOWN = 4;

        public ListenHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            ICommControllerListener listener;
            // The listener is copied under the lock and called outside it, so listener code never
            // runs while release is blocked on the lock.
            synchronized(mListenerProtectLock)
            {
                if(mListener == null || !mHaveOpened)
                    return;
                listener = mListener;
            }
            if(listener == null)
                return;
            switch(msg.what)
            {
            case LISTEN_CALLBACK_ONSEND:
                Logger.shareInstance().writeLog("I-CCommController.txt", "ListenCallback - onSend - ");
                listener.onSend((byte)msg.arg1);
                break;

            case LISTEN_CALLBACK_ONPARAMETER:
            {
                // A missing payload is delivered as an empty array, so listeners never receive
                // null data.
                byte abyData[] = msg.obj == null ? new byte[0] : (byte[])msg.obj;
                Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("ListenCallback - onParameter - ")).append(abyData.length).append(" ").append(abyData).toString());
                listener.onParameter(abyData);
                break;
            }

            case LISTEN_CALLBACK_ONDATA:
            {
                byte abyData[] = msg.obj == null ? new byte[0] : (byte[])msg.obj;
                Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("ListenCallback - onData - ")).append(abyData.length).append(" ").append(abyData).toString());
                listener.onData(abyData);
                break;
            }

            case LISTEN_CALLBACK_ONCANCEL:
            {
                byte abyData[] = msg.obj == null ? new byte[0] : (byte[])msg.obj;
                Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("ListenCallback - onCancel - ")).append(abyData.length).append(" ").append(abyData).toString());
                listener.onCancel(abyData);
                break;
            }

            case LISTEN_CALLBACK_ONSHUTDOWN:
            {
                byte abyData[] = msg.obj == null ? new byte[0] : (byte[])msg.obj;
                Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("ListenCallback - onShutDown - ")).append(abyData.length).append(" ").append(abyData).toString());
                listener.onShutdown(abyData);
                break;
            }

            case LISTEN_CALLBACK_ONMESSAGE:
            {
                byte abyData[] = msg.obj == null ? new byte[0] : (byte[])msg.obj;
                Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("ListenCallback - onMessage - ")).append(abyData.length).append(" ").append(abyData).toString());
                listener.onMessage(abyData);
                break;
            }

            case LISTEN_CALLBACK_ONERROR:
            {
                // A missing message text becomes "Unknow error.", so onError never receives a null
                // string.
                String strError = msg.obj == null ? "Unknow error." : (String)msg.obj;
                Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("ListenCallback - onError - ")).append(strError).toString());
                listener.onError(msg.arg1, strError);
                break;
            }

            case LISTEN_CALLBACK_DEVICEPLUGGED:
                Logger.shareInstance().writeLog("I-CCommController.txt", "ListenCallback - devicePlugged");
                listener.onDevicePlugged();
                break;

            case LISTEN_CALLBACK_DEVICEUNPLUGGED:
                Logger.shareInstance().writeLog("I-CCommController.txt", "ListenCallback - deviceUnplugged");
                listener.onDeviceUnplugged();
                break;

            default:
                break;
            }
        }
    }

    /**
     * Reads decoded frames, reassembles them with its own unpacker and reports results to the send
     * handler, through the notification queue, and to the listener. For data frames it also sends
     * ACK or NAK frames straight to the play thread.
     */
    protected class RecvThread extends Thread
    {

        protected boolean mExit;
        protected PackageTool mPackageTool;
        protected IToolPack mToolPack;
        protected IToolPackContext mToolPackContext;
        protected IToolUnPack mToolUnPack;
        protected IToolPackContext mToolUnPackContext;
        protected PackageTool mUnPackageTool;

        /**
         * Packs a frame of the given type with no payload, numbered packNum at the current maximum
         * frame length, and plays the resulting packages directly, bypassing the send handler and
         * its wait for a reply.
         */
        private void sendDataWithoutAck(byte frameType, short packNum)
        {
            Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("RecvThread SendDataWithoutACK [")).append(frameType).append("][").append(packNum).append("]").toString());
            mToolPackContext.ResetContext();
            mToolPackContext.SetPackSize(mSetting.getFrameMaxLength());
            mToolPackContext.SetPackNum(packNum);
            int i = mToolPack.PackData(frameType, null);
            for(int j = 0; j < i; j++)
            {
                CommPackage commpackage = mToolPack.GetPackByIndex(j);
                mPlayThread.Play(commpackage.getPackData());
            }

        }

        public void Exit()
        {
            mExit = true;
            interrupt();
        }

        @Override
        public void run()
        {
            super.run();
            // The decode queue is reset before the loop starts, so no data from an earlier session
            // is read.
            mDecodeThread.Reset();
            do
            {
                // The 0 matches PACK_WAIT_ALWAYSE; a null result simply loops back to the exit
                // check.
                Long LOne = Long.valueOf(0L);
                byte abyFrameData[] = mDecodeThread.GetDataFromDecodeQueue(LOne);
                if(abyFrameData != null)
                {
                    CommPackage commpackage = new CommPackage(abyFrameData);
                    // AddPack returns 0 when a whole message is assembled, -10 or -11 for a frame
                    // that is not the last or is a repeat (as the log text calls them), and
                    // anything else for a failure.
                    int ret = mToolUnPack.AddPack(commpackage);
                    byte frameType = commpackage.getFrameType();
                    short frameNumber = commpackage.getFrameNumber();
                    commpackage.getFrameData();
                    commpackage.getFrameLength();
                    if(ret == 0)
                    {
                        byte unpackData[] = mToolUnPack.UnPackData();
                        String logText = (new StringBuilder("RecvThread - FRAME_SUCCESS - ")).append(frameType).toString();
                        Logger.shareInstance().writeLog("I-CCommController.txt", logText);
                        // Every complete message, whatever its type, is pushed for the send
                        // handler, which is how replies to C, P and S requests reach a waiting
                        // send.
                        mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_SUCC, frameType, frameNumber, unpackData));
                        switch(frameType)
                        {
                        case 68: 
                        	// The ACK carries the received frame number plus one, which is the
                        	// number the peer's send side checks; frame 5 is answered with ACK 6.
                        	sendDataWithoutAck((byte)65, (short)(frameNumber + 1));
							mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONDATA, unpackData).sendToTarget();
							// In a do-while loop, continue jumps to the mExit test, not past it.
							continue;

                        case 77: 
                        	mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONMESSAGE, unpackData).sendToTarget();
							continue;
                        }
                        // Other complete types reach only the notification queue, with no listener
                        // callback from this thread.
                        Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("RecvThread - FRAME_SUCCESS - ??? ")).append(frameType).toString());
                    } else
                    if(-10 == ret || -11 == ret)
                    {
                        String notOverText = (new StringBuilder("RecvThread - FRAME_NOT_OVER or REPEAT ")).append(ret).toString();
                        Logger.shareInstance().writeLog("I-CCommController.txt", notOverText);
                        if(commpackage.getFrameType() == 68)
                            sendDataWithoutAck((byte)65, (short)(frameNumber + 1));
                    } else
                    {
                        // A failed data frame is answered with a NAK numbered frame plus one, and
                        // the listener receives ERROR_CTRL_UNPACK for any failed type.
                        String failText = (new StringBuilder("RecvThread - FRAME_FAIL ")).append(ret).append(" and SEND NAK ").append(frameNumber + 1).toString();
                        Logger.shareInstance().writeLog("I-CCommController.txt", failText);
                        if(commpackage.getFrameType() == 68)
                            sendDataWithoutAck((byte)78, (short)(frameNumber + 1));
                        mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_UNPACK, 0, "Unpack data failure.").sendToTarget();
                    }
                }
            } while(!mExit);
            // On exit, REQ_EXIT wakes any send that is still waiting for a reply.
            mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_EXIT, -1, -1, null));
        }

        protected static final long PACK_WAIT_ALWAYSE = 0;

        /**
         * Packing and unpacking use separate PackageTool instances, so building an ACK never
         * disturbs a message that is half reassembled.
         */
        protected RecvThread()
        {
            mExit = false;
            mUnPackageTool = new PackageTool();
            mToolUnPack = mUnPackageTool;
            mToolUnPackContext = mUnPackageTool;
            mPackageTool = new PackageTool();
            mToolPack = mPackageTool;
            mToolPackContext = mPackageTool;
        }
    }

    /**
     * Runs one send request at a time on the send thread. It packs the payload into sub-frames,
     * then plays each sub-frame and waits for its reply, with retries, before moving to the next.
     */
    protected class SendHandler extends Handler
        
    {

        private boolean mExit;
        private PackageTool mPackageTool;
        private short mPackNum;
        private int mRetryTimes;
        private IToolPack mToolPack;
        private IToolPackContext mToolPackContext;

        /**
         * Sets the flag, interrupts the send thread, and pushes REQ_EXIT so that a wait in
         * decrease returns promptly.
         */
        public void Exit()
        {
            mExit = true;
            getLooper().getThread().interrupt();
            mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_EXIT, -1, -1, null));
            Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("curThreadID = ")).append(getLooper().getThread().getId()).append(" name:").append(getLooper().getThread().getName()).toString());
        }

        /**
         * True allows 3 resends per sub-frame and false allows none; the constructor starts at 3.
         */
        public void enableRetry(boolean flag)
        {
            int i;
            if(flag)
                i = 3;
            else
                i = 0;
            mRetryTimes = i;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // After Exit, every message that still arrives is dropped without a callback.
            if(mExit)
            {
                Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - mExit is true,return and loss all msgs");
                return;
            }
            byte abyData[] = (byte[])msg.obj;
            byte sendType;
            switch(msg.what)
            {
            // Only C, D, P and S requests are transmitted; any other what value is ignored without
            // a callback.
            case 67: // 'C'
            case 68: // 'D'
            case 80: // 'P'
            case 83: // 'S'
                break;

            default:
                return;
            }

            sendType = (byte)msg.what;
            // Each request repacks from a reset context, numbered from mPackNum at the configured
            // frame size.
            mToolPackContext.ResetContext();
            mToolPackContext.SetPackSize(mSetting.getFrameMaxLength());
            mToolPackContext.SetPackNum(mPackNum); 
            /**
             * 数据打包为通信帧发送
             * 这里对于不是分块的数据也会进行打包成frame
             */
            int i = mToolPack.PackData(sendType, abyData);
            // The next request's numbering starts 8 above the number the context reports after
            // packing, truncated to a short.
            mPackNum = (short)(8 + mToolPackContext.GetPackNum());
            // The device check happens after packing, so mPackNum has already advanced even when
            // the request is refused here.
            if(!checkDeviceExist())
            {
                Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - Ready send but isDevicePresent = false,return");
                mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_NODEVICEDETECTED, 0, "No device detected.").sendToTarget();
                return;
            }
            Logger.shareInstance().writeLog("I-CCommController.txt", "ready clear NotifyQueue.");
            // Notifications left over from an earlier request are discarded, so a late ACK cannot
            // be mistaken for one belonging to this request.
            mHandoutNotifyQueue.clear();
            Logger.shareInstance().writeLog("I-CCommController.txt", "clear NotifyQueue complete.");

            CommPackage commpackage;
            short encodedData[];
            byte abyRecvData[] = null;
            
            for(int j = 0; j < i; j++)
            {
                commpackage = mToolPack.GetPackByIndex(j);

                // Each sub-frame is encoded once and replayed from the same samples on each retry;
                // its play time extends the reply timeout.
                encodedData = mPlayThread.EncodeData(commpackage.getPackData());/*将通信帧数据进行编码*/ 
                int nPlayTime = mPlayThread.PlayTime(encodedData);
                
                Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("SendHandler - sub frame data [")).append(j).append("]:").append(StringUtil.byte2HexStr(mToolPack.GetPackByIndex(j).getPackData(), true)).toString());
                int l = 0;
                do
                {
                    // The volume is forced to the maximum before every attempt, not just the
                    // first.
                    initSysMediaVolumn();
                    if(checkDeviceExist())
                    {
                        String readyText = (new StringBuilder("ready play [")).append(j).append("]").append(mToolPack.GetPackByIndex(j)).toString();
                        Logger.shareInstance().writeLog("I-CCommController.txt", readyText);
                        mPlayThread.Play(encodedData, sendType, mToolPack.GetPackByIndex(j).getFrameNumber());

                        Logger.shareInstance().writeLog("I-CCommController.txt", "play ok to queue");
                        if(sendType != 65 && sendType != 78)
                        {
                            // The wait for a reply lasts up to 2000 plus the frame's play time;
                            // null means nothing arrived in time.
                            HandoutNotify handoutnotify = mHandoutNotifyQueue.decrease(2000 + nPlayTime);
                            if(mExit)
                            {
                                Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - mExit is true,return");
                                return;
                            }
                            if(handoutnotify != null)
                            {
                                if(handoutnotify.GetRequest() == HandoutNotify.REQ_EXIT)
                                {
                                    Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - HanoutNotify.REQ_EXIT");
                                    return;
                                }
                                if(handoutnotify.GetRequest() == HandoutNotify.REQ_SUCC)
                                {
                                    // A data sub-frame is confirmed only by an ACK numbered one
                                    // above its own frame number, so sub-frame 7 needs ACK 8; an
                                    // ACK with another number counts as a failed attempt.
                                    if(sendType == 68 && handoutnotify.GetPackType() == 65 && handoutnotify.GetPackNum() == (short)(1 + mToolPack.GetPackByIndex(j).getFrameNumber()))
                                    {
                                        Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - HanoutNotify.REQ_SUCC recv ACK");
                                        break;
                                    }
                                    // For C, P and S, a complete message of the same type is the
                                    // reply, and its payload is kept for the final callback.
                                    if(sendType != 68 && sendType == handoutnotify.GetPackType())
                                    {
                                        abyRecvData = handoutnotify.GetPackData();
                                        Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("SendHandler - HanoutNotify.REQ_SUCC recv ")).append(sendType).toString());
                                        break;
                                    }
                                    // On the last sub-frame only (i - j is 1, e.g. j 2 of 3), a
                                    // data or message reply from the peer also confirms a data
                                    // send.
                                    if(sendType == 68 && (handoutnotify.GetPackType() == 68 || handoutnotify.GetPackType() == 77) && i - j <= 1)
                                    {
                                        Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("SendHandler - HanoutNotify.REQ_SUCC recv D/M ")).append(handoutnotify.GetPackType()).toString());
                                        break;
                                    }
                                } else
                                {
                                    // A write failure ends the request at once with -3 and no
                                    // retry.
                                    if(handoutnotify.GetRequest() == HandoutNotify.REQ_WRITE_FAIL)
                                    {
                                        mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_AUDIOTRACK_WRITE, 0, "AudioTrack write data fail.").sendToTarget();
                                        Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - HanoutNotify.REQ_WRITE_FAIL");
                                        return;
                                    }
                                    Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - HanoutNotify.FAIL");
                                }
                            } else
                            if(!mExit)
                            {
                                Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - mHandoutNotifyQueue.decrease null but mExit = false");
                            } else
                            {
                                Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - mHandoutNotifyQueue.decrease null but mExit = true");
                                return;
                            }
                            // The counter goes up after each failed attempt. With mRetryTimes 3,
                            // the fourth failure makes l 4, which is above 3, so the frame is
                            // played at most 4 times; with 0, the first failure ends it. The error
                            // reports a timeout when the last wait got nothing, and an ACK error
                            // otherwise.
                            if(++l > mRetryTimes)
                            {
                                if(handoutnotify == null)
                                {
                                    Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - resend max times - timeout");
                                    mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_SEND_DATA_TIMEOUT, 0, "Wait ack of sended sub data timeout.").sendToTarget();
                                    return;
                                } else
                                {
                                    Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - resend max times - ACK ERROR");
                                    mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_SEND_DATA_FAIL, 0, "Deal with ACK of sended sub data wrong.").sendToTarget();
                                    return;
                                }
                            }
                            Logger.shareInstance().writeLog("I-CCommController.txt", (new StringBuilder("SendHandler - resend - ")).append(l).toString());
                            continue;
                        }
                        break;
                    } else
                    {
                        Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - Sending but isDevicePresent = false,return");
                        mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_NODEVICEDETECTED, 0, "No device detected.").sendToTarget();
                        return;
                    }
                } while(true);
            }

            // onSend fires only after every sub-frame has been confirmed; any failure path returns
            // before this point.
            mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONSEND, sendType, 0).sendToTarget();
            int nCallback;
            // C, P and S also deliver the saved reply payload through their own callback, while a
            // data send ends with onSend alone.
            switch(sendType)
            {
            case 67: // 'C'
                nCallback = ListenHandler.LISTEN_CALLBACK_ONCANCEL;
                break;
            case 80: // 'P'
                nCallback = ListenHandler.LISTEN_CALLBACK_ONPARAMETER;
                break;
            case 83: // 'S'
                nCallback = ListenHandler.LISTEN_CALLBACK_ONSHUTDOWN;
                break;
            default:
                return;
            }

            mListenHandler.obtainMessage(nCallback, abyRecvData).sendToTarget();
            String callbackText = (new StringBuilder("SendHandler - send to ListenHandler - ")).append(nCallback).toString();
            Logger.shareInstance().writeLog("I-CCommController.txt", callbackText);
            return;
        }

        /**
         * A new handler numbers frames from 0 and allows 3 retries until enableRetry changes that.
         */
        public SendHandler(Looper looper)
        {
            super(looper);
            mExit = false;
            mPackNum = 0;
            mRetryTimes = 3;
            mPackageTool = new PackageTool();
            mToolPack = mPackageTool;
            mToolPackContext = mPackageTool;
        }
    }


}
