/*
 * Runs a looper thread whose ParserHandler does all packet parsing, and hands that handler out
 * once it exists. run prepares the looper, builds the handler, releases the latch and loops until
 * a quit message arrives.
 */
package com.landicorp.usb.parser;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landicorp.usb.driver.ReadThread;
import com.landicorp.usb.manager.UsbCallback;

import java.util.concurrent.CountDownLatch;

/**
* 包解析服务线程 .
*/
public final class ParserThread extends Thread
{

	/** 数据回调 */
	private UsbCallback callback = null;
	private ReadThread readThread = null;
	private Handler handler;
	private UsbMode mode = UsbMode.MODE_TLV;

	/**
	 * Released exactly once, in run, after the handler is created.
	 */
	private final CountDownLatch readyLatch =new CountDownLatch(1);

	/**
	* 构造函数
	* @param cb the cb
	* @param theMode USB数据传输模式
	*/
	public ParserThread(UsbCallback cb, UsbMode theMode)
	{
		callback = cb;
		mode =theMode;
	}

	public final Handler getHandler()
	{
		try
		{
			// Blocks until run has built the handler. If the wait is interrupted, it returns the
			// current value, which can still be null.
			readyLatch.await();
		}
		catch(InterruptedException e)
		{
		}
		return handler;
	}

	/** The Runnable run. */
	@Override
	public final void run()
	{
		Log.d("UsbManager_ParserThread", "ParserThread run");
		Looper.prepare();
		handler = new ParserHandler(callback,mode,readThread);
		readyLatch.countDown();
		Looper.loop();
		Log.d("UsbManager_ParserThread", "ParserThread exit");
	}

	/**
	 * 设置读线程 .
	 * @param thread 读线程
	 */
	public final void setReadThread(ReadThread thread)
	{
		Log.d("UsbManager_ParserThread", "setReadThread");
		// readThread is read only when run builds the handler, so it has effect only if set before
		// start.
		this.readThread = thread;
	}
	public enum UsbMode{
		MODE_HID,
		MODE_TLV
	}

}
