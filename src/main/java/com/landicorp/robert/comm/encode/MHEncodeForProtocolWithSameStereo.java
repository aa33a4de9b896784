/*
 * Copies every left-channel sample into the right channel, both for the four bit waves and for the
 * stored wake-up wave, so both channels carry the same signal.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * 该类继承自MHEncodeForProtocol，差分双声道差分相关波形算法中，把同一个波形作用于左右声道
 *
 */
public class MHEncodeForProtocolWithSameStereo extends MHEncodeForProtocol
{
    public MHEncodeForProtocolWithSameStereo(CSetting pSetting)
    {
        super(pSetting);
    }
    @Override
    protected void buildLaunchWave(CSetting pSetting)
    {
        // initWaveBuffer has already run from the MHEncode constructor, so the launch wave is
        // built from the mirrored bit waves before this loop copies left to right.
        super.buildLaunchWave(pSetting);

        //左声道采样值复制到右声道
        for (int i = 0; i < mSquareWaveForLaunch.length; i+=2) {
            mSquareWaveForLaunch[i + 1] = mSquareWaveForLaunch[i];
        }
    }
    
    @Override
    protected void initWaveBuffer(int iModuleWidth)
    {
        // The base builds the left samples at even indices and rejects widths below 2;
        // ACEncodeBit's polarity check reads only left samples, so filling the right channel does
        // not change which wave it picks.
        super.initWaveBuffer(iModuleWidth);

        //左声道采样值复制到右声道
        for (int i = 0; i < bit1_1.length; i+=2) {
            bit1_1[i + 1] = bit1_1[i];
        }

        //左声道采样值复制到右声道
        for (int i = 0; i < bit1_2.length; i+=2) {
            bit1_2[i + 1] = bit1_2[i];
        }

        //左声道采样值复制到右声道
        for (int i = 0; i < bit0_1.length; i+=2) {
            bit0_1[i + 1] = bit0_1[i];
        }

        //左声道采样值复制到右声道
        for (int i = 0; i < bit0_2.length; i+=2) {
            bit0_2[i + 1] = bit0_2[i];
        }
    }
}
