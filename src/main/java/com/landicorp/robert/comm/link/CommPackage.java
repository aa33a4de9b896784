/*
 * Builds and parses link frames laid out as STX (2), type, 16-bit big-endian number, 16-bit
 * big-endian length, data, LRC, then ETX (3) or ETB (23). The byte-array constructor parses
 * through analyseCommData and keeps its result code for GetLastError, while the four-argument
 * constructor builds a frame through createCommPack. Both paths fill the same fields, which the
 * getters and setters expose and rePackData turns back into bytes. The LRC is the XOR of type,
 * number, length and data, so on an intact frame the XOR of those bytes together with the LRC is
 * zero.
 */
package com.landicorp.robert.comm.link;

//***************************************************************************
//
//              Class CommPackage
//
//***************************************************************************

public class CommPackage
{
    /**
     * These are the only type bytes analyseCommData accepts, the same values as ACK through
     * MESSAGE below.
     */
    public static final byte COMMPACKTYPE[] = {
        65, 78, 68, 80, 67, 83, 77
    };
    public static final byte ACK = 65;
    public static final byte NAK = 78;
    public static final byte DATA = 68;
    public static final byte PARAMATER = 80;
    public static final byte CANCEL = 67;
    public static final byte SHUTDOWN = 83;
    public static final byte MESSAGE = 77;
    public static final byte STX = 2;
    public static final byte ETX = 3;
    public static final byte ETB = 23;
    public static final int BIT_STX_ERROR = -8;
    public static final int BIT_ETX_ERROR = -10;
    public static final int BIT_LRC_ERROR = -9;
    public static final int BIT_LENGTH_ERROR = -6;
    public static final int BIT_INVAILEDCHAR_ERROR = -7;
    public static final int BIT_INVALID_DATA = -11;
    public static final int FRAME_REPEAT = -11;
    /**
     * analyseCommData returns -1 to -5, -10 and 0 from this set.
     */
    public static final int FRAME_STX_ERROR = -1;
    public static final int FRAME_LENGTH_ERROR = -2;
    public static final int FRAME_TYPE_ERROR = -3;
    public static final int FRAME_LRC_ERROR = -4;
    public static final int FRAME_ETX_ERROR = -5;
    public static final int FRAME_NOT_OVER = -10;
    public static final int FRAME_NUMBER_ERROR = -7;
    public static final int FRAME_PROTOCOL_ERROR = -8;
    public static final int FRAME_IGNORE_ERROR = -6;
    public static final int FRAME_DATA_ERROR = -9;
    public static final int FRAME_SUCCESS = 0;
    private byte stx = 2;
    private byte etx = 0;
    private short frameNumber = 0;
    private int frameLength = 0;
    private byte frameType = 0;
    private byte frameLRC = 0;
    private byte frameData[] = null;
    private byte packData[] = null;
    private int lastError = 0;

    public CommPackage()
    {
    }

    /**
     * XORs length bytes starting at offset, stopping early at the end of the array. An empty range
     * gives 0.
     */
    public static byte CalcLRC(byte data[], int offset, int length)
    {
        byte lrc = 0;
        int index = offset;

scan:
        do
        {
            while (true)
            {
                if (index >= data.length || index >= offset + length)
                {
                    break scan;
                }
                lrc ^= data[index];
                index++;
            }
        }
        while (true);
        return lrc;
    }

    public int GetLastError()
    {
        return lastError;
    }

    /**
     * Bytes before the first 2 are skipped, so leading noise is tolerated. A frame with no 2 gives
     * -1, too few bytes give -2, an unknown type -3, a bad LRC -4, a bad end byte -5.
     */
    protected int analyseCommData(byte frame[])
    {
        int notFound = -1;
        int offset = 0;
        do
        {
            if (offset >= frame.length)
            {
                offset = notFound;
                break;
            }
            if (frame[offset] == 2)
            {
                break;
            }
            offset++;
        }
        while (true);
        if (offset < 0)
        {
            return -1;
        }
        // The shortest frame is 8 bytes: six header bytes, the LRC and the end byte, with no data.
        if (frame.length < offset + 8)
        {
            return -2;
        }
        int typeOffset = offset + 1;
        stx = frame[offset];
        offset = typeOffset + 1;
        frameType = frame[typeOffset];
        if (frameType != 65 && frameType != 78 && frameType != 68 && frameType != 80 && frameType != 67 && frameType != 83 && frameType != 77)
        {
            return -3;
        }
        // Masking the shifted high byte with 0xff00 and the low byte with 0xff keeps sign
        // extension of negative bytes out of the result.
        frameNumber = (short)((short)(frame[offset] << 8) & 0xff00);
        offset++;
        frameNumber = (short)(frameNumber | (short)(frame[offset] & 0xff));
        offset++;
        // The length passes through a short, so a high byte of 0x80 or more makes it negative and
        // the check below rejects it.
        frameLength = (short)((short)(frame[offset] << 8) & 0xff00);
        offset++;
        frameLength = (short)(frameLength | (short)(frame[offset] & 0xff));
        offset++;
        if (frameLength < 0)
        {
            return -2;
        }
        // The declared data plus the LRC and end byte must fit inside the received array.
        if (offset + frameLength + 2 > frame.length)
        {
            return -2;
        }
        frameData = new byte[frameLength];
        System.arraycopy(frame, offset, frameData, 0, frameLength);
        int trailerOffset = offset + frameLength;
        frameLRC = frame[trailerOffset];
        trailerOffset++;
        etx = frame[trailerOffset];
        if (etx == 23)
        {
            // The check spans frameLength + 6 bytes from the type byte, ending with the LRC. For
            // example, 65, 0, 1, 0, 0, 64 XOR to 0. A sound ETB frame returns -10 instead of 0.
            return CalcLRC(frame, typeOffset, frameLength + 6) == 0 ? -10 : -4;
        }
        if (etx != 3)
        {
            return -5;
        } else
        {
            return CalcLRC(frame, typeOffset, frameLength + 6) == 0 ? 0 : -4;
        }
    }

