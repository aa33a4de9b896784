/*
 * Android Handler subclass whose overrides only pass through to Handler, plus integer codes for
 * play and record outcomes. The constructors choose the looper and callback as Handler does; the
 * no-argument form binds to the calling thread's looper.
 */
package com.landicorp.robert.comm.link;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

//***************************************************************************
//
//              Class CRoutineHandler
//
//***************************************************************************

public class CRoutineHandler extends Handler
{

    /**
     * Zero marks a finished write; the negative values mark failures in playback or recording
     * setup or I/O.
     */
    public static final int EVENT_PLAY_WRITE_COMPLETE = 0;
    public static final int EVENT_PLAY_WRITE_FAIL = -1;
    public static final int EVENT_RECORD_INIT_FAIL = -2;
    public static final int EVENT_RECORD_READ_FAIL = -3;
    public static final int EVENT_PLAY_INIT_FAIL = -4;

    public CRoutineHandler()
    {
    }

    public CRoutineHandler(Callback callback)
    {
        super(callback);
    }

    public CRoutineHandler(Looper looper)
    {
        super(looper);
    }

    public CRoutineHandler(Looper looper, Callback callback)
    {
        super(looper, callback);
    }

    @Override
    public void dispatchMessage(Message message)
    {
        super.dispatchMessage(message);
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
    }

    /**
     * As in Handler, l is an absolute time in the uptime clock, in milliseconds.
     */
    @Override
    public boolean sendMessageAtTime(Message message, long l)
    {
        return super.sendMessageAtTime(message, l);
    }

    @Override
    public String toString()
    {
        return super.toString();
    }
}
