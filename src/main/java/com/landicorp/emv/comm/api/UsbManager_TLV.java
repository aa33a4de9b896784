/*
 * Reuses the HID manager's open, exchange and close logic, but opens the parser in TLV mode and
 * wraps each outgoing payload in a frame of type 0x11. Incoming frames are dispatched by type:
 * 0x11 goes to onReceive and 0x12 to onProgress, and any other type is dropped. It keeps its own
 * singleton, separate from the HID one, while sharing the static context.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.parser.ParserThread;

public class UsbManager_TLV extends UsbManager_HID implements UsbCallback{

	private static final String TAG = "UsbManager_TLV";
	private static String libVersion = "1.1.6.1008";//库版本号
	/**
	 * This is separate from UsbManager_HID's field, so UsbManager_HID.getInstance() does not
	 * return this object.
	 */
	private static UsbManager_TLV sharedInstance = null;
	protected UsbManager_TLV(Context c) {
		super(c);
	}

	/**
	 * Static methods hide rather than override, so a call through UsbManager_HID.getInstance(c)
	 * still builds an HID instance.
	 */
	public static UsbManager_HID	getInstance(Context c){
		return UsbManager_TLV.getTlvInstance(c);
	}

	public static UsbManager_HID	getInstance(){
		return UsbManager_TLV.getTlvInstance();
	}

	public static UsbManager_TLV getTlvInstance() {
		synchronized (UsbManager_TLV.class) {
			return UsbManager_TLV.sharedInstance;
		}
	}

	public static String	getLibVersion(){
		return UsbManager_TLV.libVersion;
	}

	public static UsbManager_TLV getTlvInstance(Context c) {
		synchronized (UsbManager_TLV.class) {

			Log.d(TAG, "UsbManager_TLV version=" + libVersion);

			if (sharedInstance==null) {
				if (c!=null) {
					sharedInstance = new UsbManager_TLV(c);
					return sharedInstance;
				}else {
					return null;
				}
			}
			return sharedInstance;
		}
	}

	@Override
	protected int WriteDevice(byte[] mDataStream) {
		int ret = 0;
		// 0x11 交互指令
		ret = mUsbManager.writeDevice((byte) 0x11, mDataStream.length, mDataStream, TIME_OUT);
		if (ret < 0) {
			Log.e(TAG, "TLV exchangeData: fail, ret=" + ret);
			return ret;
		} else {
			Log.d(TAG, "TLV exchangeData: success");
			mCallBack.onSendOK();
			return 0;
		}
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.USB_TLV;
	}

	@Override
	public void	onReceive(byte type, int dataLen, byte[] dataStream) {
			Log.d(TAG, "TLV onReceive: suceess! type:" + "[" + type + "]" + "len:" + "[" + dataLen + "]" + "data:" + "[" + dataStream + "]");
			if (null == mCallBack) {
				Log.e(TAG, "TLV onReceive: fail, CallBack is null");
				return;
			}

			// Only the first dataLen bytes are copied: with dataLen 3 and a 64-byte buffer, a
			// 3-byte array is delivered. A dataLen larger than the array throws
			// ArrayIndexOutOfBoundsException.
			if (type == 0x11) { //0x11 普通的bin数据
				byte[] recvData = new byte[dataLen];
				for (int i = 0; i < dataLen; i++) {
					recvData[i] = dataStream[i];
				}
				mCallBack.onReceive(recvData);
				Log.d(TAG, "TLV onReceive recvData=" + recvData);
			} else if (type == 0x12) {  //0x12 进度接口

				byte[] recvData = new byte[dataLen];
				for (int i = 0; i < dataLen; i++) {
					recvData[i] = dataStream[i];
				}
				mCallBack.onProgress(recvData);
				Log.d(TAG, "TLV onProgress recvData=" + recvData);
			}
	}

	@Override
	protected int	openDevice(CommunicationCallBack callBack, CommunicationMode mode) {
		int ret = 0;
		// Apart from the TLV parser mode and the log text, this does the same as the HID open.
		ret = mUsbManager.openDevice(this, ParserThread.UsbMode.MODE_TLV);
		if (0 != ret)
		{
			Log.e(TAG, "TLV OpenDevice: fail, ret=" + ret);
			return ret;
		}
		else {
			mOpenFlag = true;
			this.mCallBack = callBack;
			mCommMode = mode;
			Log.d(TAG, "TLV OpenDevice: success");
			mbIsconnected = true;
			return 0;
		}
	}
}
