package com.landicorp.robert.comm.link;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The default implementation of a simple logic of pre-sending framing and receiving de-framing
 * <p>
 * 
 */
public class PackageTool implements IToolPack, IToolPackContext, IToolUnPack
{
	protected int mPackSize;
	protected List<CommPackage> mPackList;
	protected short mPackNum;

	/** over the IToolUnPack */
	@Override
	public int AddPack(CommPackage cp)
	{
		// -10: the package needs more data to be read
		if ((cp.GetLastError() != 0) && (-10 != cp.GetLastError()))
		{
			// Any error other than -10 (more data needed) is returned unchanged, and the package
			// is not stored.
			return cp.GetLastError();
		}

		// The difference is cast to short so numbering wraps: 32767 followed by -32768 gives a
		// difference of 1.
		short diffNum = (short) (cp.getFrameNumber() - mPackNum);
		// A type 80 frame starts over: earlier frames are dropped and diffNum is forced to 1, so
		// the frame is never rejected as a repeat.
		if (cp.getFrameType() == 80)// QryPort frame
		{
			mPackList.clear();// clear old packages
			diffNum = 1;
		}
		else if (cp.getFrameType() == 65 || cp.getFrameType() == 78)
		{
			// alone data frame
			// handle ack request
			// 检查LRC是否正确
			if (CalcLRCForSingleFrame(cp) == cp.getFrameLRC())
			{
				// Types 65 and 78 stand alone. They are checked against their own LRC and stored
				// without touching mPackNum.
				mPackList.add(cp);
				return 0;
			}
			else
			{
				return -4; // LRC is incorrect
			}
		}
		if (diffNum == 0) // two equal package numbers,
		{
			// The frame has the same number as the last accepted frame, so it counts as a repeat
			// and is not stored.
			return -11;
		}

		if (mPackList.size() > 0 && (short) (cp.getFrameNumber() - mPackNum) != 1)
		{
			// A gap in numbering drops the partial message, and this frame starts a new one.
			mPackList.clear();// number of out of coordinates, reset package list
		}

		if (cp.getETX() == 3 && cp.GetLastError() == 0) // last package
		{
			// The checksum covers every stored frame plus this one. On a mismatch the list and
			// mPackNum are kept as they were.
			if (CalcLRCForPacks(mPackList, cp) != cp.getFrameLRC())
			{
				return -4;// LRC is incorrect
			}

			mPackNum = cp.getFrameNumber();
			mPackList.add(cp);
			return 0;
		}
		else if (cp.getETX() == 23 && cp.GetLastError() == -10)// intermediate package
		{
			// Intermediate frames are stored without a checksum check; only the final frame's LRC
			// covers them.
			mPackNum = cp.getFrameNumber();
			mPackList.add(cp);
			return -10;
		}
		else
		{
			// throw exception, ETX or CommPackage state is wrong
			throw new IllegalStateException("PackageTool:AddPack ETX state [" + cp.getETX() + "] or CommPackage state [" + cp.GetLastError() + "] is wrong.");
		}
	}

	/** over the IToolUnPack */
	@Override
	public int AddPack(byte[] pack)
	{
		return AddPack(new CommPackage(pack));
	}

	/**
	 * calculates all checksum packages
	 * 
	 * @param packs package list
	 * @return returns the calculated checksum value
	 */
	protected byte CalcLRCForPacks(List<CommPackage> packs)
	{
		if (packs.size() > 0)
		{
			// XOR of the first frame's type, both bytes of the first frame number, each frame's
			// data LRC, and both bytes of the summed length. Example: a total of 300 (0x012C)
			// folds in 0x01 and 0x2C.
			short packNum0 = packs.get(0).getFrameNumber();
			byte lrc = (byte) packs.get(0).getFrameType();
			lrc ^= packNum0 >> 8 & 0xff;
			lrc ^= packNum0 & 0xff;

			int totalLen = 0;
			for (int i = 0; i < packs.size(); i++)
			{
				totalLen += packs.get(i).getFrameLength();
				lrc ^= CommPackage.CalcLRC(packs.get(i).getFrameData(), 0, packs.get(i).getFrameData().length);
			}

			lrc ^= totalLen >> 8 & 0xff;
			lrc ^= totalLen & 0xff;
			return lrc;
		}
		else
		{
			// An empty list gives 0.
			return 0;
		}
	}

	/**
	 * some exceptions based on CalcLRCForPacks to support the last CommPackage as a Parameter
	 * 
	 * @param packs holds the first few CommPackages
	 * @param pack the last CommPackage
	 * @return returns the calculated checksum value
	 */
	protected byte CalcLRCForPacks(List<CommPackage> packs, CommPackage pack)
	{
		// Same fold as the one-argument version with pack appended. XOR order does not matter, so
		// the two match while all frames share one type. With an empty list the frame number comes
		// from pack.
		int totalLen = pack.getFrameLength();
		short packNum0 = pack.getFrameNumber();
		byte lrc = (byte) CommPackage.CalcLRC(pack.getFrameData(), 0, pack.getFrameData().length);

		if (packs.size() > 0)
		{
			packNum0 = packs.get(0).getFrameNumber();
			for (int i = 0; i < packs.size(); i++)
			{
				totalLen += packs.get(i).getFrameLength();
				lrc ^= CommPackage.CalcLRC(packs.get(i).getFrameData(), 0, packs.get(i).getFrameData().length);
			}
		}

		lrc ^= pack.getFrameType();
		lrc ^= packNum0 >> 8 & 0xff;
		lrc ^= packNum0 & 0xff;
		lrc ^= totalLen >> 8 & 0xff;
		lrc ^= totalLen & 0xff;
		return lrc;
	}

