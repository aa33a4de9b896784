/*
 * Builds outgoing frames and parses incoming ones for one layout: STX 0x02, version 0x01, a
 * two-byte big-endian frame length, the frame data, an LRC byte and ETX 0x03. The data constructor
 * packs a command byte, a two-byte data length and the data into such a frame at once. The
 * no-argument constructor makes a parser whose state machine keeps its position across calls to
 * analyseCommData, so a frame split over several input lists is assembled piece by piece. After
 * each call, getTLV gives the last frame data collected and GetLastError the error that stopped
 * parsing.
 */
package com.landicorp.usb.parser;

import android.util.Log;

import java.util.ArrayList;

/**
* 解析后的数据包通讯 .
*/
public class CommPackage
{
	
	//状态记录
	private enum FrameState 
	{
		/**
		 * The parser visits these states in declaration order. buildStateIndexMap maps each state
		 * to its switch case.
		 */
		STATE_STX, STATE_VER, STATE_FRAMELENGTH_HI, STATE_FRAMELENGTH_LO, STATE_FRAMEDATA, STATE_FRAMELRC, STATE_FRAMEETX
	}

	/**
	 * Set only by the data constructor, so this stays null in parser instances.
	 */
	private byte[] packData = null;
	private byte stx = (byte) 0x02;
	private byte etx = (byte) 0x00;
	private byte version = (byte) 0x00;
	/**
	 * Counts the bytes between the length field and the LRC.
	 */
	private int frameLength = 0;
	/**
	 * While parsing, this is the running XOR of the frame-data bytes. It is reset at STX and after
	 * a matching LRC.
	 */
	private byte lrc = (byte) 0x00;
	private TLV tlv = null;
	private int lastError = 0;

	/**
	 * Collects the current frame's data bytes. It is cleared when a new frame length is accepted.
	 */
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	//状态，用于判断包解析位置
	private FrameState frameState = FrameState.STATE_STX;

	/**
	* 构造函数，用于解析数据
	*/
	public CommPackage()
	{
	}

	/**
	* 构造函数
	* @param data 传输的数据
	* @param cmd 传输的命令字
	*/
	public CommPackage(byte[] data, byte cmd)
	{
		packData = packFrame(data, cmd);
	}

	//分配数据包空间，并且组包
	private byte[] packFrame(byte[] data, byte cmd)
	{
		this.stx = (byte) 0x02;
		this.etx = (byte) 0x03;
		this.version = (byte) 0x01;
		// The three extra bytes are the command and the two data-length bytes.
		if (data == null)
			frameLength = 3;
		else
			frameLength = data.length + 3;
		// The six further bytes are STX, version, two length bytes, LRC and ETX. Example: 2 data
		// bytes give frameLength 5 and an 11-byte array, with cmd at 4, data length at 5-6, data
		// at 7-8, LRC at 9 and ETX at 10.
		this.packData = new byte[frameLength + 6];
		//组包
		packData[0] = this.stx;
		packData[1] = this.version;
		packData[2] = (byte) ((frameLength >> 8) & 0xFF);
		packData[3] = (byte) (frameLength & 0xFF);
		packData[4] = cmd;
		if (data != null)
		{
			packData[5] = (byte) ((data.length >> 8) & 0xFF);
			packData[6] = (byte) (data.length & 0xFF);
			for (int ii = 0; ii < data.length; ii++)
				packData[ii + 7] = data[ii];
		}
		else
		{
			packData[5] = (byte) 0;
			packData[6] = (byte) 0;
		}
		//lrc校验
		int length = this.frameLength;

		byte lrc = (byte) 0x00;
		// XORs indices 4 through 3+frameLength, which are the command, data-length and data bytes;
		// in the example these are indices 4 to 8. These are the same bytes the parser XORs in its
		// frame-data state.
		for (int i = 4; (i < this.packData.length) && (i < (4 + length)); i++)
			lrc ^= this.packData[i];
		this.lrc = lrc;
		this.packData[4 + length] = this.lrc;
		this.packData[4 + length + 1] = this.etx;
		String dispData = "";
		for (int i = 0; i < packData.length; i++)
			dispData += (Integer.toHexString(packData[i] & 0xFF) + " ");
		Log.d("UsbManager_CommPackage", "createCommPack-len=" + packData.length
			+ ",Data=" + dispData);
		return packData;
	}

