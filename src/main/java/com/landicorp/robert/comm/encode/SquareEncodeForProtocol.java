/*
 * Extends the square-wave encoder so that frames whose type byte (index 1, where CommPackage puts
 * it) is 80 are preceded by a fixed tone. The constructor builds a 13200-sample buffer repeating
 * 0, 30000, 0, -30000. EncodeData copies that buffer in front of the normal encoding, and
 * LengthOfEncodeData adds its length for the same frames so callers can size the wave buffer. Both
 * methods must use the same test, or the computed size and the written length disagree.
 */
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


    public SquareEncodeForProtocol(CSetting csetting)
    {
        super(csetting);
        SINE_WAVE_SIZE = 13200;
        mSineWave = new short[SINE_WAVE_SIZE];
        // Each cycle spans four samples, so the tone runs at a quarter of the sample rate, and
        // 13200 samples hold 3300 full cycles.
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
    public int EncodeData(short wave[], int offset, byte frame[], int length)
    {
        int position;
addTone:
        {
            // A frame shorter than 2 bytes gets no tone, so frame[1] is never read past the end.
            if(frame.length >= 2 && frame[1] == 80)
            {
                position = offset;
                position = EncodeSineWave(wave, position, length);
                break addTone;
            }
            position=offset;
        }
        return super.EncodeData(wave, position, frame, length);
    }

    /**
     * length is not used: the whole tone is always copied, so wave needs mSineWave.length free
     * samples after offset.
     */
    protected int EncodeSineWave(short wave[], int offset, int length)
    {
        System.arraycopy(mSineWave, 0, wave, offset, mSineWave.length);
        return offset + mSineWave.length;
    }

    @Override
    public int LengthOfEncodeData(byte frame[])
    {
        int toneLength;
countTone:
        {
            toneLength=0;
            // This test has to match the one in EncodeData so the reported size covers the tone
            // that is written.
            if(frame.length >= 2 && frame[1] == 80)
            {
                toneLength = mSineWave.length;
            }
            else
                return toneLength + super.LengthOfEncodeData(frame);
            break countTone;
        }
        return toneLength+super.LengthOfEncodeData(frame);
    }
}
