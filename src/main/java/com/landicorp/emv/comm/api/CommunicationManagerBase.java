/*
 * Hands out the manager for a chosen channel and runs device searches across the audio jack,
 * Bluetooth and USB, reporting each found device and the end of the search to a
 * DeviceSearchListener. The mode-based search enumerates USB itself and forwards audio and
 * Bluetooth work to the flag-based searchDevices. All three search entry points lock on the class,
 * so the shared listener, context and RSSI range are changed by one search at a time; an RSSI
 * range given through the six-argument overload is used by the search it starts and then cleared.
 * Subclasses implement the per-channel open, exchange, calibrate and download operations declared
 * abstract here, and printer sends one block of bytes to a Bluetooth address over RFCOMM.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.landicorp.util.ICommDebug;
import com.landicorp.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 提供多种通道下的交易能力<br>
 * <br>包括音频（内置）、蓝牙、USB
 *
 */
public abstract class CommunicationManagerBase {
    /**
     * Listener and context of the latest search; each search that passes the null checks
     * overwrites them, and discovered USB and audio devices are reported to this listener.
     */
    private static DeviceSearchListener searchListener = null;
    private static Context searchContext = null;

    /**
     * 获取指定通道的通道操作接口类实例
     *
     * @param DeviceChannel 操作通道
     * @return 对应操作通道的操作接口类实例
     */
    public static CommunicationManagerBase getInstance(
            DeviceCommunicationChannel DeviceChannel) {

        // The channel is compared with ==, so a null channel falls through to the HID manager just
        // like USB_HID.
        if (DeviceChannel == DeviceCommunicationChannel.AUDIOJACK) {

            return AudioJackManager.getInstance();

        } else if (DeviceChannel == DeviceCommunicationChannel.BLUETOOTH) {

            return BluetoothManager.getInstance();

        } else if (DeviceChannel == DeviceCommunicationChannel.USB_TLV) {

            return UsbManager_TLV.getTlvInstance();

        } else {

            return UsbManager_HID.getInstance();
        }

    }

    /**
     * 获取指定通道的通道操作接口类实例<br>
     *
     * @param DeviceChannel 操作通道
     * @param cxt           当前上下文环境
     * @return 对应操作通道的操作接口类实例
     */
    public static CommunicationManagerBase getInstance(
            DeviceCommunicationChannel DeviceChannel, Context cxt) {
        // Logs on every call the same version string that getLibVersion returns.
        Log.i("CommunicationManagerBase", "landi android SDK version=V2.5.17.1011");
        if (DeviceChannel == DeviceCommunicationChannel.AUDIOJACK) {

            return AudioJackManager.getInstance(cxt);

        } else if (DeviceChannel == DeviceCommunicationChannel.BLUETOOTH) {

            return BluetoothManager.getInstance(cxt);

        } else if (DeviceChannel == DeviceCommunicationChannel.USB_TLV) {

            return UsbManager_TLV.getTlvInstance(cxt);

        } else {

            return UsbManager_HID.getInstance(cxt);
        }

    }

    /**
     * 获取通道库版本号
     *
     * @return 库版本号
     */
    public static String getLibVersion() {
        return "V2.5.17.1011";
    }

    /**
     * 获取通讯日志控制类
     *
     * @return 通信日志控制类接口
     */
    public static ICommDebug getLogCtrl() {
        return Logger.shareInstance();
    }

