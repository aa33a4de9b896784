/*
 * Converts messages to and from a framed serial format and back: STX 0x02, a type byte, a 16-bit
 * frame number, a 16-bit length, the data, an XOR check byte (LRC) and an end byte, which is 0x03,
 * or 23 on frames that more frames follow. Bit2Frame and Frame2Bit turn bytes into 11-bit
 * characters and back, PackFrame and PackBluetoothFrame build frames from a CommData, and
 * UnPackFrame or UnPackBluetoothFrame (reading through bluetoothReadMsg) check received frames and
 * fill a CommData. Every field is static and shared by all callers: the maximum frame size, the
 * send and receive frame numbers, the protocol selector, the extension bytes and the queue of
 * partly received messages. init has to run first, because commProtocol picks the branch in
 * PackFrame and UnPackFrame and maxFrameSize sets how protocol 1 splits data. Packing advances
 * sendFrameNumber, and in protocol 1 UnPackFrame moves the send and receive numbers only on the
 * paths where it accepts a frame.
 */
package com.landicorp.liu.comm.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * All members are static, so each caller sees the same frame numbers, protocol, extension bytes
 * and frame queue.
 */
public class FrameUtil
{
    public static final String DEBUG_TAG                    = "FRAMEUTIL";
        
    /**
     * Negative values are failures and are returned or stored in a FrameParseException;
     * FRAME_IGNORE_ERROR and BIT_INVALID_DATA share the value -11, so a caller can't tell them
     * apart by number alone.
     */
    public static final int     FRAME_STX_ERROR             = -1;
    public static final int     FRAME_TYPE_ERROR            = -3;
    public static final int     FRAME_LENGTH_ERROR          = -2;
    public static final int     FRAME_DATA_ERROR            = -14;
    public static final int     FRAME_LRC_ERROR             = -4;
    public static final int     FRAME_ETX_ERROR             = -5;
    public static final int     FRAME_IGNORE_ERROR          = -11;
    public static final int     FRAME_NUMBER_ERROR          = -12;
    public static final int     FRAME_PROTOCOL_ERROR        = -13;   
    
    /**
     * Codes from the two Bit2Frame decoders: length, invalid character, start bit, parity and stop
     * bit.
     */
    public static final int     BIT_STX_ERROR               = -8;
    public static final int     BIT_ETX_ERROR               = -10;
    public static final int     BIT_LRC_ERROR               = -9;
    public static final int     BIT_LENGTH_ERROR            = -6;
    public static final int     BIT_INVAILEDCHAR_ERROR      = -7;
    public static final int     BIT_INVALID_DATA            = -11;
    
    /**
     * Non-negative results: SUCCESS for a complete message, FRAME_NOT_OVER when UnPackFrame has
     * queued an accepted ETB frame, FRAME_REPEAT when it recognised a retransmitted frame.
     */
    public static final int     SUCCESS                     = 0;
    public static final int     FRAME_NOT_OVER              = 1;
    public static final int     FRAME_REPEAT                = 11;    
    public static final int		FRAME_SUB					= 12;

    /**
     * Step added to sendFrameNumber for each packed message; protocol 1 then numbers a message's
     * frames consecutively from there, e.g. sendFrameNumber 16 gives frames 24, 25, 26.
     */
    public static final short     FRAME_NUMBER_INCRESE_FACTOR = 8;
    
    /**
     * Number of data bytes per frame when protocol 1 splits a message; it is 0 until init or
     * setMaxFrameSize sets it.
     */
    private static int          maxFrameSize                = 0;
    /**
     * Kept in 0..65535 by the mask in setSendFrameNumber; in protocol 1 it is also moved by
     * accepted ACK and parameter frames.
     */
    private static int          sendFrameNumber             = 0;
    /**
     * Frame number expected on the next data frame in protocol 1, stored masked to 0..65535.
     */
    private static int          recvFrameNumber             = 0;
    /**
     * 0 selects the single-frame path and 1 the multi-frame path in PackFrame and UnPackFrame; any
     * other value makes PackFrame return null and UnPackFrame return FRAME_PROTOCOL_ERROR.
     */
    private static byte			commProtocol				= '\0';
    
    /**
     * The final reference keeps one list instance; init clears and refills it with ten 0x05 bytes,
     * and PackFrame hands this same instance to every frame it builds.
     */
    private static final List<Byte> frameExtension          = new ArrayList<Byte>();
    
    /**
     * Holds ETB frames that UnPackFrame accepted, waiting for the ETX frame that completes the
     * message; cleared when a message completes or an out-of-sequence ETX frame passes its LRC,
     * and by old-protocol PackFrame for types other than A and N.
     */
    private static Queue<CommFrame> frameQueue              = new LinkedList<CommFrame>();
    
    /**
     * While true, the next data frame is accepted whatever its number and sets the expected
     * receive number; the first accepted data frame clears it, and resetRecvDataFlag sets it
     * again.
     */
    private static boolean recvDataFlag                     = true;
    /**
     * Frame number of the first data frame accepted after recvDataFlag was set.
     */
    private static int	   resetFirstFrameNumber			= 0;
    
    /**
     * Decodes a string of '0' and '1' into bytes, 11 characters per byte: a 0 start bit, eight
     * data bits least significant first, an even parity bit, and a 1 stop bit.
     * Example: "01010101001" gives 0x55. Bytes are appended as they are decoded, so on an error
     * frame keeps those before the bad character.
     */
    public static int Bit2Frame(String bitStream, List<Byte> frame)
    {
        BitSet bitSet = new BitSet();
        
        // A trailing partial character is dropped, e.g. 25 characters become 22, two bytes.
        if (bitStream.length() % 11 != 0)
        {
            bitStream = bitStream.substring(0, bitStream.length()
                    - bitStream.length() % 11);
        }
        
        // After trimming the length is always a multiple of 11, so only a string shorter than 11
        // characters fails here.
        if (bitStream.length() == 0 || bitStream.length() % 11 != 0)
        {
            return BIT_LENGTH_ERROR;
        }
        
        // Every character is checked before any byte is decoded, so a character other than '0' or
        // '1' returns without adding to frame.
        for (int i = 0; i < bitStream.length(); i++)
        {
            if (bitStream.charAt(i) == '1')
            {
                bitSet.set(i, true);
            }
            else if (bitStream.charAt(i) == '0')
            {
                bitSet.set(i, false);
            }
            else
            {
                
                return BIT_INVAILEDCHAR_ERROR;
            }
        }
        
        int beginIndex = 0;
        int endIndex = 0;
        int onenum = 0;
        while (beginIndex < bitStream.length())
        {
            endIndex = beginIndex + 11;
            // BitSet.get(from, to) returns a new set indexed from 0, so positions 0..10 below are
            // the bits of this one character.
            BitSet item = bitSet.get(beginIndex, endIndex);
            
            Byte packageData = 0;
            onenum = 0;
            for (int i = 0; i < 11; i++)
            {
                if (i == 0)
                {
                    // Start bit must be 0.
                    if (item.get(i))
                    {
                        return BIT_STX_ERROR;
                    }
                }
                else if (i == 9)
                {
                    // even parity: the bit is set when the data bits hold an odd count of ones
                    if (((onenum % 2 == 0) && (item.get(i))) || ((onenum % 2 == 1) && (!item.get(i))))
                    {
                        return BIT_LRC_ERROR;
                    }
                }
                else if (i == 10)
                {
                    // Stop bit must be 1.
                    if (!item.get(i))
                    {
                        return BIT_ETX_ERROR;
                    }
                }
                else
                {
                    // Positions 1..8 are the data bits, least significant first, so position 1
                    // sets bit 0 and position 8 sets bit 7.
                    if (item.get(i))
                    {
                        onenum++;
                        packageData = (byte) (packageData | (0x01 << (i - 1)));
                    }
                }
                
            }
            frame.add(packageData);
            beginIndex = endIndex;
            item.clear();
        }
        
        return SUCCESS;
    }
    
