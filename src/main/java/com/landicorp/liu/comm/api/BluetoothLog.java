/*
 * Wraps android.util.Log behind one process-wide switch: each level method forwards tag and
 * message when logging is on and otherwise returns 1 without writing anything.
 */
package com.landicorp.liu.comm.api;

import android.util.Log;

public class BluetoothLog {
	private static boolean logEnabled = true;

	/**
	 * The change itself goes straight to Log.d, so it is written even when logging is being turned
	 * off.
	 */
	public static void setBluetoothLog(boolean enable) {
		Log.d("BluetoothLog", "log enable=" + enable);
		BluetoothLog.logEnabled = enable;
	}
	public static boolean getBluetoothLogStatus() { return logEnabled; }

	public static int v(String tag, String msg) {
		if (!logEnabled) {
			// 1 is returned here in place of the byte count Log would give.
			return 1;
		} else {
			return Log.v(tag, msg);
		}
	}

	public static int d(String tag, String msg) {
		if (!logEnabled) {
			return 1;
		} else {
			return Log.d(tag, msg);
		}
	}

	public static int i(String tag, String msg) {
		if (!logEnabled) {
			return 1;
		} else {
			return Log.i(tag, msg);
		}
	}

	public static int w(String tag, String msg) {
		if (!logEnabled) {
			return 1;
		} else {
			return Log.w(tag, msg);
		}
	}

	public static int e(String tag, String msg) {
		if (!logEnabled) {
			return 1;
		} else {
			return Log.e(tag, msg);
		}
	}

	public static int e(String tag, String msg, Throwable tr) {
		if (!logEnabled) {
			return 1;
		} else {
			return Log.e(tag, msg, tr);
		}
	}

}
