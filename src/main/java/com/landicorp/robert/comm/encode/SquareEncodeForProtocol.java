package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

//***************************************************************************
//
//              Class SquareEncodeForProtocol
//
//***************************************************************************

public class SquareEncodeForProtocol extends SquareEncode
{

    protected final int	SINE_WAVE_SIZE;
    protected short[]	mSineWave = null;


    /**
     * The tone repeats 0, 30000, 0, -30000, so its frequency is a quarter of the sample rate. For
     * example, 13200 samples last about 0.3 s at 44100 Hz.
     */
    public SquareEncodeForProtocol(CSetting csetting)
    {
        super(csetting);
        SINE_WAVE_SIZE = 13200;
        mSineWave = new short[SINE_WAVE_SIZE];
        for(int i = 0; i < SINE_WAVE_SIZE; i++)
            switch(i % 4)
            {
            case 0:
                mSineWave[i] = 0;
                break;

            case 1:
                mSineWave[i] = 30000;
                break;

            case 2:
                mSineWave[i] = 0;
                break;

            default:
                mSineWave[i] = -30000;
                break;
            }
    }

    @Override
    public int EncodeData(short aword0[], int i, byte abyte0[], int j)
    {
        int k;
label0:
        {
            // Byte 1 holds the CommPackage frame type, and frames of type 80 (PARAMATER) get the
            // tone before the encoded data. Input shorter than 2 bytes skips the tone.
            if(abyte0.length >= 2 && abyte0[1] == 80)
            {
                k = i;
                k = EncodeSineWave(aword0, k, j);
                break label0;
            }
            k=i;
        }
        return super.EncodeData(aword0, k, abyte0, j);
    }

    protected int EncodeSineWave(short aword0[], int i, int j)
    {
        System.arraycopy(mSineWave, 0, aword0, i, mSineWave.length);
        return i + mSineWave.length;
    }

    @Override
    public int LengthOfEncodeData(byte abyte0[])
    {
        int i;
label0:
        {
            i=0;
            // This must match EncodeData: the tone's length is reserved only for type 80 frames.
            if(abyte0.length >= 2 && abyte0[1] == 80)
            {
                i = mSineWave.length;
            }
            else
                return i + super.LengthOfEncodeData(abyte0);
            break label0;
        }
        return i+super.LengthOfEncodeData(abyte0);
    }
}
