package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.setting.CSetting;

//***************************************************************************
//
//              Class MHMonoPlayThread
//
//***************************************************************************

/**
 * Mono play thread of the MH path: the base mono AudioTrack, with MHPlayThread's 0.2 s of leading
 * silence on a single channel.
 */
public class MHMonoPlayThread extends PlayThreadEfficient
{
    protected static final float MUTE_TIME = 0.2F;

    public MHMonoPlayThread(CSetting csetting)
    {
        super(csetting);
    }

    @Override
    protected int lengthOfMuteData()
    {
        return (int)(m_sampleRate * MUTE_TIME);
    }
}
