package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

//***************************************************************************
//
//              Class SquareEncode
//
//***************************************************************************

public class SquareEncode extends Encode
{
    public static final int BIT0 = 0;
    public static final int BIT1 = 1;
    protected short[] bit1_1 = null;
    protected short[] bit1_2 = null;
    protected short[] bit0_1 = null;
    protected short[] bit0_2 = null;
    protected final int COUNT_PREGUIDE;
    protected final int COUNT_POSTGUIDE;
    protected byte[] mPaddingChars = new byte[10];
    protected int playBaudRate = 0;
    protected int playSampleRate = 0;
    protected int moduleWidth = 0;

    /**
     * Sets up one bit period of moduleWidth samples from the play settings. For example, an 8000
     * Hz sample rate at 1000 baud gives 8 samples per bit. A zero baud rate throws
     * ArithmeticException, and initWaveBuffer rejects widths below 4.
     */
    public SquareEncode(CSetting csetting)
    {
        bit1_1 = null;
        bit1_2 = null;
        bit0_1 = null;
        bit0_2 = null;
        COUNT_PREGUIDE = 40;
        COUNT_POSTGUIDE = 6;
        mPaddingChars = new byte[10];
        playBaudRate = 0;
        playSampleRate = 0;
        moduleWidth = 0;
        playBaudRate = csetting.getPlayBaudRate();
        playSampleRate = csetting.getPlaySampleRate();
        moduleWidth = playSampleRate / playBaudRate;
        // Every payload is followed by these ten bytes, each of value 5.
        for(int i = 0; i < mPaddingChars.length; i++)
            mPaddingChars[i] = 5;

        initWaveBuffer(moduleWidth);
    }

    /**
     * Writes one bit period at index i and returns the index just after it. A 1 bit changes level
     * halfway through the period, while a 0 bit holds one level. The variant is chosen from the
     * sign of the previous sample, so every period starts with a level change. The buffer must
     * have room for moduleWidth more samples.
     */
    protected int ACEncodeBit(short aword0[], int i, int j)
    {
        short aword1[] = null;
        if(j != 0)
        {
            aword1 = bit1_1;
            if(i > 0 && aword0[i - 1] > 0)
                aword1 = bit1_2;
            System.arraycopy(aword1, 0, aword0, i, aword1.length);
            return i + aword1.length;
        } else
        {
            aword1 = bit0_1;
            if(i > 0 && aword0[i - 1] > 0)
                aword1 = bit0_2;
            System.arraycopy(aword1, 0, aword0, i, aword1.length);
            return i + aword1.length;
        }
    }

    // Start bit, 8 data bits (LSB first), parity bit, stop bit
    protected int ACEncodeByte(short aword0[], int i, byte byte0)
    {
        int k;
label0:
        {
            // A null buffer gets nothing written and i is returned unchanged.
            if(aword0 != null)
            {
                k = ACEncodeBit(aword0, i, 0);
                byte byte1 = 0;
                for(int j = 0; j < 8; j++)
                {
                    byte bit = (byte)(byte0 >> j & 1);
                    k = ACEncodeBit(aword0, k, bit);
                    byte1 = (byte)(byte1 + bit);
                }

                // The parity bit is 1 when the data has an odd number of one bits, so data plus
                // parity always carry an even count. For example, byte 3 has two one bits and gets
                // parity 0.
                byte byte2 = 0;
                if((byte1 & 1) == 1)
                    byte2 = 1;
                k = ACEncodeBit(aword0, k, byte2);
                k = ACEncodeBit(aword0, k, 1);
                break label0;
            }
            k=i;
        }
        return k;
    }
    

    protected int ACEncodeByteStream(short aword0[], int i, byte abyte0[], int j)
    {
        int k;
label0:
        {
            if(aword0 != null)
            {
                k = i;
                for(int l = 0; l < j; l++)
                    k = ACEncodeByte(aword0, k, abyte0[l]);

                break label0;
            }
            k=i;
        }
        return k;
    }