	//-------------------------------------------------
	/**
	* 解析数据包 .
	* @param DataList 待解析的字节列表
	* @return 0：数据解析中或解析出错，1：解析完成
	*/
	protected int analyseCommData(ArrayList<Byte> DataList)
	{

		Log.d(
			"UsbManager_CommPackage",
			"DataList.size=" + DataList.size() + ",curFrameState="
				+ frameState);
		int result = 0;
		// Bytes are taken from the head of the caller's list. On completion it stops with the next
		// frame's bytes still in the list. On an STX, version, length or ETX error, the failing
		// byte is left in place.
		while (DataList.size() != 0)
		{
			switch (buildStateIndexMap()[frameState.ordinal()])
			{
			//-------------------------
				case 1:
					Log.d("UsbManager_CommPackage", "STATE_STX");
					// A wrong leading byte is neither removed nor skipped; it becomes an error and
					// the caller decides what to drop.
					if (DataList.get(0) != 0x02)
					{
						Log.d("UsbManager_CommPackage", "STX is wrong!");
						this.lastError = -1;
					}
					else
					{
						// A valid STX clears the previous frame's fields, including lastError, so
						// an earlier error does not carry into the new frame.
						this.stx = DataList.get(0);
						DataList.remove(0);
						this.etx = 0;
						this.version = 0;
						this.frameLength = 0;
						this.lrc = 0;
						this.tlv = null;
						this.lastError = 0;
						frameState = FrameState.STATE_VER;
					}
					break;
				//-------------------------
				case 2:
					Log.d("UsbManager_CommPackage", "STATE_VER");
					if (DataList.get(0) != 0x01)
					{
						Log.d("UsbManager_CommPackage", "VER is wrong!");
						this.lastError = -2;
					}
					else
					{
						this.version = DataList.get(0);
						DataList.remove(0);
						frameState = FrameState.STATE_FRAMELENGTH_HI;
					}
					break;

				//-------------------------
				case 3:
					this.frameLength = 0;
					Log.d("UsbManager_CommPackage", "STATE_FRAMELENGTH_HI");
					// The mask drops the sign extension of the Byte, so 0x81 gives 0x8100 rather
					// than a negative number.
					this.frameLength = (DataList.get(0) << 8) & 0xFF00;
					DataList.remove(0);
					frameState = FrameState.STATE_FRAMELENGTH_LO;
					break;
				//-------------------------
				case 4:
					Log.d("UsbManager_CommPackage", "FRAMELENGTH_LO");
					this.frameLength = this.frameLength | (DataList.get(0) & 0xFF);
					this.frameLength = this.frameLength & 0xFFFF;
					Log.d("UsbManager_CommPackage", "frameLength="
						+ this.frameLength);
					// After masking, the value is 0 to 0xFFFF, so only 0xFFFF is rejected.
					if ((this.frameLength < 0) || (this.frameLength > 0xFFFE))
					{
						Log.d("UsbManager_CommPackage", "FrameLength is wrong!");
						this.lastError = -3;
					}
					else
					{
						DataList.remove(0);
						dataList.clear();
						frameState = FrameState.STATE_FRAMEDATA;
					}
					break;
				//-------------------------
				case 5:
					Log.d("UsbManager_CommPackage", "STATE_FRAMEDATA");
					// One byte is taken per loop pass. With a frameLength of 0, nothing is
					// consumed and an empty TLV is built at once.
					if (dataList.size() < frameLength)
					{
						lrc = (byte) (lrc ^ DataList.get(0));
						dataList.add(DataList.get(0));
						DataList.remove(0);
					}
					if (dataList.size() == frameLength)
					{
						Log.d("UsbManager_CommPackage",
								"STATE_FRAMEDATA--read all data=" + dataList.size());
						// The TLV is built before the LRC is checked, so getTLV returns it even if
						// the LRC then fails.
						tlv = new TLV(dataList);
						frameState = FrameState.STATE_FRAMELRC;
					}
					break;
				//-------------------------
				case 6:
					Log.d("UsbManager_CommPackage", "STATE_FRAMELRC");
					// The LRC byte is consumed before the comparison, so a mismatch leaves the
					// list positioned at the ETX.
					byte compareLRC = DataList.get(0);
					DataList.remove(0);
					Log.d("UsbManager_CommPackage",
							" frameLRC:" + (lrc & 0xff) + " compareLRC:"
									+ (compareLRC & 0xff));
					if (lrc != compareLRC)
					{
						Log.d("UsbManager_CommPackage", "FrameLRC is wrong!");
						this.lastError = -4;
					}
					else
					{
						lrc = (byte) 0x00;
						frameState = FrameState.STATE_FRAMEETX;
					}
					break;
				//-------------------------
				case 7:
					Log.d("UsbManager_CommPackage", "STATE_FRAMEETX");

					if (DataList.get(0) != 0x03)
					{
						Log.d("UsbManager_CommPackage", "ETX is wrong!");
						this.lastError = -5;
					}
					else
					{
						this.etx = DataList.get(0);
						DataList.remove(0);
						Log.d("UsbManager_CommPackage", "DataList size="
								+ DataList.size());
						// The only place that returns 1, reached after a valid ETX.
						result = 1;
						frameState = FrameState.STATE_STX;
					}
					break;
				//------------------------
				default:
					break;
			}
			// Any error sends the state back to STX and returns 0, so the next call expects the
			// start of a new frame.
			if (this.lastError != 0)
			{
				Log.d("UsbManager_CommPackage", "analyseCommData error, mError="
						+ this.lastError);
				frameState = FrameState.STATE_STX;
				break;
			}
			else
			{
				if (result == 1)
					break;
			}

		}
		return result;
	}
	//-------------------------------------------------
	/**
	* 获取数据包 .
	* @return 数据包
	*/
	public byte[] getPackData()
	{
		return packData;
	}

