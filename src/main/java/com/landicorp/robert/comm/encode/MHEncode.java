/*
 * Turns bytes into an interleaved stereo sample stream. Every even index (left channel) carries
 * one sine-shaped wave per bit, and every odd index (right channel) stays at zero. The constructor
 * derives the samples per bit from the sample rate and baud rate, then calls initWaveBuffer to
 * build four prepared waves. ACEncodeBit copies one wave per bit, ACEncodeByte feeds it eight bits
 * with the most significant first, and ACEncodeByteStream loops over the bytes. EncodeData puts
 * the payload between a lead of eight zero bytes plus the 0xC9 head and a tail of eight zero
 * bytes, and LengthOfEncodeData gives the size of that frame in shorts.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * 该类用于把原始数据按MuteHands协议编码成双声道模拟波形，一个模块点数不能小于2;<br>
 * 每一位的波形分为AC1和AC2两种：若该声道前一个采样值大于0，则使用AC2波形，否则使用AC1波形。<br>
 * 波形只写入左声道（偶数下标）。
 *
 */
public class MHEncode extends Encode {
    /** ‘1’逻辑的AC1波形
     *  声道数量为立体声时，编码时，i+0的元素是左声道的采样值，i+1的元素是右声道采样值 */
    protected short[] bit1_1 = null;
    
    /** ‘1’逻辑的AC2波形
     *  声道数量为立体声时，编码时，i+0的元素是左声道的采样值，i+1的元素是右声道采样值 */
    protected short[] bit1_2 = null;

    /** ‘0’逻辑的AC1波形
     *  声道数量为立体声时，编码时，i+0的元素是左声道的采样值，i+1的元素是右声道采样值 */
    protected short[] bit0_1 = null;
    
    /** ‘0’逻辑的AC2波形
     *  声道数量为立体声时，编码时，i+0的元素是左声道的采样值，i+1的元素是右声道采样值 */
    protected short[] bit0_2 = null;

    /** 波特率 */
    protected int playBaudRate = 0;
    
    /** 采样率 */
    protected int playSampleRate = 0;
    
    /** 实际波形一个周期采样模块的取点数 */
    protected int moduleWidth = 0;
    
    /** 逻辑‘0’的位值 */
    public static final int BIT0 = 0;
    
    /** 逻辑‘1’的位值 */
    public static final int BIT1 = 1;
    
    /** 编码数据头，固定数据为0xc9 */
    protected static final byte HEAD = (byte)0xc9;

    public MHEncode(CSetting pSetting){
        bit1_1 = null;
        bit1_2 = null;
        bit0_1 = null;
        bit0_2 = null;
        playBaudRate = 0;
        playSampleRate = 0;
        moduleWidth = 0;

        // The samples per bit come from integer division of these two values, so 48000 / 6000
        // gives 8 and 44100 / 6000 gives 7 with the remainder dropped; a baud rate of 0 makes that
        // division throw ArithmeticException.
        playBaudRate = pSetting.getPlayBaudRate();
        playSampleRate = pSetting.getPlaySampleRate();
        //实际波形一个周期采样模块的取点数
        moduleWidth = playSampleRate/playBaudRate;

        // initWaveBuffer is overridable and is called from inside this constructor, so a subclass
        // override runs before that subclass's own constructor body and field initializers.
        initWaveBuffer(moduleWidth);
    }

