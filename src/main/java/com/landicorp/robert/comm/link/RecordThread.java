/*
 * Captures mono 16-bit PCM audio on its own thread and passes fixed-size sample chunks to
 * consumers through an unbounded SyncQueue. The thread starts suspended; ResumeRecord starts the
 * recorder, retrying for up to blockTimeout, and then notifies the thread. SuspendRecord and Stop
 * set flags that the loop checks at the top of each pass. Because run holds the thread's own
 * monitor except while in wait(), the empty synchronized(this) blocks elsewhere make their callers
 * wait until the loop is parked or has finished. Start and read failures are sent to an optional
 * Handler as messages -2 and -3.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;

import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

import java.util.Date;

public class RecordThread extends Thread {

    /**
     * Set by Stop and cleared by start; run and the retry loop in blockForStartAudioRecord end
     * when they see it.
     */
    protected boolean bExit;
    /**
     * Starts true, so the thread sits idle in wait() until a ResumeRecord call succeeds.
     */
    protected volatile boolean bSuspend;
    protected long blockTimeout;
    protected AudioRecord audioRecord;
    /**
     * Number of 16-bit samples per queued chunk; initForAudioRecord sets it equal to
     * recordBufSize.
     */
    protected int readSize;
    protected int recordBufSize;
    protected int audioSource;
    protected int m_sampleRate = 44100;
    /**
     * Multiplier applied to the minimum buffer size when sizing the AudioRecord's internal buffer.
     */
    protected int m_recordBufRate = 4;
    protected SyncQueue<short[]> recordQueue;
    /**
     * Serializes ResumeRecord and SuspendRecord; both take it before the thread's monitor, so the
     * two locks are always taken in the same order.
     */
    protected Object lockObject;
    public static final String LOG_FILENAME = "I-RecordThread.txt";
    protected Handler mRoutineHandler = null;
    protected Object audioLockObject = new Object();


    /**
     * 实例化语音录制线程,并注入配置信息
     *
     * @param setting CSetting(语音录制配置信息)
     */
    public RecordThread(CSetting setting) {
        recordQueue = new SyncQueue<short[]>();

        bExit = false;
        bSuspend = true;
        blockTimeout = 3 * 1000;

        lockObject = new Object();
        audioSource = MediaRecorder.AudioSource.MIC;
        readSize = 0;
        audioRecord = null;
        recordBufSize = 0;
        m_recordBufRate = 4;

        m_sampleRate = setting.getRecordSampleRate();
        m_recordBufRate = setting.getRecordBufRate();
        mRoutineHandler = setting.getRoutineHandler();
        // Unsupported sources fall back to the microphone.
        int audioSource = setting.getRecordSource();
        audioSource = checkAudioSource(audioSource);
        this.audioSource = audioSource;

    }

    /**
     * 从语音录制队列中读取数据
     *
     * @return short[]
     */
    public short[] GetDataFromRecordQueue() {
        // Blocks until the loop enqueues a chunk; the queue returns null if this caller is
        // interrupted while it is empty.
        short[] sVoice = recordQueue.decrease();
        return sVoice;
    }

    /**
     * 启动录制
     *
     * @return boolean
     */
    public boolean ResumeRecord() {
        synchronized (lockObject) {
            if (bSuspend) {
                // run holds this monitor except while in wait(), so entering here means the loop
                // is parked and cannot read while the recorder is rebuilt.
                synchronized (this) {


                    if (blockForStartAudioRecord(this.blockTimeout)) {
                        // Cleared only after the recorder is confirmed to be recording; notify
                        // then wakes the parked loop.
                        bSuspend = false;
                        notify();
                    } else {
                        if (mRoutineHandler != null) {
                            // Starting failed within blockTimeout, so message -2 goes to the
                            // handler and the thread stays suspended.
                            mRoutineHandler.obtainMessage(-2, 0, 0, null).sendToTarget();
                        }
                        return false;
                    }

                    try {
                        // The monitor is still held here, so the woken loop cannot resume until
                        // this pause ends.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }

        // Also true when recording was already resumed.
        return true;
    }

    /**
     * 停止录制线程
     */
    public void Stop() {
        // Suspending first makes the loop park; interrupt then breaks its wait() so it sees bExit,
        // and run's finally releases the recorder.
        SuspendRecord();
        bExit = true;
        interrupt();
        // Empty block: returns once run has released the monitor, either waiting or finished.
        synchronized (this) {
        }
    }

    /**
     * 暂停录制
     *
     * @return boolean
     */
    public boolean SuspendRecord() {
        synchronized (lockObject) {
            if (!bSuspend) {
                bSuspend = true;
            }
            // Empty block waits for the running loop to finish its current read and reach wait(),
            // by which point the recorder is stopped and the queue cleared.
            synchronized (this) {

            }
        }

        return true;
    }

    /**
     * 阻塞启动语音录制,直到成功、超时或线程退出
     *
     * @param blockTimeout 阻塞超时(毫秒)
     * @return boolean
     */
    protected boolean blockForStartAudioRecord(long blockTimeout) {
        if (!startForAudioRecord()) {
            releaseAudioRecord();

            Date dNow = new Date();
            // Each pass rebuilds the recorder and retries with no pause; with the 3000 ms default,
            // the first failed pass ending 3000 ms or more after the first failure returns false.
            do {
                releaseAudioRecord();
                initForAudioRecord();
                if (startForAudioRecord()) {
                    return true;
                }

                Date dDone = new Date();


                if ((dDone.getTime() - dNow.getTime()) >= blockTimeout) {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "blockForStartAudioRecord Timeout :" + blockTimeout);
                    return false;
                }

                // Exiting also yields false, but without the timeout log entry.
                if (this.bExit) {
                    break;
                }

            }
            while (true);

            return false;
        }

        return true;
    }

    /**
     * 语音录制设置检查
     *
     * @param source audioSource
     * @return int
     */
    protected int checkAudioSource(int source) {
        // Listed sources pass through unchanged; any other value, for example a negative one,
        // becomes MIC.
        switch (source) {
            case MediaRecorder.AudioSource.MIC:
            case MediaRecorder.AudioSource.VOICE_CALL:
            case MediaRecorder.AudioSource.VOICE_DOWNLINK:
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
            case MediaRecorder.AudioSource.VOICE_UPLINK:
            case MediaRecorder.AudioSource.CAMCORDER:
            case MediaRecorder.AudioSource.DEFAULT:
                break;
            default:
                source = MediaRecorder.AudioSource.MIC;
                break;
        }

        return source;
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }

    /**
     * 语音录制器初始化
     */
    protected void init() {
        // Called from run, so the audio priority applies to the recording thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        initForAudioRecord();
    }

    /**
     * 语音录制初始化
     */
    protected void initForAudioRecord() {
        try {

            // getMinBufferSize gives a byte count, and readSize reuses that number as a sample
            // count. For example, 3584 with rate 4 gives a 14336-byte internal buffer and chunks
            // of 3584 samples, about 81 ms at 44100 Hz.
            recordBufSize = AudioRecord.getMinBufferSize(m_sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            readSize = recordBufSize;
            audioRecord = new AudioRecord(audioSource, m_sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufSize * m_recordBufRate);

        } catch (Exception e) {

            // If construction throws, audioRecord keeps its previous value, which is null after
            // releaseAudioRecord, so startForAudioRecord then reports failure.
            Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : initForAudioRecord exception :" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 释放语音录制内存数据
     */
    protected void release() {
        releaseAudioRecord();
        if (recordQueue != null) {
            recordQueue.clear();
        }
    }

    /**
     * 释放语音录制
     */
    protected void releaseAudioRecord() {
        synchronized (audioLockObject) {
            try {
                if (audioRecord != null) {
                    // The recorder is stopped before release, and the field is then nulled so
                    // later start attempts find no recorder.
                    stopAudioRecord();
                    audioRecord.release();
                    audioRecord = null;
                }
            } catch (Exception e) {

                Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : releaseAudioRecord exception:" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * 语音录制器复位
     */
    public void reset() {
        // Drops queued chunks without touching the recorder.
        if (recordQueue != null) {
            recordQueue.clear();
        }
    }

    @Override
    public void run() {
        // This monitor is held for the thread's whole life except inside wait(), which is what
        // turns the empty synchronized(this) blocks in SuspendRecord and Stop into waits.
        synchronized (this) {
            super.run();

            // Any exception escaping the loop ends the thread, and the finally block releases the
            // recorder and clears the queue.
            try {
                init();
                while (true) {
                    if (bSuspend) {
                        // Parking stops capture and discards buffered chunks, so a later resume
                        // delivers only new audio.
                        stopAudioRecord();

                        if (recordQueue != null) {
                            recordQueue.clear();
                        }
                        try {
                            // Woken by ResumeRecord's notify or by Stop's interrupt; the interrupt
                            // is swallowed and bExit decides what happens next.
                            wait();
                        } catch (InterruptedException e) {

                        }
                    }

                    if (bExit) {
                        break;
                    }

                    if (!bExit) {
                        int nReadSize = readSize;
                        // A fresh array is used per chunk because the queue stores and hands out
                        // the array itself.
                        short[] sVoice = new short[readSize];
                        int nReadCount = 0;
                        int nReadSizeTmp = 0;

                        // Reads until the chunk is full. With readSize 3584, a read of 2048 leaves
                        // 1536 to fill at offset 2048, and a second read of 1536 completes it. An
                        // error code or 0 ends the loop early.
                        while (true) {
                            nReadSizeTmp = audioRecord.read(sVoice, nReadCount, nReadSize);
                            if ((nReadSizeTmp == AudioRecord.ERROR_INVALID_OPERATION) || (nReadSizeTmp == AudioRecord.ERROR_BAD_VALUE) || (nReadSizeTmp == 0)) {
                                break;
                            } else {
                                nReadSize -= nReadSizeTmp;
                                nReadCount += nReadSizeTmp;
                                if (nReadSize <= 0) {
                                    break;
                                }
                            }
                        }

                        // A chunk is queued only if its last read succeeded; if a read fails
                        // partway, the samples already read are dropped.
                        if (nReadSizeTmp > 0) {
                            recordQueue.increase(sVoice);
                        } else {
                            // A failure during suspend or stop is ignored. Otherwise message -3 is
                            // sent and the recorder is rebuilt once, and the next pass shows
                            // whether the restart worked.
                            if ((!bSuspend) && (!bExit)) {
                                if (mRoutineHandler != null) {
                                    mRoutineHandler.obtainMessage(-3, 0, 0, null).sendToTarget();
                                }
                                releaseAudioRecord();
                                tryForStartAudioRecord();
                            }

                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                release();
            }
        }

    }

    @Override
    public void start() {
        synchronized (this) {
            // Reset under the monitor so the new thread begins suspended and waits for
            // ResumeRecord.
            bExit = false;
            bSuspend = true;
            super.start();
        }
    }

    /**
     * 启动语音录制
     *
     * @return boolean
     */
    protected boolean startForAudioRecord() {
        try {
            if (audioRecord == null) {
                return false;
            }

            // A recorder that is already recording counts as started.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                return true;
            }

            int nRecodingState = AudioRecord.STATE_UNINITIALIZED;

            try {
                // Only a recorder in STATE_INITIALIZED can be started; a failed construction
                // leaves it uninitialized.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.startRecording();
                    // The state is read back instead of assuming startRecording succeeded.
                    nRecodingState = audioRecord.getRecordingState();
                } else {
                    return false;
                }
            } catch (IllegalStateException e) {

                Logger.shareInstance().writeLog(LOG_FILENAME, "startForAudioRecord start Exception:" + e.toString());
                e.printStackTrace();
                return false;
            }

            if (nRecodingState == AudioRecord.RECORDSTATE_RECORDING) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {

            Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : startForAudioRecord exception :" + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 停止语音录制
     */
    protected void stopAudioRecord() {
        try {
            if (audioRecord == null) {
                return;
            }

            // A missing or uninitialized recorder is skipped, and all exceptions are logged, so
            // callers never get one from here.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return;
            }

            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {

                Logger.shareInstance().writeLog(LOG_FILENAME, "audioRecord stop fail,state is wrong :" + e.toString());
                e.printStackTrace();
            }
        } catch (Exception e) {

            Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : stopAudioRecord exception :" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 尝试开始语音录制
     *
     * @return boolean
     */
    protected boolean tryForStartAudioRecord() {
        // Single-attempt form of blockForStartAudioRecord: one rebuild and retry, with no timeout
        // loop.
        if (!startForAudioRecord()) {
            releaseAudioRecord();
            initForAudioRecord();
            return startForAudioRecord();
        } else {
            return true;
        }
    }

}
