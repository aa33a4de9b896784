package com.landicorp.robert.comm.decode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * 解码类
 * 本抽象类用于处理后续功能层对解码层的依赖控制
 *
 */
public abstract class Decode {
	
	/************************************************************************
     * Decode -- InitDecoder
     *
     * 初始化解码器
     * 
     * 参数：
     *    setting: 设置参数类
     * 
     ************************************************************************/
	public abstract void InitDecoder(CSetting setting);
	
	/************************************************************************
     * Decode -- DecodeDataStream
     *
     * 解码数据流
     * 
     * 参数：
     *    wavdata: 波形数据的缓冲，short型数组
     * 返回值：
     *    成功则解得的命令的个数, 否则返回一个负值
     * 
     ************************************************************************/
	public abstract int DecodeDataStream(short[] wavdata);
	
	/************************************************************************
     * Decode -- GetDecodeResult
     *
     * 获取解码器给出的结果
     * 
     * 返回值：
     *    下一个解码结果，没有时返回 null
     * 
     ************************************************************************/
	public abstract byte[] GetDecodeResult();
}
