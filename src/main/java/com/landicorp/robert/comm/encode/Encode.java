package com.landicorp.robert.comm.encode;

/**
 * Common contract for the waveform encoders. Offsets, lengths and return values are counted in
 * short samples, and each encode call returns the index just past what it wrote.
 */
public abstract class Encode {
    /**
     * 把数据编码进模拟波，写入数组pBuf中
     * @param pBuf          写入数组
     * @param iOffset		数据写入数组起始点
     * @param pData			待编码的数据源数组
     * @param iLen			需要编码的数据长度
     * @return 编码后数据以short元素为单位的终点
     */
    public abstract int EncodeData(short pBuf[], int iOffset, byte[] pData, int iLen);
    
    /**
     * 编码静音数据
     * @param pBuf          写入数组
     * @param iOffset		数据写入数组起始点
     * @param iLen			需要编码的数据长度
     * @return  以short元素为单位的终点
     */
    public abstract int EncodeMuteStream(short pBuf[], int iOffset, int iLen);
    
    /**
     * 返回编码后数据长度
     * @param pData			待编码的数据源数组
     * @return  编码后数据以short元素为单位的长度  
     */
    public abstract int LengthOfEncodeData(byte[] pData);
}
