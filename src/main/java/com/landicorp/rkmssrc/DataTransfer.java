/*
 * Implements a framed request/response exchange with a card terminal over a
 * CommunicationManagerBase link, and also a blocking file download. SentRecvMSG clears the byte
 * queue, sends the request with sendMessage as numbered packs that each wait for an ACK or NAK
 * reply, then collects the response with receiveMessage, answering every pack with an ACK. Bytes
 * reach the queue only through onReceive while bSend is set, and receivePack drains them through
 * receiveData. sendPack and EA_UNSDownload both wait on the one ConditionVariable, which onSendOK
 * and the download callbacks open. receivePack records the last frame's ETX in bETX, and both
 * message loops read it.
 */
package com.landicorp.rkmssrc;

import android.os.ConditionVariable;
import android.util.Log;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.robert.comm.link.SyncQueue;

import java.util.ArrayList;
import java.util.List;

public class DataTransfer implements CommunicationCallBack, DownloadCallback {
    /**
     * Opened by onSendOK, onDownloadComplete and onDownloadError; each waiter closes it again
     * after waking, so the next block call waits for a new callback.
     */
    private ConditionVariable mSignal;//锁
    /**
     * Filled byte by byte by onReceive and drained by receiveData; SentRecvMSG clears it so stale
     * bytes are not parsed as the reply.
     */
    protected SyncQueue<Byte> mDataQueue = new SyncQueue<Byte>();//缓冲队列
    /**
     * Must be assigned before use: sendPack fails with 1 when it is null, while EA_UNSDownload
     * calls it without a check.
     */
    public CommunicationManagerBase mManager = null;
    private boolean bSucceed;//下载完成标志

    private int downLoadErrorCode;//下载错误ID
    private boolean  bSend;//发送状态

    /**
     * Holds the ETX byte (0x03 or 0x17) of the last frame receivePack accepted, or 0x00 when
     * reset; sendMessage and receiveMessage read it to tell a final frame from a continued one.
     */
    private byte bETX;

	public DataTransfer(){
        mSignal = new ConditionVariable();
        bSucceed = false;
        downLoadErrorCode = 0;
        bSend =false;
    }

