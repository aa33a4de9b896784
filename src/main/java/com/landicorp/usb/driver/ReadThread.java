package com.landicorp.usb.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Message;
import android.util.Log;

import com.landicorp.usb.parser.MessageID;
import com.landicorp.usb.parser.ParserThread;

import java.nio.ByteBuffer;

/**
 * Reads the IN endpoint one report at a time through a UsbRequest and hands each report to the
 * parser thread (MSG_ID_PARSER, the report bytes as obj). Ends when cancelled or when the
 * connection stops delivering; it never closes the connection, which the driver does.
 */
public class ReadThread extends Thread {
	private static final String tag = "UsbManager_ReadThread";

	private final UsbDeviceConnection connection;
	private final UsbEndpoint inEndpoint;
	private final ParserThread parserThread;
	private final UsbRequest request = new UsbRequest();
	private volatile boolean running = true;

	public ReadThread(UsbDeviceConnection connection, UsbEndpoint inEndpoint, ParserThread parserThread) {
		super("UsbManager_ReadThread");
		this.connection = connection;
		this.inEndpoint = inEndpoint;
		this.parserThread = parserThread;
		setDaemon(true);
	}

	/** Stops the loop; a report already waiting is dropped. */
	public void cancel() {
		running = false;
		request.cancel();
	}

	@Override
	public void run() {
		int size = inEndpoint.getMaxPacketSize();
		if (!request.initialize(connection, inEndpoint)) {
			Log.e(tag, "UsbRequest initialize failed");
			return;
		}
		try {
			while (running) {
				ByteBuffer buffer = ByteBuffer.allocate(size);
				if (!request.queue(buffer, size) || connection.requestWait() != request || !running) {
					break;
				}
				byte[] report = new byte[size];
				System.arraycopy(buffer.array(), 0, report, 0, size);
				Message.obtain(parserThread.getHandler(), MessageID.MSG_ID_PARSER, report).sendToTarget();
			}
		} finally {
			request.close();
			Log.d(tag, "read thread exit");
		}
	}
}
