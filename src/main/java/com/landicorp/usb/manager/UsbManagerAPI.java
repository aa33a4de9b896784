/*
 * Provides one shared entry point for searching, opening, closing and writing to a USB device
 * through the usbDeviceDriver. Opening starts a ParserThread and passes it and the callback to the
 * driver, so received data is parsed off the caller's thread. Closing tells the driver to close
 * and asks that thread's looper to quit. A write wraps the payload in a CommPackage frame and then
 * cuts the frame into 64-byte reports, each led by a count byte. Every public instance method
 * locks the instance, so open, close and writes never interleave. Writes return -1 until
 * openDevice has succeeded.
 */
package com.landicorp.usb.manager;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.landicorp.usb.driver.usbDeviceDriver;
import com.landicorp.usb.parser.CommPackage;
import com.landicorp.usb.parser.MessageID;
import com.landicorp.usb.parser.ParserThread;

import java.util.Map;

public class UsbManagerAPI {
    //----------------------关键定义-------------------------------------------
    private static String libVersion = "1.1.3" + ".1011";

    //----------------------变量-------------------------------------------
    private static Context context = null;                  //主Activity对象
    /**
     * Created lazily by getInstance. The constructor is public, so other instances can exist too,
     * and each of them overwrites the shared static context.
     */
    private static UsbManagerAPI instance = null;    //通道管理对象
    /**
     * Only getInstance sets this field, and it is reassigned on every call with that call's
     * context. Instance methods dereference it directly, so getInstance must run before any of
     * them.
     */
    private static usbDeviceDriver driver = null;           //USB设备驱动对象
    /**
     * Replaced on every openDevice call that runs while closed. closeDevice sends its quit message
     * to the thread from the most recent successful open.
     */
    private ParserThread parserThread = null;               //包解析线程
    /**
     * Gates every operation: writes fail with -1 while false, and open and close each return 0
     * without acting when the state already matches.
     */
    private boolean opened = false;                         //UsbManager是否已经打开
    private UsbCallback callback = null;                        //数据回调

    //----------------------构造-------------------------------------------

    /**
     * 构造函数，指定Context
     *
     * @param ctx 主Activity的Context
     */
    public UsbManagerAPI(Context ctx) {
        context = ctx;
    }

    //----------------------对外方法-------------------------------------------

    /**
     * 获取通道管理实例
     *
     * @param ctx 主Activity的Context
     * @return UsbManagerAPI
     */
    public static UsbManagerAPI getInstance(Context ctx) {
        Log.d("UsbManager_API", "getInstance(Context ctx) begin!Context=" + ctx);
        if (null == instance) {
            Log.d("UsbManager_API", "mUsbManager=null, creat a new mUsbManager!");
            // On first creation the constructor stores ctx in the static context. Later calls
            // replace it only when a different Context object is passed, since the comparison is
            // by reference.
            instance = new UsbManagerAPI(ctx);
        } else {
            if (ctx != context) {
                Log.d("UsbManager_API", "context is not equal last, refresh it!");
                context = ctx;
            }
        }
        // Runs on every call, not only when the instance is new, so the driver always follows the
        // latest context.
        driver = usbDeviceDriver.getInstance(ctx);
        return instance;
    }

    /**
     * 获取库版本号
     *
     * @return 版本号的字符串
     */
    public static String getLibVersion() {
        return libVersion;
    }

    /**
     * 查找可用USB设备列表
     *
     * @return 设备列表
     */
    public Map<String, String> StartDiscovery() {
        synchronized (this) {
            return driver.searchDevice();
        }
    }