    /**
     * 对外提供的通道搜索能力调用接口
     *
     * @param dsl     设备搜索监听通知接口
     * @param sm      搜索的通道类型
     * @param ctx     当前上下文环境
     * @param timeout 蓝牙搜索的超时时间
     * @return 0:搜索请求提交成功 -4:上下文环境或监听接口为空
     */
    public static int searchDevices(DeviceSearchListener dsl,
                                    CommunicationManagerBase.SearchMode sm, Context ctx, long timeout) {
        synchronized (CommunicationManagerBase.class) {

            Log.d("CommunicationManagerBase", "search Devices -- 1... mode:" + sm);

            // A rejected call also clears a range set by the RSSI overload, so the next search
            // starts from the full range.
            if (ctx == null || dsl == null) {
                Log.e("CommunicationManagerBase",
                        "search Devices--ctx==null||dsl==null");
                rssiRangeSet = false;
                return -4;
            }

            // Without a range given for this search the limits go back to the full short range,
            // -32768 to 32767, so a range from an earlier search is not reused.
            if (!rssiRangeSet) {
                lowRSSI = Short.MIN_VALUE;
                highRSSI = Short.MAX_VALUE;
            }

            // The range is passed to the Bluetooth manager on every accepted search, also in the
            // USB-only and audio-only modes.
            BluetoothManager bm = BluetoothManager.getInstance(ctx);
            bm.SetRSSIParam(lowRSSI, highRSSI);

            searchContext = ctx;
            searchListener = dsl;

            int ret = 0;
            // In each USB mode every entry of the discovered map becomes a USB_TLV device whose
            // key is the identifier and value the name, and a null map reports nothing; pure USB
            // then calls discoverComplete itself, while the combined modes leave that to the
            // flag-based search.
            if (sm == SearchMode.USB) {
                Map<String, String> usbList = UsbManager_TLV.getTlvInstance(ctx).startDiscovery(ctx);
                if (usbList != null) {
                    for (Map.Entry<String, String> entry : usbList.entrySet()) {
                        String identifier = entry.getKey();
                        String name = entry.getValue();
                        Log.d("CommunicationManagerBase", "Key = " + identifier + ", Value = " + name);
                        // 发现了新设备
                        DeviceInfo info = new DeviceInfo();
                        info.setDevChannel(DeviceCommunicationChannel.USB_TLV);
                        info.setName(name);
                        info.setIdentifier(identifier);
                        searchListener.discoverOneDevice(info);
                    }
                }
                searchListener.discoverComplete();
            } else if (sm == SearchMode.AUDIOJACK) {
                // The result is not kept, which loses nothing: with Bluetooth off and ctx and dsl
                // already checked, the flag-based search returns 0.
                searchDevices(dsl, true, false, timeout, ctx);
            } else if (sm == SearchMode.BLUETOOTH) {
                // ret takes the Bluetooth discovery start result, non-zero when discovery could
                // not be started.
                ret = searchDevices(dsl, false, true, timeout, ctx);
            } else if (sm == SearchMode.AUDIOJACK_BLUETOOTH) {
                ret = searchDevices(dsl, true, true, timeout, ctx);
            } else if (sm == SearchMode.AUDIOJACK_USB) {
                Map<String, String> usbList = UsbManager_TLV.getTlvInstance(ctx).startDiscovery(ctx);
                if (usbList != null) {
                    for (Map.Entry<String, String> entry : usbList.entrySet()) {
                        String identifier = entry.getKey();
                        String name = entry.getValue();
                        Log.d("CommunicationManagerBase", "Key = " + identifier + ", Value = " + name);
                        // 发现了新设备
                        DeviceInfo info = new DeviceInfo();
                        info.setDevChannel(DeviceCommunicationChannel.USB_TLV);
                        info.setName(name);
                        info.setIdentifier(identifier);
                        searchListener.discoverOneDevice(info);
                    }
                }
                searchDevices(dsl, true, false, timeout, ctx);
            } else if (sm == SearchMode.BLUETOOTH_USB) {
                Map<String, String> usbList = UsbManager_TLV.getTlvInstance(ctx).startDiscovery(ctx);
                if (usbList != null) {
                    for (Map.Entry<String, String> entry : usbList.entrySet()) {
                        String identifier = entry.getKey();
                        String name = entry.getValue();
                        Log.d("CommunicationManagerBase", "Key = " + identifier + ", Value = " + name);
                        // 发现了新设备
                        DeviceInfo info = new DeviceInfo();
                        info.setDevChannel(DeviceCommunicationChannel.USB_TLV);
                        info.setName(name);
                        info.setIdentifier(identifier);
                        searchListener.discoverOneDevice(info);
                    }
                }
                ret = searchDevices(dsl, false, true, timeout, ctx);
            } else if (sm == SearchMode.AUDIOJACK_BLUETOOTH_USB) {
                Map<String, String> usbList = UsbManager_TLV.getTlvInstance(ctx).startDiscovery(ctx);
                if (usbList != null) {
                    for (Map.Entry<String, String> entry : usbList.entrySet()) {
                        String identifier = entry.getKey();
                        String name = entry.getValue();
                        Log.d("CommunicationManagerBase", "Key = " + identifier + ", Value = " + name);
                        // 发现了新设备
                        DeviceInfo info = new DeviceInfo();
                        info.setDevChannel(DeviceCommunicationChannel.USB_TLV);
                        info.setName(name);
                        info.setIdentifier(identifier);
                        searchListener.discoverOneDevice(info);
                    }
                }
                ret = searchDevices(dsl, true, true, timeout, ctx);
            }
            // The range is one-shot and is cleared after every search. A non-zero Bluetooth start
            // result is returned; otherwise 0, also when sm is null, in which case no listener
            // method is called.
            rssiRangeSet = false;
            return ret;
        }
    }