    /**
     * 针对Mute协议的AC码编码一个数据位
     * @param pBuf				写入数组
     * @param iOffset			数据写入数组起始点
     * @param bBit				待编码的数据位
     * @return 					编码后数据以short元素为单位的终点
     */
    protected int ACEncodeBit(short pBuf[], int iOffset, int bBit){
        short[] pWave = null;

        // When iOffset is even, the sample two slots back is the previous left-channel sample. If
        // it is positive, the AC2 wave (starting at +32767) is chosen; otherwise AC1 (starting at
        // -32767) is chosen. An iOffset of 0 or 1 has no earlier sample and always gets AC1.
        if(bBit != BIT0){
            pWave = bit1_1;
            // Example with moduleWidth 4: bit1_1 leaves its last left sample at about 0, so the
            // next bit again gets AC1. bit0_1 ends at about +23169, so the next bit gets AC2. A
            // '0' bit therefore flips the next bit's starting polarity, while a '1' bit keeps it.
            if(iOffset > 1 && pBuf[iOffset - 2] > 0){
                pWave = bit1_2;
            }

            // The whole wave is copied, including its zero odd entries, so the right channel is
            // overwritten with 0; System.arraycopy throws IndexOutOfBoundsException if pBuf has
            // fewer than moduleWidth*2 slots past iOffset.
            System.arraycopy(pWave, 0, pBuf, iOffset, pWave.length);
            iOffset += pWave.length;
        }
        else{
            pWave = bit0_1;
            if(iOffset > 1 && pBuf[iOffset - 2] > 0){
                pWave = bit0_2;
            }

            System.arraycopy(pWave, 0, pBuf, iOffset, pWave.length);
            iOffset += pWave.length;
        }

        return iOffset;
    }

    /**
     * 针对Mute协议的AC码编码一个字节
     * @param pBuf				写入数组
     * @param iOffset			数据写入数组起始点
     * @param bByte				待编码的字节
     * @return 					编码后数据以short元素为单位的终点
     */
    protected int ACEncodeByte(short pBuf[], int iOffset, byte bByte){
        if(pBuf != null){
            //数据编码为：高位在前低位在后
            for(int i=7; i>=0; i--){
                // Each shift and mask yields one bit, most significant first, so 0xC9 becomes
                // 1,1,0,0,1,0,0,1; each bit advances iOffset by moduleWidth*2, so a byte takes
                // 16*moduleWidth shorts.
                iOffset = ACEncodeBit(pBuf, iOffset, (byte)((bByte>>i) & 1));
            }
        }

        return iOffset;
    }

    /**
     * 针对Mute协议的AC码编码数据
     * @param pBuf				写入数组
     * @param iOffset			数据写入数组起始点
     * @param pData				待编码的数据源数组
     * @param iLen				需要编码的数据长度
     * @return 					编码后数据以short元素为单位的终点
     */
    protected int ACEncodeByteStream(short pBuf[], int iOffset, byte[] pData, int iLen){
        if(pBuf != null){
            // iLen bytes are read from pData, so an iLen above pData.length throws
            // ArrayIndexOutOfBoundsException; an iLen of 0 or less writes nothing, and a null pBuf
            // returns iOffset unchanged.
            for(int i=0; i<iLen; i++){
                iOffset = ACEncodeByte(pBuf, iOffset, pData[i]);
            }
        }

        return iOffset;
    }

    /**
     * 针对Mute协议的AC码编码数据内的静音数据
     * @param pBuf				写入数组
     * @param iOffset			数据写入数组起始点
     * @param iLen				需要编码的数据长度
     * @return 					编码后数据以short元素为单位的终点
     */
    protected int ACEncodeMuteStream(short pBuf[], int iOffset, int iLen){
        // Writes iLen zeros across both channels, so iLen counts shorts, not bytes or frames; a
        // non-positive iLen leaves pBuf and iOffset untouched.
        while(iLen-- > 0){
            pBuf[iOffset] = 0;
            iOffset++;
        }

        return iOffset;
    }

    @Override
    public int EncodeData(short pBuf[], int iOffset, byte[] pData, int iLen) {
        // The frame takes (17+iLen)*16*moduleWidth shorts, and the payload's first bit takes its
        // polarity from the last sample of the 0xC9 head.
        if(pBuf != null){
            //增加引导码和结束码
            iOffset = FillLeadGuideData(pBuf, iOffset);
            iOffset = ACEncodeByteStream(pBuf, iOffset, pData, iLen);
            iOffset = FillBackGuideData(pBuf, iOffset);
        }

        return iOffset;
    }

    @Override
    public int EncodeMuteStream(short pBuf[], int iOffset, int iLen) {
        return ACEncodeMuteStream(pBuf, iOffset, iLen);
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
        // Counts 17 framing bytes plus pData.length (not iLen), times 8 bits, moduleWidth samples
        // and 2 channels. For 3 bytes and moduleWidth 8 that is 20*8*8*2 = 2560 shorts, which
        // matches EncodeData only when iLen equals pData.length.
        return ((H+1+pData.length+H)*8*moduleWidth*2);
    }