	//-------------------------------------------------
	/**
	* 获取解析后的 TLV.
	* @return TLV字段
	*/
	protected TLV getTLV()
	{
		return tlv;
	}

	//-------------------------------------------------
	/**
	* 获取错误代码 .
	* @return 错误代码，0：无错误，其他：代码错误
	*/
	protected int GetLastError()
	{
		return this.lastError;
	}

	/**
	* 复位状态机
	*/
	public void resetFrameState()
	{
		this.frameState = FrameState.STATE_STX;
	}

	// 状态到switch分支序号的映射
	static private int[] stateIndexMap;
	/**
	 * Lazily builds, then caches, a table from each state's ordinal to its case number 1 to 7.
	 */
	static private int[] buildStateIndexMap()
	{
		if(stateIndexMap != null)
			return stateIndexMap;

		final FrameState[] buf_states = FrameState.values();
		final int[] contactStateArray = new int[buf_states.length];
		try
		{
			contactStateArray[FrameState.STATE_FRAMEDATA.ordinal()] = 5;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			contactStateArray[FrameState.STATE_FRAMEETX.ordinal()] = 7;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			contactStateArray[FrameState.STATE_FRAMELENGTH_HI.ordinal()] = 3;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			contactStateArray[FrameState.STATE_FRAMELENGTH_LO.ordinal()] = 4;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			contactStateArray[FrameState.STATE_FRAMELRC.ordinal()] = 6;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			contactStateArray[FrameState.STATE_STX.ordinal()] = 1;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			contactStateArray[FrameState.STATE_VER.ordinal()] = 2;
		}
		catch(NoSuchFieldError e)
		{
		}

		stateIndexMap = contactStateArray;

		return stateIndexMap;
	}
}