    /**
     * Range for the next search; rssiRangeSet marks it as supplied by the caller and is reset at
     * the end of every search.
     */
    private static short lowRSSI = Short.MIN_VALUE;
    private static short highRSSI = Short.MAX_VALUE;
    private static boolean rssiRangeSet = false;

    /**
     * Stores the range and delegates while holding the class lock, which is reentrant, so another
     * thread's search cannot change the range in between. For example, lowRSSI -80 and highRSSI
     * -40 reach the Bluetooth manager for this search only; a later four-argument search goes back
     * to the full range.
     */
    public static int searchDevices(DeviceSearchListener dsl,
                                    CommunicationManagerBase.SearchMode sm, Context ctx, long timeout, short lowRSSI, short highRSSI) {
        synchronized (CommunicationManagerBase.class) {
            Log.d("CommunicationManagerBase", "search Devices -- 0... lowRSSI:" + lowRSSI + ",highRSSI" + highRSSI);
            CommunicationManagerBase.lowRSSI = lowRSSI;
            CommunicationManagerBase.highRSSI = highRSSI;
            rssiRangeSet = true;
            return searchDevices(dsl, sm, ctx, timeout);
        }
    }

    /**
     * Called directly or by the mode-based search; it checks for null and sets the shared listener
     * and context again but leaves the RSSI range alone.
     */
    public static int searchDevices(DeviceSearchListener dsl,
                                    boolean isAudioJack, boolean isBlueTooth, long timeout, Context ctx) {
        synchronized (CommunicationManagerBase.class) {
            Log.d("CommunicationManagerBase", "search Devices -- 3");
            if (ctx == null || dsl == null) {
                Log.e("CommunicationManagerBase",
                        "searchDevices--ctx==null||dsl==null");
                return -4;
            }

            searchContext = ctx;

            searchListener = dsl;

            int ret = 0;
            if (isAudioJack) {
                Log.e("CommunicationManagerBase", "search audioDevices...");
                AudioManager audioManager = (AudioManager) searchContext
                        .getSystemService(Context.AUDIO_SERVICE);
                Log.e("CommunicationManagerBase",
                        "isWiredHeadsetOn:" + audioManager.isWiredHeadsetOn());
                // An audio device is reported only while the system says a wired headset is on,
                // and it carries a null name and identifier.
                if (audioManager.isWiredHeadsetOn()) {
                    // 发现了新设备
                    DeviceInfo info = new DeviceInfo();
                    info.setDevChannel(DeviceCommunicationChannel.AUDIOJACK);
                    info.setName(null);
                    info.setIdentifier(null);
                    searchListener.discoverOneDevice(info);
                }
            }
            // When a Bluetooth search starts, discovery calls discoverComplete when it ends;
            // otherwise it is called here at once. A non-zero start result is returned even if an
            // audio device was already reported.
            if (isBlueTooth) {
                Log.e("CommunicationManagerBase", "search bluetoothDevices...");
                ret = BluetoothManager.getInstance(ctx).startDiscovery(dsl, timeout, ctx);
                if (ret != 0) {
                    searchListener.discoverComplete();
                    return ret;
                }
            } else {
                searchListener.discoverComplete();
            }
            return ret;
        }
    }

