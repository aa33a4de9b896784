/*
 * Runs a remote key injection session that relays data between a device, reached through a
 * CommunicationManagerBase, and a key server, reached over a TCP socket. InjectionJob drives it: a
 * handshake over the device link yields the server host and port, then three request/reply rounds
 * follow, PEDI once, PEDK repeated while the server reports keys remaining, and PEDV once. Each
 * round first queries the device through DataTransfer.SentRecvMSG to build a bracketed,
 * semicolon-separated request in sendBuffer, writes it to the socket, and waits on responseLock
 * while a ReadThread2 collects the reply into recvBuffer. The matching second-phase method then
 * parses recvBuffer with extractField and forwards certificates, randoms, hash input, signatures
 * and key blocks to the device. Device random bytes saved while building one request are reused
 * when the matching reply's hash input is built, so the rounds must run in this order on one
 * instance.
 */
package com.landicorp.rkmssrc;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import android.os.StrictMode;
import android.util.Log;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class RKMSInjection {
	
	/**
	 * Carries every device exchange; each caller here reads the device status byte at index 1 of
	 * the reply list and the payload from index 2 on.
	 */
	private DataTransfer dataTransfer;
	/**
	 * Opened by ReadThread2 when a reply is complete or reading fails, and waited on by
	 * InjectionJob. InjectionJob closes it after each wait, because an opened ConditionVariable
	 * stays open and the next block would otherwise return at once.
	 */
	private ConditionVariable responseLock = new ConditionVariable();
	// 通信and数据
	private String ip;
	/**
	 * Filled by the handshake from the decimal text after the first ';' in the device's reply.
	 */
	private int port;
	/**
	 * Volatile because ReadThread2 reads it on its own thread; closeSocket sets it so the polling
	 * loop ends at its next check.
	 */
	public volatile boolean mStop = false;
	/**
	 * The socket and its two streams are set together by openSocket and nulled together by
	 * closeSocket; writeToStream and ReadThread2 use the streams in between.
	 */
	private Socket socket = null;
	private InputStream in = null;
	private OutputStream out = null;
	/**
	 * Stored by InjectionJob and sent as one field of the PEDI request.
	 */
	private String injectionCode = "";//口令码
	
	/**
	 * Holds the request under construction: runPedis, runPedk and runPedv each reset sendLength to
	 * 0, write '[', add fields through appendField and end with ']'. InjectionJob then writes the
	 * first sendLength bytes to the socket. appendField does no bounds check, so a request must
	 * fit in these 10240 bytes.
	 */
	private byte[] sendBuffer = new byte[1024*10];
	private int sendLength = 0;
	/**
	 * Holds the current server reply as text, one char per received byte; InjectionJob clears it
	 * before each reader starts, and ReadThread2 appends to it until the text ends in ']'.
	 */
	private String recvBuffer = "";
	/**
	 * Copy of the device random taken in runPedk or runPedv; runPedks2 and runPedv2 place its
	 * first deviceRandomLength bytes into the data they hash.
	 */
	private byte[] deviceRandom = new byte[10];
	private int deviceRandomLength = 0;
	/**
	 * Key count the server still has to send, as parsed by runPedks2; the PEDK loop in
	 * InjectionJob repeats until it reads 0.
	 */
	private int remainLength = 0;
	
	public RKMSInjection(){
		dataTransfer = new DataTransfer();
	}
	
	/**
	 * Collects one server reply. It is started just before each request is written and ends after
	 * a chunk that leaves recvBuffer ending in ']', or after an IOException; in both cases it
	 * opens responseLock so InjectionJob stops waiting.
	 */
	final class ReadThread2 extends Thread {
		// The socket's stream when the thread is made: closeSocket() closes it (the next read fails
		// and ends the thread) and then nulls the outer field.
		private final InputStream in = RKMSInjection.this.in;

		@Override
		public void run() {
			// Spins on available() instead of blocking in read, so the loop can see mStop between
			// polls.
			mStop = false;
			while (!mStop) {
				try {
					if (0 == in.available())
						continue;
					// Each byte is cast straight to char, so bytes 0x80 and above become chars
					// U+FF80 to U+FFFF; only ASCII bytes come through unchanged.
					byte[] readByte = new byte[1024 * 3];
					int length = in.read(readByte, 0, 1024 * 3);
					Log.d(LOG_LABEL,"1.0.5.0105--ReadfromRKMS:read from stream success1:" +Integer.toString(length));
					if (length > 0) {
					    StringBuilder sb = new StringBuilder();
						for (int i = 0; i < length; ++i) {
							sb.append(((char)readByte[i]));
						}
						recvBuffer += (sb.toString());
						Log.d(LOG_LABEL,"1.0.5.0105--ReadfromRKMS:read from stream success2:" +sb.toString());
						// Only the last char of the whole accumulated text is tested, so a ']'
						// followed by more bytes in the same chunk does not end the read.
						if(recvBuffer.charAt(recvBuffer.length()-1) == ']'){
							responseLock.open();
							return;
						}
					}
				} catch (IOException e) {
					// On a read failure the lock is opened as well, so the job stops waiting and
					// goes on to parse whatever partial text recvBuffer holds.
					Log.d(LOG_LABEL,"1.0.5.0105--ReadfromRKMS:" +e.getMessage());
					e.printStackTrace();
					responseLock.open();
					return;
				}
			}
		}
	}
	
	private static final String LOG_LABEL = "RKMS_Injection&Switch";
	
	//PEIDS
	private byte runPedis() {
		// Builds the PEDI request in sendBuffer from device data: the injection code, a "1"/"0"
		// flag for each tag 0x02 or 0x03 entry in the device's TLV list, the hex of certificate
		// 0x31 (tagged "CC") and of certificate 0x30, then a final "1". Returns 0 once the request
		// is complete; 1 or the device status if a device call fails; 0x01 for a TLV length beyond
		// the data; 0x81 for an unknown tag or a zero length; 0x82 when no tag 0x03 entry was
		// seen.
		byte status = 0;
		byte pbRecvBuffer[] = new byte[1024 * 2];
		byte[] data = new byte[512];
		int pulOutLen[] = new int[1];
		
		//复位发送长度
		sendLength = 0;
		
		//构造PEIDS命令
		sendBuffer[sendLength] = '['; sendLength++;
		appendField("", "PEDI");
		appendField("", "2");
		
		//获取算法信息
		List<Byte> list=new ArrayList<Byte>();
		byte[] rawData = new byte[512];
		Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIGetAlgrithminfo begin--");
		byte[] send=new byte[]{};
        // The reply carries the status at index 1 and the TLV bytes from index 2; pulOutLen gets
        // the TLV byte count even when the status is nonzero, but that case returns before the
        // count is used.
        status = dataTransfer.SentRecvMSG(send, 2, 10000, list);
        if(status!=0){
        	status=1;
        	Log.d(LOG_LABEL,"1.0.5.0105--EA_RKIGetAlgrithminfo:sent command fail");
        }else{
            status=list.get(1);
            if(status==0){
                for(int i=2;i<list.size();i++){
                	rawData[i]=list.get(i);
                }
                System.arraycopy(rawData, 2,pbRecvBuffer, 0, list.size());
            }
            pulOutLen[0]=list.size() - 2;
        }
		
		if(0 != status){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDIS:get Algrithm info fail!"); return status;
		}
		
		//增加口令码
		appendField("", injectionCode);
		
		//获取算法并填充PEDI
		byte bRkmsOnline = 0x00; 
		//遍历长度数据域
		int i;
		// Walks entries of one tag byte, one length byte and that many data bytes, stopping once
		// fewer than two bytes remain. Example: 02 01 31 03 01 30 appends "1", then "0", sets
		// bRkmsOnline, and stops at i=6 because 6+1 >= 6.
		for(i = 0; ; ){
			//检测长度
			if(i + 1 >= pulOutLen[0])break;
			//获取Tag
			byte bCheckData = pbRecvBuffer[i++];
			//获取长度
			byte bCheckDataLen = pbRecvBuffer[i++];
			//检测长度范围
			if(bCheckDataLen > pulOutLen[0]){
				// The bound is compared with the whole TLV byte count, not with the bytes left
				// after i.
				Log.d(LOG_LABEL, "1.0.5.0105--PEDIS:TLV length error!"); return (byte)0x01;
			}
			//获取数据域
			System.arraycopy(pbRecvBuffer, i, data, 0, bCheckDataLen);
			//解释TLV
			switch(bCheckData){
			case 0x01:
				break;
			case 0x02:
				Log.d("", "");
				// Only the first data byte is read: 0x31 gives "1", any other value gives "0".
				appendField("", (data[0] == 0x31 ) ? "1" : "0");
				break;
			case 0x03:
				appendField("",(data[0] == 0x31 ) ? "1" : "0");
				bRkmsOnline = 0x01;
				break;
			// An unknown tag zeroes the length so the check below rejects it with 0x81; a known
			// tag whose length byte is 0 is rejected the same way.
			default:bCheckDataLen = 0x00;break;
			}
			if(bCheckDataLen == 0x00){
				Log.d(LOG_LABEL, "1.0.5.0105--PEDIS:TLV Tag error"); return (byte)0x81;
			}
			//移动指针
			i += bCheckDataLen;
		}

		// At least one tag 0x03 entry is required before the certificates are fetched.
		if(bRkmsOnline == 0x00){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDIS:do not have RKMS cert return method"); return (byte)0x82;
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////////////
		//依次获取加密证书和签名证书并填充
		//EA_RKIGetDeviceCert
		status = getDeviceCert((byte)0x31, pbRecvBuffer, pulOutLen);
		if(0!=status)
		{	
			Log.d(LOG_LABEL, "1.0.5.0105--PEDIS:EA_RKIGetDeviceCert encrypt cert error!");
			return status;
		}
		// pbRecvBuffer is reused for the second certificate, so each certificate is turned into
		// uppercase hex and appended before the next device call overwrites the buffer.
		appendField("CC", bytesToHex(pbRecvBuffer, pulOutLen[0]));
		status = getDeviceCert((byte)0x30, pbRecvBuffer, pulOutLen);
		if(0!=status)
		{
			Log.d(LOG_LABEL, "1.0.5.0105--PEDIS:EA_RKIGetDeviceCert sign cert error!");
			return status;
		}
		appendField("", bytesToHex(pbRecvBuffer, pulOutLen[0]));
		
		appendField("", "1");
		// The closing ']' is what ReadThread2 on the server side of the exchange mirrors: replies
		// are read until their last char is ']'.
		sendBuffer[sendLength] = ']';sendLength++;
		
		return status;
	}

	/**
	 * Forwards a certificate to the device as 'B', 0x04, the certificate id, 0x00 and the bytes,
	 * with 256 spare bytes in the frame buffer. Returns 0x01 if the exchange fails, otherwise the
	 * device status byte; runPedis2 calls it with id 0x00 and then 0x01.
	 */
	private byte sendRkmsCert(byte bCertId, byte[] data, int datalen){
		byte status;
		
		byte[] send = new byte[datalen + 256];
		List<Byte> list = new ArrayList<Byte>();
		
		Log.d(LOG_LABEL, "");
		send[0] = 'B'; 
		send[1] = (byte)0x04;
		send[2] = (byte)bCertId;
		send[3] = (byte)0x00;
		
		System.arraycopy(data, 0, send, 4, datalen);
		
		status=dataTransfer.SentRecvMSG(send, datalen+4, 10000, list);
		if(status != 0){
			Log.d(LOG_LABEL, "1.0.5.0105--EA_RKISendRKMSCert: sent RKMS cert fail!");
			return (byte)0x01;
		}
		return list.get(1);
	}
	
	/**
	 * Reports a result code to the device in the frame 'B', 0x0A, code. The reply parsers send 0
	 * after a good answer code and a nonzero code right before returning on a bad or missing
	 * field. Returns 1 if the exchange fails, otherwise the device status.
	 */
	private byte sendRetCode(byte bRetCode){
		byte status;
		List<Byte> list = new ArrayList<Byte>();
		
		Log.d(LOG_LABEL, "1.0.5.0105--EA_RKISendRetCode begin--");
		status=dataTransfer.SentRecvMSG(new byte[]{'B', 0x0A, bRetCode}, 3, 10000, list);
		if(status != 0){
			Log.d(LOG_LABEL, "1.0.5.0105--EA_RKISendRetCode:sent return code fail");
			status = 1;
		}else{
			status = list.get(1);
			if(status == 0){
				Log.d(LOG_LABEL, "1.0.5.0105--EA_RKISendRetCode:done");	
			}
		}
		return status;
	}

	/**
	 * Requests certificate bCertId with 'B', 0x03, id and copies the payload into data from index
	 * 0. datalen gets the payload length even when the device status is nonzero, in which case
	 * data is left untouched; returns 0x01 if the exchange fails.
	 */
	private byte getDeviceCert(byte bCertId, byte[] data, int[] datalen){
		byte status;
		List<Byte> list = new ArrayList<Byte>();
		
		Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIGetDeviceCert begin--");
		status=dataTransfer.SentRecvMSG(new byte[]{'B', 0x03, bCertId}, 3, 10000, list);
		if(status != 0){
			Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIGetDeviceCert:devicecert fail");
			return (byte)0x01;
		}else{
			status=list.get(1);
		}
		if(status == 0){
			for(int i=2;i<list.size();i++)
				data[i-2]=(Byte) list.get(i);
		}
		datalen[0]=list.size() - 2;
		return status;
	}
	
	/**
	 * Sends a signature as 'B', 0x00 followed by its bytes; any nonzero device status is collapsed
	 * to 1, so callers only ever see 0 or 1.
	 */
	private byte verifySign(byte[] data, int datalen){
		byte status;
		byte[] send = new byte[datalen + 256];
		List<Byte>list = new ArrayList<Byte>();

		Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIStartVerifySign begin--");
		send[0] = 'B'; 
		send[1] = (byte)0x00;
		System.arraycopy(data, 0, send, 2, datalen);
		
		status=dataTransfer.SentRecvMSG(send, datalen+2, 10000, list);
		if(status !=0){
			status=1;
			Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIStartVerifySign:sent command fail");
		}else{
			if (list.get(1) != 0x00) {
				status=1;
				Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIStartVerifySign:verifysign fail!");
			}else
				status=0;
		}
		return status;
	}	
	
	/**
	 * Copies every reply byte after the first two into data and stores their count in datalen[0];
	 * returns 0x01 only when the exchange itself fails and 0 otherwise.
	 */
	private byte getDeviceRandom(byte[] data, int[] datalen){
		byte status=0;
		
		List<Byte>list = new ArrayList<Byte>();
		
		Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIGetDeviceRandom begin--");
		status=dataTransfer.SentRecvMSG(new byte[]{}, 3, 10000, list);
		if(status !=0 ){
			Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIGetDeviceRandom:get device random fail!");
			return (byte)0x01;
		}
		if(status ==0){
			for(int i=2;i<list.size();i++){
				data[i-2]=(Byte) list.get(i);
			}
		}
		datalen[0]=list.size() - 2;
		return status;
	}
	

	/**
	 * Sends hash input as 'B', 0x01, 0x00, dataType and the bytes; runPedks2 uses type 0x03 and
	 * runPedv2 type 0x05. Returns 0x01 if the exchange fails, otherwise the device status.
	 */
	private byte hashData(byte dataType, byte[] data, int datalen){
		byte status;
		
		byte[] send = new byte[datalen + 256];
		List<Byte>list = new ArrayList<Byte>();

		Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIHashData begin--");
		send[0] = 'B'; 
		send[1] = (byte)0x01;
		send[2] = 0x00;
		send[3] = dataType;
		 
		System.arraycopy(data, 0, send, 4, datalen);
		
		status=dataTransfer.SentRecvMSG(send, datalen+4, 10000, list);
		if(status != 0){
			Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIHashData: sent hash fail!");
			return (byte)0x01;
		}
		return list.get(1);
	}	
	
	//EA_RKIGetSignData
	private byte getSignData(byte bCertId, byte[] data, int[] datalen){
		// Requests sign data with 'B', 0x07, id (runPedk uses 0x02, runPedv 0x04) and copies the
		// payload into data; datalen is set from the reply size whatever the status.
		byte status;
		
		List<Byte> list = new ArrayList<Byte>();

		Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIGetSignData begin--");
		status=dataTransfer.SentRecvMSG(new byte[]{'B', 0x07, bCertId}, 3, 10000, list); 
		if(status !=0 ){
			Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIGetSignData:get sign data fail");
			return (byte)0x01;
		}else{
			status=list.get(1);
		}
		if(status ==0){
			for(int i=2;i<list.size();i++){
				data[i-2]=(Byte) list.get(i);
			}
		}
		datalen[0]=list.size() - 2;
		return status;
	}

	/**
	 * Forwards the server's random to the device as 'B', 0x0B and the bytes; runPedis2 and
	 * runPedks2 call it, while runPedv2 only hashes its random. Returns 0x01 if the exchange
	 * fails, otherwise the device status.
	 */
	private byte sendRkmsRandom(byte[] data, int datalen){
		byte status;
		
		byte[] send = new byte[datalen + 256];
		List<Byte>list = new ArrayList<Byte>();

		Log.d(LOG_LABEL, "1.0.5.0105--EA_RKISendRKMSRandom begin--");
		send[0] = 'B'; 
		send[1] = (byte)0x0B;
		
		System.arraycopy(data, 0, send, 2, datalen);
		
		status=dataTransfer.SentRecvMSG(send, datalen+2, 10000, list);
		if(status != 0){
			Log.d(LOG_LABEL, "");
			return (byte)0x01;
		}
		return list.get(1);
	}
	
	//PEDIS2
	private byte runPedis2() {
		   // Handles the PEDI reply in recvBuffer: checks the code id and answer code, reports 0
		   // to the device, then converts from hex and forwards two certificates and a random, the
		   // first certificate with id 0x00, the one tagged "CC" with id 0x01, then the random. A
		   // missing code id returns 71; a missing or oversize field is reported to the device and
		   // returned as 48, 49 or 50; device failures return the device status without a report.
		   // extractField always searches from the start of recvBuffer, so the order of these
		   // calls does not change what each returns.
		   byte status = 0;
	    byte pbRecvBuffer[] = new byte[1024 * 8];
	    int pulOutLen[] = new int[1];

	    String szCodeId = "";

	    //获取指令
	    szCodeId = extractField("");
	    if(szCodeId.length() == 0){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:can't get code id"); sendRetCode((byte)71);
	        return (byte)71;
	    }
	    //检验错误指令
	    if(szCodeId.compareTo("PEDI") != 0){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:it's not PEDI");
	        // A code id other than PEDI means the server answered with an error; mapErrorCode
	        // turns its error field into 80..116, or 0x01.
	        sendRetCode((byte)0x01); return mapErrorCode(szCodeId);
	    }
	    //获取应答码
	    String szAnswerCode = "";
	    szAnswerCode = extractField("");
	    if(szAnswerCode.length() == 0){
	        sendRetCode((byte)0x01); Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:can not get answer code");
	        return (byte)0x01;
	    }
	    //判断应答码
	    if(szAnswerCode.compareTo("") != 0){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:answer code is wrong");
	        if(szAnswerCode.compareTo("") == 0) {sendRetCode((byte)73);return (byte)73; }
	        sendRetCode((byte)0x01); return (byte)0x01;
	    }

	    //发送Return code
	    if(0 != (status = sendRetCode((byte)0x00))){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:send retcode fail"); 
	        return status;
	    }
	    //////////////////////////////////////////////////////////////////////////////////////
	    //处理签名证书
	    String szCdData;
	    szCdData = extractField("");
	    if(szCdData.length() == 0){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:get RKMS(CD) sign cert fail"); 
	        sendRetCode((byte)48); 
	        return (byte)48;
	    }

	    //转换字节
	    if(!hexFits(szCdData, pbRecvBuffer.length)){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:RKMS(CD) sign cert too long");
	        sendRetCode((byte)48);
	        return (byte)48;
	    }
	    // hexFits has already checked the digits against pbRecvBuffer's 8192 bytes, so hexToBytes
	    // stays inside it; pulOutLen receives the whole-byte count forwarded below.
	    hexToBytes(szCdData, pbRecvBuffer, pulOutLen);
	    //给密码机发送证书
	    if(0 != (status = sendRkmsCert((byte)0x00, pbRecvBuffer, pulOutLen[0]))){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:send RKMS(CD) sign cert fail"); 
	        return status;
	    }

	    //////////////////////////////////////////////////////////////////////////////////////
	    //处理加密证书
	    String szKfData;
	    szKfData = extractField("CC");
	    if(szKfData.length() == 0){
	        sendRetCode((byte)49);
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:can not get encrypt cert");
	        return (byte)49;
	    }

	    //转换字节
	    if(!hexFits(szKfData, pbRecvBuffer.length)){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:encrypt cert too long");
	        sendRetCode((byte)49);
	        return (byte)49;
	    }
	    hexToBytes(szKfData, pbRecvBuffer, pulOutLen);
	    //给密码机发送证书
	    if(0 != (status = sendRkmsCert((byte)0x01, pbRecvBuffer, pulOutLen[0]))){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:sent RKMS cert fail"); 
	        return status;
	    }

	    //////////////////////////////////////////////////////////////////////////////////////
	    //获取随机数
	    String szRKData;
	    szRKData = extractField("");
	    if(szRKData.length() == 0){
	        sendRetCode((byte)50);
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:get random data fail");
	        return (byte)50;
	    }

	    //转换字节
	    if(!hexFits(szRKData, pbRecvBuffer.length)){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:random data too long");
	        sendRetCode((byte)50);
	        return (byte)50;
	    }
	    hexToBytes(szRKData, pbRecvBuffer, pulOutLen);
	    //给密码机发送随机数
	    if(0 != (status = sendRkmsRandom(pbRecvBuffer, pulOutLen[0]))){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDIS2:send random data fail");
	        return status;
	    }

	    return 0;
	}
	
	/**
	 * Writes the first two chars of sTag, then sData, then ';', each char narrowed to its low
	 * byte, advancing sendLength. Example: tag "CC" with data "3F" adds 'C', 'C', '3', 'F', ';'.
	 */
	private void appendField(String sTag, String sData){
		sendBuffer[sendLength] = (byte)sTag.charAt(0);sendLength++;
		sendBuffer[sendLength] = (byte)sTag.charAt(1);sendLength++;
		for(int i = 0; i < sData.length(); i++){
			sendBuffer[sendLength] = (byte)sData.charAt(i);sendLength++;
		}
		sendBuffer[sendLength] = ';';sendLength++;
	}
	
	/**
	 * Returns the text between a tag and the next ';' in recvBuffer, or "" when the tag or the
	 * closing ';' is missing. The search starts at index 0 each time, so the first occurrence wins
	 * and nothing is consumed. In the second branch the match is on ';' plus the tag and data
	 * starts three chars after the ';'. Example: in "[X;CC3F;]" tag "CC" finds ";CC" at 2, starts
	 * at 5, stops at the ';' at 7 and returns "3F".
	 */
	private String extractField(String sTag){
		int iTagPosition, iTmpStart, iTmpEnd;
		if(sTag.compareTo("") == 0){
			//匹配,
			iTagPosition = recvBuffer.indexOf(sTag); 
			if(iTagPosition < 0){
				return "";
			}
			//设置数据起始位置(x,y)
			iTmpStart = iTagPosition + 2; iTmpEnd = iTagPosition + 2;
		}else{
			//匹配;xx
			iTagPosition = recvBuffer.indexOf(";" + sTag); 
			if(iTagPosition < 0){
				return "";
			}
		    //设置数据起始位置(;cd)
		    iTmpStart = iTagPosition + 3; iTmpEnd = iTagPosition + 3;
		}
		
		//找到结束分隔符
		for(; iTmpEnd < recvBuffer.length(); iTmpEnd++){
			if(recvBuffer.charAt(iTmpEnd) == ';'){
				break; 
			}
		}
		
		//截取数据
		if(iTmpEnd == recvBuffer.length()){
			return "";
		}else{
			return recvBuffer.substring(iTmpStart,iTmpEnd);
		}
	}
	
	/**
	 * Packs pairs of uppercase hex digits into bytes, high digit first, and sets len[0] to the
	 * number of whole pairs. Example: "1A2" gives b[0]=0x1A, then '2' writes 0x20 into b[1] but
	 * the loop breaks before counting it, so len[0] is 1. A lowercase or other char matches no
	 * case and writes nothing: a bad first digit leaves the old byte, a bad second digit leaves
	 * the low nibble as the first switch set it, 0.
	 */
	private static void hexToBytes(String strSrc, byte[] b ,int[] len) {
        int nLen = 0;
		for (int i = 0; i < strSrc.length(); i++) {
			switch (strSrc.charAt(i)) {
			case '0':
				b[nLen] = 0x00;
				break;
			case '1':
				b[nLen] = 0x10;
				break;
			case '2':
				b[nLen] = 0x20;
				break;
			case '3':
				b[nLen] = 0x30;
				break;
			case '4':
				b[nLen] = 0x40;
				break;
			case '5':
				b[nLen] = 0x50;
				break;
			case '6':
				b[nLen] = 0x60;
				break;
			case '7':
				b[nLen] = 0x70;
				break;
			case '8':
				b[nLen] = (byte) 0x80;
				break;
			case '9':
				b[nLen] = (byte) 0x90;
				break;
			case 'A':
				b[nLen] = (byte) 0xa0;
				break;
			case 'B':
				b[nLen] = (byte) 0xb0;
				break;
			case 'C':
				b[nLen] = (byte) 0xc0;
				break;
			case 'D':
				b[nLen] = (byte) 0xd0;
				break;
			case 'E':
				b[nLen] = (byte) 0xe0;
				break;
			case 'F':
				b[nLen] = (byte) 0xf0;
				break;
			}
			i++;
			if (i == strSrc.length())
				break;

			switch (strSrc.charAt(i)) {
			case '0':
				b[nLen] &= 0xf0;
				break;
			case '1':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x01);
				break;
			case '2':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x02);
				break;
			case '3':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x03);
				break;
			case '4':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x04);
				break;
			case '5':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x05);
				break;
			case '6':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x06);
				break;
			case '7':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x07);
				break;
			case '8':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x08);
				break;
			case '9':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x09);
				break;
			case 'A':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x0a);
				break;
			case 'B':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x0b);
				break;
			case 'C':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x0c);
				break;
			case 'D':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x0d);
				break;
			case 'E':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x0e);
				break;
			case 'F':
				b[nLen] = (byte) (b[nLen] & 0xf0 | 0x0f);
				break;
			}
			nLen++;
		}
		len[0] = nLen;
	}
	
	/**
	 * Counts the bytes hexToBytes may write for this string, rounding an odd digit count up
	 * because the stray last digit is still stored; e.g. 5 digits need 3 bytes.
	 */
	private static boolean hexFits(String strSrc, int capacity) {
		return (strSrc.length() + 1) / 2 <= capacity;
	}
	
	/**
	 * Only the code id "ERRO" is decoded: its two-digit error field maps, in the order listed,
	 * onto 80..116, e.g. "01" to 80, "19" to 89, "34" to 90 and "82" to 116. Any other code id, or
	 * an unlisted error, returns 0x01.
	 */
	private byte mapErrorCode(String sError){
		if(sError.compareTo("ERRO") == 0){
			String szError = extractField("");
			if(szError.compareTo("01") == 0){
				return (byte)80; 
			}
			else if(szError.compareTo("02") == 0){
				return (byte)81;
			}
			else if(szError.compareTo("03") == 0){
				return (byte)82;
			}
			else if(szError.compareTo("04") == 0){
				return (byte)83;
			}
			else if(szError.compareTo("06") == 0){
				return (byte)84;
			}
			else if(szError.compareTo("08") == 0){
				return (byte)85;
			}
			else if(szError.compareTo("09") == 0){
				return (byte)86;
			}
			else if(szError.compareTo("13") == 0){
				return (byte)87;
			}
			else if(szError.compareTo("14") == 0){
				return (byte)88;
			}
			else if(szError.compareTo("19") == 0){
				return (byte)89;
			}
			else if(szError.compareTo("34") == 0){
				return (byte)90;
			}
			else if(szError.compareTo("48") == 0){
				return (byte)91;
			}
			else if(szError.compareTo("52") == 0){
				return (byte)92;
			}
			else if(szError.compareTo("57") == 0){
				return (byte)93;
			}
			else if(szError.compareTo("58") == 0){
				return (byte)94;
			}
			else if(szError.compareTo("59") == 0){
				return (byte)95;
			}
			else if(szError.compareTo("60") == 0){
				return (byte)96;
			}
			else if(szError.compareTo("61") == 0){
				return (byte)97;
			}
			else if(szError.compareTo("62") == 0){
				return (byte)98;
			}
			else if(szError.compareTo("63") == 0){
				return (byte)99;
			}
			else if(szError.compareTo("65") == 0){
				return (byte)100;
			}
			else if(szError.compareTo("66") == 0){
				return (byte)101;
			}
			else if(szError.compareTo("67") == 0){
				return (byte)102;
			}
			else if(szError.compareTo("68") == 0){
				return (byte)103;
			}
			else if(szError.compareTo("70") == 0){
				return (byte)104;
			}
			else if(szError.compareTo("71") == 0){
				return (byte)105;
			}
			else if(szError.compareTo("72") == 0){
				return (byte)106;
			}
			else if(szError.compareTo("73") == 0){
				return (byte)107;
			}
			else if(szError.compareTo("74") == 0){
				return (byte)108;
			}
			else if(szError.compareTo("75") == 0){
				return (byte)109;
			}
			else if(szError.compareTo("76") == 0){
				return (byte)110;
			}
			else if(szError.compareTo("77") == 0){
				return (byte)111;
			}
			else if(szError.compareTo("78") == 0){
				return (byte)112;
			}
			else if(szError.compareTo("79") == 0){
				return (byte)113;
			}
			else if(szError.compareTo("80") == 0){
				return (byte)114;
			}
			else if(szError.compareTo("81") == 0){
				return (byte)115;
			}
			else if(szError.compareTo("82") == 0){
				return (byte)116;
			}
		}
		return (byte)0x01;
	}
	
	/**
	 * Builds one PEDK request: the device's key number in decimal, the device random in hex (also
	 * kept in deviceRandom for runPedks2's hash), and the hex of sign data for id 0x02. Returns 0
	 * when the request is complete, otherwise 1 or the device status.
	 */
	private byte runPedk(){
		byte status = 0;
		byte pbRecvBuffer[] = new byte[1024*2];
		
		int pulOutLen[] = new int[1];

		//复位发送长度
		sendLength = 0;
		//构造PEDK命令
		sendBuffer[sendLength] = '['; sendLength++;
		appendField("", "PEDK");
		appendField("", "1");
		appendField("", "1");
		
		//EA_RKIGetKeyNum
		List<Byte> list = new ArrayList<Byte>();

		Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIGetKeyNum begin--");
		byte[] send = new byte[]{};	
		status=dataTransfer.SentRecvMSG(send, 2, 10000, list);
		if(status !=0){
			status = 1;
			Log.d(LOG_LABEL, "1.0.5.0105--EA_RKIGetKeyNum:get key num fail");
		}else{
			status = list.get(1);
			if(status == 0){
				for(int i=2;i<list.size();i++)
					pbRecvBuffer[i-2] = (Byte) list.get(i);
			}
			pulOutLen[0] = list.size()-2;
		}
		
		if(0 != status){
		    Log.d(LOG_LABEL, "1.0.5.0105--PEDKS:get key num fail"); 
		    return status;
		}
		int nKeyNum = 0;
		// The first byte counts as signed and the second as unsigned, since the nibble sum equals
		// b1 & 0xFF. Example: 01 2C gives 256 + 44 = 300; 00 FF gives 255.
		nKeyNum = pbRecvBuffer[0] * 256 +
			((((pbRecvBuffer[1] >> 4) & (0x0F)) * 16) + (pbRecvBuffer[1] & (0x0F)));
		appendField("", Integer.toString(nKeyNum));
		
		//EA_RKIGetDeviceRandom
		status = getDeviceRandom(pbRecvBuffer, pulOutLen);

		if(0 != status){
		    Log.d(LOG_LABEL, "1.0.5.0105--PEDKS:get dev RD fail"); 
		    return status;
		}
		//保存设备随机数
		deviceRandomLength = pulOutLen[0];
		// deviceRandomLength is kept with the copy so later steps use only the bytes this call
		// filled.
		System.arraycopy(pbRecvBuffer, 0, deviceRandom, 0, pulOutLen[0]);
		appendField("", bytesToHex(pbRecvBuffer, pulOutLen[0]));
		
		//EA_RKIGetSignData
		status = getSignData((byte)0x02, pbRecvBuffer, pulOutLen);

		if(0 != status){
		    Log.d(LOG_LABEL, "1.0.5.0105--PEDKS:get sign data fail"); 
		    return status;
		}
		appendField("", bytesToHex(pbRecvBuffer, pulOutLen[0]));

		//结束PEDK命令
		sendBuffer[sendLength] = ']';sendLength++;
		return status;
	}

	/**
	 * Writes buf[0..len) in pieces of at most 4096 bytes, flushing after each; e.g. 10000 bytes go
	 * out as 4096, 4096 and 1808. Returns 0x01 at the first IOException, by which time earlier
	 * pieces may already be sent; len 0 returns 0 without touching the stream.
	 */
	private byte writeToStream(byte[] buf, int len){
		int iSend = len;
		byte[] send ;
		int nSend = 0;
		
		while (iSend != 0) {
			try {
				nSend = (iSend > (1024 * 4)) ? (1024 * 4) : iSend;
				// A fresh 4096-byte buffer per piece; only its first nSend bytes are written.
				send = new byte[1024 * 4];
				System.arraycopy(buf, len-iSend, send, 0, nSend);
				out.write(send, 0, nSend);
				// 数据含口令码,只记录长度
				Log.d(LOG_LABEL, "1.0.5.0105--Send2RKMS:write data to stream success:" + nSend);
				out.flush();
				Log.d(LOG_LABEL, "1.0.5.0105--Send2RKMS:flush stream success");
				iSend -= nSend;
			} catch (IOException e) {
				
				Log.d(LOG_LABEL, "1.0.5.0105--Send2RKMS:an error occurs while writing to this stream");
				Log.d(LOG_LABEL, ""+e.getMessage());
				e.printStackTrace();
				return (byte)0x01;
			}
		}
		
		return 0;
	}

	/**
	 * Handles one PEDK reply: reads the remaining key count, checks the answer code and reports 0,
	 * then builds the hash input in pbSendBuffer, forwards the server random, hashes with type
	 * 0x03, verifies the server signature, and finally sends the AP block as 'B', 0x08 and the KB
	 * block as 'B', 0x09. Missing or oversize fields return 51 to 56 or 71 after reporting to the
	 * device; device failures return the device status.
	 */
	private byte runPedks2(){
		byte status = 0;
		byte pbRecvBuffer[] = new byte[1024*8];
		byte pbSendBuffer[] = new byte[1024*8];
		int[] iSendLen = new int[1];
		String szMsg = "";
		String szOutput = "";
		//获取指令
		szOutput = extractField("");
		if(szOutput.length() == 0){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:AO[cannot get code id]");
			sendRetCode((byte)71);
			return (byte)71;	
		}
		//验证PEDK返回码
		if(szOutput.compareTo("PEDK") == 0){
			szMsg = extractField(""); 
			if(szMsg.length() == 0){
				Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:PEDK[code id error]"); 
				sendRetCode((byte)51); 
				return (byte)51;
			}
			// Integer.parseInt throws NumberFormatException out of this method if the count field
			// is not decimal; the parsed count also decides whether InjectionJob loops again.
			iSendLen[0] = Integer.parseInt(szMsg);

			remainLength = iSendLen[0];
			
			Log.d(LOG_LABEL,"1.0.5.0105--PEDKS2: RemainLen=" + Integer.toString(remainLength));
			// The count is packed into two bytes: below 100 it sits whole in the second byte, from
			// 100 up it is split in base 100. Examples: 42 gives 0, 42; 250 gives 2, 50.
			if((remainLength >= 0) && (remainLength < 100)){
				
				pbSendBuffer[0] = 0; pbSendBuffer[1] = (byte)(remainLength & (0xFF));
			}
			else{
				
				pbSendBuffer[0] = (byte)(remainLength / 100); 
				pbSendBuffer[1] = (byte)(remainLength % 100);
			}
		}else{
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:PEDK[code id error]"); 
			sendRetCode((byte)0x01); 
			return mapErrorCode(szOutput);
		}
		
		//应答码处理
		szOutput = extractField("");
		if(szOutput.length() == 0){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:AN[cannot get answer code]"); 
			sendRetCode((byte)56);
			return (byte)56;
		}
		if(szOutput.compareTo("") != 0){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:answer code is wrong");
			if(szOutput.compareTo("") == 0) {sendRetCode((byte)73);return (byte)73; }
			sendRetCode((byte)0x01); return (byte)0x01;
		}
		
		//成功返回码0x59
		pbSendBuffer[2] = (byte)0x59;
		//发送Return code
		status = sendRetCode((byte)0x00);
		if(status != 0){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:sent return code fail");
			return status;
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////
		//处理TR34密钥块
		String szOutputAP = "";
		szMsg = extractField("");
		if(szMsg.length() == 0){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:AP[cannot get tr34block]"); 
			sendRetCode((byte)52); 
			return (byte)52;
		}
		szOutputAP = szOutputAP + szMsg;
		
		//处理ASN.1密钥块
		String szOutputKB = "";
		szMsg = extractField("");
		if(szMsg.length() == 0){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:KB[cannot get asn1kb]");
			sendRetCode((byte)53); 
			return (byte)53;
		}
		// AP and KB are joined as hex before conversion so they land as one byte run; the size
		// check leaves room for the three header bytes and the device random copied after them.
		String szOutputApKb = szOutputAP + szMsg;
		szOutputKB = szMsg;
		Log.d(LOG_LABEL,"1.0.5.0105--PEDKS2:KB=" +szOutputKB);
		if(!hexFits(szOutputApKb, pbSendBuffer.length - 3 - deviceRandomLength)){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:KB[key block too long]");
			sendRetCode((byte)53);
			return (byte)53;
		}
		hexToBytes(szOutputApKb, pbRecvBuffer, iSendLen);
		
		//hash数据: 剩余长度(2)+0x59+TR34与ASN.1密钥块+设备随机数+RKMS随机数+0x01
		System.arraycopy(pbRecvBuffer, 0, pbSendBuffer, 3, iSendLen[0]);
		
		int pos = 3 + iSendLen[0];
		
		System.arraycopy(deviceRandom, 0, pbSendBuffer, pos, deviceRandomLength);
		
		pos += deviceRandomLength;
		
		//处理随机数
		String szOutputRD = "";
		szMsg = extractField("");
		if(szMsg.length() == 0){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:RD[cannot not get padding method]");
			sendRetCode((byte)50);
			return (byte)50;
		}
		szOutputRD = szMsg;
		// Leaves room after pos for the server random and the trailing 0x01 byte.
		if(!hexFits(szOutputRD, pbSendBuffer.length - pos - 1)){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:RD[random data too long]");
			sendRetCode((byte)50);
			return (byte)50;
		}
		// The random is converted into pbRecvBuffer, forwarded to the device, and only then copied
		// after the device random.
		hexToBytes(szOutputRD, pbRecvBuffer, iSendLen);
		
		//EA_RKISendRKMSRandom
		status = sendRkmsRandom(pbRecvBuffer, iSendLen[0]);
		if(status !=0){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:sent RKMS Random fail");
			return status;
		}
		//填充RKMS随机数
		System.arraycopy(pbRecvBuffer, 0, pbSendBuffer, pos, iSendLen[0]);
		
		pos += iSendLen[0];
		
		//处理CE方式
		szMsg = extractField(""); 
		// Only the presence of this field is checked; its text is not used and the hash input
		// always ends with 0x01.
		if(szMsg.length() == 0){
		    Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:CE[cannot get padding method]"); sendRetCode((byte)54);
		    return (byte)54;
		}
		
		pbSendBuffer[pos]=0x01;
		//EA_RKIHashData
		status = hashData(      (byte)0x03, pbSendBuffer,pos+1);
		if(status !=0){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:sent HASH fail");
			return status;
		}

		String szData;
		szData = extractField("");
		if(szData.length() == 0){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:get sign data fail");
			sendRetCode((byte)55);
			return (byte)55;
		}

		if(!hexFits(szData, pbRecvBuffer.length)){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:sign data too long");
			sendRetCode((byte)55);
			return (byte)55;
		}
		hexToBytes(szData, pbRecvBuffer, iSendLen);
		status = verifySign(pbRecvBuffer, iSendLen[0]);
		if(0 != status){
		    Log.d(LOG_LABEL,"1.0.5.0105--PEDKS2:KA[verifysign fail]");
		    return status;
		}

		// AP is converted again on its own because pbRecvBuffer has since been overwritten by the
		// random and the signature.
		hexToBytes(szOutputAP, pbRecvBuffer, iSendLen);
		
		byte[] send = new byte[iSendLen[0] + 256];
		List<Byte> list = new ArrayList<Byte>();
		Log.d(LOG_LABEL, "");
		send[0] = 'B';
		send[1] = (byte)0x08;
		System.arraycopy(pbRecvBuffer, 0, send, 2, iSendLen[0]);
		status=dataTransfer.SentRecvMSG(send, iSendLen[0]+2, 10000, list);
		if(status != 0){
			status = 1;
			Log.d(LOG_LABEL, "1.0.5.0105--EA_RKISendEncTK:sent command fail!");
		}else{
			status=list.get(1);
		}
		if(0 != status){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:sent EncTK fail");
			return status;
		}
		
		// KB is likewise reconverted on its own, after the AP exchange has succeeded.
		hexToBytes(szOutputKB, pbRecvBuffer, iSendLen);	
		
		byte[] sendKey = new byte[iSendLen[0] + 256];
		List<Byte> keyList = new ArrayList<Byte>();
		Log.d(LOG_LABEL, "1.0.5.0105--EA_RKISendEnckey begin--");
		sendKey[0] = 'B';
		sendKey[1] = (byte)0x09;
		System.arraycopy(pbRecvBuffer, 0, sendKey, 2, iSendLen[0]);
		status=dataTransfer.SentRecvMSG(sendKey, iSendLen[0]+2, 10000, keyList);
		if(status != 0){
			status = 1;
			Log.d(LOG_LABEL, "1.0.5.0105--EA_RKISendEnckey:send enckey fail");
		}else{
			status=keyList.get(1);
		}
		if(0 != status){
			Log.d(LOG_LABEL, "1.0.5.0105--PEDKS2:sent Enckey fail");
			return status;	
		}

		return 0;
	}
	
	/**
	 * Convert byte[] to hex string.
	 * 
	 * @param src
	 *            byte[] data
	 * @param l
	 *            number of bytes to convert
	 * @return hex string
	 */
	private static String bytesToHex(byte[] src ,int l) {
		// Each byte becomes two uppercase digits, high nibble first; masking after the shift drops
		// the sign bits, so 0xAF gives "AF". The default cases are never reached because masked
		// values are 0..15, and l = 0 gives "".
		String hex="";

		 for (int i=0;i < l;i++)
		{
			 switch ((src[i] >> 4) & (0x0F))
				{
			 	case 0x0: hex+=(char)0x30;break;
				case 0x01: hex+=(char)0x31;break;
				case 0x02: hex+=(char)0x32;break;
				case 0x03: hex+=(char)0x33;break;
				case 0x04: hex+=(char)0x34;break;
				case 0x05: hex+='5';break;
				case 0x06: hex+='6';break;
				case 0x07: hex+='7';break;
				case 0x08: hex+='8';break;
				case 0x09: hex+='9';break;
				case 0x0A: hex+='A';break;
				case 0x0B: hex+='B';break;
				case 0x0C: hex+='C';break;
				case 0x0D: hex+='D';break;
				case 0x0E: hex+='E';break;
				case 0x0F: hex+='F';break;
				default: break;
				}
		   
			 switch (src[i] & (0x0F))
				{
			 	case 0x0: hex+=(char)0x30;break;
				case 0x01: hex+=(char)0x31;break;
				case 0x02: hex+=(char)0x32;break;
				case 0x03: hex+=(char)0x33;break;
				case 0x04: hex+=(char)0x34;break;
				case 0x05: hex+='5';break;
				case 0x06: hex+='6';break;
				case 0x07: hex+='7';break;
				case 0x08: hex+='8';break;
				case 0x09: hex+='9';break;
				case 0x0A: hex+='A';break;
				case 0x0B: hex+='B';break;
				case 0x0C: hex+='C';break;
				case 0x0D: hex+='D';break;
				case 0x0E: hex+='E';break;
				case 0x0F: hex+='F';break;
				default: break;
				}
		 }
		 return hex;
	}
	
	//PEDV
	private byte runPedv() {
	    // Builds the PEDV request: the device random in hex (replacing the copy saved during
	    // PEDK), the payload of one more device exchange in hex, and the hex of sign data for id
	    // 0x04. Returns 0 when the request is complete, otherwise 1 or the device status.
	    byte status = 0;
	    byte pbRecvBuffer[] = new byte[1024 * 2];

	    int pulOutLen[] = new int[1];

	    //复位发送长度
	    sendLength = 0;
	    //构造PEDV命令
	    sendBuffer[sendLength] = '['; sendLength++;
	    appendField("", "PEDV");
	    appendField("", "1");

	    //EA_RKIGetDeviceRandom
	    status = getDeviceRandom(pbRecvBuffer, pulOutLen);

	    if(0 != status){
	        Log.d(LOG_LABEL,"1.0.5.0105--PEDVS:get dev RD fail"); 
	        return status;
	    }
	    //保存设备随机数
	    deviceRandomLength = pulOutLen[0];
	    System.arraycopy(pbRecvBuffer, 0, deviceRandom, 0, pulOutLen[0]);
	    appendField("", bytesToHex(pbRecvBuffer, pulOutLen[0]));

	    //设备检验密钥
	    List<Byte> list = new ArrayList<Byte>();

		Log.d(LOG_LABEL, "");
		byte[] send = new byte[]{};	
		// The payload after the first two reply bytes is appended as hex; its length is stored
		// even when the status is nonzero, but that case returns first.
		status=dataTransfer.SentRecvMSG(send, 2, 10000, list);
		if(status !=0){
			status = 1;
			Log.d(LOG_LABEL, "");
		}else{
			status= list.get(1);
			if(status ==0){
				for(int i=2;i<list.size();i++ )
					pbRecvBuffer[i-2]=list.get(i);
			}
			pulOutLen[0] = list.size() - 2;
		}
	    if(status != 0){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS:get KV fail!"); 
	        return status;
	    }
	    appendField("", bytesToHex(pbRecvBuffer, pulOutLen[0]));
	    //EA_RKIGetSignData
	    status = getSignData((byte)0x04, pbRecvBuffer, pulOutLen);

	    if(0 != status){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS:get sign data fail");
	        return status;
	    }
	    appendField("", bytesToHex(pbRecvBuffer, pulOutLen[0]));

	    //结束PEDV命令
	    sendBuffer[sendLength] = ']';sendLength++;
	    return 0;

	}

	//PEDVS2
	private byte runPedv2(){
	    // Handles the PEDV reply: checks the code id and the answer code tagged "BB", reports 0,
	    // hashes 'Y' (0x59), the saved device random, the server random and 0x01 with type 0x05,
	    // verifies the server signature and ends with one last device exchange. Unlike runPedks2,
	    // the server random is hashed but not forwarded. Missing or oversize fields return 71, 57,
	    // 50, 54 or 55 after reporting to the device.
	    byte status = 0;
	    byte pbRecvBuffer[] = new byte[1024 * 2];
	    byte pbSendBuffer[] = new byte[1024 * 1];
	    int[] pbOutLen = new int[1];
	    String szDecVer = "";
	    //获取指令
	    szDecVer = extractField("");
	    if(szDecVer.length() == 0){
	        sendRetCode((byte)71);
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS2:cannot get code id");
	        return (byte)71;
	    }
	    if(szDecVer.compareTo("PEDV") != 0){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS2:cod id is not PEDV");
	        sendRetCode((byte)0x01); 
	        return mapErrorCode(szDecVer);
	    }
	    //获取应答码
	    szDecVer = extractField("BB"); 
	    if(szDecVer.length() == 0){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS2:cannot get return code");
	        sendRetCode((byte)57);
	        return (byte)57;
	    }
	    //判断应答码
	    if(szDecVer.compareTo("") != 0){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS2:answer code is error!");
	        if(szDecVer.compareTo("") == 0) {sendRetCode((byte)73);return (byte)73; }
	        sendRetCode((byte)0x01); return (byte)0x01;
	    }
	    //0x59成功返回码
	    pbSendBuffer[0] = (byte)('Y');

	    //发送Return code
	    if(0 != (status = sendRetCode((byte)0x00))){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS2:send return code fail"); 
	        return status;
	    }
	    
	    //填充设备随机数
		System.arraycopy(deviceRandom, 0, pbSendBuffer, 1, deviceRandomLength);
	    
	    // pos marks where the server random goes; the 1024-byte buffer is checked below so one
	    // byte remains for the trailing 0x01.
	    int pos = 1 + deviceRandomLength;
	    
	    szDecVer = extractField("");
	    if(szDecVer.length() == 0){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS2:get RKMS RD fail");
	        sendRetCode((byte)50); 
	        return (byte)50;
	    }
	    if(!hexFits(szDecVer, pbSendBuffer.length - pos - 1)){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS2:RKMS RD too long");
	        sendRetCode((byte)50);
	        return (byte)50;
	    }
	    hexToBytes(szDecVer, pbRecvBuffer, pbOutLen);
	    
	  //填充RKMS随机数
		System.arraycopy(pbRecvBuffer, 0, pbSendBuffer, pos, pbOutLen[0]);
	    
	   pos += pbOutLen[0];
	    
	    szDecVer = extractField(""); 
	    if(szDecVer.length() == 0){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS2:CE[cannot get padding method]"); sendRetCode((byte)54);
	        return (byte)54;
	    }
	    // Example: an 8-byte device random and an 8-byte server random give pos 17, so 18 bytes
	    // are hashed.
	    pbSendBuffer[pos] = (byte)0x01;
	    //执行hash
	    status = hashData((byte)0x05, pbSendBuffer,pos+1);
	    if(0 != status){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS2:send RKIHashData fail"); 
	        return status;
	    }

	    String szData;
	    //填充签名数据
	    szData = extractField(""); 
	    if(szData.length() == 0){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS2:get sign data fail");
	        sendRetCode((byte)55);
	        return (byte)55;
	    }

	    if(!hexFits(szData, pbRecvBuffer.length)){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS2:sign data too long");
	        sendRetCode((byte)55);
	        return (byte)55;
	    }
	    hexToBytes(szData, pbRecvBuffer, pbOutLen);

	    //EA_RKIStartVerifySign
	    status = verifySign(pbRecvBuffer, pbOutLen[0]);
	    if(0 != status){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS2:sent VerifySign fail");
	        return status;
	    }
	    
	    List<Byte> list = new ArrayList<Byte>();

		byte[] send = new byte[]{};	
		// Closing device exchange of the session; its status becomes this round's result.
		status=dataTransfer.SentRecvMSG(send, 3, 10000, list);
		if(status !=0){
			status = 1;
			Log.d(LOG_LABEL, "1.0.5.0105--EA_RKICompleteInject:send CompleteInject command fail");
		}else{
			status=list.get(1);
		}
	    if(0 != status){
	        Log.d(LOG_LABEL, "1.0.5.0105--PEDVS2:send CompleteInject command fail");
	        return status;
	    }

	    return 0;
		}
	
	/**
	 * Sets a StrictMode policy on the calling thread that detects disk reads, disk writes and
	 * network use and only logs violations, then resolves ip, connects to port and keeps both
	 * streams. Returns 0 on success and 1 on an unknown host or any IOException.
	 */
	@SuppressLint("NewApi") private byte openSocket(){
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();  
	    StrictMode.setThreadPolicy(policy);  
		try {
			socket = new Socket(InetAddress.getByName(ip), port);	
			Log.d(LOG_LABEL, "1.0.5.0105--openSocket:socket open success");
			out = socket.getOutputStream();
			Log.d(LOG_LABEL, "1.0.5.0105--openSocket:get outputstream success");
			in  = socket.getInputStream();
			Log.d(LOG_LABEL, "1.0.5.0105--openSocket:get inputstream success");
			return 0;
		} catch (UnknownHostException e) {
			Log.d(LOG_LABEL, "1.0.5.0105--openSocket:error!");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(LOG_LABEL, "1.0.5.0105--openSocket IOException:" + e.getMessage());
			e.printStackTrace();
		}
		return 1;
		
	}
	
	public static String getLibVersion(){
		String szVersion = "";
		return szVersion;
	}
	
	/**
	 * Sets mStop before closing so ReadThread2 stops polling, then closes both streams and the
	 * socket and nulls all three. If any close throws, the later closes and the nulling are
	 * skipped and the failure is only logged.
	 */
	private void closeSocket()
	{
		try {
			mStop=true;
			in.close();
			out.close();
			socket.close();
			socket=null;
			in=null;
			out=null;
			Log.d(LOG_LABEL, "1.0.5.0105--colseSocket:close socket success");
			
		} catch (IOException e) {
			Log.d(LOG_LABEL, "1.0.5.0105--colseSocket:close socket fail" + e.getMessage());
			e.printStackTrace();
		}
	}

	
	public String GetIP(){
		return ip;
	}
	public int GetPort(){
		return port;
	}
	
	/**
	 * Runs the whole session and returns 0 on success or a code: 67 for a null or empty injection
	 * code, 1 when the device link is missing, not connected or the handshake fails, 66 when the
	 * socket cannot be opened, 69, 72 or 74 when the PEDI, PEDK or PEDV request cannot be written,
	 * 70 when no reply arrives within two minutes, or whatever the build and parse steps return.
	 * Every exit with a non-null mManager passes callback to mManager.setCallBack, and every exit
	 * after the socket opens closes it.
	 */
	public byte InjectionJob(CommunicationManagerBase mManager,String injectionCode,CommunicationCallBack callback){
		byte status=0;
		if(injectionCode==null||injectionCode.length()==0){
			status = 67;
		}else{
			this.injectionCode=injectionCode;
			//1 蓝牙RP-75X shake hand
			if(mManager == null || (!mManager.isConnected())){
				status = 1;
				Log.d(LOG_LABEL, "1.0.5.0105--InjectionJob:bluetooth is close;mManager == null");
			}else{
				// dataTransfer sends every later device exchange through this manager.
				dataTransfer.mManager=mManager;
				
				List<Byte>list=new ArrayList<Byte>();
				int bRet=-1;
				String sTmp="";
				Log.d(LOG_LABEL, "1.0.5.0105--shake hand begin--");
				status=dataTransfer.SentRecvMSG(new byte[]{}, 2, 10000, list);
				if(status!=0){
					Log.d(LOG_LABEL, "1.0.5.0105--EA_ShakeHandhand:shake cmd sent fail");
					bRet=1;
				}else{
					bRet=list.get(1);
					if(bRet==0){
						// The payload is read as text "host;port": the part before the first ';'
						// becomes ip and the rest is parsed as the decimal port. Without a ';'
						// indexOf gives -1 and substring throws.
						for(int i=2;i<list.size();i++){
							sTmp+=(char) list.get(i).byteValue();
						}
						int index=sTmp.indexOf(";");
						ip=sTmp.substring(0,index);
						port=Integer.parseInt(sTmp.substring(index+1, sTmp.length()));
						Log.d(LOG_LABEL, ip+"  Port="+sTmp.substring(index+1, sTmp.length()));
						bRet=0;
					}else{
						Log.d(LOG_LABEL, "1.0.5.0105--EA_ShakeHandhand:hand shake fail!");
						bRet=1;
					}
				}
				if(bRet==0){
					Log.d(LOG_LABEL, "1.0.5.0105--InjectionJob:shake hand success!");
					if(0 != openSocket())
					{
						//创建socket失败,退出
						status=1;Log.d(LOG_LABEL, "1.0.5.0105--InjectionJob:InjectionJob:openSocket fail");
						mManager.setCallBack(callback);
						return (byte)66; 
					}
					if(0!=(status = runPedis()))
					{
						closeSocket();
						Log.d(LOG_LABEL, "1.0.5.0105--InjectionJob:get data from RP75X fail!");
						mManager.setCallBack(callback);
						return status; 
					}
					Log.d(LOG_LABEL, "1.0.5.0105--InjectionJob:PEDIS:get data from RP75X success!");
					// recvBuffer is cleared before the reader starts so the reply is not appended
					// to the previous text, and the reader is already polling when the request
					// goes out.
					recvBuffer="";
					new ReadThread2().start();
					if(0!=(status = writeToStream(sendBuffer, sendLength)))
					{	
						closeSocket();	
						Log.d(LOG_LABEL, "1.0.5.0105--InjectionJob:PEDIS send data to RKMS fail!");
						sendRetCode((byte)(0x01));
						mManager.setCallBack(callback);
						return (byte)69;
					}
					Log.d(LOG_LABEL,"1.0.5.0105--InjectionJob:PEIDS send data to RKMS success!");
					
					// block returns true only if the reader opened the lock within two minutes;
					// close re-arms it for the next round.
					if(responseLock.block(2*60 * 1000)){ 
						responseLock.close();
						Log.d(LOG_LABEL,"" +Integer.toString(recvBuffer.length()));
						status=runPedis2();
						if(0!=status){
							closeSocket();	
							Log.d(LOG_LABEL, "1.0.5.0105--InjectionJob:PEDIS2 operation fail!");
							mManager.setCallBack(callback);
							return status;
						}
						Log.d(LOG_LABEL,"1.0.5.0105--InjectionJob:PEDIS2 operation success!");
						
						
						//PEDKS
						remainLength=0;
						do{
							if(0!=(status=runPedk()))
							{					
								closeSocket();	
								Log.d(LOG_LABEL, "1.0.5.0105--InjectionJob:PEDKS:get data from RP75X fail!");
								mManager.setCallBack(callback);
								return status; 
							}
							Log.d(LOG_LABEL,"1.0.5.0105--InjectionJob:PEDKS:get data from RP75X success!");
							recvBuffer="";
							
							new ReadThread2().start();
							if(0!=(status = writeToStream(sendBuffer, sendLength)))
							{	
								closeSocket();	
								Log.d(LOG_LABEL, "1.0.5.0105--InjectionJob:PEDKS send data to RKMS fail!");
								sendRetCode((byte)(0x01));
								mManager.setCallBack(callback);
								return (byte)72;
							}
							Log.d(LOG_LABEL,"1.0.5.0105--InjectionJob:PEDKS send data to RKMS success!");
							
							//PEDKS2
							if(responseLock.block(2*60 * 1000) == false){ 
								 responseLock.close();
								closeSocket();	Log.d(LOG_LABEL,"1.0.5.0105--PEDKS recv from RKMS:data error!");
								sendRetCode((byte)(0x01));
								mManager.setCallBack(callback);
								return (byte)70;	}
								// Reached only after a successful wait, re-arming the lock for the
								// PEDV round.
								responseLock.close();
							Log.d(LOG_LABEL,"" +  Integer.toString(recvBuffer.length()));
							if(0!=(status=runPedks2()))
							{	
								closeSocket();	
								Log.d(LOG_LABEL, "1.0.5.0105--InjectionJob:PEDKS2:operation fail!");
								mManager.setCallBack(callback);
								return status;
							}
							Log.d(LOG_LABEL,"1.0.5.0105--InjectionJob:PEDKS2:operation success!" );
						}while(remainLength!=0);
						
						//PEDVS
						if(0!=(status = runPedv()))
						{	
							closeSocket();	
							Log.d(LOG_LABEL, "1.0.5.0105--InjectionJob:PEDVS:get data from RP75X fail!");
							mManager.setCallBack(callback);
							return status; 
						}
						Log.d(LOG_LABEL,"1.0.5.0105--InjectionJob:PEDV:get data from RP75X success!");
						// The PEDV round follows the same clear, start reader, write, wait
						// pattern.
						recvBuffer="";
						new ReadThread2().start();
						if(0!=(status = writeToStream(sendBuffer, sendLength)))
						{	
							closeSocket();	
							Log.d(LOG_LABEL, "1.0.5.0105--InjectionJob:PEDVS send data to RKMS fail!");
							sendRetCode((byte)(0x01));
							mManager.setCallBack(callback);
							return (byte)74;
						}
						Log.d(LOG_LABEL,"1.0.5.0105--InjectionJob:PEDVS send data to RKMS success!");
						
						//PEIVS2
						if(responseLock.block(2*60 * 1000)){ 
							responseLock.close();
							Log.d(LOG_LABEL,"" +Integer.toString(recvBuffer.length()));
							status=runPedv2();
							if(0!=status){
								closeSocket();	Log.d(LOG_LABEL,"1.0.5.0105--InjectionJob:PEDVS2:send data to RP75X fail!");
								mManager.setCallBack(callback);
								return status;
							}
							Log.d(LOG_LABEL,"1.0.5.0105--InjectionJob:PEDVS2:send data to RP75X success!");
							// On success the socket is closed and the callback restored before
							// returning 0.
							closeSocket();
							mManager.setCallBack(callback);
							return 0;
						}else{
							responseLock.close();
							closeSocket();	Log.d(LOG_LABEL,"1.0.5.0105--PEDVS recv from RKMS:data error!");
							sendRetCode((byte)(0x01));
							mManager.setCallBack(callback);
							return (byte)70;
						}
					}else{
						responseLock.close();
						closeSocket();	Log.d(LOG_LABEL,"1.0.5.0105--PEDIS recv from RKMS:data error!");
						sendRetCode((byte)(0x01));
						mManager.setCallBack(callback);
						return (byte)70;
					}
				}
				//shake hand fail
				status = 1;
				Log.d(LOG_LABEL, "1.0.5.0105--InjectionJob:shake hand fail!");
			}
		}
		if(mManager != null){
			mManager.setCallBack(callback);
		}
		return status;
	}
}
