package com.landicorp.robert.comm.decode;

import com.landicorp.robert.comm.setting.CSetting;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 方波解码器
 *
 */
public class SquareDecode extends Decode{

	// 成功
	public final static int SUCCESS = 0;
	
	/**
	 * Shares -6 with TRANS_ERROR_PARAMS_INVALID; the first comes from Bit2Frame, the second from
	 * Wave2Cmd.
	 */
	public final static int BIT_LENGTH_ERROR = -6;
	
	public final static int BIT_INVAILEDCHAR_ERROR = -7;
	
	public final static int BIT_STX_ERROR = -8;

	public final static int BIT_LRC_ERROR = -9;
	
	public final static int BIT_ETX_ERROR = -10;
	
	public final static int BIT_INVALID_DATA = -11;
	
	// 尚未结束
    protected final static int TRANS_ERROR_NOT_OVER = -1;
	// 已经结束
    protected final static int TRANS_ERROR_ALREADY_OVER = -2;
	// 有噪声
    protected final static int TRANS_ERROR_HAS_NOISE = -3;
	
	protected final static int TRANS_ERROR_MALLOC_MEMORY = -4;	// 分配内存失败
	protected final static int TRANS_ERROR_WAVDATA_EXCEED = -5;	// 音频数据缓冲区越界
	protected final static int TRANS_ERROR_PARAMS_INVALID = -6;	// 参数无效
	
	// 错误消息
	protected final static int TRANS_SUCCESS = 0;		// 无错误
	
	protected int mSamplePerBit = 0;
	
	// 控制类
	/**
	 * 方波命令对象
	 *
	 */
	public class native_Command{
		public byte[] mCommand;
		public int mCmdLength;
		public native_Command(byte[] cmd,int len){
			mCommand=cmd;
			mCmdLength = 0;
		}
	};
	/**
	 * 音频数据类
	 *
	 */
	public class native_WaveData{
		public short[] mWaveData;
		public int mDataLength;
		/**
		 * Wave2Cmd must advance this, or the loop in DecodeDataStream never ends.
		 */
		public int mDataPos;
		public native_WaveData(short[] wavedata,int len,int pos){
			mWaveData = wavedata;
			mDataLength = len;
			mDataPos =pos;
		}
	};
	
	protected native_WaveData mNativeWaveData = null;
	protected byte[] mCmdBuffer = null;
	protected native_Command mNativeCommand;
	/**
	 * Is 1 only for the first Wave2Cmd call after InitDecoder.
	 */
	protected int mFirst = 1;
	
	protected List<Byte> frame;
	protected Queue<byte[]> mDecodeResult;
	
	public SquareDecode(){
		mNativeWaveData = null;
		mCmdBuffer = new byte[10240];
		
		mNativeCommand = new native_Command(mCmdBuffer, mCmdBuffer.length);
		
		frame = new ArrayList<Byte>();
		mDecodeResult = new LinkedList<byte[]>();
	}

	// Wave2Cmd state kept between calls, so that one burst may span several recorded chunks.
	private int mSign = 0;			// sign of the current run of samples; a zero sample keeps it
	private int mRun = 0;			// samples in the current run
	private int mLeadRuns = 0;		// half-bit runs of the lead guide seen so far
	private boolean mInBurst = false;	// the start bit has been seen
	private boolean mHalfOne = false;	// the first half of a '1' bit has been seen

	/**
	 * Turns the wave into bits, one byte a bit, from mDataPos on, and advances mDataPos. Every bit
	 * period starts with a level change and a '1' adds one in its middle, so a run of about
	 * mSamplePerBit samples is a '0' and two runs of half of it are a '1'. A burst starts after at
	 * least 16 half-bit runs of lead guide with the first whole-bit run (the start bit), and ends
	 * when the level holds for two bit periods. Returns TRANS_SUCCESS when a burst ends (its bits
	 * in command), TRANS_ERROR_NOT_OVER when the data ends inside a burst, TRANS_ERROR_ALREADY_OVER
	 * when it ends outside one, TRANS_ERROR_HAS_NOISE when a burst is broken off, and
	 * TRANS_ERROR_PARAMS_INVALID when fewer than 4 samples make a bit.
	 */
	private int Wave2Cmd(native_WaveData wavdata,int first,native_Command command){
		int w = mSamplePerBit;
		if (w < 4)
			return TRANS_ERROR_PARAMS_INVALID;
		if (first == 1) {
			mSign = 0;
			mRun = 0;
			mLeadRuns = 0;
			mInBurst = false;
			mHalfOne = false;
		}
		while (wavdata.mDataPos < wavdata.mDataLength) {
			short sample = wavdata.mWaveData[wavdata.mDataPos++];
			int sign = sample > 0 ? 1 : (sample < 0 ? -1 : mSign);
			if (sign == mSign) {
				if (++mRun == 2 * w) {
					// the level holds: a burst ends here, a lead guide breaks off
					mLeadRuns = 0;
					if (mInBurst) {
						mInBurst = false;
						return TRANS_SUCCESS;
					}
				}
				continue;
			}
			int run = mRun;
			mSign = sign;
			mRun = 1;
			if (run >= 2 * w)
				continue;
			boolean half = 4 * run >= w && 4 * run < 3 * w;
			boolean whole = 4 * run >= 3 * w && 2 * run < 3 * w;
			if (!mInBurst) {
				if (half) {
					mLeadRuns++;
				} else if (whole && mLeadRuns >= 16) {
					mInBurst = true;
					mHalfOne = false;
					command.mCmdLength = 0;
					command.mCommand[command.mCmdLength++] = 0;
				} else {
					mLeadRuns = 0;
				}
				continue;
			}
			if (half && mHalfOne || whole && !mHalfOne) {
				if (command.mCmdLength < command.mCommand.length) {
					command.mCommand[command.mCmdLength++] = (byte) (half ? 1 : 0);
					mHalfOne = false;
					continue;
				}
			} else if (half) {
				mHalfOne = true;
				continue;
			}
			// a run of no bit's length, or more bits than the buffer holds
			mInBurst = false;
			mLeadRuns = 0;
			return TRANS_ERROR_HAS_NOISE;
		}
		return mInBurst ? TRANS_ERROR_NOT_OVER : TRANS_ERROR_ALREADY_OVER;
	}
	
