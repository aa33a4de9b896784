/*
 * Turns recorded audio into decoded byte frames on its own thread. start creates a RecordThread
 * once, marks it daemon and starts it before this thread. run pulls sample blocks from it, feeds
 * them to the Decode taken from the setting, and pushes every result into a queue that callers
 * drain through GetDataFromDecodeQueue. Stop, SuspendDecode and Reset act on the record thread,
 * the queue and the decoder; when run exits it stops recording and clears the queue.
 */
package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.LogFile;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

import java.util.LinkedList;
import java.util.Queue;

//***************************************************************************
//
//              Class DecodeThread
//
//***************************************************************************

public class DecodeThread extends Thread
{

    private boolean stopped = false;
    private RecordThread recordThread = null;
    private CSetting setting;
    private SyncQueue<byte[]> decodeQueue = new SyncQueue<byte[]>();//数据队列
    private Decode decoder = null;
    private Queue<short[]> debugRecordQueue = new LinkedList<short[]>();

    public DecodeThread(CSetting csetting)
    {
        setting = csetting;
        decoder = csetting.getDecode();
    }

    private void releaseResources()
    {
        if(recordThread != null)
            recordThread.Stop();
        if(decodeQueue != null)
            decodeQueue.clear();
    }

    public byte[] GetDataFromDecodeQueue()
    {
        return decodeQueue.decrease();
    }

    public byte[] GetDataFromDecodeQueue(Long waitTimeout)
    {
        return decodeQueue.decrease(waitTimeout.longValue());
    }

    /**
     * Drops any results not yet taken by a caller and reinitialises the decoder from the setting,
     * so decoding restarts from a clean state.
     */
    public void Reset()
    {
        if(recordThread != null)
            recordThread.reset();
        if(decodeQueue != null)
            decodeQueue.clear();
        if(decoder != null)
            decoder.InitDecoder(setting);
    }

    public boolean ResumeDecode()
    {
        boolean resumed = false;
        if(recordThread != null)
            resumed = recordThread.ResumeRecord();
        return resumed;
    }

    /**
     * stopped is only tested at the top of run's loop; interrupt() wakes the thread if it is
     * blocked in an interruptible wait.
     */
    public void Stop()
    {
        if(recordThread != null)
            recordThread.Stop();
        stopped = true;
        interrupt();
    }

    /**
     * The queue and decoder are reset only when the record thread accepted the suspend.
     */
    public boolean SuspendDecode()
    {
        if(recordThread != null && recordThread.SuspendRecord())
        {
            Reset();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Blocks are kept only while debug level bit 2 or bit 4 is set; otherwise anything held is
     * dropped.
     */
    protected void cacheDebugRecordData(short samples[])
    {
        if((Logger.shareInstance().getCurrentDebugLevel() & 6) != 0)
        {
            debugRecordQueue.offer(samples);
        } else
        {
            debugRecordQueue.clear();
        }
    }

    @Override
    protected void finalize()
        throws Throwable
    {
        super.finalize();
    }

    @Override
    public void run()
    {
        // run holds this object's monitor until it returns, so any synchronized call on this
        // thread waits for decoding to end.
        synchronized(this)
        {
            super.run();
            try
            {
                // Clears results and decoder state left from before the loop starts.
                Reset();
                while (!stopped)
                {

                    // A null block is skipped and the loop checks stopped again.
                    short samples[] = recordThread.GetDataFromRecordQueue();
                    if (samples != null)
                    {
                        byte pcmBytes[] = StringUtil.shortArrayToByteArray(samples);
                        Logger.shareInstance().writeLog("DecodeThread_RecordFile.pcm", pcmBytes);
                        // A positive return means results are ready; the inner loop takes them
                        // until GetDecodeResult returns null, so several frames from one block all
                        // reach the queue.
                        if (decoder.DecodeDataStream(samples) > 0)
                        {
                            byte result[] = null;
                            do
                            {
                                result = decoder.GetDecodeResult();
                                if (result == null)
                                    break;
                                decodeQueue.increase(result);
                                Logger.shareInstance().writeLog("I-DecodeThread.txt", (new StringBuilder("Decode complete,length:")).append(result.length).toString());
                                Logger.shareInstance().writeLog("I-DecodeThread.txt", (new StringBuilder("Decode Stream:")).append(StringUtil.byte2HexStr(result, true)).toString());
                                writeDebugRecordFile(debugRecordQueue, "SUCCESS");
                            } while (true);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception ends the loop; the finally block still stops recording and clears
                // the queue.
                e.printStackTrace();
            }
            finally
            {
                releaseResources();
            }
            return;

        }
    }

    @Override
    public void start()
    {
        synchronized(this)
        {
            stopped = false;
            // The record thread is created only on the first start and reused after that.
            if(recordThread == null)
            {
                recordThread = new RecordThread(setting);
                recordThread.setDaemon(true);
            }
            recordThread.start();
            super.start();
        }
    }

    /**
     * Each queued block is removed and written to one file named from the tag and the current time
     * in milliseconds. Below the debug level, the debugRecordQueue field is cleared rather than
     * the queue passed in.
     */
    protected void writeDebugRecordFile(Queue<short[]> queue, String tag)
    {
        if((Logger.shareInstance().getCurrentDebugLevel() & 6) != 0)
        {
            String fileName = (new StringBuilder("DecodeThread_RecordFile_")).append(tag).append("_").append(System.currentTimeMillis()).append(".pcm").toString();
            byte pcmBytes[] = null;
            for(; queue.size() > 0; LogFile.writeLog(fileName, pcmBytes))
                pcmBytes = StringUtil.shortArrayToByteArray(queue.poll());

        } else
        {
            debugRecordQueue.clear();
            return;
        }
    }
}