    /**
     * Same decoding for an int array holding 0 and 1 values: only the first dataLength entries are
     * used, rounded down to a multiple of 11, and decoding stops at the first bad character. A
     * data entry counts as a one only when it equals 1, the start entry must be 0 and the stop
     * entry exactly 1.
     */
    public static int Bit2Frame(int[] dataStream,int dataLength, List<Byte> frame)
    {
        int[] bitSet = new int[11];
        
        // E.g. dataLength 40 leaves rest 7, so length is 33 and three characters are decoded.
        int rest = dataLength % 11;
    	int length ;
        if (rest!= 0)
        {
            length = dataLength - rest;
        }else length = dataLength;
        
        if (length == 0 || length % 11 != 0)
        {
            return BIT_LENGTH_ERROR;
        }
        
        int beginIndex = 0;
        int onenum = 0;
        int result = 0;

        while (beginIndex < length)
        {
        	// The 11-entry array is reused for each character; dataStream must hold at least
        	// length entries.
        	System.arraycopy(dataStream, beginIndex, bitSet, 0, 11);
            
            Byte packageData = 0;
            onenum = 0;
            for (int i = 0; i < bitSet.length; i++)
            {
                if (i == 0)
                {
                    if (bitSet[i] != 0)
                    {
                    	result = BIT_STX_ERROR;
                        break;
                    }
                }
                else if (i == 9)
                {
                    // even parity: the bit is set when the data bits hold an odd count of ones
                    if (((onenum % 2 == 0) && (bitSet[i] != 0)) || ((onenum % 2 == 1) && (bitSet[i] != 1)))
                    {
                    	result = BIT_LRC_ERROR;
                        break;
                    }
                }
                else if (i == 10)
                {
                    if (bitSet[i] != 1)
                    {
                    	result = BIT_ETX_ERROR;
                        break;
                    }
                }
                else
                {
                    if (bitSet[i] == 1)
                    {
                        onenum++;
                        packageData = (byte) (packageData | (0x01 << (i - 1)));
                    }
                }
                
            }
            // result stays SUCCESS unless a check above set a code and broke out of the inner
            // loop; bytes decoded before the bad character stay in frame.
            if (SUCCESS != result)
            {
                break;
            }
            frame.add(packageData);
            beginIndex += 11;
        }
        
        // beginIndex is the offset of the failing character, so a failure in one of the first five
        // characters (offsets 0, 11, 22, 33, 44) is reported as BIT_INVALID_DATA, while a failure
        // at offset 55 or later keeps its own code.
        if(SUCCESS != result){
        	BluetoothLog.e(DEBUG_TAG,  "BIT2FRAME FAILED:" + result + " " + beginIndex);
        }
        
        // a failure within the first bits is reported as invalid data
        return (SUCCESS != result && beginIndex < 50) ? BIT_INVALID_DATA : result;
    }
    
    /**
     * Inverse of Bit2Frame: each byte becomes 11 bits, a 0 start bit, the eight data bits least
     * significant first, an even parity bit and a 1 stop bit. Since each stop bit is set, length()
     * of the result is 11 times the number of bytes, e.g. 0x55 becomes 0,1,0,1,0,1,0,1,0,0,1.
     */
    public static BitSet Frame2Bit(List<Byte> frame)
    {
        BitSet bitset = new BitSet();
        Byte dt = new Byte((byte) 0);
        int iStart = 0;
        int onenum = 0;
        for (int i = 0; i < frame.size(); i++)
        {
            onenum = 0;
            dt = frame.get(i);
            // The start bit sits at iStart; the inner loop increments before it sets a bit, so the
            // data bits land at iStart+1 to iStart+8.
            bitset.set(iStart, false);
            for (int j = 0; j < 8; j++)
            {
                iStart++;
                // The Byte is unboxed and sign-extended, but only bits 0..7 are tested, so
                // negative bytes encode like their unsigned value.
                if ((dt & (1 << j)) != 0)
                {
                    bitset.set(iStart, true);
                    onenum++;
                }
                else
                {
                    bitset.set(iStart, false);
                }
            }
            iStart++;
            // Even parity: set only when the byte holds an odd number of ones, e.g. 0x55 has four
            // ones and gets 0.
            if (onenum % 2 == 0)
            {
                bitset.set(iStart, false);
            }
            else
            {
                bitset.set(iStart, true);
            }
            iStart++;
            bitset.set(iStart, true);
            iStart++;
            
        }
        return bitset;
    }
    
    /**
     * Builds one frame numbered with the current sendFrameNumber, then advances that number by
     * FRAME_NUMBER_INCRESE_FACTOR. It accepts the types D, P, S, C, N and A and returns null for
     * any other type, before the number changes. The LRC is the XOR of the type, both frame number
     * bytes, both length bytes and the data, and the frame gets no extension bytes.
     */
    public static CommFrame PackBluetoothFrame(CommData sendData)
    {
        
        CommFrame commFrame = null; 
        byte commFrameType = sendData.getType();
        BluetoothLog.w(DEBUG_TAG, "PackBluetoothFrame--commFrameType="+commFrameType);
        // Only D and P set length below, so only their data bytes enter the LRC loop.
        short length = 0;
        if ('D' == commFrameType)
        {
            if (sendData.getData() != null)
            {
                length = (short) sendData.getData().size();
            }
            BluetoothLog.w(DEBUG_TAG, "PackFrame DATA Length=" + length);
        }
        else if ('P' == commFrameType)
        {
            if (sendData.getData() != null)
            {
                length = (short) sendData.getData().size();
            }
            BluetoothLog.w(DEBUG_TAG, "PackFrame Paramater Lenght=" + length);
        }
        
        else if ('S' == commFrameType)
        {
            BluetoothLog.w(DEBUG_TAG, "PackFrame ShutDown");
        }
        else if ('C' == commFrameType)
        {
            BluetoothLog.w(DEBUG_TAG, "PackFrame Cancel");
        }
        else if ('N' == commFrameType)
        {
            BluetoothLog.w(DEBUG_TAG, "PackFrame NAK");
        }
        else if ('A' == commFrameType)
        {
            BluetoothLog.w(DEBUG_TAG, "PackFrame Command");
        }else  
        {
        	return null;
        }
        byte sendFrmNumLRC = 0;
        byte LptLRC = 0;
        byte lenLRC = 0;
        byte sendLRC;
        
        // High byte of the frame number; the low byte is XORed in further down.
        sendFrmNumLRC = (byte) ((sendFrameNumber >> 8) & 0xff);
        
        lenLRC = (byte) (length & 0xff); 
        
        LptLRC = (byte) ((length >> 8) & 0xff);
        
        List<Byte> sendData1 = sendData.getData();
        
        sendLRC = 0;
        // The loop reads only length entries, so types that leave length at 0 never touch
        // sendData1, even when it is null.
        for (int sentByte = 0; sentByte < length; sentByte++)
        {
            sendLRC = (byte) (sendLRC ^ sendData1.get(sentByte));
        }
        
        // XOR order doesn't matter, so this equals the per-frame LRC of PackFrame's protocol 1:
        // e.g. type 'D' (0x44), number 0x0010, one data byte 0x01 gives
        // 0x44^0x00^0x10^0x00^0x01^0x01 = 0x54.
        sendLRC ^= sendFrmNumLRC;
        sendLRC ^= (byte) (sendFrameNumber & 0xff);
        sendLRC ^= LptLRC;
        sendLRC ^= lenLRC;
        sendLRC ^= commFrameType;
        
        commFrame = new CommFrame();
        commFrame.setSTX((byte) 0x02);
        commFrame.setFrameType(commFrameType);
        commFrame.setFrameNumber(sendFrameNumber);
        if (sendData.getData() != null)
        {
            commFrame.setFrameLength((short) sendData.getData().size());
        }
        else
        {
            commFrame.setFrameLength((short) 0);
        }
        commFrame.setFrameData(sendData.getData());
        commFrame.setFrameLRC(sendLRC);
        commFrame.setETX((byte) 0x03);
        commFrame.setFrameExtension(null);
        
        
        short sendFrameNumber_this;
        short sendFrameNumber_next;
        // The next number is computed in 16 bits, so it wraps: 0xFFFC + 8 gives 4.
        sendFrameNumber_this = (short) sendFrameNumber;
        BluetoothLog.w(DEBUG_TAG, "sendFrameNumber_this="+(sendFrameNumber_this & 0xffff));
        
        sendFrameNumber_next = (short) (sendFrameNumber_this + FRAME_NUMBER_INCRESE_FACTOR);
        BluetoothLog.w(DEBUG_TAG, "sendFrameNumber_next="+(sendFrameNumber_next & 0xffff));
        
        // A sum that wraps to exactly 0, as from 0xFFF8 + 8, stores 0; any other sum is stored
        // masked to 0..65535.
        if (0 == sendFrameNumber_next)
        {
            setSendFrameNumber((short) 0);
        }
        else
        {
            setSendFrameNumber((short) sendFrameNumber_next);
        }
        return commFrame;
    }
    