    /**
     * 初始化主要波形，为‘1’逻辑和‘0’逻辑的AC1波形和AC2波形中的四个数组参数赋值
     * @param iModuleWidth   实际波形一个周期采样模块的取点数
     */
    protected void initWaveBuffer(int iModuleWidth){
        // A width below 2 throws IllegalArgumentException, so construction fails whenever sample
        // rate / baud rate is under 2.
        if(iModuleWidth < 2){
            StringBuilder s = new StringBuilder();
            s.append("SineEncodeForProtocol");
            s.append(" Exception:");
            s.append("NOT SUPPORT ARGUMENTS [moduleWidth = ");
            s.append(iModuleWidth);
            s.append("]");
            throw new IllegalArgumentException(s.toString());
        }

        // Each wave spans one bit for two interleaved channels; only even (left) indices are set
        // below, and odd (right) ones keep Java's default 0.
        bit1_1 = new short[iModuleWidth*2];
        bit1_2 = new short[iModuleWidth*2];
        bit0_1 = new short[iModuleWidth*2];
        bit0_2 = new short[iModuleWidth*2];

        for (int i = 0; i < bit1_1.length; i+=2) {
            // '1' waves cover one full period. Phase 3π/2 makes bit1_1 equal -cos, starting at
            // -32767, and phase π/2 makes bit1_2 equal cos, starting at +32767. With moduleWidth
            // 4, bit1_1's left samples are -32767, 0, 32767, 0.
            bit1_1[i] = (short) (Short.MAX_VALUE * Math.sin((double) i / bit1_1.length * (Math.PI * 2.0) + 3.0 * Math.PI / 2.0));
            bit1_2[i] = (short) (Short.MAX_VALUE * Math.sin((double) i / bit1_1.length * (Math.PI * 2.0) + Math.PI / 2.0));
        }

        for (int i = 0; i < bit0_1.length; i+=2) {
            // '0' waves cover half a period, so they end on the opposite sign. With moduleWidth 4,
            // bit0_1's left samples are -32767, -23169, 0, 23169 (the cast truncates toward zero),
            // and bit0_2 is the negated form starting at +32767.
            bit0_1[i] = (short) (Short.MAX_VALUE * Math.sin((double) i / bit0_1.length * Math.PI + 3.0 * Math.PI / 2.0));
            bit0_2[i] = (short) (Short.MAX_VALUE * Math.sin((double) i / bit0_1.length * Math.PI + Math.PI / 2.0));
        }
    }

    /**
     * 添加编码后音频数据的引导码和头，先是H个0字节，然后是数据头C9（二进制：11001001）
     * @param pBuf				增益声波数据源数组
     * @param iOffset			数据写入数组起始点
     * @return          		编码后声波增益数据源数组的结束点
     */
    protected int FillLeadGuideData(short pBuf[], int iOffset){
        final int H = 8;
        byte[] pTmpGuideData = new byte[H];
        // Eight zero bytes, which new byte[] fills with 0, give 64 '0' bits ahead of the head,
        // each flipping the next bit's polarity.
        iOffset = ACEncodeByteStream(pBuf, iOffset, pTmpGuideData, H);

        byte[] pData = new byte[]{HEAD};
        return ACEncodeByteStream(pBuf, iOffset, pData, 1);
    }

    /**
     * 添加音频数据的尾
     * @param pBuf				增益声波数据源数组
     * @param iOffset			数据写入数组起始点
     * @return          		编码后声波增益数据源数组的结束点
     */
    protected int FillBackGuideData(short pBuf[], int iOffset){
        final int H = 8;
        byte[] pTmpGuideData = new byte[H];
        // The tail is eight zero bytes, the same count of 8 that LengthOfEncodeData assumes on
        // each side.
        return ACEncodeByteStream(pBuf, iOffset, pTmpGuideData, H);
    }
}