    /**
     * Returns 0 when the whole request is acknowledged and the whole reply is received into baRsp,
     * which is appended to. It returns 0x8b for a null or zero-length request and 1 for any other
     * send or receive failure; iReqlen must not exceed pbReq.length or the copy in sendMessage
     * throws.
     */
    public byte SentRecvMSG(byte[] pbReq, int iReqlen, int iTimeout,List<Byte> baRsp){

        int iFlag =0;
        Log.d("RKMS_Injection&Switch","1.0.5.0105"+"--"+"clear buffer");
        mDataQueue.clear();//清空队列
        Log.d("RKMS_Injection&Switch","1.0.5.0105"+"--"+"clear buffer end");
        // Set before sending so onReceive queues the reply bytes, which can arrive as soon as the
        // first pack is out.
        bSend = true;
        Log.d("RKMS_Injection&Switch","1.0.5.0105"+"--"+"SentRecvMSG begin--"+"len="+Integer.toString(iReqlen));
        iFlag = sendMessage(pbReq, iReqlen,iTimeout);

        if(0==iFlag)
        {
            iFlag =  receiveMessage(baRsp,iTimeout);
            if(0==iFlag)
            {

            }
            else
            {
                Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "SentRecvMSG:receive data fail!");
            }
        }
        else
        {
            Log.d("RKMS_Injection&Switch","1.0.5.0105"+"--"+"SentRecvMSG sent data fail!");
        }
        // From here on onReceive drops incoming bytes until the next exchange.
        bSend =false;
        return (byte)iFlag;
    }

    public static String getLibVersion()
    {
        return "1.0.5.0105";
    }

    /**
     * Loops over reply frames, appending each frame's data to baRxMSG and acknowledging it. It
     * stops with 0 after the frame whose ETX is 0x03, and with 1 on the first bad frame or failed
     * ACK. Received data is appended, not copied in place, so earlier list contents stay.
     */
    private byte receiveMessage(List<Byte> baRxMSG,int iTimeout){
        byte[] bRxMSG = new byte[1024*4];
        int[] iRxlen = new int[1];
        int iFlagRet;
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvMSG begin--");
        while (true) {
            iFlagRet = receivePack(bRxMSG, iRxlen,iTimeout);
            if (0 == iFlagRet) {

            } else {
                // a failed pack is logged and the receive fails
                Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvMSG:recieve MSG fail!");
                return (byte) 1;
            }
            //  get whole RxMSG!
            for (int i = 0; i < iRxlen[0]; i++) {
                baRxMSG.add(Byte.valueOf(bRxMSG[i]));
            }
            // 0x06 is ACK; this loop never sends 0x15 (NAK) despite the log text.
            byte bACK = 0x06;
            //--------sent ACK message
            byte[] baFlagByte = new byte[2048];
            Log.d("RKMS_Injection&Switch",
                    "1.0.5.0105" + "--"
                            + "SentNACK begin--flag(0x06-ACK;0x15-NAK):"
                            + Integer.toHexString(bACK));
            int bRetFlag;
            baFlagByte[0] = (byte) 0x90;
            baFlagByte[1] = bACK;

            // The ACK is its own frame: index 1, the two data bytes 0x90 0x06, ETX 0x03, and a
            // fixed 10000 ms wait for onSendOK whatever iTimeout is.
            iFlagRet = sendPack((short) 0x0001, baFlagByte, 0x02,
                    (byte) 0x03,10000);
            if (0 == iFlagRet) {
                bRetFlag = 0;
            } else {
                bRetFlag = 1;
                Log.d("RKMS_Injection&Switch",
                        "1.0.5.0105" + "--" + "SentNACK:sent NACK fail!");
            }
            if (1 == bRetFlag) {
                Log.d("RKMS_Injection&Switch",
                        "1.0.5.0105" + "--" + "RecvMSG:sent NACK fail!");
                return (byte) 1;
            } else {
                Log.d("RKMS_Injection&Switch",
                        "1.0.5.0105" + "--" + "RecvMSG:send nack ok");
            }
            // ETX 0x03 marks the last frame; 0x17 means more follow, so bETX is reset and the next
            // frame is read.
            if (bETX == 0x03) {
                Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvMSG:done");
                return (byte) 0x00;

            }
            else
            {
                bETX=0x00;
            }
        }

    }

    /**
     * Splits the request into chunks of at most 1016 bytes and sends each as a frame with index 1,
     * 2, 3 and so on. For example, 2500 bytes go as 1016 (ETX 0x17), 1016 (0x17) and 468 (0x03).
     * After each chunk it waits for a 2-byte reply frame 0x90 plus ACK or NAK. ACK advances to the
     * next chunk, NAK resends the same chunk, and anything else fails with 1.
     */
    private byte sendMessage(byte[] baTxMSG, int iTxlen, int iTimeout) {
        int bRet, iFlagRet, ilen, i, icount;
        short iIndex;
        byte[] baTxHandle = new byte[1024];
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "SentMSG begin--");
        if (null == baTxMSG) {
            return (byte) 0x8b;
        } else if (0 == iTxlen) {
            return (byte) 0x8b;
        }
        iIndex = 0x01;
        i = 0;
        icount = 0;
        while (true) {
            // Reached again after the last chunk is acknowledged, because iTxlen has counted down
            // to zero.
            if (0 == iTxlen) {
                return (byte) 0x00;
            } else if (iTxlen > 1016) {
                iFlagRet = 0x17;
                ilen = 1016;
            } else {
                iFlagRet = 0x03;
                ilen = iTxlen;
            }
            // baTxHandle holds 1024 bytes, so the 1016-byte chunk limit keeps this copy in bounds.
            System.arraycopy(baTxMSG, i, baTxHandle, 0x00, ilen);

            //---------Send MSG by one pack------//

            iFlagRet = sendPack(iIndex, baTxHandle, ilen, (byte) iFlagRet,iTimeout);
            if (0 == iFlagRet) {

            } else {
                bRet = 1;
                Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                        + "SentMSG:send pack fail");
                break;
            }
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "SentMSG:send pack done");
            byte[] baRxNack = new byte[2048];
            int[] iRxNack = new int[1];

            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvNack begin----");
            //----------receive NACK by one pack
            iFlagRet = receivePack(baRxNack, iRxNack,10000);
            if (0 == iFlagRet) {
                Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                        + "RecvNack:RecvNack success");
                // A valid reply must be a single final frame (ETX 0x03), exactly 2 data bytes
                // long, begin with 0x90, and carry 0x06 or 0x15; each check runs only if the
                // earlier ones passed.
                if (bETX == (byte) 0x03) {
                    bETX = 0x00;
                    bRet = 0;
                    Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                            + "RecvNack:the etx is right when recieve nack!");
                } else {
                    Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                            + "RecvNack:the etx is wrong when recieve nack!");
                    bRet = 1;
                }
                if (0x01 == bRet) {
                } else {
                    if (iRxNack[0] != 0x02) {
                        bRet = 1;
                        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                                + "RecvNack:the length of nack is wrong!");
                    } else {
                        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                                + "RecvNack:the length of nack is right!");
                    }
                }
                if (0x01 == bRet) {
                } else {
                    if ((byte) 0x90 != baRxNack[0]) {
                        bRet = 1;
                        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                                + "RecvNack:the nack is wrong!");
                    } else {
                        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                                + "RecvNack:the nack is right!");
                    }
                }
                if (0x01 == bRet) {
                } else {
                    if (baRxNack[1] == 0x06) {
                        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                                + "RecvNack:ACK!");
                        bRet = 0;
                    } else if (baRxNack[1] == 0x15) {
                        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                                + "RecvNack:NAK!");
                        bRet = 0x15;
                    } else {
                        bRet = 1;
                        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                                + "RecvNack:recieve error!");
                    }
                }
            } else {
                bRet = 1;
                Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                        + "get NACK fail!");
            }
            // bRet is 0 for ACK, 0x15 for NAK and 1 for any failed check.
            if (0 == bRet) {
                // -----sent data done,now sending next data
                Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                        + "SentMSG:recv nack success");
                // Resetting the counter gives every chunk its own retry budget.
                icount = 0;
            } else if (0x15 == bRet) {
                // -----resent pack,icount<=3 repeat
                if (icount >= 3) {
                    bRet = 1;
                    Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--"
                            + "SentMSG:recv nack fail");
                    break;
                } else {
                    icount++;
                }
                Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "resend");
                // Skips the offset update below, so the same chunk and the same frame index are
                // sent again.
                continue;
            } else {
                // -----tx msg fail
                bRet = 1;
                Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "SentMSG:recv nack fail");
                break;
            }
            // Moves to the next chunk only after an ACK.
            i += ilen;
            iTxlen -= ilen;
            iIndex++;
        }
        return (byte) bRet;

    }

    /**
     * Reads one frame of the form STX 0x02, version 0x01, 2-byte frame number, 2-byte length,
     * data, LRC, ETX from the queue, checking each field in order. On success the data goes to
     * pbData, its length to iRxLen[0], and the ETX to bETX. Any failure returns 1 at once, leaving
     * the rest of that frame's bytes in the queue. The frame number is read but not checked.
     */
    private byte receivePack(byte[] pbData, int[] iRxLen,int iTimeout){
        byte  ret;
        byte[] baRcvBuf=null;
        baRcvBuf=new byte[4096];
        byte[] bCheckByte=null;
        int iRxTotal,iCheckLrc,iETX;
        bCheckByte=new byte[1];
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack begin---");
        //check if the first byte is  STX
        ret = receiveData(baRcvBuf,1,iTimeout);
        if (0 == ret) {

        } else {
            ret = 1;
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack:get STX fail");
            return (byte) ret;
        }
        //STX:0x02
        if (0x02 != baRcvBuf[0])
        {
            ret = 1;
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack:get STX fail");
            return (byte) ret;
        }
        // second byte is the version
        ret = receiveData(baRcvBuf,1,iTimeout);
        if (0 == ret)
        {
        }
        else
        {
            ret = 1;
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack:get version fail");
            return (byte) ret;
        }
        //check version
        if (0x01 != baRcvBuf[0]) 
        { 
        	ret = 1;
        	Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack:get version fail");
            return (byte) ret;
        }
        // frame number, 2 bytes
        ret = receiveData(baRcvBuf,2 ,iTimeout);
        if (0== ret)
        {
        }
        else
        {
             ret = 1;
             Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack:get frame No fail");
            return (byte) ret;
        }
        // data length, 2 bytes
        ret = receiveData(baRcvBuf,2,iTimeout);
        if (0 == ret)
        {
        }
        else
        {
            ret = 1;
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack:get data fiel length fail");
            return (byte) ret;
        }
        //receive package field data

        iRxTotal = baRcvBuf[0]*256+(baRcvBuf[1] & 0x0f)+((baRcvBuf[1] >> 4) & 0x0f)*16;
        // The high byte is signed, so a value of 0x80 or more makes the total negative and the
        // frame is rejected; the upper bound is the 4096-byte buffer.
        if (iRxTotal < 0 || iRxTotal > baRcvBuf.length)
        {
            ret = 1;
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack:data fiel length is wrong");
            return (byte) ret;
        }
        // LRC starts with the two length bytes
        iCheckLrc = baRcvBuf[0]^ baRcvBuf[1];
        ret = receiveData(baRcvBuf,iRxTotal,iTimeout);
        if (0 == ret)
        {
        }
        else
        {
            ret= 1;
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack:get data fiel fail");
            return (byte) ret;
        }

        // LRC = length bytes ^ data bytes
        iCheckLrc = (byte)(iCheckLrc^calcLrc(baRcvBuf,iRxTotal));

        // LRC byte
        ret = receiveData(bCheckByte,1,iTimeout);
        if (0 == ret)
        {
        }
        else
        {
            ret = 1;
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack:lrc fail");
            return (byte) ret;
        }
        if (bCheckByte[0] != (byte) iCheckLrc) {
            ret = 1;
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack:lrc fail");
            return (byte) ret;
        }
        //get whole RxData 
        if (iRxTotal > pbData.length) {
            ret = 1;
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack:data fiel length is wrong");
            return (byte) ret;
        }
        System.arraycopy(baRcvBuf, 0, pbData, 0, iRxTotal);
        iRxLen[0] = iRxTotal;
        // get ETX
        ret = receiveData(bCheckByte, 1, iTimeout);
        if (0 == ret) {
        } else {
            ret = 1;
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack:get etx fail");
            return (byte) ret;
        }
        //etx=3 or 0x17
        iETX = bCheckByte[0];
        // bETX is stored before the check, so an invalid ETX has to be cleared to 0x00 below.
        bETX = bCheckByte[0];
        if (iETX != 0x03) {
            if (iETX != 0x17) {
                bETX = 0x00;
                ret = 1;
                Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvPack:etx is wrong!");
                return (byte) ret;
            }
        }
        return (byte) 0x00;

    }


    /**
     * XORs the first iMsgLen bytes; for example, {0x01, 0x02, 0x04} gives 0x07. When iMsgLen is
     * below 2 it returns baMsg[0] without looping.
     */
    private static byte calcLrc(byte[] baMsg, int iMsgLen){
        int ocheckLrc, itmp;
        ocheckLrc = baMsg[0];
        if (iMsgLen < 2) {
            return (byte) ocheckLrc;
        }
        for (itmp = 1; itmp < iMsgLen; itmp++) {
            ocheckLrc = ocheckLrc ^ (byte) baMsg[itmp];
        }
        return (byte) ocheckLrc;

    }

    /**
     * Frames iTxBufLen bytes of baTxBuf with the given index and ETX, hands the frame to
     * mManager.exchangeData, and then waits up to iTimeout ms for onSendOK. It returns 0 only if
     * exchangeData returned 0 and the signal opened in time, and 1 otherwise.
     */
    private byte sendPack(int iIndex,byte[] baTxBuf,int iTxBufLen,byte tETX,int iTimeout){
        byte[] baTxPack = new byte[1024*4];
        int iTxPackLen,ret;
        List<Byte> baTxData = new ArrayList<Byte>();
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "SentPack begin--");
        // STX + VER + IDX(2) + LEN(2) + DATA + LRC + ETX
        int i=0;
        baTxPack[i++] = 0x02;
        baTxPack[i++] = 0x01;
        // The index and the length are written big-endian; a length of 1016 (0x03F8) becomes the
        // bytes 0x03 and 0xF8.
        baTxPack[i++] = (byte) (iIndex / 0x100);
        baTxPack[i++] = (byte) (iIndex % 0x100);
        baTxPack[i++] = (byte) (iTxBufLen / 0x100);
        baTxPack[i++] = (byte) (iTxBufLen % 0x100);
        // The LRC covers the two length bytes and the data but not STX, version or index; with
        // length 1016 it starts at 0x03 ^ 0xF8 = 0xFB.
        byte bLrc = (byte) (baTxPack[4] ^ baTxPack[5]);
        System.arraycopy(baTxBuf, 0x00, baTxPack, i, iTxBufLen);
        i += iTxBufLen;
        // LRC over the length bytes and the data
        baTxPack[i++] = (byte) (bLrc ^ calcLrc(baTxBuf,iTxBufLen));
        //ETX
        baTxPack[i++] = tETX;
        iTxPackLen =i;

        long iTimeOut = (long) iTimeout;
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "sentData:sent data by bluetooth-----");
        for (i = 0; i < iTxPackLen; i++) {

            baTxData.add(Byte.valueOf(baTxPack[i]));

        }
        if (mManager != null) {
            // This object is passed as the callback, so onSendOK opens mSignal when the link
            // reports the send done.
            ret = mManager.exchangeData(baTxData, iTimeOut, this);

            if (0 == ret) {
                if (mSignal.block(iTimeOut)) {
                    // Closed in both outcomes so a late onSendOK from this send does not stay open
                    // and release a later wait early.
                    mSignal.close();
                } else {
                    ret = 1;
                    Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "sentData:sent data timeout");
                    mSignal.close();
                }
            } else {
                Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "sent data fail");
            }
        } else {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "sentData:mManager == null");
            ret = 1;
        }

        if (0 == ret) {

        } else {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "SentPack:send pack fail!");

            return (byte) 0x01;
        }
        return (byte) 0x00;

    }

    /**
     * Takes iRcvLen bytes from mDataQueue one at a time, passing iTimeout to each decrease call,
     * and hex-logs them. It returns 1 only for a zero-length buffer and otherwise 0, whatever the
     * queue hands back.
     */
    private byte receiveData(byte[] baData, int iRcvLen,int iTimeout){
        String sLog = "";
        int itmp;
        if (baData.length <= 0) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "RecvData:RecvBuf is null");
            return (byte) 0x01;
        }
        for (itmp = 0; itmp < iRcvLen; itmp++)
        {
            if (mDataQueue != null)
            {
                baData[itmp] = mDataQueue.decrease(iTimeout);
                sLog = sLog + Integer.toHexString((int) baData[itmp] & 0xFF)+ ",";
            }
        }
        sLog =  "RecvData:the getting data:"+sLog +"recvlen:"+Integer.toString(iRcvLen);
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + sLog);
        return (byte) 0x00;
    }
    /**
     * Starts a download of sFileName through mManager and blocks without a time limit until
     * onDownloadComplete or onDownloadError opens mSignal. It returns 0 on success and otherwise
     * the last error code cast to a byte; for example, code 300 comes back as 44.
     */
    public byte EA_UNSDownload(String sFileName){
        byte bRet = 0;
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "EA_UNSDSownload begin----");
        // Cleared first so a success flag left from an earlier download is not read as this one's
        // result.
        bSucceed = false;
        mManager.downLoad(sFileName, this);
        mSignal.block(); // wait until a download callback opens the signal

        if (bSucceed) {
            mSignal.close();
        } else {
            mSignal.close();
            bRet = (byte) downLoadErrorCode;
            Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "EA_UNSDSownload:UNS file download fail;"
                    + "error code" + Integer.toString(downLoadErrorCode));
        }
        return bRet;
    }

    @Override
    public void onError(int errorCode, String sLog) {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "onError--code:"
                + Integer.toString(errorCode) + sLog);
    }

    @Override
    public void onProgress(byte[] baData) {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "onProgress---");
    }

    @Override
    public void onReceive(byte[] baRecvBuf) {
        // Null or empty deliveries are ignored before anything is logged or queued.
        if( null== baRecvBuf)return;
        if (0 == baRecvBuf.length) return;

        Log.d("RKMS_Injection&Switch", "1.0.5.0105" +"--"+ "onReceive begin------"+"bSend:"+bSend);
        // Bytes that arrive outside SentRecvMSG are dropped so they cannot be parsed as part of a
        // later reply.
        if(false==bSend)return;
        int len = baRecvBuf.length;
        String mDebug = "";
        for(int i=0;i<len;i++)
        {
            mDebug = mDebug + Integer.toHexString(((int)baRecvBuf[i]) & 0xFF )+",";
            mDataQueue.increase(Byte.valueOf(baRecvBuf[i]));
        }
        mDebug ="recv:"+mDebug;
        Log.d("rx_dump",mDebug);
    }

    @Override
    public void onSendOK() {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "Send Command OK");
        // Wakes the sendPack call waiting in mSignal.block.
        mSignal.open();
    }

    @Override
    public void onTimeout() {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "onTimeout----");
    }

  @Override
    public void onDownloadComplete() {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "onDownloadComplete");
        // The flag is set before the signal opens, so EA_UNSDownload sees it when it wakes.
        bSucceed = true;
        mSignal.open();
    }
    @Override
    public void onDownloadError(int errorCode) {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "onDownloadError");
        // Stored before the signal opens so EA_UNSDownload can return it; bSucceed stays false.
        downLoadErrorCode = errorCode;
        mSignal.open();
    }
    @Override
    public void onDownloadProgress(int index, int size) {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105" + "--" + "onDownloadProgress");
    }

}
