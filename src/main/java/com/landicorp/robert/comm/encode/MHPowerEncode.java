/*
 * Stereo MHEncode variant that adds a carrier on the right channel. After the base frame is
 * written to the left channel, the odd indices of the same span are overwritten with a looping
 * sine built in the constructor. ACEncodeMuteStream is overridden to write that carrier, so the
 * inherited EncodeMuteStream fills the right channel with carrier and leaves the left channel as
 * it was instead of zeroing it.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

public class MHPowerEncode extends MHEncode
{
    public final static String LOG_FILENAME = "I-MHPowerEncode.txt";
    // 电流音频数据的增益声波数据源数组
    protected short powerAudioBuffer[] = null;
    
    /** 2400Hz载波波形 */
    protected short power_wave[] = null;
    
    public MHPowerEncode(CSetting pSetting){
        super(pSetting);
        playSampleRate = pSetting.getPlaySampleRate();
        // One carrier period holds sampleRate/2400 stereo frames: 48000 gives 20 frames, or 40
        // shorts. Only odd (right) entries get sin(2πk/20) for frame k, and even entries stay 0.
        int lenPeriod = (playSampleRate / 2400) * 2;
        power_wave = new short[lenPeriod];
        for(int i=0;i<lenPeriod;i+=2){
            power_wave[i + 1] = (short)(Short.MAX_VALUE * Math.sin((double) i / lenPeriod * (2.0 * Math.PI)));
        }
    }

    /**
     * 针对Mute音频数据的Power编码，在右声道写入载波
     * @param pBuf				写入数组
     * @param iOffset			数据写入数组起始点
     * @param iLen				需要编码的数据长度
     * @return 					编码后数据以short元素为单位的终点
     */
    @Override
    protected int ACEncodeMuteStream(short pBuf[], int iOffset, int iLen)
    {
        if((iLen&1)!=0){
            Logger.shareInstance().writeLog(LOG_FILENAME, "ACEncodeMuteStream iLen is ODD."+iLen);
        }

        int iNewLen = iOffset+iLen;
        // i walks odd indices from iOffset+1, which are right-channel slots when iOffset is even,
        // and j walks power_wave's odd entries, wrapping back to 1. Each call restarts the carrier
        // at phase 0, and the return value is always iOffset+iLen.
        for(int i=iOffset+1,j=1;i<iNewLen;i+=2){
            if(j>=power_wave.length){
                j = 1;
            }
            pBuf[i] = power_wave[j];
            j+=2;
        }

        return iNewLen;
    }

    @Override
    protected void initWaveBuffer(int iModuleWidth) {
        super.initWaveBuffer(iModuleWidth);
    }


    @Override
    public int EncodeData(short pBuf[], int iOffset, byte[] pData, int iLen)
    {
        // super.EncodeData returns the end of the frame, so subtracting iOffset gives the frame's
        // length; the carrier covers exactly that span, and the same end offset is returned.
        return ACEncodeMuteStream(pBuf, iOffset, super.EncodeData(pBuf, iOffset, pData, iLen) - iOffset);
    }
}
