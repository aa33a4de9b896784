/*
 * Variant of PlayThreadEfficient that opens its AudioTrack as 16-bit stereo, reports half the play
 * time the parent computes, and sizes its silence from 0.2 seconds of samples.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.landicorp.robert.comm.setting.CSetting;

//***************************************************************************
//
//              Class MHPlayThread
//
//***************************************************************************

public class MHPlayThread extends PlayThreadEfficient
{
    protected static final float MUTE_TIME = 0.2F;

    public MHPlayThread(CSetting csetting)
    {
        super(csetting);
    }

    @Override
    public int PlayTime(byte abyte0[])
    {
        return super.PlayTime(abyte0) / 2;
    }

    @Override
    public int PlayTime(short aword0[])
    {
        return super.PlayTime(aword0) / 2;
    }



    @Override
    protected boolean initForAudioTrack()
    {
        boolean isSuccess = false;
        try{
            // The track buffer is the minimum size for this format times m_playBufRate. If
            // getMinBufferSize returns an error value, the AudioTrack constructor throws and the
            // catch returns false.
            playBufSize = AudioTrack.getMinBufferSize(m_sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC,
                    m_sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, playBufSize*m_playBufRate, AudioTrack.MODE_STREAM);
            int i = audioTrack.getState();
            // Any state other than STATE_INITIALIZED returns false, so the caller can tell setup
            // failed.
            if(AudioTrack.STATE_INITIALIZED==i)
            {
                isSuccess = true;
            }
        }catch (Exception e){
            Log.e("MHPlayThread", "MHPlayThread : initForAudioTrack exception...");
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    protected int lengthOfEncodeData(byte abyte0[])
    {
        return super.lengthOfEncodeData(abyte0 );
    }

    @Override
    protected int lengthOfMuteData()
    {
        // 0.2 seconds of samples, doubled. For example, 44100 Hz gives 8820 × 2 = 17640.
        return (int)((float)(m_sampleRate * 0.2F) * 2.0F);
    }
}