    /**
     * USB关闭设备
     *
     * @return 错误值，0表示成功，其他为代码错误
     */
    public int closeDevice() {
        synchronized (this) {
            int ret = -1;
            Log.d("UsbManager_API", "closeDevice");
            if (opened) {
                // The driver's close result is what this method returns. The parser thread is
                // still stopped and opened is still cleared when that result is non-zero.
                ret = driver.closeDeviceUSB();
                // getHandler blocks until the parser thread's looper is ready. The quit message
                // makes ParserHandler stop that looper.
                Message msg = Message.obtain(
                        parserThread.getHandler(),
                        MessageID.MSG_ID_QUIT);
                msg.sendToTarget();
                try {
                    // The 100 ms pause gives the parser thread time to handle the quit. It does
                    // not wait for the thread to end, so the thread may still be running
                    // afterwards.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                opened = false;
            } else {
                Log.d("UsbManager_API", "UsbManager not open");
                // Closing a manager that is not open counts as success.
                ret = 0;
            }

            return ret;
        }
    }

    /**
     * USB打开设备
     *
     * @param cb   数据回调
     * @param mode USB数据传输模式
     * @return 错误值，0表示成功，其他为代码错误
     */
    public int openDevice(UsbCallback cb, ParserThread.UsbMode mode) {
        synchronized (this) {
            Log.d("UsbManager_API", "openDevice");
            int ret = -1;
            if (!opened) {
                callback = cb;
                // A fresh parser thread is built and started on each open. The driver is given the
                // thread and the callback before openDeviceUSB runs, so both are in place once the
                // device opens.
                parserThread = new ParserThread(cb, mode);
                parserThread.start();
                driver.setParserThread(parserThread);
                driver.setCallback(cb);
                ret = driver.openDeviceUSB();
                if (ret != 0) {
                    Log.d("UsbManager_API", "mUsbDeviceDriver.openDeviceUSB() failed,ret="
                            + ret);
                    // On a failed open, the thread that was just started is told to quit. opened
                    // stays false, so the next open builds another thread.
                    Message msg = Message.obtain(
                            parserThread.getHandler(),
                            MessageID.MSG_ID_QUIT);
                    msg.sendToTarget();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    opened = true;
                    Log.d("UsbManager_API", "UsbManager open successful");
                }
            } else {
                Log.d("UsbManager_API", "UsbManager has opened");
                // Opening again while open returns 0 and keeps the earlier callback and mode; cb
                // and mode are ignored.
                ret = 0;
            }

            return ret;
        }
    }

    /**
     * 发送接口，适用于TLV
     *
     * @param tag       发送命令字
     * @param length    发送数据长度
     * @param data      发送数据
     * @param writetime 总超时时间
     * @return 错误值，0表示成功，其他为代码错误
     */
    public int writeDevice(byte tag, int length, byte[] data, int writetime) {
        synchronized (this) {
            Log.d("UsbManager_API", "writeDevice");
            int success = -1;
            if (!opened) {
                Log.d("UsbManager_API", "UsbManager not open");
                success = -1;
            } else {
                // Copies the first length bytes of data, so data must hold at least that many, or
                // the loop throws an index exception. A length of 0 still sends a frame with an
                // empty data field.
                byte[] send_data = new byte[length];
                for (int i = 0; i < length; i++) {
                    send_data[i] = data[i];
                }

                CommPackage pkg = new CommPackage(send_data, tag);
                // Calling writeDevice_hid re-enters the lock already held here, which Java
                // monitors allow.
                success = writeDevice_hid(pkg.getPackData(), writetime);
            }

            return success;
        }
    }

    /**
     * 发送接口
     *
     * @param data      USB发送数据
     * @param writetime USB发送总超时时间
     * @return 错误值，0表示成功，其他为代码错误
     */
    public int writeDevice_hid(byte[] data, int writetime) {
        synchronized (this) {
            Log.d("UsbManager_API", "writeDevice_HID");
            int success = 0;
            if (opened) {
                // Example: a 130-byte frame gives 2 full chunks of 63 and a remainder of 4, so
                // three 64-byte reports go out with count bytes 63, 63 and 4. Unused trailing
                // bytes of a report stay zero.
                int needSend_len = data.length / 63;
                int lastSend_len = data.length % 63;
                int smallSend_len = 0;
                int sendStartLoc = 0;
                // Full chunks are sent first, then the remainder. Empty data skips the loop and
                // returns 0.
                while (needSend_len > 0 || lastSend_len > 0) {
                    byte[] send_data = null;
                    if (needSend_len > 0) {
                        smallSend_len = 63;
                        send_data = new byte[64];
                        // The leading count byte is the same one ParserHandler reads back as the
                        // real payload length, 1 to 63.
                        send_data[0] = (byte) smallSend_len;

                        System.arraycopy(data, sendStartLoc, send_data, 1,
                                smallSend_len);
                        // writetime is passed unchanged to the write of every report, not shared
                        // out across them.
                        success = driver.writeDevice_sync(send_data,
                                send_data.length, writetime);
                        String sendStr = "";
                        for (int j = 0; j < send_data.length; j++) {
                            sendStr += Integer.toHexString(send_data[j] & 0xff) + " ";
                        }
                        Log.d("UsbManager_API", "send 63 byte:"
                                + sendStr);
                        // Only a positive driver result counts as success. Otherwise the remaining
                        // reports are skipped and -2 is returned, while reports already written
                        // stay sent.
                        if (success > 0) {
                            sendStartLoc += smallSend_len;
                            needSend_len--;
                            success = 0;
                        }
                        else
                        {
                            Log.d("UsbManager_API", "send error:"
                                    + success);
                            success = -2;
                            break;
                        }

                    } else {
                        smallSend_len = lastSend_len;
                        send_data = new byte[64];
                        send_data[0] = (byte) smallSend_len;

                        System.arraycopy(data, sendStartLoc, send_data, 1,
                                smallSend_len);
                        success = driver.writeDevice_sync(send_data,
                                send_data.length, writetime);
                        String sendStr = "";
                        for (int j = 0; j < send_data.length; j++) {
                            sendStr += Integer.toHexString(send_data[j] & 0xff) + " ";
                        }
                        Log.d("UsbManager_API", "send " + smallSend_len + " byte:"
                                + sendStr);
                        if (success > 0) {
                            // This sets lastSend_len to 0, which ends the loop.
                            lastSend_len -= smallSend_len;
                            success = 0;
                        }
                        else
                        {
                            Log.d("UsbManager_API", "send error:"
                                    + success);
                            success = -2;
                            break;
                        }
                    }

                }

            } else {
                Log.d("UsbManager_API", "UsbManager not open");
                success = -1;
            }

            return success;
        }
    }

}