	/**
	 * calculates the checksum of the inputted frames
	 * 
	 * @param cp a CommPackage to calculate the LRC value
	 * @return returns the calculated checksum value
	 */
	protected byte CalcLRCForSingleFrame(CommPackage cp)
	{
		byte type = cp.getFrameType();
		short num = cp.getFrameNumber();
		int totalLen = cp.getFrameLength();

		// The data LRC runs over getFrameLength() bytes, then type, number and length are folded
		// in the same way as for a multi-frame message.
		byte lrc = (byte) CommPackage.CalcLRC(cp.getFrameData(), 0, totalLen);
		lrc ^= type;
		lrc ^= num >> 8 & 0xff;
		lrc ^= num & 0xff;
		lrc ^= totalLen >> 8 & 0xff;
		lrc ^= totalLen & 0xff;
		return lrc;
	}

	// methods IToolPackContext
	/** over the IToolPackContext */
	@Override
	public CommPackage GetPackByIndex(int index)
	{
		return index < mPackList.size() ? mPackList.get(index) : null;
	}

	/** over the IToolPackContext */
	@Override
	public int GetPackCount()
	{
		return mPackList.size();
	}

	/** over the IToolPackContext */
	@Override
	public short GetPackNum()
	{
		return mPackNum;
	}

	/** over the IToolPackContext */
	@Override
	public int GetPackSize()
	{
		return mPackSize;
	}

	/** over the IToolPackContext */
	@Override
	public boolean IsUnPack()
	{
		return mPackList.size() > 0 && mPackList.get(mPackList.size() - 1).getETX() == 0x03;
	}

	/** over the IToolPackContext */
	@Override
	public int PackData(byte frameTag, byte[] data)
	{
		// Packing reuses the list that AddPack fills, so any partly received message is dropped.
		mPackList.clear();
		if (data != null)
		{
			// Ceiling division minus one gives the count of frames before the last. With size 256:
			// 600 bytes gives 2 full frames and a last frame of 88; 512 bytes gives 1 and 256; an
			// empty array gives -1 and no frames. mPackSize must not be 0.
			int fullTimes = (data.length + mPackSize - 1) / mPackSize;
			fullTimes--;// make sure, leftover is not empty
			int reminder = data.length % mPackSize;
			if (reminder == 0)
			{
				reminder = mPackSize;
			}

			for (int i = 0; i < fullTimes; i++)
			{
				byte[] tmp = new byte[mPackSize];
				System.arraycopy(data, i * mPackSize, tmp, 0, mPackSize);
				CommPackage cp = new CommPackage(tmp, frameTag, mPackNum, false);
				mPackList.add(cp);
				mPackNum++;
			}

			if (fullTimes >= 0)
			{
				byte[] tmp = new byte[reminder];
				System.arraycopy(data, fullTimes * mPackSize, tmp, 0, reminder);
				CommPackage cp = new CommPackage(tmp, frameTag, mPackNum, true);
				mPackList.add(cp);
				mPackNum++;
				// each time a new package is added, to calculate the checksum
				byte lrc = CalcLRCForPacks(mPackList);
				mPackList.get(mPackList.size() - 1).setFrameLRC(lrc);
			}
		}
		else
		{
			// Null data still yields one final frame, but mPackNum is not advanced and no LRC is
			// set.
			CommPackage cp = new CommPackage(null, frameTag, mPackNum, true);
			mPackList.add(cp);
		}

		return mPackList.size();
	}

	/** over the IToolPackContext */
	@Override
	public void ResetContext()
	{
		mPackList.clear();
		mPackNum = 0;
	}

	/** over the IToolPackContext */
	@Override
	public void SetPackNum(short num)
	{
		mPackNum = num;
	}

	/** over the IToolPackContext */
	@Override
	public void SetPackSize(int packSize)
	{
		mPackSize = packSize;
	}

	// methods IToolUnPack
	/** over the IToolUnPack */
	@Override
	public byte[] UnPackData()
	{
		if (mPackList.size() > 0)
		{
			if (mPackList.get(mPackList.size() - 1).getETX() == 0x03)
			{
				byte lastFrmType = mPackList.get(mPackList.size() - 1).getFrameType();
				if ((65 != lastFrmType) && (78 != lastFrmType))
				{
					// Every frame but the last is taken to be as long as the first. The list is
					// emptied once copied.
					int length = (mPackList.size() - 1) * mPackList.get(0).getFrameLength();
					byte[] result = new byte[length + mPackList.get(mPackList.size() - 1).getFrameLength()];
					int offset = 0;
					for (int i = 0; i < mPackList.size(); i++)
					{
						System.arraycopy(mPackList.get(i).getFrameData(), 0, result, offset, mPackList.get(i).getFrameData().length);
						offset += mPackList.get(i).getFrameData().length;
					}

					mPackList.clear();
					return result;
				}
				else
				{
					// A standalone frame is removed on its own; earlier frames stay in the list.
					if (null != mPackList.get(mPackList.size() - 1).getFrameData())
					{
						byte[] temp = mPackList.get(mPackList.size() - 1).getFrameData().clone();
						mPackList.remove(mPackList.size() - 1);
						return temp;
					}
					else
					{
						mPackList.remove(mPackList.size() - 1);
						return null;
					}
				}
			}
			else
			{
				// The message is not complete yet, so the list is left as it is.
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	/** default is 0x0100 = 256 */
	public PackageTool()
	{
		mPackList = new ArrayList<CommPackage>();
		mPackNum = 0;
		mPackSize = 0x0100;
	}

	/**
	 * set the value of the default pack size
	 * 
	 * @param packSize the cutting size of current package
	 */
	public PackageTool(int packSize)
	{
		mPackList = new ArrayList<CommPackage>();
		mPackNum = 0;
		SetPackSize(packSize);
	}
}