    public CommPackage(byte frame[])
    {
        lastError = analyseCommData(frame);
    }

    /**
     * endsWithEtx selects ETX; otherwise the frame ends with ETB. The LRC covers type, number,
     * length and data, but not STX or the end byte. For example, type 65, number 1 and no data give
     * LRC 65 ^ 1 = 64 and the bytes 2, 65, 0, 1, 0, 0, 64, 3.
     */
    protected byte[] createCommPack(byte data[], byte type, short number, boolean endsWithEtx)
    {
        frameType = type;
        frameNumber = number;
        if (data != null)
        {
            frameData = data;
            frameLength = (short)frameData.length;
        } else
        {
            frameData = null;
            frameLength = 0;
        }
        if (endsWithEtx)
        {
            etx = 3;
        } else
        {
            etx = 23;
        }
        frameLRC = 0;
        frameLRC = (byte)(frameLRC ^ type);
        // Shift and & bind tighter than ^, so each step XORs in one masked byte of the number or
        // length.
        frameLRC = (byte)(frameLRC ^ frameNumber >> 8 & 0xff);
        frameLRC = (byte)(frameLRC ^ frameNumber & 0xff);
        frameLRC = (byte)(frameLRC ^ frameLength >> 8 & 0xff);
        frameLRC = (byte)(frameLRC ^ frameLength & 0xff);
        if (frameData != null)
        {
            frameLRC = (byte)(frameLRC ^ CalcLRC(frameData, 0, frameData.length));
        }
        // Eight bytes of framing around the data, matching the minimum analyseCommData expects.
        packData = new byte[frameLength + 8];
        packData[0] = stx;
        packData[1] = frameType;
        packData[2] = (byte)(frameNumber >> 8 & 0xff);
        packData[3] = (byte)(frameNumber & 0xff);
        packData[4] = (byte)(frameLength >> 8 & 0xff);
        packData[5] = (byte)(frameLength & 0xff);
        int lrcOffset = 6;
        if (frameData != null)
        {
            System.arraycopy(frameData, 0, packData, 6, frameData.length);
            lrcOffset = 6 + frameData.length;
        }
        packData[lrcOffset] = frameLRC;
        packData[lrcOffset + 1] = etx;
        return packData;
    }

    public CommPackage(byte data[], byte type, short number, boolean endsWithEtx)
    {
        createCommPack(data, type, number, endsWithEtx);
    }

    public byte getETX()
    {
        return etx;
    }

    public byte[] getFrameData()
    {
        return frameData;
    }

    public byte getFrameLRC()
    {
        return frameLRC;
    }

    public int getFrameLength()
    {
        return frameLength;
    }

    public short getFrameNumber()
    {
        return frameNumber;
    }

    public byte getFrameType()
    {
        return frameType;
    }

    /**
     * For ETX frames the LRC byte is rewritten from frameLRC, so a value from setFrameLRC shows up
     * without a rebuild; ETB frames come back as last built. A frame that was only parsed has no
     * packData, so this returns null.
     */
    public byte[] getPackData()
    {
        if (etx == 3 && packData != null && packData.length >= 2)
        {
            packData[packData.length - 2] = getFrameLRC();
        }
        return packData;
    }

    public byte getSTX()
    {
        return stx;
    }

    /**
     * The LRC is recomputed from the current fields, discarding any value set through setFrameLRC.
     * Any end byte other than 3 is rebuilt as ETB.
     */
    public byte[] rePackData()
    {
        return createCommPack(frameData, frameType, frameNumber, etx == 3);
    }

    /**
     * A null array leaves frameLength as it was; a later rePackData still builds the frame with
     * length 0.
     */
    public void setFrameData(byte data[])
    {
        frameData = data;
        if (frameData != null)
        {
            frameLength = (short)frameData.length;
        }
    }

    public void setFrameLRC(byte lrc)
    {
        frameLRC = lrc;
    }

    public void setFrameType(byte type)
    {
        frameType = type;
    }
}
