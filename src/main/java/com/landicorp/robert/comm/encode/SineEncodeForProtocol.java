/*
 * Overrides SquareEncodeForProtocol's initWaveBuffer to build four sine-shaped bit waves, each
 * iModuleWidth samples long with every index set. A '1' is one full period starting at 0, a '0' is
 * a positive half period, and each has a sign-flipped copy.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * 该类用于把原始数据编码成模拟波形（波形为正弦波）
 * ‘1’逻辑为一个完整周期的正弦波，‘0’逻辑为半个周期的正弦波，两种波形各有一个取反的版本
 */
public class SineEncodeForProtocol extends SquareEncodeForProtocol
{
	public SineEncodeForProtocol(CSetting pSetting)	{
		super(pSetting);
	}
	/**
	 * 初始化主要波形，为0逻辑和1逻辑的四个数组参数赋值
	 * @param iModuleWidth   一个模块的采样点数（与通讯速率有关）
	 */
	@Override
	protected void initWaveBuffer(int iModuleWidth)	{
		// A width below 4 throws IllegalArgumentException.
		if(iModuleWidth < 4) {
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
		
		for(int i=0; i<bit1_1.length; i++) {
			// With width 4, bit1_1 is 0, 32767, 0, -32767; negation stays in range because no
			// sample reaches -32768.
			bit1_1[i] = (short)(Short.MAX_VALUE * Math.sin((double) i / bit1_1.length * (Math.PI * 2.0)));
			bit1_2[i] = (short)-bit1_1[i];
		}
		
		for(int i=0; i<bit0_1.length; i++) {
			// With width 4, bit0_1 is 0, 23169, 32767, 23169 and bit0_2 is 0, -23169, -32767,
			// -23169.
			bit0_1[i] = (short)(Short.MAX_VALUE * Math.sin((double) i / bit0_1.length * Math.PI));
			bit0_2[i] = (short)-bit0_1[i];
		}
	}
}
