/*
 * Captures this process's logcat output into a timestamped file on a background thread.
 * getInstance builds one shared helper, whose construction picks the log folder and records the
 * process id. start launches a LogDumper thread that reads logcat, keeps lines mentioning the pid,
 * and appends them prefixed with the current date. stop clears the running flag so the thread ends
 * and releases the process and streams.
 */
package com.landicorp.liu.comm.api;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.landicorp.usb.util.DateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatHelper {
	/**
	 * Shared helper created on the first getInstance call; later calls return it and ignore their
	 * Context.
	 */
	private static LogcatHelper INSTANCE = null;
	private static String logDir;
	private int pid; // get pid
	private LogDumper dumper = null;

	/**initialize  */
	private LogcatHelper(Context context) {
		init(context);
		pid = android.os.Process.myPid();
	}

	public static LogcatHelper getInstance(Context context) {
		if (INSTANCE == null) {
			Log.d("LogcatHelper", "INSTANCE == null");
			INSTANCE = new LogcatHelper(context);
		}
		Log.d("LogcatHelper", "INSTANCE != null");
		return INSTANCE;
	}

	/**initialize, get log file path */
	public void init(Context context) {
		Log.d("LogcatHelper", "init");
		String fileName = "";
		// External storage is used only when it is mounted; otherwise the folder goes under the
		// app's private files directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// has SD card
			Log.d("LogcatHelper", "has ExternalStorage");
			fileName = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ "LandiSdkBluetoothLog";
		} else {// no SD card
			Log.d("LogcatHelper", "not ExternalStorage");
			fileName = context.getFilesDir().getAbsolutePath()
					+ File.separator
					+ "LandiSdkBluetoothLog";
		}
		logDir = fileName;
		File file = new File(logDir);
		if (!file.exists()) {// if file doesn't exist, create it
			Log.d("LogcatHelper", "creat file");
			file.mkdirs();
		}
	}

	public void start() {
		if (dumper == null) {
			Log.d("LogcatHelper", "mLogDumper == null");
			// Until stop(), a later start() keeps this dumper. After stop, a new dumper writes to
			// a new file.
			dumper = new LogDumper(String.valueOf(pid), logDir);
			dumper.start();
		}
	}

	/**stop to save log */
	public void stop() {
		if (dumper != null) {
			// The thread checks this flag only between lines, so it exits after logcat emits its
			// next line rather than at once.
			dumper.running = false;
			dumper = null;
		}
	}

	private class LogDumper extends Thread {
		private Process process;
		private BufferedReader reader = null;
		private String processId;
		private FileOutputStream logStream = null;
		boolean running = true;
		String command = null;

		public LogDumper(String pid, String dir) {
			processId = pid;
			try {
				// Each dumper opens its own file named from DateUtil; if opening fails, logStream
				// stays null and the thread reads but writes nothing.
				logStream = new FileOutputStream(new File(dir, "logcat-"+ DateUtil.getFileName() +".log"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			command = "logcat *:* | grep \"(" + processId + ")\"";
		}

		@Override
		public void run() {
			try {
				process = Runtime.getRuntime().exec(command);
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
				String line = null;
				while (running && (line = reader.readLine()) != null) {
					if (!running) {
						break;
					}
					if (line.length() == 0) {
						continue;
					}
					// Only lines containing the pid string reach the file, each prefixed with
					// DateUtil.getDateEN() and two spaces.
					if (logStream != null && line.contains(processId)) {
						logStream.write((DateUtil.getDateEN() + "  " + line + "\n").getBytes());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Cleanup runs on normal exit or after an IOException: the logcat process is
				// destroyed first, then the reader and the file are closed.
				if (process != null) {
					process.destroy();
					process = null;
				}
				if (reader != null) {
					try {
						reader.close();
						reader = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (logStream != null) {
					try {
						logStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					logStream = null;
				}
			}
		}
	}
}
