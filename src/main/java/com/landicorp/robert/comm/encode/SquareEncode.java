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
     * Writes one bit period at offset and returns the index just after it. A 1 bit changes level
     * halfway through the period, while a 0 bit holds one level. The variant is chosen from the
     * sign of the previous sample, so every period starts with a level change. The buffer must
     * have room for moduleWidth more samples.
     */
    protected int ACEncodeBit(short wave[], int offset, int bit)
    {
        short period[] = null;
        if(bit != 0)
        {
            period = bit1_1;
            if(offset > 0 && wave[offset - 1] > 0)
                period = bit1_2;
            System.arraycopy(period, 0, wave, offset, period.length);
            return offset + period.length;
        } else
        {
            period = bit0_1;
            if(offset > 0 && wave[offset - 1] > 0)
                period = bit0_2;
            System.arraycopy(period, 0, wave, offset, period.length);
            return offset + period.length;
        }
    }

    // Start bit, 8 data bits (LSB first), parity bit, stop bit
    protected int ACEncodeByte(short wave[], int offset, byte value)
    {
        int position;
encodeByte:
        {
            // A null buffer gets nothing written and offset is returned unchanged.
            if(wave != null)
            {
                position = ACEncodeBit(wave, offset, 0);
                byte ones = 0;
                for(int j = 0; j < 8; j++)
                {
                    byte bit = (byte)(value >> j & 1);
                    position = ACEncodeBit(wave, position, bit);
                    ones = (byte)(ones + bit);
                }

                // The parity bit is 1 when the data has an odd number of one bits, so data plus
                // parity always carry an even count. For example, byte 3 has two one bits and gets
                // parity 0.
                byte parity = 0;
                if((ones & 1) == 1)
                    parity = 1;
                position = ACEncodeBit(wave, position, parity);
                position = ACEncodeBit(wave, position, 1);
                break encodeByte;
            }
            position=offset;
        }
        return position;
    }
    

    protected int ACEncodeByteStream(short wave[], int offset, byte data[], int length)
    {
        int position;
encodeBytes:
        {
            if(wave != null)
            {
                position = offset;
                for(int i = 0; i < length; i++)
                    position = ACEncodeByte(wave, position, data[i]);

                break encodeBytes;
            }
            position=offset;
        }
        return position;
    }

    /**
     * The layout is 40 lead guide periods, then length data bytes, then the 10 padding bytes, then 6
     * back guide periods. LengthOfEncodeData relies on these counts. A null buffer returns offset.
     */
    protected int ACEncodeData(short wave[], int offset, byte data[], int length)
    {
        if(wave != null)
        {
            int position = offset;
            position = FillLeadGuideData(wave, position, 40);
            position = ACEncodeByteStream(wave, position, data, length);
            position = ACEncodeByteStream(wave, position, mPaddingChars, mPaddingChars.length);
            position = FillBackGuideData(wave, position, 6);
            return position;
        } else
        {
            return offset;
        }
    }

    /**
     * Writes count zero samples starting at offset; a count of zero or less writes nothing.
     */
    protected int ACEncodeMuteStream(short wave[], int offset, int count)
    {
        int position = offset;
        for(; count > 0; position++)
        {
            wave[position] = 0;
            count--;
        }

        return position;
    }

    @Override
    public int EncodeData(short wave[], int offset, byte data[], int length)
    {
        return ACEncodeData(wave, offset, data, length);
    }

    @Override
    public int EncodeMuteStream(short wave[], int offset, int count)
    {
        return ACEncodeMuteStream(wave, offset, count);
    }

    protected int FillBackGuideData(short wave[], int offset, int periods)
    {
        return FillGuideData(wave, offset, periods, 0);
    }

    /**
     * When bit is 1, one bit-1 variant is repeated; when bit is 0, the two bit-0 variants alternate.
     * Either way each period flips level against the one before it. Any other bit writes nothing.
     */
    protected int FillGuideData(short wave[], int offset, int periods, int bit)
    {
        int previousLevel = 0;
        if(offset > 0 && wave[offset - 1] > 0)
            previousLevel = 1;
        if(bit == 0)
        {
            int position = offset;
            for(int i = 0; i < periods; i++)
            {
                short period[] = null;
                if((i & 1) == previousLevel)
                    period = bit0_1;
                else
                    period = bit0_2;
                System.arraycopy(period, 0, wave, position, period.length);
                position += period.length;
            }

            return position;
        }
        if(bit == 1)
        {
            short period[] = null;
            if(previousLevel == 1)
                period = bit1_2;
            else
                period = bit1_1;
            int position = offset;
            for(int i = 0; i < periods; i++)
            {
                System.arraycopy(period, 0, wave, position, period.length);
                position += period.length;
            }

            return position;
        } else
        {
            return offset;
        }
    }

    protected int FillLeadGuideData(short wave[], int offset, int periods)
    {
        return FillGuideData(wave, offset, periods, 1);
    }

    @Override
    public int LengthOfEncodeData(byte data[])
    {
        // Each data or padding byte takes 11 periods, and the guides add 46 periods. For example,
        // 2 bytes at width 8 need 8 × ((2 + 10) × 11 + 46) = 1424 samples. This assumes EncodeData
        // is called with length equal to data.length.
        return bit0_1.length*((data.length+mPaddingChars.length)*11+46);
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