    /**
     * 手动停止设备的搜索工作
     */
    public static void stopSearchDevices() {
        synchronized (CommunicationManagerBase.class) {
            // The no-context getInstance is used here; when it returns null only an error is
            // logged.
            BluetoothManager bm = BluetoothManager.getInstance();
            if (bm != null) {
                bm.stopDiscovery();
            } else {
                Log.e("CommunicationManagerBase",
                        "stopSearchDevices--bm==null,you not start search before stopSearch");
            }
        }
    }

    /**
     * Sends data followed by a line-feed byte 0x0A to the Bluetooth device at Address over an
     * RFCOMM socket, then waits 2 seconds before closing. Returns 0 on success, -2 when the
     * adapter is off and enable() returns false, and -1 for an invalid address or after three
     * failed attempts; a null data array throws NullPointerException instead of returning.
     */
    public int printer(String Address,byte[] data){
        int attempt=0;
        if (BluetoothAdapter.checkBluetoothAddress(Address))
        {
            // When enable() returns true the code goes on without waiting for the adapter to come
            // on; a connect that fails meanwhile is retried by the loop.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                if (!BluetoothAdapter.getDefaultAdapter().enable()){
                    return -2;
                }
            }
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Address);
            BluetoothSocket socket = null;
            do {
                try {
                    // Discovery is cancelled before every connect because an ongoing scan slows
                    // RFCOMM connections.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    socket.connect();
                    // Example: data {0x31, 0x32} is sent as {0x31, 0x32, 0x0A}.
                    byte[] SendData = new byte[data.length + 1];
                    System.arraycopy(data, 0, SendData, 0, data.length);
                    SendData[data.length] = (byte) 0xa ;
                    socket.getOutputStream().write(SendData);
                    socket.getOutputStream().flush();
                    try {
                        Thread.sleep(2*1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    socket.close();
                    return 0;
                } catch (IOException e) {
                    Log.e("CommunicationManagerBase","Error" + e.toString()+"\nREPEAT");
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ce) {
                            ce.printStackTrace();
                        }
                        socket = null;
                    }
                    try {
                        Thread.sleep(2*1000);
                    } catch (InterruptedException el) {
                        el.printStackTrace();
                    }

                }

            }while ((attempt = attempt + 1) < 3);
            // The loop condition increments attempt before comparing, so tries run with attempt 0,
            // 1 and 2, three in all, before -1 is returned.
            return -1;
        }else {
            Log.e("CommunicationManagerBase","bluetooth device is not legal,"+Address);
            return -1;
        }

    }

    /**
     * 表示通信设备类别
     *
     */
    public enum DeviceCommunicationChannel {
        AUDIOJACK, BLUETOOTH, USB_HID, USB_TLV
    }

    /**
     * Each mode names the channels one search covers; USB is enumerated synchronously before the
     * audio and Bluetooth parts run.
     */
    public enum SearchMode {
        AUDIOJACK, BLUETOOTH,USB,AUDIOJACK_BLUETOOTH,AUDIOJACK_USB,BLUETOOTH_USB,AUDIOJACK_BLUETOOTH_USB
    }

    /**
     * USB and audio-jack devices, and discoverComplete when no Bluetooth search starts, are
     * reported on the caller's thread while the class lock is held.
     */
    public interface DeviceSearchListener {
        /**
         * 有新的设备信息被发现
         *
         * @param device 新发现设备的信息描述对象
         */
        void discoverOneDevice(DeviceInfo device);

        /**
         * 通知设备搜索的操作已经完成
         */
        void discoverComplete();
    }

    public enum CommunicationMode {
        /**
         * 主从模式
         */
        MODE_MASTERSLAVE,
        /**
         * 全双工模式
         */
        MODE_DUPLEX
    }

    /**
     * 连接到指定音频通道的设备
     *
     * @param addr 标识通道的物理地址
     * @return 提交指令是否被接受
     */
    public abstract int openDevice(String addr, CommParameter param, CommunicationCallBack callBack, CommunicationMode mode);

    public abstract int openDevice(String addr, CommunicationCallBack callBack, CommunicationMode mode);

    public abstract int openDevice(String addr, CommunicationCallBack callBack);

    public abstract int openDevice(String addr);


    public abstract int openDeviceWithSetpin(String addr, String pin, CommunicationCallBack callBack, CommunicationMode mode);

    public abstract int openDeviceWithSetpin(String addr, String pin, CommunicationCallBack callBack);

    public abstract void newDownload(final String downloaddata, final DownloadCallback callBack);

    public abstract void breakOpenProcess();

    /**
     * 连接到指定音频通道的设备
     *
     * @param addr  标识通道的物理地址
     * @param param 连接该设备的配置参数
     * @return 提交指令是否被接受
     */
    public abstract int openDevice(String addr, CommParameter param);

    /**
     * 获取已配对设备信息列表
     *
     * @return 设备信息列表
     */
    public abstract ArrayList<DeviceInfo> getBondedDevices();

    /**
     * 当前设备是否已經连接到服务器上
     *
     * @return 设备是否已经连接到服务器上
     */
    public abstract boolean isConnected();

    /**
     * 关闭当前连接的设备通道
     */
    public abstract void closeDevice();

    /**
     * 关闭通道资源
     */
    public abstract void closeResource();

    /**
     * 获取当前通道对应通信设备的操作信息监听接口<br>
     * <br>一般情况下由各个动作请求时自动给定，用以通知当前操作执行过程信息。
     *
     * @return 通信设备的操作信息监听接口
     */
    public abstract CommunicationCallBack getCallBack();

    /**
     * 设置当前通道对应通信设备的操作信息监听接口
     *
     * @param callBack 通信设备的操作信息监听接口
     */
    public abstract void setCallBack(CommunicationCallBack callBack);

    /**
     * 获取当前通信所采用模式
     *
     * @return 通信模式，0：主从模式，1：全双工通信模式
     */
    public abstract int getCommunicationMode();

    /**
     * EMV数据交互方法,发送并接收连接设备返回的数据
     *
     * @param command EMV指令数据（BCD编码）
     * @param timeOut 单次交换操作的超时时间
     * @return 提交指令是否被接受
     */
    public abstract int exchangeData(List<Byte> command, long timeOut);

    /**
     * EMV数据交互方法,发送并接收连接设备返回的数据
     *
     * @param command           EMV指令数据（BCD编码）
     * @param timeOut           单次交换操作的超时时间
     * @param specificeCallBack 单次操作指定的响应回调接口
     * @return 提交指令是否被接受
     */
    public abstract int exchangeData(List<Byte> command, long timeOut, CommunicationCallBack specificeCallBack);

    /**
     * 取消当前已提交有效EMV数据交互操作
     *
     * @return 执行是否成功
     */
    public abstract int cancelExchange();

    /**
     * 执行音频通道音频参数校准操作
     *
     * @param path     参数校准结果文件保存路径
     * @param callBack 校准进度通知接口
     * @return 操作是否提交成功
     */
    public abstract boolean calibrateCommParameter(String path, CalibrateParamCallback callBack);

    /**
     * 终止当前音频参数校准操作
     */
    public abstract void stopCalibrate();

    /**
     * 下载数据
     *
     * @param list     数据集合
     * @param callBack 回调接口
     */
    public abstract void downLoad(String list, DownloadCallback callBack);

    /**
     * 取消下载
     */
    public abstract void cancelDownload();

    /**
     * Returns which channel a subclass serves, one of the values getInstance dispatches on.
     */
    public abstract DeviceCommunicationChannel getDeviceCommunicationChannel();
}