    /**
     * Turns one CommData into frames for the protocol in commProtocol. Protocol 0 makes a single
     * frame with a fixed number and leaves sendFrameNumber alone; protocol 1 splits the data into
     * chunks of maxFrameSize with consecutive numbers, ends every frame but the last with ETB (23)
     * and gives the last one an LRC over the whole message. Returns null for protocols other than
     * 0 and 1, for an unknown type in protocol 1, and in protocol 0 when an S, C, A or N message
     * carries data.
     */
    public static List<CommFrame> PackFrame(CommData sendData)
    {
      
    	List<CommFrame> commFrameList = new ArrayList<CommFrame>();
    	
    	byte preProtocol = getCommProtocol();
    	
    	// Old protocol: one frame and no sequence numbers.
    	if(preProtocol == 0)
    	{
    		BluetoothLog.w("FrameUtil", "old protocol");
    		CommFrame commFrame = null;
            
            byte commFrameType = sendData.getType();
            
            short length = 0;
            if ('D' == commFrameType)
            {            	
                if (sendData.getData() != null)
                {
                    length = (short) sendData.getData().size();
                }
                BluetoothLog.w(DEBUG_TAG, "PackFrame Data Lenght=" + length);
            }
            else if ('S' == commFrameType)
            {
               BluetoothLog.w(DEBUG_TAG, "PackFrame ShutDown");
                // S, C, A and N must carry no data; a mismatch returns null before the frame queue
                // or any number changes.
                if (sendData.getData() != null)
                {
                	BluetoothLog.e("FRAMEUTIL", "Data and type not match");
                    return null;
                }
            }
            else if ('P' == commFrameType)
            {
                if (sendData.getData() != null)
                {
                    length = (short) sendData.getData().size();
                }
                BluetoothLog.w(DEBUG_TAG, "PackFrame Paramater Length=" + length);
            }
            else if ('C' == commFrameType)
            {
                BluetoothLog.w(DEBUG_TAG, "PackFrame Cancel");
                if (sendData.getData() != null)
                {
                	BluetoothLog.e("FRAMEUTIL", "Data and type not match");
                    return null;
                }
            }
            else if ('A' == commFrameType)
            {
                BluetoothLog.w(DEBUG_TAG, "PackFrame Command");
                if (sendData.getData() != null)
                {
                	BluetoothLog.e("FRAMEUTIL", "Data and type not match");
                    return null;
                }
            }
            else if ('N' == commFrameType)
            {
               BluetoothLog.w(DEBUG_TAG, "PackFrame Command");
                if (sendData.getData() != null)
                {
                	BluetoothLog.e("FRAMEUTIL", "Data and type not match");
                    return null;
                }
            }
            // Data-carrying types clear any partly received message; ACK and NAK leave queued ETB
            // frames in place.
            if (commFrameType != 'A' && commFrameType != 'N') {
				BluetoothLog.e("LRC", "Clear Frame Queue");
				frameQueue.clear();
			}
            
            commFrame = new CommFrame();
            commFrame.setSTX((byte) 0x02);
            commFrame.setFrameType(commFrameType);
            // the old protocol always uses the fixed frame number 0x5A5A
            byte sendFrmNumLRC = (byte) ((23130 >> 8) & 0xff);
            byte sendfrmNumLRC = (byte) (23130 & 0xff);
            // The two bytes of the fixed number are XORed together once, then combined with the
            // length bytes and the type below.
            byte sendFrmNumLRClo = (byte) (sendFrmNumLRC ^ sendfrmNumLRC);
            commFrame.setFrameNumber(23130);
            
            byte lenLRC = (byte) (length & 0xff);
            byte sendFrmNumLRChi = (byte) ((length >> 8) & 0xff);
            // Despite its name, sendFrmNumLRChi is the high length byte; e.g. type 'D' with data
            // 0x01, 0x02 starts at 0x00^0x02^0x00^0x44 = 0x46, and the loop below ends at 0x45.
            byte sendFraLRC = (byte) ((byte) (sendFrmNumLRChi ^ lenLRC) ^ (byte) (sendFrmNumLRClo ^ commFrameType));
            
            commFrame.setFrameLength(length);
            commFrame.setFrameData(sendData.getData());
            byte sendFraLRCnew = 0;
            if (sendData.getData() != null)
            {
                for (int i = 0; i < sendData.getData().size(); i++)
                {
                    sendFraLRCnew = (byte) (sendFraLRC ^ sendData.getData().get(i));
                    sendFraLRC = sendFraLRCnew;
                }
            }
            
            commFrame.setFrameLRC(sendFraLRC);
            commFrame.setETX((byte) 0x03);
            // Every old-protocol frame carries the shared frameExtension list.
            commFrame.setFrameExtension(frameExtension);
            commFrameList.add(commFrame);
            
            return commFrameList;
    	}else if(getCommProtocol() == 1){
    		BluetoothLog.w("FrameUtil", "new protocol");
    		byte commFrameType = sendData.getType();
            
    		// The advance happens before the type check, so a type rejected below still moves
    		// sendFrameNumber, e.g. from 16 to 24.
    		short firstFrameNum = (short) (getSendFrameNumber() + FRAME_NUMBER_INCRESE_FACTOR);
    		setSendFrameNumber(firstFrameNum);
    		BluetoothLog.e("LRC", "firstFrameNum = "+firstFrameNum);
    		
            // hadUnPackedLen is the offset of the next unpacked data byte; remainderLen counts the
            // bytes still to pack.
            int	hadUnPackedLen = 0;
            short length = 0;
            if ('D' == commFrameType)
            {            	
                if (sendData.getData() != null)
                {
                    length = (short) sendData.getData().size();
                }
                BluetoothLog.w(DEBUG_TAG, "PackFrame DATA Length=" + length);
            }
            else if ('S' == commFrameType)
            {
            	BluetoothLog.w("LRC", "++ sendFrameNum(S) = " + getSendFrameNumber());
            	BluetoothLog.w(DEBUG_TAG, "PackFrame ShutDown");
            }
            else if ('P' == commFrameType)
            {
                if (sendData.getData() != null)
                {
                    length = (short) sendData.getData().size();
                }
                BluetoothLog.w(DEBUG_TAG, "PackFrame Paramater Lenght=" + length);
            }
            else if ('C' == commFrameType)
            {
            	BluetoothLog.w("LRC", "++ sendFrameNum(C) = " + getSendFrameNumber());
                BluetoothLog.w(DEBUG_TAG, "PackFrame Cancel");
            }
            else if ('A' == commFrameType || 'N' == commFrameType)
            {
            	BluetoothLog.e("LRC", "=============ACK/NAK=============");
            	// ACK and NAK answer with the receive frame number
            	firstFrameNum = (short) getRecvFrameNumber();
                BluetoothLog.w(DEBUG_TAG, "PackFrame Command");
            }
            else
            {
                return null;
            }
            
     		// For S, C, A and N length stays 0, so these messages become one frame without data.
     		int remainderLen = length;
     		int frameNumber = firstFrameNum;
    		CommFrame commFrame = null; 
    		
    		BluetoothLog.w(DEBUG_TAG, "before pack data remainderLen:"+remainderLen);
    		
    		// The do-while runs at least once, so even an empty message yields one frame, with
    		// null data and length 0.
    		do{
    			
    			int nOffSet = 0;
    			int nBufSize = 0;
    			List<Byte> packList = null;
    			
    			if(remainderLen >0){
    				// A full chunk when at least maxFrameSize bytes remain, else the remainder: 25
    				// bytes with maxFrameSize 10 give [0,10), [10,20) and [20,25) in frames
    				// numbered firstFrameNum, +1 and +2.
    				if((remainderLen - getMaxFrameSize())>=0){
        				nOffSet = hadUnPackedLen;
        				nBufSize = nOffSet + getMaxFrameSize();
        				// subList returns a view backed by the message's list, not a copy.
        				packList = sendData.getData().subList(nOffSet, nBufSize);
        				hadUnPackedLen += packList.size();
        				remainderLen -= packList.size();
        			}else{
        				nOffSet = hadUnPackedLen;
        				nBufSize = hadUnPackedLen + remainderLen;
        				packList = sendData.getData().subList(nOffSet, nBufSize);
        				hadUnPackedLen += packList.size();
        				remainderLen -= packList.size();
        			}
    			}
    			
    			
    			BluetoothLog.w(DEBUG_TAG, "remainder data length:"+remainderLen);
    			
    			commFrame = new CommFrame();
    			commFrame.setSTX((byte) 0x02);
    			commFrame.setFrameType(commFrameType);
    			
    			commFrame.setFrameNumber(frameNumber);
    			frameNumber = frameNumber + 1;
                
                if (packList != null)
                {
                    commFrame.setFrameLength((short) packList.size());
                }
                else
                {
                    commFrame.setFrameLength((short) 0);
                }
                
                commFrame.setFrameData(packList);
                // ETB: more frames follow, the last frame gets ETX below
                commFrame.setETX((byte) 23);
                commFrame.setFrameExtension(frameExtension);
                
    			
                BluetoothLog.w("LRC", "======SUB LRC=====");
                // Per-frame LRC over this frame's type, number, length and chunk; the last frame's
                // value is replaced after the loop.
                byte frameLRC = commFrame.getFrameType();
                BluetoothLog.w("LRC", "LRC ^ Type:"+commFrameType+" LRC ="+frameLRC);
                
                byte NumHi = (byte) ((commFrame.getFrameNumber() >> 8) & 0xff);
                frameLRC = (byte) (frameLRC ^ NumHi);
                BluetoothLog.w("LRC", "LRC ^ Num:"+NumHi+" LRC ="+frameLRC);
                
                byte NumLo = (byte) (commFrame.getFrameNumber() & 0xff);
                frameLRC = (byte) (frameLRC ^ NumLo);
                BluetoothLog.w("LRC", "LRC ^ Num:"+NumLo+" LRC ="+frameLRC);
                
        
                byte LenHi = (byte) ((commFrame.getFrameLength() >> 8) & 0xff);
                frameLRC = (byte) (frameLRC ^ LenHi);
                BluetoothLog.w("LRC", "LRC ^ Type:"+LenHi+" LRC ="+frameLRC);
                
                byte LenLo = (byte) (commFrame.getFrameLength() & 0xff);
                frameLRC = (byte) (frameLRC ^ LenLo);
                BluetoothLog.w("LRC", "LRC ^ Type:"+LenLo+" LRC ="+frameLRC);
               
                if (commFrame.getFrameData() != null)
                {	
                	BluetoothLog.w(DEBUG_TAG, "commFrame:byteSize = ["+commFrame.getFrameData().size()+"]");
                    for (int i = 0; i < commFrame.getFrameData().size(); i++)
                    {
                    	frameLRC = (byte) (frameLRC ^ commFrame.getFrameData().get(i));
                    }
                }
                
                BluetoothLog.w("LRC", "LRC = "+frameLRC);
                commFrame.setFrameLRC(frameLRC);
                BluetoothLog.e("FRAMEUTIL", "send framNumber:"+getSendFrameNumber()
                		+" except receive framNumber:"+(byte)(getSendFrameNumber()+1));
                commFrameList.add(commFrame);
    		}while(remainderLen > 0);
    		
    		// Only the last frame ends with ETX; in a one-frame message it is the only frame.
    		commFrameList.get(commFrameList.size()-1).setETX((byte) 0x03);
    	
    		
    		// the last frame carries the LRC over the whole message
    		BluetoothLog.w("LRC", "======LRC=====");
    		// The message LRC uses the first frame's number and the total length, which is what
    		// UnPackFrame recomputes from its queue; for a one-frame message it equals the
    		// per-frame LRC, since number and length are the same.
    		byte LrcValue = commFrameType;
            BluetoothLog.w("LRC", "LRC ^ "+commFrameType+" LRC ="+LrcValue);
            
            byte frameNumHi = (byte) ((firstFrameNum >> 8) & 0xff);
            LrcValue = (byte) (LrcValue ^ frameNumHi);
            BluetoothLog.w("LRC", "LRC ^ framNumber:"+frameNumHi+" LRC ="+LrcValue);
            
            byte frameNumLo = (byte) (firstFrameNum & 0xff);
            LrcValue = (byte) (LrcValue ^ frameNumLo);
            BluetoothLog.w("LRC", "LRC ^ framNumber:"+frameNumLo+" LRC ="+LrcValue);
            
            byte LenHi = (byte) ((length >> 8) & 0xff);
            LrcValue = (byte) (LrcValue ^ LenHi);
            BluetoothLog.w("LRC", "LRC ^ len:"+LenHi+" LRC ="+LrcValue);
            
            byte LenLo = (byte) (length & 0xff);
            LrcValue = (byte) (LrcValue ^ LenLo);
            BluetoothLog.w("LRC", "LRC ^len:"+LenLo+" LRC ="+LrcValue);
            
            int i;
            // Runs over the whole message's data; length is 0 for S, C, A and N, so their data
            // isn't read.
            for (i = 0; i < length; i++)
            {
            	LrcValue = (byte) (LrcValue ^ sendData.getData().get(i));
            }
    		
            BluetoothLog.w("LRC", "LRC = "+LrcValue);
            
		    commFrameList.get(commFrameList.size()-1).setFrameLRC(LrcValue);
            
    		return commFrameList;
    	}
    		
    	
    	// Reached only when commProtocol is neither 0 nor 1.
    	return null;
    }
    
    
    /**
     * Reads one frame from the stream and parses it byte by byte through FrameParseState, from STX
     * through type, number, length, data and LRC to ETX, returning a CommData at ETX. The XOR
     * check covers type, number, length and data; the number must be 0..32767, the length 0..2048
     * and the end byte exactly 0x03. Timeout, stream and parse errors are rethrown unchecked
     * through sneakyThrow, and no static state is changed.
     */
    public static CommData UnPackBluetoothFrame(InputStream bluetoothInput, long timeOut)
    {
      try {
        long start = 0;
        
        int recvlen = 0;
        byte[] bytesArray;
        
        // frameBuffer and rcvFrameState persist across reads, so a frame split over several reads
        // continues where the last read stopped.
        List<Byte> frameBuffer = new ArrayList<Byte>();
        FrameParseState rcvFrameState = FrameParseState.STX;
        
        CommFrame commFrame = new CommFrame();
        CommData commData = null;
        
        byte rcvFrameLRC = 0x00;
        
        short rcvLength = 0;
        short rcvFrameNumber = 0;
        int	readOffSet = 0;
        
        start = System.currentTimeMillis();
        
        do{
            // Timeout is checked only between reads, and each read may itself wait up to timeOut
            // ms, so a call can run longer than timeOut.
            if (System.currentTimeMillis() - start > timeOut)
            {
                BluetoothLog.w(DEBUG_TAG, "Timeout");
                throw new TimeoutException("Unpack frame timeout");
            }
            
            // room for the largest possible frame: 65535 data bytes plus 8 frame bytes
            bytesArray = new byte[65543];
            // bluetoothReadMsg returns 0 on timeout or a bad header, which skips the parsing loop
            // and reads again; -1 means the stream failed.
            recvlen = bluetoothReadMsg(bluetoothInput,bytesArray,bytesArray.length,(int) timeOut);
            if (recvlen < 0)
            {
                throw new IOException("Bluetooth stream read failed");
            }
            BluetoothLog.w(DEBUG_TAG, "receive data");
            readOffSet = 0;
            
            // Each pass consumes one byte of this read, except the zero-length case below.
            while (recvlen > 0)
            {
            switch (rcvFrameState)
            {
                case STX:
                    BluetoothLog.w(DEBUG_TAG, "STX");
                    // STX is not part of the LRC.
                    if (bytesArray[readOffSet] == 0x02)
                    {
                        
                        commFrame.setSTX(bytesArray[readOffSet]);
                        rcvFrameState = FrameParseState.FRAMETYPE;
                    }
                    else
                    {
                        FrameParseException frameParseException = new FrameParseException("STX is wrong!");
                        frameParseException.setErrorType(FRAME_STX_ERROR);
                        throw frameParseException;
                    }
                    break;
                case FRAMETYPE:
                {
                    BluetoothLog.w(DEBUG_TAG, "FRAMETYPE");
                    // 'M' is accepted here, though the packers in this class never build it.
                    if (bytesArray[readOffSet] == 'P' || bytesArray[readOffSet] == 'S'
                            || bytesArray[readOffSet] == 'A' || bytesArray[readOffSet] == 'N'
                            || bytesArray[readOffSet] == 'M' || bytesArray[readOffSet] == 'D'
                            || bytesArray[readOffSet] == 'C')
                    {
                        BluetoothLog.w(DEBUG_TAG, "FRAMETYPE="+bytesArray[readOffSet]);
                        
                        rcvFrameLRC ^= bytesArray[readOffSet];
                        commFrame.setFrameType(bytesArray[readOffSet]);
                        rcvFrameState = FrameParseState.FRAMENUMBER_HI;
                    }
                    else
                    {
                        FrameParseException frameParseException = new FrameParseException("FrameType is wrong!");
                        frameParseException.setErrorType(FRAME_TYPE_ERROR);
                        throw frameParseException;
                    }
                    
                    break;
                }
                case FRAMENUMBER_HI:
                {
                    
                    BluetoothLog.w(DEBUG_TAG, "FRAMENUMBER_HI");
                    rcvFrameLRC ^= bytesArray[readOffSet];
                    // The byte is sign-extended before the shift, but the cast to short keeps just
                    // the low 16 bits, so the high byte ends up exactly in place.
                    rcvFrameNumber = (short) (bytesArray[readOffSet] << 8);
                    
                    rcvFrameState = FrameParseState.FRAMENUMBER_LO;
                    
                    break;
                }
                case FRAMENUMBER_LO:
                {
                    BluetoothLog.w(DEBUG_TAG, "FRAMENUMBER_LO");
                    
                    rcvFrameNumber = (short) (rcvFrameNumber | (bytesArray[readOffSet] & 0x00FF));
                    
                    // As a short, numbers with the top bit set are negative: 0x0123 (291) passes,
                    // 0x9000 is rejected.
                    if (rcvFrameNumber >= 0)
                    {
                        BluetoothLog.w(DEBUG_TAG, "RcvFrameNumber="+rcvFrameNumber);
                        rcvFrameLRC ^= bytesArray[readOffSet];
                        commFrame.setFrameNumber(rcvFrameNumber);
                        rcvFrameState = FrameParseState.FRAMELENGTH_HI;
                    }
                    else
                    {
                        FrameParseException frameParseException = new FrameParseException("FrameNumber is wrong!");
                        frameParseException.setErrorType(FRAME_NUMBER_ERROR);
                        throw frameParseException;
                    }
                    
                    break;
                }
                case FRAMELENGTH_HI:
                {
                    
                    BluetoothLog.w(DEBUG_TAG, "FRAMELENGTH_HI");
                    rcvFrameLRC ^= bytesArray[readOffSet];
                    rcvLength = (short) (bytesArray[readOffSet] << 8);
                    
                    rcvFrameState = FrameParseState.FRAMELENGTH_LO;
                    break;
                }
                case FRAMELENGTH_LO:
                {
                    BluetoothLog.w(DEBUG_TAG, "FRAMELENGTH_LO");
                    rcvLength = (short) (rcvLength | (bytesArray[readOffSet] & 0x00FF));
                    
                    // Accepts 0..2048; e.g. bytes 0x08 0x01 give 2049 and fail.
                    if (rcvLength < 0 || rcvLength > 2048)
                    {
                        FrameParseException frameParseException = new FrameParseException("FrameLength is wrong!");
                        frameParseException.setErrorType(FRAME_LENGTH_ERROR);
                        throw frameParseException;
                    }
                    else
                    {
                        BluetoothLog.w(DEBUG_TAG, "frameLength=" + rcvLength);
                        rcvFrameLRC ^= bytesArray[readOffSet];
                        commFrame.setFrameLength(rcvLength);
                        rcvFrameState = FrameParseState.FRAMEDATA;
                    }
                    
                    break;
                }
                case FRAMEDATA:
                {
                    // Both checks run on the same byte: the byte that fills the buffer also moves
                    // the state on, so the next byte is read as the LRC.
                    if (frameBuffer.size() < rcvLength)
                    {
                        rcvFrameLRC ^= bytesArray[readOffSet];
                        frameBuffer.add(bytesArray[readOffSet]);
                    }
                    
                    if (frameBuffer.size() == rcvLength)
                    {
                    	
                        BluetoothLog.w(DEBUG_TAG, "FRAMEDATA");
                        commFrame.setFrameData(frameBuffer);
                        rcvFrameState = FrameParseState.FRAMELRC;
                    }
                    break;
                }
                case FRAMELRC:
                {
                    BluetoothLog.w(DEBUG_TAG, "FRAMELRC");
                    byte frameLRC = bytesArray[readOffSet];
                    
                    
                    BluetoothLog.e("FRAMEUTIL", "offset:"+readOffSet);  
                    
                    // rcvFrameLRC holds the XOR of type, number, length and data; STX and ETX are
                    // excluded.
                    if (rcvFrameLRC != frameLRC)
                    {
                        FrameParseException frameParseException 
                        = new FrameParseException("FrameLRC is wrong! calcLRC:"+rcvFrameLRC+" compareLRC:"+frameLRC);
                        frameParseException.setErrorType(FRAME_LRC_ERROR);
                        throw frameParseException;
                    }
                    else
                    {
                        commFrame.setFrameLRC(frameLRC);
                        rcvFrameState = FrameParseState.FRAMEETX;
                    }
                    
                    break;
                }
                case FRAMEETX:
                {
                    BluetoothLog.w(DEBUG_TAG, "FRAMEETX");
                    byte rcvETX = bytesArray[readOffSet];
                    
                    if (rcvETX == 0x03)
                    {
                        commFrame.setETX(rcvETX);
                        // frameBuffer is handed to the CommData as it stands.
                        commData = new CommData(commFrame.getFrameType(), commFrame.getFrameData());
                        commData.setFrameNum(commFrame.getFrameNumber());
                        // Any bytes left in bytesArray after the ETX are dropped with the array.
                        return commData;                      
                    }
                    else
                    {
                        FrameParseException frameParseException = new FrameParseException("ETX is wrong!");
                        frameParseException.setErrorType(FRAME_ETX_ERROR);
                        throw frameParseException;
                    }
                }
                default:
                	break;
                
            }
            
            // an empty data part reaches the LRC state without consuming a byte
            if(rcvFrameState == FrameParseState.FRAMELRC && rcvLength == 0){
          	  
            }else{
          	  recvlen -= 1; 
          	  readOffSet += 1;
            }
            }
           
        }while(true);
      } catch (Throwable thrown) {
        // Rethrows the original throwable unchanged, checked ones included, though this method
        // declares none; the throw keyword only satisfies the compiler, since sneakyThrow never
        // returns.
        throw FrameUtil.<RuntimeException>sneakyThrow(thrown);
      }
    }
    
    
    /**
     * Checks one received frame held in packList, fills commData and returns a status code. With
     * protocol 0 it checks STX, type, length, LRC and ETX; with protocol 1 it also checks frame
     * numbers, collects ETB frames in frameQueue until the ETX frame arrives, and moves
     * sendFrameNumber, recvFrameNumber and recvDataFlag only when it accepts a frame. Most errors
     * on an 'M' frame are returned as FRAME_IGNORE_ERROR instead of their own code.
     */
    public static int UnPackFrame(List<Byte> packList, CommData commData)
    {
        byte IPT_Type = 0;
        byte IPT_LRC = 0;
        CommFrame frame = null;     
        
        // '\0' is the same value 0 that PackFrame tests for the old protocol.
        if(getCommProtocol() == '\0'){
        	  byte testCalcLRC = 0x00;
              
              // STX and type must be present before they are read.
              if (packList.size() < 2)
              {
                  return FRAME_LENGTH_ERROR;
              }
              
              if (0x02 != packList.get(0))
              {
                  return FRAME_STX_ERROR;
              }
              
              if ('A' != packList.get(1) && 'D' != packList.get(1) && 'P' != packList.get(1)
                      && 'C' != packList.get(1) && 'S' != packList.get(1) && 'M' != packList.get(1)
                      && 'N' != packList.get(1))
              {
                  return FRAME_TYPE_ERROR;
              }
              else
              {
                  IPT_Type = packList.get(1);
              }
              // LRC starts with the type; STX is excluded, as in the packers.
              testCalcLRC ^= packList.get(1);
              
              // Fewer than 8 entries can't hold STX, type, number, length, LRC and ETX.
              if(packList.size() < 8){
            	  if(IPT_Type == 'M')
            	  {
            		  return FRAME_IGNORE_ERROR;
            	  }
            	  else{
            		  return FRAME_LENGTH_ERROR;
            	  }
              }                      
              
              // The number bytes enter the LRC but aren't checked on this path.
              testCalcLRC ^= packList.get(2);
              testCalcLRC ^= packList.get(3);
              
              testCalcLRC ^= packList.get(4);
              short length = (short) (packList.get(4) << 8);
              
              testCalcLRC ^= packList.get(5);
              length = (short) (length | (packList.get(5) & 0x00FF));
              BluetoothLog.w(DEBUG_TAG, "length" + length);
              
              // D, P and M need exactly 8 + length entries, e.g. 10 data bytes in 18 entries; A,
              // C, S and N must declare length 0.
              if ('A' != IPT_Type && 'C' != IPT_Type && 'S' != IPT_Type && 'N' != IPT_Type)
              {
                  if (length != packList.size() - 8)
                  {
                	  if(IPT_Type == 'M')
                	  {
                		  BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
                		  return FRAME_IGNORE_ERROR;
                	  }
                	  else{
                		  BluetoothLog.w(DEBUG_TAG, "PACKLIST SIZE=" + packList.size() + "Length=" + length);
                          return FRAME_LENGTH_ERROR;
                	  }       
                  }
              }
              else if (length != 0)
              {
                  if(IPT_Type == 'M')
                  {
                	  BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
                	  return FRAME_IGNORE_ERROR;
                  }
                  else{
                	  return FRAME_LENGTH_ERROR;
                  }
              }
              
              
              int index = 0;
              List<Byte> buffer = new ArrayList<Byte>();

              for (index = 0; index < length; index++)
              {
                  
                  // Data starts at index 6, after STX, type, two number bytes and two length
                  // bytes.
                  testCalcLRC ^= packList.get(index + 6);
                  
                  buffer.add(packList.get(index + 6));  
              }
              IPT_LRC = testCalcLRC;
              
              // LRC follows the data and ETX follows the LRC: length 2 puts them at 8 and 9.
              int recvLrcIndex = index + 6;
              if (IPT_LRC != packList.get(recvLrcIndex))
              {
            	  if(IPT_Type == 'M')
            	  {
            		  BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
            		  return FRAME_IGNORE_ERROR;
            	  }
            	  else{
            		  return FRAME_LRC_ERROR; 
            	  }  
              }
              
              if (0x03 != packList.get(recvLrcIndex+1))
              {
                  
            	  if(IPT_Type == 'M')
            	  {
            		  BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
            		  return FRAME_IGNORE_ERROR;
            	  }
            	  else{
            		  return FRAME_ETX_ERROR; 
            	  }  
              }

              
              if (IPT_Type == 'D')
              {
                  BluetoothLog.w(DEBUG_TAG, "Receive Data");
              }
              else if (IPT_Type == 'P')
              {
                  BluetoothLog.w(DEBUG_TAG, "Receive Paramater");
              }
              else if (IPT_Type == 'M')
              {
                  BluetoothLog.w(DEBUG_TAG, "Receive Message");
              }
              else if (IPT_Type == 'S')
              {
                  BluetoothLog.w(DEBUG_TAG, "Receive ShutDown");
                  // Control types return with null data; D, P and M fall through and return their
                  // data.
                  commData.setType(IPT_Type);
                  commData.setData(null);
                  return SUCCESS;
              }
              else if (IPT_Type == 'C')
              {
                  BluetoothLog.w(DEBUG_TAG, "Receive Cancel");
                  commData.setType(IPT_Type);
                  commData.setData(null);
                  return SUCCESS;
              }
              else if (IPT_Type == 'A' || IPT_Type == 'N')
              {
                  BluetoothLog.w(DEBUG_TAG, "Receive Command or NAK");
                  commData.setType(IPT_Type);
                  commData.setData(null);
                  return SUCCESS;
              }
              
              commData.setType(IPT_Type);
              commData.setData(buffer);
              
              return SUCCESS;
        }
        
        else if(getCommProtocol() == 1)
        {
        	// frame gathers the fields for the sequence, LRC and queue logic below.
        	frame = new CommFrame();
        	
             if (packList.size() < 2)
             {
                 BluetoothLog.e("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
                 return FRAME_LENGTH_ERROR;
             }
             
             if (0x02 != packList.get(0))
             {
                 BluetoothLog.e("WAV2CMD", "Unpack FRAME_STX_ERROR");
                 return FRAME_STX_ERROR;
             }
             else
             {
                 frame.setSTX((byte) 0x02);
             }
             
             if ('A' != packList.get(1) && 'D' != packList.get(1) && 'P' != packList.get(1)
                     && 'C' != packList.get(1) && 'S' != packList.get(1) && 'M' != packList.get(1)
                     && 'N' != packList.get(1))
             {
                 BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
                 return FRAME_TYPE_ERROR;
             }
             else
             {
                 IPT_Type = packList.get(1);
                 frame.setFrameType(IPT_Type);
             }
             
             
             if(packList.size() < 8){
           		  if(IPT_Type == 'M'){
           			  BluetoothLog.e("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
           			  return FRAME_IGNORE_ERROR;
           		  }else{
           			  BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
    				  return FRAME_LENGTH_ERROR; 
    			  } 				  
             }                      
             
              // << binds tighter than & and & tighter than |, so this is ((b2 << 8) & 0xFF00) |
              // (b3 & 0xFF), an unsigned 0..65535; bytes 0x90 0x01 give 36865.
              int receFrameNumber =  packList.get(2)<<8& 0xFF00 |packList.get(3)& 0xff;
              BluetoothLog.e("FRAMEUTIL", "current FrameNumber:"+receFrameNumber+" expect FrameNumber:"+getRecvFrameNumber());
             
              // Pending updates: bit 1 of updateFlag applies UpdateSendSequence, bit 2 applies
              // UpdateRecSequence, and only the accepting return paths apply them.
              short UpdateRecSequence = 0;
              short UpdateSendSequence = 0;
              // bit 1: update the send frame number, bit 2: update the receive frame number
              int updateFlag = 0;
              
              boolean errFlag = false;
              boolean isRetransmit = false;
              // An ACK one above sendFrameNumber is accepted and becomes the new number; with
              // sendFrameNumber 24, ACK 25 sets 25, ACK 24 is a retransmission and 30 an error.
              // The short casts wrap, so ACK 0 follows 65535.
              if('A' == IPT_Type){
            	  
            	  if((short)(receFrameNumber - getSendFrameNumber())  == 1){
            		  UpdateSendSequence = (short)receFrameNumber;
            		  updateFlag = 1;
            	  }
            	  else if ((short)(getSendFrameNumber() - receFrameNumber) == 0) {
            		  BluetoothLog.e("FRAMEUTIL", "接收重发应答帧..."+"接收到的 frame = "+receFrameNumber+
            					" 保存的sendframe = "+getSendFrameNumber());
            		  isRetransmit = true;
            		  errFlag = true;
				  }
            	  else{
            		  errFlag = true;
            		  BluetoothLog.e("FRAMEUTIL", "接收错误应答帧..."+"接收到的 frame = "+receFrameNumber+
      						" 保存的sendframe = "+getSendFrameNumber());
            	  }
            	  
              }
        	  else if ('D' == IPT_Type) 
              {
            	  // With expected number 40, data frame 40 is accepted and sets 41, 39 is a
            	  // retransmission and 45 an error; while recvDataFlag is set, any number is
            	  // accepted, e.g. 100 sets 101.
            	  if(recvDataFlag || (short)(receFrameNumber -  getRecvFrameNumber()) == 0)
            	  {
            		  UpdateRecSequence = (short)(receFrameNumber + 1);
            		  updateFlag = 2;
            	  }
            	  else if ((short)(getRecvFrameNumber() -  receFrameNumber) == 1)
            	  {
            		  BluetoothLog.e("FRAMEUTIL", "接收DATA重发帧..."+"接收到的 frame = "+receFrameNumber+
            					" 保存的recvframe = "+getRecvFrameNumber());
            		  
            		  isRetransmit = true;
            		  errFlag = true;
				  }
            	  else
            	  {
            		  errFlag = true;
            		  BluetoothLog.e("FRAMEUTIL", "接收DATA帧错误..."+"接收到的 frame = "+receFrameNumber+
       						" 保存的recvframe = "+getRecvFrameNumber());
            	  }
              }
        	  else if('P' == IPT_Type) {
            	  // A parameter frame advances sendFrameNumber by one whatever number it carries.
            	  UpdateSendSequence = (short) (getSendFrameNumber() + 1);
            	  updateFlag = 1;
              }                   
              else {
            	  // C, S, N and M frames pass without a number check or update.
            	  BluetoothLog.e("FRAMEUTIL", "接收其他类型不判断...接收frame = "+receFrameNumber
            			  				+" 保存recvframe = "+getRecvFrameNumber()+
            			  				" 保存sendframe = "+getSendFrameNumber());
			  }
              
              frame.setFrameNumber(receFrameNumber);
              
              short length =  (short) (packList.get(4)<<8);
              length = (short) (length | (packList.get(5)& 0x00FF));
              BluetoothLog.w(DEBUG_TAG, "length" + length);
              
              if ('A' != IPT_Type && 'C' != IPT_Type && 'S' != IPT_Type && 'N' != IPT_Type)
              {
                  if (length != packList.size() - 8)
                  {
                	  BluetoothLog.w(DEBUG_TAG, "PACKLIST SIZE=" + packList.size() + "Length=" + length);
                	  
                	  if(IPT_Type == 'M'){
                		  
            			  return FRAME_IGNORE_ERROR;
            		  }else{
        				  return FRAME_LENGTH_ERROR; 
        			  } 	  
                  }
              }
              else if (length != 0)
              {
            	  if(IPT_Type == 'M'){
            		  
        			  return FRAME_IGNORE_ERROR;
        		  }else{
    				  return FRAME_LENGTH_ERROR; 
    			  } 
              }
              
              frame.setFrameLength(length);
              
              int index = 0;
              List<Byte> buffer = new ArrayList<Byte>();

              // Data is copied without building the LRC; the ETB and ETX paths below each compute
              // their own.
              for (index = 0; index < length; index++)
              {
              
                  buffer.add(packList.get(index + 6));  
              }
              
              frame.setFrameData(buffer);
              
              // LRC at 6 + length and end byte at 7 + length, which the size check above keeps
              // inside the list.
              byte frameLRC = (byte) packList.get(6 + index);
              frame.setFrameLRC(frameLRC);
              byte end_flag = (byte) packList.get(7 + index);
              
              if (end_flag != (byte) 23 && end_flag != (byte) 0x03)
              {
                  if(IPT_Type == 'M'){
               		  
          			  return FRAME_IGNORE_ERROR;
          		  }else{
      				  return FRAME_ETX_ERROR; 
      			  } 
              }
              frame.setETX(end_flag);
              
              BluetoothLog.w("LRC", "^^^^^^^recv data^^^^^^");
              // ETB: an intermediate frame of a longer message
              if(end_flag == (byte)23){
            	  BluetoothLog.w(DEBUG_TAG, "Recv Frame ETB");
            	  
            	  // ETB frames carry the per-frame LRC of PackFrame: type, this frame's number,
            	  // its length and its data.
            	  List<Byte> lData = frame.getFrameData();
            	  byte u8LRC = (byte) (frame.getFrameType());
                  int offset = 0;
                  
                  u8LRC = (byte) (u8LRC ^ ((frame.getFrameNumber() >> 8) & 0xff));
                  u8LRC = (byte) (u8LRC ^ (frame.getFrameNumber() & 0xff));
                  u8LRC = (byte) (u8LRC ^ ((frame.getFrameLength() >> 8) & 0xff));
                  u8LRC = (byte) (u8LRC ^ (frame.getFrameLength() & 0xff));
                  
                  for (offset = 0; offset < lData.size(); offset++)
                  {
                      u8LRC ^= lData.get(offset);
                  }
                  
                  // A bad LRC returns before the frame is queued or any number changes.
                  if (u8LRC != frame.getFrameLRC())
                  {
                      BluetoothLog.e("LRC", "ETB LRC WRONG " + frame.getFrameType() + " LRC="+u8LRC+":"+frame.getFrameLRC());
                      return FRAME_LRC_ERROR;
                  }
                  else {
                	 
                	  BluetoothLog.w("LRC", "ETB LRC OK" + frame.getFrameType() + " LRC="+u8LRC);
                  }
                  
                  // FrameOver is cleared before the number check, so it is false on the error
                  // returns below too.
                  commData.setFrameOver(false);
                  
                  // Updates are applied for each accepted ETB frame, so data frames 40, 41 and 42
                  // move the expected number to 41, 42 and 43 one at a time.
                  if(!errFlag){
                	  BluetoothLog.e("LRC", "ETB Add queue");
                	  frameQueue.offer(frame);  
                	  
                      commData.setType(frame.getFrameType());
                      commData.setData(frame.getFrameData());
                      commData.setFrameNum(frame.getFrameNumber());
                      
                      BluetoothLog.e("FRAMEUTIL", "ETB 正确");
                      
                      if((updateFlag & 1) == 1){
                    	  setSendFrameNumber((short) UpdateSendSequence);
                    	  BluetoothLog.e("FRAMEUTIL", "发送帧号更新 = "+getSendFrameNumber());
                      }
                      
                      if((updateFlag & 2) == 2){
                    	  recvFrameNumber = UpdateRecSequence & 0xffff;
                    	  BluetoothLog.e("FRAMEUTIL", "接收帧号更新 = "+getRecvFrameNumber());
                      }
                      
                      // From here on, data frames must follow the sequence.
                      if('D' == IPT_Type && recvDataFlag){
                    	  recvDataFlag = false;
                    	  resetFirstFrameNumber = (short) receFrameNumber;
                    	  BluetoothLog.e("FRAMEUTIL", "重置首帧  = "+resetFirstFrameNumber);
                      }
                      
                     
                      return FRAME_NOT_OVER;
                  }
                  else{
                	  
                	  // A rejected ETB frame is not queued, whether repeated or out of sequence.
                	  if(isRetransmit){
                		  return FRAME_REPEAT;
                	  }
                	  BluetoothLog.e("FRAMEUTIL", "FrameNumber is Wrong"); 
                      return FRAME_NUMBER_ERROR;
                  }                    
              }
              
        	  BluetoothLog.w(DEBUG_TAG, "Recv Frame ETX");
        	  commData.setFrameOver(true);

        	  // An out-of-sequence or repeated ETX frame is checked with the per-frame LRC, its
        	  // own number and length; if that matches, the queue is cleared and the frame's own
        	  // data returned, as FRAME_REPEAT for a retransmission and otherwise SUCCESS.
        	  if(errFlag){
        		  BluetoothLog.e("FRAMEUTIL", "FrameNumber is Wrong"); 
        		  byte u8LRC = (byte) (frame.getFrameType());
                  int offset = 0;
                  
                  u8LRC = (byte) (u8LRC ^ ((frame.getFrameNumber() >> 8) & 0xff));
                  u8LRC = (byte) (u8LRC ^ (frame.getFrameNumber() & 0xff));
                  u8LRC = (byte) (u8LRC ^ ((frame.getFrameLength() >> 8) & 0xff));
                  u8LRC = (byte) (u8LRC ^ (frame.getFrameLength() & 0xff));
                  
                  if (frame.getFrameData() != null)
                  {
                      for (offset = 0; offset < frame.getFrameData().size(); offset++)
                      {
                          u8LRC ^= frame.getFrameData().get(offset);
                      }
                  }
                  
                  if (u8LRC == frameLRC)
                  {
                	  int ret;
                	  if(isRetransmit){
                		  ret = FRAME_REPEAT;
                	  }else{
                		
                		  BluetoothLog.e("FRAMEUTIL", "ETX 帧号错误，仍然SUCCESS");
                		  if((updateFlag & 1) == 1){
                        	  setSendFrameNumber((short) UpdateSendSequence);
                        	  BluetoothLog.e("FRAMEUTIL", "发送帧号更新 = "+getSendFrameNumber());
                          }
                          
                          if((updateFlag & 2) == 2){
                        	  recvFrameNumber = UpdateRecSequence & 0xffff;
                        	  BluetoothLog.e("FRAMEUTIL", "接收帧号更新 = "+getRecvFrameNumber());
                          }
                          
                          if('D' == IPT_Type && recvDataFlag){
                        	  recvDataFlag = false;
                        	  resetFirstFrameNumber = (short) receFrameNumber;
                        	  BluetoothLog.e("FRAMEUTIL", "重置首帧  = "+resetFirstFrameNumber);
                          }
                		  ret = SUCCESS;
                	  } 
                	  
                      BluetoothLog.w("LRC", " - ETX LRC OK "+frame.getFrameType()+" LRC = "+u8LRC);
                      BluetoothLog.e("LRC", "Clear Frame Queue");
                      // Dropping the queue discards any ETB frames of the message this frame was
                      // meant to end.
                      frameQueue.clear();
                      
                      commData.setType(frame.getFrameType());
                      commData.setData(frame.getFrameData());
                      commData.setFrameNum(frame.getFrameNumber());
                      return ret;
                  }
                  
                  BluetoothLog.e("LRC", " - ETX LRC FAIL "+frame.getFrameType());
                  if(IPT_Type == 'M'){
                	  return FRAME_IGNORE_ERROR;
                  }else{
                	  return FRAME_LRC_ERROR; 
                  } 
        	  }
        	  
        	  // join the queued ETB frames with this last frame and check the LRC over the whole message
        	  int index_s = 1;
        	  // index_s stays 1 until the first frame used for the message LRC sets the header
        	  // bytes; for queued frames 24 and 25 and ETX frame 26 of type D the LRC starts from
        	  // 'D', 0x00 and 0x18, the first frame's number used by PackFrame.
        	  byte LRC = 0x00;
        	  List<Byte> data_s = new ArrayList<Byte>();
        	  BluetoothLog.e("LRC", "ETB num = "+frameQueue.size());
        	  // Queued frames with data but of another type are skipped entirely, and so are their
        	  // numbers.
        	  for (CommFrame frame1 : frameQueue) {
        		  
        		  if(null != frame1.getFrameData()){
        			  if(frame1.getFrameType() != frame.getFrameType() ){
        				  BluetoothLog.e("LRC", "发现不同TYPE ： "+frame.getFrameType()+" frameType = "+frame1.getFrameType());
        				  continue;
        			  }
        			  
        			  data_s.addAll(frame1.getFrameData());
        		  }
        		  
        		  if (index_s == 1)
        		  {
        			  index_s = -1;
        			  LRC = frame1.getFrameType();
        			  LRC = (byte) (LRC ^ ((frame1.getFrameNumber() >> 8) & 0xff));
        			  LRC = (byte) (LRC ^ (frame1.getFrameNumber() & 0xff));            			  
        		  }
        	  }
        	  if(frame.getFrameData() != null){
        		  data_s.addAll(frame.getFrameData());
        	  }
        	  
        	  // With nothing taken from the queue, the ETX frame's own number starts the LRC, so a
        	  // one-frame message checks like its per-frame LRC.
        	  if (index_s == 1)
        	  {
        		  index_s = -1;
        		  LRC = frame.getFrameType();
        		  LRC = (byte) (LRC ^ ((frame.getFrameNumber() >> 8) & 0xff));
        		  LRC = (byte) (LRC ^ (frame.getFrameNumber() & 0xff));            			  
        	  }
        	
        	  
        	  // The length bytes come from the combined data size, e.g. 25 bytes give 0x00 and
        	  // 0x19.
        	  LRC = (byte) (LRC ^ ((data_s.size() >> 8) & 0xff));
        	  LRC = (byte) (LRC ^ (data_s.size() & 0xff));
        	  
        
        	  BluetoothLog.e("FRAMEUTIL", "All Frame Size"+data_s.size());
        	  for (int i = 0; i < data_s.size(); i++)
        	  {
        		  LRC = (byte) (LRC ^ data_s.get(i));
        	  }
        	  
        	  BluetoothLog.w("FRAMEUTIL", "clacLRC:"+LRC+" compareLRC:"+frameLRC);
        	  
        	  // On success the queue is cleared, the combined data returned and only the ETX
        	  // frame's pending updates applied; setFrameNum is not called on this path.
        	  if(LRC == frameLRC)
        	  {
        		  BluetoothLog.e("LRC", "Clear Frame Queue");
        		  
        		  BluetoothLog.e("FRAMEUTIL", "ETX 正确");
        		  frameQueue.clear();
        		  
        		  commData.setType(frame.getFrameType());
                  commData.setData(data_s);
                  
                  if((updateFlag & 1) == 1){
                	  setSendFrameNumber((short) UpdateSendSequence);
                	  BluetoothLog.e("FRAMEUTIL", "发送帧号更新 = "+getSendFrameNumber());
                  }
                  
                  if((updateFlag & 2) == 2){
                	  recvFrameNumber = UpdateRecSequence & 0xffff;
                	  BluetoothLog.e("FRAMEUTIL", "接收帧号更新 = "+getRecvFrameNumber());
                  }
                  
                  if('D' == IPT_Type && recvDataFlag){
                	  recvDataFlag = false;
                	  resetFirstFrameNumber = (short) receFrameNumber;
                	  BluetoothLog.e("FRAMEUTIL", "重置首帧  = "+resetFirstFrameNumber);
                  }
                  
                  BluetoothLog.w("LRC", "ETX LRC OK "+frame.getFrameType()+" LRC = "+LRC);
        		  return SUCCESS;
        	  }
        	  else {
        		  // A failed message LRC leaves the queue and all numbers unchanged.
        		  BluetoothLog.e("LRC", "ETX LRC WRONG "+frame.getFrameType());
        		  if(IPT_Type == 'M'){
        		  
        			  return FRAME_IGNORE_ERROR;
        		  }else{
    				  return FRAME_LRC_ERROR; 
    			  } 
			  }
        }    
        
        // commProtocol is neither 0 nor 1.
        return FRAME_PROTOCOL_ERROR;
    }
    
    /**
     * Reads one frame into buffer, polling available() every 10 ms until timeout ms pass. The
     * first read takes the 6 header bytes, whose length field fixes how many more
     * bytes to read. Otherwise it returns 0, as it also does when 8 + length exceeds the buffer.
     * Example: length 10 leaves 12 bytes to read into buffer[6..17] after the header,
     * and the method returns 18.
     */
    public static int bluetoothReadMsg(InputStream bluetoothInput, byte[] buffer, int buflen, int timeout) {
		long accountingTimer = System.currentTimeMillis();
		// Only the first 6 bytes of this array are used, for the header.
		byte[] framHeadBuf = new byte[buflen];
		int result = 0;
		int temp_lenght = 0;
		int lenght_of_data = 0;
		int first_read = 0;
		boolean headRead = false;
		InputStream input = bluetoothInput;

		BluetoothLog.w(DEBUG_TAG, "bluetoothReadMsg read...");
		try {

			// Each pass either reads or sleeps 10 ms, until the timeout runs out or the frame is
			// complete.
			while (System.currentTimeMillis() - accountingTimer < timeout) {
				
				// After the header, buflen is the count of bytes still expected, so reaching it
				// ends the loop: length 10 stops after 12 bytes.
				if(lenght_of_data >= buflen){
					break;
				}

				int available = input.available();

				if (available == 0) {
					Thread.sleep(10);
				} else if (!headRead) {
					// A read of fewer than 6 header bytes returns 0, and the bytes it consumed are
					// not returned.
					first_read = input.read(framHeadBuf, 0, Math.min(6, framHeadBuf.length));
					
					if(first_read < 6)
					{
						BluetoothLog.w(DEBUG_TAG, "head length is less than 6");
						return 0;
					}
					// Big-endian unsigned length from header bytes 4 and 5, e.g. 0x00 0x0A gives
					// 10.
					int frameLength = (((framHeadBuf[4] & 0x00FF) << 8) | (framHeadBuf[5] & 0x00FF));
					
					// A 65543-byte buffer, as UnPackBluetoothFrame passes, holds 8 + 65535, so
					// this check only fails with smaller buffers.
					if (8 + frameLength > buffer.length)
					{
						BluetoothLog.w(DEBUG_TAG, "frameLength " + frameLength + " exceeds buffer length " + buffer.length);
						return 0;
					}
					
					BluetoothLog.w(DEBUG_TAG, "framHeadBuf--recv len=" + first_read + ",frameLength="+frameLength);

					System.arraycopy(framHeadBuf, 0, buffer, 0, 6);
					// from now on only the data, LRC and ETX are still expected
					buflen =  2 + frameLength;
					// The header read takes at most 6 bytes, so first_read is never 8 or more here:
					// the data, LRC and ETX are always read after it, and a following frame stays
					// in the stream.
					if (first_read >= 8) {
						if (first_read >= 8 + frameLength) {
							BluetoothLog.w(DEBUG_TAG, "all frame in one read");
							System.arraycopy(framHeadBuf, 0, buffer, 0, 8 + frameLength);
							return first_read;
						}else{
							BluetoothLog.w(DEBUG_TAG, "the readed data len less than frameLength+8,continue read...");
							System.arraycopy(framHeadBuf, 0, buffer, 0, first_read);
							buflen = 8 + frameLength - first_read;
						}
					}
				} 
				// The header read consumed bytes, so the available count is taken again before the
				// data read.
				if (!headRead && (0 != available)) {
					available = input.available();
					headRead = true;
				}

				if (0 != available) {

					byte temp[] = null;
					// A read is capped at the bytes still expected: with 12 expected and 20
					// available, 12 are read and the other 8 stay in the stream.
					if (available < 0 || (lenght_of_data + available) > buflen) {
						temp = new byte[buflen - lenght_of_data];
					} else {
						temp = new byte[available];
					}
					temp_lenght = input.read(temp);
					BluetoothLog.w(DEBUG_TAG, "input.read() success,len=" + temp_lenght);
					if (0 != temp_lenght) {
						if(first_read>=8){
							System.arraycopy(temp, 0, buffer, lenght_of_data+first_read, temp_lenght);
						}else{
							// Data, LRC and ETX go straight after the 6 header bytes.
							System.arraycopy(temp, 0, buffer, lenght_of_data+6, temp_lenght);
						}
						lenght_of_data += temp_lenght;

					}

				} else {
					
					Thread.sleep(10);
					
				}
			}
			// result counts only the bytes after the header; the return adds the header's
			// first_read.
			result = lenght_of_data;
		} catch (IOException e) {
			e.printStackTrace();
			// A stream error gives -1 whatever was read before it, so the caller can stop.
			result = -1;
			first_read = 0;
		}catch (InterruptedException e) {
			e.printStackTrace();
			// An interrupt keeps the bytes read so far.
			result = lenght_of_data;
		}
		
		BluetoothLog.w(DEBUG_TAG, "receive length:"+result+first_read);

		// E.g. 12 bytes after a 6-byte header return 18; a timeout before any header returns 0 +
		// 0; a partial frame returns fewer bytes and UnPackBluetoothFrame resumes its parse on its
		// next read.
		return result + first_read;

	}
    
    /**
     * Must run before packing or unpacking, since commProtocol and maxFrameSize choose the code
     * paths; it leaves recvDataFlag and frameQueue unchanged.
     */
    public static void init(int maxFrameSize, short sendFrameNumber, short recvFrameNumber, byte commProtocol)
    {
        setMaxFrameSize(maxFrameSize);
        setSendFrameNumber(sendFrameNumber);
        // Masked to 0..65535 like the send number, e.g. a short of -1 stores 65535.
        FrameUtil.recvFrameNumber = recvFrameNumber & 0xffff;
        setCommProtocol(commProtocol);
        // Clearing first keeps the list at ten bytes when init is called more than once.
        frameExtension.clear();
        for (int i = 0; i < 10; i++)
        {
            frameExtension.add((byte) 0x05);
        }
    }
    
    public static int getMaxFrameSize()
    {
        return maxFrameSize;
    }
    
    public static void setMaxFrameSize(int maxFrameSize)
    {
        FrameUtil.maxFrameSize = maxFrameSize;
    }
    
    public static int getSendFrameNumber()
    {
        return sendFrameNumber;
    }
    
    public static void setSendFrameNumber(short sendFrameNumber)
    {
        // The mask turns a negative short into its unsigned value, e.g. -8 becomes 65528.
        FrameUtil.sendFrameNumber = sendFrameNumber & 0xffff;
    }
    
    public static int getRecvFrameNumber()
    {
        return recvFrameNumber;
    }

    public static byte getCommProtocol() {
		return commProtocol;
	}

	public static void setCommProtocol(byte commProtocol) {
		FrameUtil.commProtocol = commProtocol;
	}
    
    public static boolean getRecvDataFlag(){
    	return recvDataFlag;
    }
    
    /**
     * The next data frame is then accepted whatever its number and sets the expected receive
     * number.
     */
    public static void resetRecvDataFlag(){
    	recvDataFlag = true;
    	resetFirstFrameNumber = 0;
    }
    
    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the throwable is rethrown as it is, with no
        // ClassCastException.
        throw (T) thrown;
    }
    
    /**
     * States in the order the frame's bytes arrive; UnPackBluetoothFrame moves on one state per
     * byte, except in FRAMEDATA, which takes length bytes.
     */
    private enum FrameParseState
    {
        STX,
        FRAMETYPE,
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX
    }
}