    /**
     * The layout is 40 lead guide periods, then j data bytes, then the 10 padding bytes, then 6
     * back guide periods. LengthOfEncodeData relies on these counts. A null buffer returns i.
     */
    protected int ACEncodeData(short aword0[], int i, byte abyte0[], int j)
    {
        if(aword0 != null)
        {
            int k = i;
            k = FillLeadGuideData(aword0, k, 40);
            k = ACEncodeByteStream(aword0, k, abyte0, j);
            k = ACEncodeByteStream(aword0, k, mPaddingChars, mPaddingChars.length);
            k = FillBackGuideData(aword0, k, 6);
            return k;
        } else
        {
            return i;
        }
    }

    /**
     * Writes j zero samples starting at i; a j of zero or less writes nothing.
     */
    protected int ACEncodeMuteStream(short aword0[], int i, int j)
    {
        int k = i;
        for(; j > 0; k++)
        {
            aword0[k] = 0;
            j--;
        }

        return k;
    }

    @Override
    public int EncodeData(short aword0[], int i, byte abyte0[], int j)
    {
        return ACEncodeData(aword0, i, abyte0, j);
    }

    @Override
    public int EncodeMuteStream(short aword0[], int i, int j)
    {
        return ACEncodeMuteStream(aword0, i, j);
    }

    protected int FillBackGuideData(short aword0[], int i, int j)
    {
        return FillGuideData(aword0, i, j, 0);
    }

    /**
     * When k is 1, one bit-1 variant is repeated; when k is 0, the two bit-0 variants alternate.
     * Either way each period flips level against the one before it. Any other k writes nothing.
     */
    protected int FillGuideData(short aword0[], int i, int j, int k)
    {
        int l = 0;
        if(i > 0 && aword0[i - 1] > 0)
            l = 1;
        if(k == 0)
        {
            int i1 = i;
            for(int l1 = 0; l1 < j; l1++)
            {
                short aword2[] = null;
                if((l1 & 1) == l)
                    aword2 = bit0_1;
                else
                    aword2 = bit0_2;
                System.arraycopy(aword2, 0, aword0, i1, aword2.length);
                i1 += aword2.length;
            }

            return i1;
        }
        if(k == 1)
        {
            short aword1[] = null;
            if(l == 1)
                aword1 = bit1_2;
            else
                aword1 = bit1_1;
            int j1 = i;
            for(int k1 = 0; k1 < j; k1++)
            {
                System.arraycopy(aword1, 0, aword0, j1, aword1.length);
                j1 += aword1.length;
            }

            return j1;
        } else
        {
            return i;
        }
    }

    protected int FillLeadGuideData(short aword0[], int i, int j)
    {
        return FillGuideData(aword0, i, j, 1);
    }

    @Override
    public int LengthOfEncodeData(byte abyte0[])
    {
        // Each data or padding byte takes 11 periods, and the guides add 46 periods. For example,
        // 2 bytes at width 8 need 8 × ((2 + 10) × 11 + 46) = 1424 samples. This assumes EncodeData
        // is called with j equal to abyte0.length.
        return bit0_1.length*((abyte0.length+mPaddingChars.length)*11+46);
    }

    protected void initWaveBuffer(int size)
    {
        // The edge softening writes indices 0, half-1, half and size-1, which are only distinct
        // when size is at least 4. For odd sizes the second half is one sample longer than the
        // first.
        if(size < 4)
            throw new IllegalArgumentException("SquareEncode Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + size + "]");
        int half = size / 2;
        bit1_1=new short[size];
        bit1_2=new short[size];
        bit0_1=new short[size];
        bit0_2=new short[size];
        for(int i = 0; i < half; i++){
            bit1_1[i]=32767;
            bit1_2[i]=-32768;
            bit0_1[i]=32767;
            bit0_2[i]=-32768;
        }

        for(int j = half; j < size; j++)
        {
            bit1_1[j]=-32768;
            bit1_2[j]=32767;
            bit0_1[j]=32767;
            bit0_2[j]=-32768;
        }

        // Soften the edges of each half period
        bit1_1[half-1] = bit1_1[0]=19660;
        bit1_1[size-1]=bit1_1[half]=-19660;

        bit1_2[half-1]=bit1_2[0]=-19660;
        bit1_2[size-1]=bit1_2[half]=19660;

        bit0_1[size-1]=bit0_1[0]=19660;

        bit0_2[size-1]=bit0_2[0]=-19660;
    }
}
