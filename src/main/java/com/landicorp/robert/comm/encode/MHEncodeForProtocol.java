/*
 * Stereo MHEncode variant that can put a wake-up wave of zero bits ahead of a frame. The
 * constructor first lets MHEncode set moduleWidth and the bit waves. buildLaunchWave then
 * pre-encodes about 100 ms of zero bits with those waves. EncodeData copies that stored wave
 * before the normal frame whenever the data's second byte is 'P', and LengthOfEncodeData adds the
 * wave's length under the same test.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

public class MHEncodeForProtocol extends MHEncode {
	protected static final int LAUNCH_BAUND_RATE = 2400;
	/** 协议数据前的唤醒码的持续时间，单位毫秒 */
	protected static final int LAUNCH_DURATION_TIME = 100;
	/** 协议数据前的唤醒码的编码数据源数组 */
	protected short mSquareWaveForLaunch[] = null;
	
	public MHEncodeForProtocol(CSetting pSetting) {
		super(pSetting);
		buildLaunchWave(pSetting);
	}
	
	@Override
	public int EncodeData(short pBuf[], int iOffset, byte[] pData, int iLen)
	{
		int offset = iOffset;
		// The test reads pData, not the first iLen bytes, and arrays shorter than 2 never get the
		// wave; the frame that follows takes its first bit polarity from the wave's last left
		// sample.
		if(pData.length >= 2 && pData[1] == 'P') {
			offset = EncodeLaunchWave(pBuf, iOffset, iLen);
		}

		return super.EncodeData(pBuf, offset, pData, iLen);
	}
	
	/**
	 * 把唤醒码波形写入短数组pBuf中
	 * @param pBuf					增益声波数据源数组
     * @param iOffset		        数据写入数组起始点
     * @param iLen					需要编码的数据长度
	 * @return 写入后数据以short元素为单位的终点
	 */
	protected int EncodeLaunchWave(short pBuf[], int iOffset, int iLen)
	{
		System.arraycopy(mSquareWaveForLaunch, 0, pBuf, iOffset, mSquareWaveForLaunch.length);
		return (iOffset + mSquareWaveForLaunch.length);
	}
	
	/**
	 * 根据传入的待编码数据参数得出编码后的增益声波数据源数组的长度，以short元素为单位
     * @param pData    待编码数据源数组
	 * @return         编码后数据以short元素为单位的长度
	 */
	@Override
	public int LengthOfEncodeData(byte[] pData)
	{
		return (( (pData.length>=2 && pData[1]=='P') ? mSquareWaveForLaunch.length:0 
				 ) + super.LengthOfEncodeData(pData));
	}
	
	/**
	 * 创建唤醒码波形（全0数据的编码）
	 * @param pSetting				保存音频配置参数的对象
	 */
	protected void buildLaunchWave(CSetting pSetting)
	{
		//以位（模块）为单位的唤醒码数据长度
		int lenOfLaunch = (int)(pSetting.getPlayBaudRate() * (LAUNCH_DURATION_TIME / 1000.0));
		//以字节为单位的唤醒码数据长度
		lenOfLaunch = ((lenOfLaunch + 7) / 8);
		int moduleWidth = this.moduleWidth;
		byte[] pData = new byte[lenOfLaunch];
		// Example: baud 6000 gives 600 bits, rounded up to 75 bytes; with moduleWidth 8 the array
		// holds 75*8*8*2 = 9600 shorts, which is 4800 stereo frames or 0.1 s at 48000 Hz.
		mSquareWaveForLaunch = new short[lenOfLaunch * 8 * moduleWidth * 2];
		// Encoding starts at index 0, so the first bit always uses AC1, whatever buffer the wave
		// is later copied into.
		ACEncodeByteStream(mSquareWaveForLaunch, 0, pData, pData.length);
	}
}
