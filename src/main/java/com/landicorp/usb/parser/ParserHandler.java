/*
 * Runs on the parser thread's looper and turns each received 64-byte report into callbacks. Byte 0
 * of a report gives how many payload bytes follow. In HID mode the payload goes straight to
 * onReceive. In TLV mode it is fed to one CommPackage whose state persists across messages, so a
 * frame may span reports and one report may finish one frame and start another. totalLength counts
 * payload bytes since the last frame boundary and is used to check each finished frame's length.
 */
package com.landicorp.usb.parser;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.usb.driver.ReadThread;
import com.landicorp.usb.manager.ErrorCode;
import com.landicorp.usb.manager.UsbCallback;

import java.util.ArrayList;

/**
* Parser 包解析话柄 .
*/
public class ParserHandler extends Handler
{

    // the CommPackage instance
    private CommPackage commPackage = null;

	/** 数据回调 */
	private UsbCallback callback = null;
    /**
     * Reset to the leftover byte count after each finished frame, and to 0 on errors and in HID
     * mode.
     */
    private int totalLength = 0;

	private ParserThread.UsbMode mode = ParserThread.UsbMode.MODE_TLV;
    private ReadThread readThread = null;

	/**
	* 构造函数
	* @param cb 数据回调
	* @param mode USB数据传输模式
	* @param readThread 读线程
	*/
	public ParserHandler(UsbCallback cb, ParserThread.UsbMode mode,ReadThread readThread)
	{
        commPackage = new CommPackage();
		callback = cb;
		this.mode = mode;
        this.readThread = readThread;
	}

	/** The Handler handler Messages. */
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			//解析数据内容
			case MessageID.MSG_ID_PARSER:
				Log.d("UsbManager_ParserHandler", "MSG_ID_PARSER");
				byte[] recv_data = (byte[]) msg.obj;
				String dispData = "";
				for(int i = 0; i < recv_data.length; i++)
					dispData += (Integer.toHexString(recv_data[i] & 0xFF) + " ");
				Log.d("UsbManager_ParserHandler", "len=" + recv_data.length + ", Data=" + dispData);
                // The byte is signed, so counts above 127 are negative and fail the range check
                // just as 0 does.
                byte packetReallen = recv_data[0];
                Log.d("UsbManager_ParserHandler", "packet real len=" + packetReallen);
                if(packetReallen > 0 && packetReallen <= 63){
                    totalLength += packetReallen;
                    Log.d("UsbManager_ParserHandler", "total packetlen=" + totalLength);
                    if(mode==ParserThread.UsbMode.MODE_HID)
                    {
                        Log.d("UsbManager_ParserHandler", "HID MODE");
                        byte[] outer_data = new byte[packetReallen];
                        System.arraycopy(recv_data, 1, outer_data, 0, packetReallen);
                        // HID mode passes type 0 and length 0; the payload length is the array's
                        // length.
                        callback.onReceive((byte) 0, 0, outer_data);
                        totalLength = 0;
                        return;
                    }

                    Log.d("UsbManager_ParserHandler", "TLV MODE");
                    ArrayList<Byte> DataList = new ArrayList<Byte>();
                    for(int i = 1; i <= packetReallen; i++)
                    {
                        DataList.add(recv_data[i]);
                    }
                    int retcode = 0;
                    // Loops so that each of several frames in one report gets its own callback. It
                    // ends once analyseCommData has consumed every byte.
                    while(DataList.size()!=0){
                        retcode = commPackage.analyseCommData(DataList);
                        if(retcode == 1)
                        {
                            Log.d("UsbManager_ParserHandler", "analyse frame finish");
                            if(callback != null)
                            {
                                // A frame adds nine bytes around its data: STX, version, two
                                // frame-length bytes, command, two data-length bytes, LRC and ETX.
                                // The bytes this frame used are totalLength minus those left in
                                // DataList. Example: a 15-byte payload holding a frame with 2 data
                                // bytes leaves 4, and 15 - 4 - 9 = 2.
                                final byte new_type = commPackage.getTLV().getType();
                                final int new_length = commPackage.getTLV().getLength();
                                final byte[] new_data = commPackage.getTLV().getData();
                                // 如果包拆分的话，后续包的Length字段会和(这收到的包的totalLength - TLV长度)不一致
                                if(new_length != totalLength-DataList.size()-9){
                                    //Error处理 TLV长度异常
                                    callback.onError(ErrorCode.FRAME_DATA_LENGTH_ERROR);
                                }else{
                                    callback.onReceive(new_type, new_length, new_data);
                                }
                                // The leftover bytes begin the next frame, so they become its
                                // starting count.
                                totalLength = DataList.size();
                            }
                        }
                        else
                        {
                            //Error处理
                            Log.d("UsbManager_ParserHandler", "analyse frame not finish");
                            // A zero return with no error means every byte was consumed mid-frame,
                            // and parsing resumes with the next report.
                            if(commPackage.GetLastError() != 0){
                                Log.e("UsbManager_ParserHandler", "analyseCommData error,errno="+commPackage.GetLastError());
                                totalLength = 0;
                                // The rest of the report is discarded, and the parser has already
                                // gone back to STX.
                                DataList.clear();
                                if(callback != null)
                                    callback.onError(commPackage.GetLastError());
                                return;
                            }
                        }
                    }
                }else{
                    if(mode == ParserThread.UsbMode.MODE_HID){
                        Log.e("UsbManager_ParserHandler", "HID analyseCommData length error");

                    }else{
                        //Error处理
                        Log.e("UsbManager_ParserHandler", "TLV analyseCommData length error");
                        // TLV mode resets the count and reports the error, while HID mode only
                        // logs it.
                        totalLength=0;
                        if(callback != null)
                            callback.onError(ErrorCode.FRAME_TOTAL_LENGTH_ERROR);
                    }

                }

				break;
			//退出线程
			case MessageID.MSG_ID_QUIT:
				Log.d("UsbManager_ParserHandler", "MSG_ID_QUIT");
				// Stopping this looper makes ParserThread.run return, ending the thread.
				Looper.myLooper().quit();
				break;

			default:
				break;
		}
		

	}
}