	/**
	 * Each 11-bit frame has start bit 0, data bits 1-8 least significant first, bit 9, and stop
	 * bit 1. For example, bits 1 and 3 set give 0x05. Frames decoded before a bad one remain in
	 * frames.
	 */
	public static int Bit2Frame(byte[] bits, int len,List<Byte> frames){
		byte[] frame = new byte[11];
		int frmlen;
		int ones;
		int i;
		int j;
		byte frmdata;
		
		int re=0;
		
		frmlen = 0;
        
		// Drops trailing bits, e.g. len 25 gives frmlen 22, which is two frames.
		frmlen = len-(len%11);
        // 插入最少的一帧检验帧的有效性
        if (frmlen==0||frmlen%11!=0)
            return BIT_LENGTH_ERROR;
         
        ones = 0;
        
        for (i = 0; i < frmlen; i += 11)
        {
            //fill frame.
            System.arraycopy(bits, i, frame, 0, 11);
            frmdata = 0;
            ones = 0;
            
            //check valid start bit.
            for (j = 0; j < 11; j++)
            {
            	if (0 == j)
                {
                    if (0 != frame[j])
                    {
                    	re = BIT_STX_ERROR;
                    	break;
                    }
                }
            	else if( 9==j )
                {
                    if ((0 == ones % 2 && 0 != frame[j])
                            || (1 == ones % 2 && 1 != frame[j]))
                    {
                    	re = BIT_LRC_ERROR;
                    	break;
                    }
                }
            	else if( 10 == j )
                {
                    if (1 != frame[j])
                    {
                    	re = BIT_ETX_ERROR;
                    	break;
                    }
                }
            	else
                {
                    if (1 == frame[j])
                    {
                        ones++;
                        frmdata |= 1<<(j - 1);
                    }
                }
            }
            // 接收出错中断继续接收。
        	if (re!=0)
                break;
            //frame to data
            frames.add(frmdata);
        }
        // i is the failing frame's offset, so an error in any of the first five frames (offsets
        // 0-44) is reported as -11.
        if( re!=0 && i<50 ){
        	re = BIT_INVALID_DATA;
        }
    	return re;
	}
	@Override
	public int DecodeDataStream(short[] wavdata) {

		synchronized (this) {
			
			native_WaveData wavedata = new native_WaveData(wavdata,wavdata.length,0);
		
			int ret = 0;
			
			// Results not polled before the next call are discarded; the return value counts only
			// this call.
			mDecodeResult.clear();
			
			while(wavedata.mDataPos<wavedata.mDataLength){
				
				ret = Wave2Cmd(wavedata,mFirst,mNativeCommand);
				mFirst = 0;

				switch( ret )
				{
				case TRANS_SUCCESS:
					ret = Bit2Frame(mNativeCommand.mCommand, mNativeCommand.mCmdLength, frame);
					if(ret==SUCCESS){
						byte[] result = new byte[frame.size()];
						int i=0;
						for(byte b:frame){
							result[i++] = b;
						}
						mDecodeResult.offer(result);
					}
					// Cleared on both success and failure, so a rejected frame's bytes never carry
					// into the next command.
					frame.clear();
					break;
				case TRANS_ERROR_NOT_OVER:
					break;
				case TRANS_ERROR_ALREADY_OVER:
					break;
				case TRANS_ERROR_HAS_NOISE:
					break;
				case TRANS_ERROR_MALLOC_MEMORY:
					throw new OutOfMemoryError("SquareDecode : TRANS_ERROR_MALLOC_MEMORY.");
				case TRANS_ERROR_WAVDATA_EXCEED:
					throw new IllegalArgumentException("SquareDecode : TRANS_ERROR_WAVDATA_EXCEED.");
				case TRANS_ERROR_PARAMS_INVALID:
					throw new IllegalArgumentException("SquareDecode : TRANS_ERROR_PARAMS_INVALID.");
				}
			}
			
			return mDecodeResult.size();
		}
	}

	@Override
	public byte[] GetDecodeResult() {
		synchronized (this) {
			return mDecodeResult.poll();
		}
	}

	@Override
	public void InitDecoder(CSetting setting) {
		synchronized(this){
			mFirst=1;
			// Integer division, e.g. 44100 / 2000 gives 22.
			mSamplePerBit = setting.getRecordSampleRate()/setting.getRecordBaudRate();
			
			frame.clear();
			mDecodeResult.clear();
		}
	}

}
