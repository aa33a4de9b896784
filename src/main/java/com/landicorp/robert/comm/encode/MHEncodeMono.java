/*
 * Mono variant of MHEncode: each bit wave has moduleWidth samples with every index filled,
 * ACEncodeBit looks one sample back instead of two, and LengthOfEncodeData drops the channel
 * factor of 2. Framing, byte order and the zero-filled mute stream come from MHEncode, with iLen
 * in EncodeMuteStream counting mono samples.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * 单声道下，把原始数据按MuteHands协议编码成模拟波形
 * 在声道数为单声道时，波形与2声道基本上是一样的，只是每个采样点都属于同一声道
 *
 */
public class MHEncodeMono extends MHEncode {

    public MHEncodeMono(CSetting pSetting) {
        super(pSetting);
    }

    /**
     * 针对Mute协议的AC码编码一个数据位
     * 在单声道时，根据前一个采样值选择AC1或AC2波形
     * @param pBuf				写入数组
     * @param iOffset			数据写入数组起始点
     * @param bBit				待编码的数据位
     * @return 					编码后数据以short元素为单位的终点
     */
    @Override
    protected int ACEncodeBit(short pBuf[], int iOffset, int bBit) {
        short[] pWave = null;

        // The previous sample is pBuf[iOffset-1], and only iOffset 0 has no predecessor and gets
        // AC1. A positive last sample selects the AC2 wave starting at +32767; otherwise AC1,
        // starting at -32767, is chosen.
        if (bBit != BIT0) {
            pWave = bit1_1;
            if (iOffset > 0 && pBuf[iOffset - 1] > 0) {
                pWave = bit1_2;
            }

            // Each bit advances iOffset by moduleWidth samples, so a byte takes 8*moduleWidth.
            System.arraycopy(pWave, 0, pBuf, iOffset, pWave.length);
            iOffset += pWave.length;
        } else {
            pWave = bit0_1;
            if (iOffset > 0 && pBuf[iOffset - 1] > 0) {
                pWave = bit0_2;
            }

            System.arraycopy(pWave, 0, pBuf, iOffset, pWave.length);
            iOffset += pWave.length;
        }

        return iOffset;
    }

    @Override
    protected int FillLeadGuideData(short pBuf[], int iOffset){
        final int H = 8;
        byte[] pTmpGuideData = new byte[H];
        // Eight zero bytes and then the 0xC9 head take 9*8*moduleWidth samples in total, for
        // example 576 with moduleWidth 8.
        iOffset = ACEncodeByteStream(pBuf, iOffset, pTmpGuideData, H);

        byte[] pData = new byte[]{HEAD};
        return ACEncodeByteStream(pBuf, iOffset, pData, 1);
    }

    /**
     * 根据传入的待编码数据参数得出编码后的增益声波数据源数组的长度，以short元素为单位
     * @param pData    待编码数据源数组
     * @return         编码后数据以short元素为单位的长度
     */
    @Override
    public int LengthOfEncodeData(byte[] pData){
        //前后各增加H个字节的引导码，1个字节的数据头，加上数据本身
        final int H = 8;
        // For 3 bytes and moduleWidth 8 this gives (8+1+3+8)*8*8 = 1280 samples, half the stereo
        // size for the same input.
        return ((H+1+pData.length+H)*8*moduleWidth);
    }

    @Override
    protected void initWaveBuffer(int iModuleWidth) {
        if (iModuleWidth < 2) {
            StringBuilder s = new StringBuilder();
            s.append("SineEncodeForProtocol");
            s.append(" Exception:");
            s.append("NOT SUPPORT ARGUMENTS [moduleWidth = ");
            s.append(iModuleWidth);
            s.append("]");
            throw new IllegalArgumentException(s.toString());
        }

        bit1_1 = new short[iModuleWidth];
        bit1_2 = new short[iModuleWidth];
        bit0_1 = new short[iModuleWidth];
        bit0_2 = new short[iModuleWidth];

        // With moduleWidth 4, bit1_1 is -32767, 0, 32767, 0 and bit0_1 is -32767, -23169, 0,
        // 23169. A '1' wave ends near its starting level and a '0' wave ends on the other sign,
        // and this drives the polarity choice in ACEncodeBit.
        for (int i = 0; i < bit1_1.length; i++) {
            bit1_1[i] = (short) (Short.MAX_VALUE * Math.sin((double) i / bit1_1.length * (Math.PI * 2.0) + 3.0 * Math.PI / 2.0));
            bit1_2[i] = (short) (Short.MAX_VALUE * Math.sin((double) i / bit1_1.length * (Math.PI * 2.0) + Math.PI / 2.0));
        }

        for (int i = 0; i < bit0_1.length; i++) {
            bit0_1[i] = (short) (Short.MAX_VALUE * Math.sin((double) i / bit0_1.length * Math.PI + 3.0 * Math.PI / 2.0));
            bit0_2[i] = (short) (Short.MAX_VALUE * Math.sin((double) i / bit0_1.length * Math.PI + Math.PI / 2.0));
        }
    }
}
