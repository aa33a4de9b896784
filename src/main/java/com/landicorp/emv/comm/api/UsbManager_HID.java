/*
 * Adapts a USB HID link to the communication manager API through one shared instance created by
 * getInstance(Context). On open, it fetches the UsbManagerAPI, opens it in HID mode and registers
 * itself as the UsbCallback, so received frames and protocol errors come back through onReceive
 * and onError. Those are passed on to the CommunicationCallBack stored at open or at each
 * exchange. The open and connected flags are set together on a successful open and cleared
 * together on close, and exchangeData and cancelExchange refuse to send unless both are set.
 * Pairing, download and calibration calls do nothing and return fixed values.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;
import com.landicorp.usb.parser.ParserThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UsbManager_HID extends CommunicationManagerBase implements UsbCallback {

	/**
	 * A positive code that is delivered through the callback's onError after a cancel frame is
	 * sent, so a receiver cannot treat every onError call as a failure.
	 */
	public static final int CANCEL_SUCCESS = 12;
	/**
	 * These negative codes are the ones onError maps to messages. Any other code is logged but
	 * never reaches the callback.
	 */
	public static final int FRAME_DATA_LENGTH_ERROR = -6;
	public static final int FRAME_ETX_ERROR = -5;
	public static final int FRAME_LENGTH_ERROR = -3;
	public static final int FRAME_LOST_PACKAGE = -11;
	public static final int FRAME_LRC_ERROR = -4;
	public static final int FRAME_STX_ERROR = -1;
	public static final int FRAME_SUCCESS = 0;
	public static final int FRAME_USB_UNPLUG_ERROR = -10;
	public static final int FRAME_VERSION_ERROR = -2;
	public static final int MAX_SEND_LENGTH = 2048;
	/**
	 * This timeout is passed to every write call in this class and in its TLV subclass.
	 */
	public static final int TIME_OUT = 3000;

	private static final String TAG = "UsbManager_HID";
	private static String libVersion = "1.1.7.0815";//库版本号
	protected   UsbManagerAPI mUsbManager = null;
	protected  CommunicationCallBack mCallBack = null;
	protected  CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;
	protected  boolean mOpenFlag = false;
	/**
	 * The context is static, so it is shared with UsbManager_TLV and overwritten by whichever
	 * singleton is constructed last. It is the context handed to UsbManagerAPI.getInstance.
	 */
	protected static Context mContext = null;

	protected boolean mbIsconnected = false;
	
	protected UsbManager_HID(Context c) {
		mContext = c;
	}

	/**
	 * This returns null until getInstance(Context) has created the instance, and it never creates
	 * one itself.
	 */
	public static UsbManager_HID getInstance() {
		synchronized (UsbManager_HID.class) {
			return UsbManager_HID.sharedInstance;
		}
	}

	private static UsbManager_HID sharedInstance = null;
	public static String getLibVersion(){
		return libVersion;
	}
	
	/**
	 * The singleton is created lazily under the class lock. A null context before creation returns
	 * null. After creation the argument is ignored: getInstance(a) followed by getInstance(b)
	 * returns the instance built with a.
	 */
	public static UsbManager_HID getInstance(Context c) {
		synchronized (UsbManager_HID.class) {

			Log.d(TAG, "UsbManager_HID version=" + libVersion);

			if (sharedInstance==null) {
				if (c!=null) {
					sharedInstance = new UsbManager_HID(c);
					return sharedInstance;
				}else {
					return null;
				}
			}
			return sharedInstance;
		}
	}

	/**
	 * 枚举USB设备
	 * @param context 上下文（未使用）
	 *
	 * @return 枚举到的USB设备的名称及地址的字典
	 */
	public Map<String, String>	startDiscovery(Context context) {
		synchronized (this) {
			Log.d(TAG, "USB startDiscovery...");

			if (null==mUsbManager) {
				// The manager is fetched lazily so that discovery works before any open.
				// openDevice fetches it again on every call.
				mUsbManager = UsbManagerAPI.getInstance(mContext);
			}

			return mUsbManager.StartDiscovery();
		}
	}
	
	
	/**
	 * 获取已配对设备，USB下不支持，返回null
	 */
	@Override
    public ArrayList<DeviceInfo>	getBondedDevices(){
		return null;
	}

	/**
	 * @param mDataStream 需要发送的指令
	 * 
	 * @return 发送指令的执行结果，0为成功，负数为失败
	 */	
	protected int WriteDevice(byte[] mDataStream){
		int ret = 0;
		// The bytes are written as they are, with no framing; UsbManager_TLV overrides this method
		// to add a typed frame. mUsbManager and mCallBack must be non-null, which the open and
		// exchangeData checks ensure.
		ret = mUsbManager.writeDevice_hid(mDataStream, TIME_OUT);
		if (ret < 0) {
			Log.e(TAG, "HID exchangeData: fail, ret=" + ret);
			return ret;
		} else {
			Log.d(TAG, "HID exchangeData: success");
			// onSendOK runs synchronously on the caller's thread while exchangeData still holds
			// the instance lock. Any non-negative write result is reported as 0.
			mCallBack.onSendOK();
			return 0;
		}
	}

	/**
	 * USB HID下不执行任何操作
	 * @return 固定返回0
	 */
	@Override
	public  int	openDeviceWithSetpin(String uuidStr, String setPin, CommunicationCallBack callBack){
		synchronized (this) {
		}
		return 0;
	}
	/**
	 * USB HID下不执行任何操作
	 * @return 固定返回0
	 */
	@Override
	public int	openDeviceWithSetpin(String uuidStr, String setPin, CommunicationCallBack callBack,CommunicationMode mode){
		synchronized (this) {
		}
		return 0;
	}

	@Override
	public void setCallBack(CommunicationCallBack callBack){
		this.mCallBack = callBack;
	}

	@Override
	public void breakOpenProcess(){
	}
	
	
	/**
	 * @param callBack 交互数据结果的回调接口（其中包括:设备下线状态；异步执行错误；异步执行成功时获取交互的数据）
	 * @param mode     通信模式枚举
	 * @return 打开设备成功(0)或失败(其他值)
	 */

	protected int openDevice(CommunicationCallBack callBack, CommunicationMode mode) {
		int ret = 0;
		// This registers this object as the UsbCallback. State changes only on success; a nonzero
		// code leaves the flags, callback and mode as they were.
		ret = mUsbManager.openDevice(this,ParserThread.UsbMode.MODE_HID);
		if (0 != ret)
		{
			Log.e(TAG, "HID OpenDevice: fail, ret=" + ret);
			return ret;
		}
		else {
			mOpenFlag = true;
			this.mCallBack = callBack;
			mCommMode = mode;
			Log.d(TAG, "HID OpenDevice: success");
			mbIsconnected = true;
			return 0;
		}
	}

	@Override
	public int openDevice(String uuidStr) {
		// Through this chain the callback stays null. Data received afterwards is dropped, and
		// exchangeData(List,long) returns -2 until setCallBack is called.
		return openDevice(uuidStr, (CommParameter) null);
	}

	@Override
	public int openDevice(String uuidStr, CommParameter param) {
		return openDevice(uuidStr, param, null, CommunicationMode.MODE_DUPLEX);
	}

	/**
	 * 只支持双工模式，已打开时直接返回0
	 */
	@Override
	public int openDevice(String uuidStr, CommParameter param, CommunicationCallBack callBack, CommunicationMode mode) {
		Log.d(TAG, "OpenDevice");
		// A repeated open returns 0 without replacing the stored callback or mode.
		if (mOpenFlag) {
			Log.e(TAG, "OpenDevice: already open");
			return 0;
		}
		// A non-duplex mode is rejected with -5 before the USB manager is touched.
		if (mode != CommunicationMode.MODE_DUPLEX) {
			Log.e(TAG, "OpenDevice: fail, the communication mode is not duplex");
			return -5;
		}
		// uuidStr and param play no part in opening.
		mUsbManager = UsbManagerAPI.getInstance(mContext);
		return openDevice(callBack, mode);
	}

	@Override
	public int openDevice(String uuidStr, CommunicationCallBack callBack) {
		int ret;
		synchronized (this) {
			ret = openDevice(uuidStr, null, callBack, CommunicationMode.MODE_DUPLEX);
		}
		return ret;
	}

	@Override
	public int openDevice(String uuidStr, CommunicationCallBack callBack, CommunicationMode mode) {
		return openDevice(uuidStr, null, callBack, mode);
	}

	// 实现USB协议回调接口：
	/**
	 * @param errCode	错误码
	 */
	@Override
	public void	onError(int errCode) {
		Log.d(TAG, "onError! " + errCode);
		if (null==mCallBack) {
			Log.e(TAG, "onError: fail, CallBack is null");
			return;
		}

		if(errCode == FRAME_STX_ERROR){
			mCallBack.onError(errCode, "protocol stx error");
			Log.d(TAG, "onError: " + "code[" + errCode + "] protocol stx error");
		}
		else if(errCode == FRAME_VERSION_ERROR){
			mCallBack.onError(errCode, "protocol version error");
			Log.d(TAG, "onError: " + "code[" + errCode + "] protocol version error");
		}
		else if(errCode == FRAME_LENGTH_ERROR){
			mCallBack.onError(errCode, "protocol length error");
			Log.d(TAG, "onError: " + "code[" + errCode + "] protocol length error");
		}
		else if(errCode == FRAME_LRC_ERROR){
			mCallBack.onError(errCode, "protocol lrc error");
			Log.d(TAG, "onError: " + "code[" + errCode + "] protocol lrc error");
		}
		else if(errCode == FRAME_ETX_ERROR){
			mCallBack.onError(errCode, "protocol etx error");
			Log.d(TAG, "onError: " + "code[" + errCode + "] protocol etx error");
		}
		else if(errCode == FRAME_USB_UNPLUG_ERROR){
			// The device is closed before the error is reported, so both flags are already false
			// and later exchanges return -1.
			closeDevice();
			mCallBack.onError(errCode, "usb device unpluged");
			Log.d(TAG, "onError: " + "code[" + errCode + "] usb device unpluged");
		}
		else if(errCode == FRAME_LOST_PACKAGE){
			mCallBack.onError(errCode, "package lost");
			Log.d(TAG, "onError: " + "code[" + errCode + "] package lost");
		}
	}

	/**
	 * @param type	收包类型
	 * @param dataLen	数据长度
	 * @param dataStream	收包数据
	 */
	@Override
	public  void	onReceive(byte type, int dataLen, byte[] dataStream) {
		Log.i(TAG, "HID onReceive: suceess! type:"+"["+type+"]"+"len:"+"["+dataLen+"]"+"data:"+"["+dataStream+"]");
		if (null==mCallBack) {
			Log.e(TAG, "HID onReceive: fail, CallBack is null");
			return;
		}
			// The whole array is forwarded; type and dataLen are only logged here, unlike in the
			// TLV subclass.
			mCallBack.onReceive(dataStream);
			Log.i(TAG, "HID onReceive recvData=" + dataStream);
	}

	/**
	 * @param pushDatas	待发送数据
	 * @param timeLimit	超时时间（仅用于日志输出）
	 * @return ErrCode 操作结果(0为成功 为负时表示错误)
	 *
	 */
	@Override
	public  int	exchangeData(List<Byte> pushDatas, long timeLimit) {
		int ret = -1;
		synchronized (this) {
			// This passes the stored callback, so one must have been set at open or through
			// setCallBack. The nested lock is reentrant.
			ret = exchangeData(pushDatas, timeLimit, mCallBack);
		}		return ret;

	}

	/**
	 * @param pushDatas 待发送数据
	 * @param timeLimit 超时时间（仅用于日志输出）
	 * @return ErrCode 操作结果(0为成功 为负时表示错误)
	 */
	@Override
	public  int	exchangeData(List<Byte> pushDatas, long timeLimit, CommunicationCallBack mCallBack){
		int ret = -1;
		synchronized (this) {
			Log.d(TAG, "exchangeData data:" + pushDatas + ", timeout:" + timeLimit);
			// The checks run in order: not connected returns -1, not open returns -1, then a
			// non-duplex mode or a null callback returns -2.
			if (mbIsconnected) {

			} else {
				Log.e(TAG, "usb device is not connected!");
				return -1;
			}
			if (!mOpenFlag)
			{
				Log.e(TAG, "exchangeData: fail, is not open");
				return -1;
			}
			if (CommunicationMode.MODE_DUPLEX != mCommMode || null == mCallBack)
			{
				Log.e(TAG, "exchangeData: fail, the communication mode is not duplex, or the CallBack parameter is null");
				return -2;
			}
			// The passed callback replaces the stored one, so later received data and errors go to
			// it.
			this.mCallBack = mCallBack;

			// Each Byte is unboxed into the array, so a null list or element throws
			// NullPointerException. For example, [0x02, 0x00] becomes a two-byte array.
			int dataSize = pushDatas.size();
			byte[] mDataStream = new byte[dataSize];
			for (int i = 0; i < dataSize; i++) {
				mDataStream[i] = pushDatas.get(i);
			}
			ret = WriteDevice(mDataStream);
			if (ret < 0) {
				return ret;
			} else {
				return 0;
			}
		}
	}

	@Override
	public void	closeDevice() {
		synchronized (this) {
		//Close Device
			if (mOpenFlag) {
				// This runs only while open; a second close does nothing.
				mUsbManager.closeDevice();
				this.mOpenFlag = false;
				Log.d(TAG, "closeDevice: success");
				mbIsconnected = false;
			}
		}
	}


	@Override
	public  void	closeResource() {
		synchronized (this) {
		}
	}

	@Override
	public boolean isConnected() {
		synchronized (this) {
			return mbIsconnected;
		}
	}
	
	/**
	 * 取消上一次下载操作
	 */
	@Override
	public void	cancelDownload(){
	}
	
	/**
	 * 取消交互(双工指令)
	 */
	@Override
	public  int	cancelExchange() {
		synchronized (this) {
			Log.d(TAG, "cancelExchange()");
			int ret = 0;
			if (mbIsconnected) {

			} else {
				Log.e(TAG, "cancelExchange: usb device is not connected!");
				return -1;
			}
			if (!mOpenFlag)
			{
				Log.e(TAG, "cancelExchange: fail, is not open");
				return -1;
			}
			if (CommunicationMode.MODE_DUPLEX != mCommMode) {
				Log.e(TAG, "cancelExchange: fail, the communication mode is not duplex");
				return -2;
			}
			// This uses the same guards as exchangeData except the callback check, and sends a
			// type 0x16 frame with no payload.
			ret = mUsbManager.writeDevice((byte) 0x16, 0, null, TIME_OUT);
			if (ret < 0) {
				Log.e(TAG, "cancelExchange: send fail, ret=" + ret);
				return ret;
			} else {
				Log.d(TAG, "cancelExchange: success");
				if (null != mCallBack) {
					mCallBack.onError(CANCEL_SUCCESS, "Cancel success.");
				}
				// The raw write result is returned, so success may be a positive value, whereas
				// exchangeData turns any success into 0.
				return ret;
			}
		}
	}

	
	/**
	 * 设置下载固件文件（USB HID下不执行任何操作）
	 * @param downloadPath 下载文件路径
	 */
	@Override
	public void	downLoad(String downloadPath, DownloadCallback downLoadCallBack){
	}
	/**
	 * 设置下载固件文件（USB HID下不执行任何操作）
	 * @param downloadPath 下载文件路径
	 */
	@Override
	public void	newDownload(String downloadPath, DownloadCallback downLoadCallBack){
	}
	/**
	 * 校准通信参数（USB HID下不执行任何操作）
	 * @param commParam 校正参数
	 * @param callBack 回调接口
	 * @return 固定返回true
	 */
	@Override
	public boolean	calibrateCommParameter(String commParam, CalibrateParamCallback callBack) {
		synchronized (this) {
		}
		return true;
	}

	/**
	 * 停止校准流程
	 */
	@Override
	public void	stopCalibrate(){
		synchronized (this) {
		}
	}

	/**
	 * 获取通信模式
	 * @return 1为双工模式，0为其他模式
	 *
	 */
	@Override
	public 	int getCommunicationMode() {
		// The field starts as duplex and the public open paths reject other modes, so 0 comes only
		// if the protected openDevice is given another mode.
		if (CommunicationMode.MODE_DUPLEX == mCommMode)
			return 1;
		else {
			Log.e(TAG, "getCommunicationMode: the communication mode is not duplex");
			return 0;
		}
	}
	
	
	@Override
	public	CommunicationCallBack getCallBack() {
		return mCallBack;
	}
	
	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel(){
		return DeviceCommunicationChannel.USB_HID;
	}
}
