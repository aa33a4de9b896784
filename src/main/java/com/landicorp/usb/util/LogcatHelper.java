/*
 * Captures this process's logcat output into a timestamped file on the device. getInstance lazily
 * builds a single helper whose constructor picks the log directory through init and records the
 * process id. start launches a LogDumper thread that runs logcat, reads its output line by line
 * and appends matching lines to the file. stop clears the running flag and drops the thread
 * reference.
 */
package com.landicorp.usb.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatHelper {

	private static LogcatHelper INSTANCE = null;
	private static String PATH_LOGCAT;
	private LogDumper mLogDumper = null;
	private int mPId;


	/**
	 * 初始化目录
	 * */
	public void init(Context context) {
		Log.d("LogcatHelper", "init");
		// Prefers mounted external storage and falls back to the app's private files directory;
		// the chosen path goes into a static field that later dumpers share.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Log.d("LogcatHelper", "has ExternalStorage");
			PATH_LOGCAT = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator + "AlexLogcat";
		} else {
			Log.d("LogcatHelper", "not ExternalStorage");
			PATH_LOGCAT = context.getFilesDir().getAbsolutePath()
					+ File.separator + "AlexLogcat";
		}
		File file = new File(PATH_LOGCAT);
		if (!file.exists()) {
			Log.d("LogcatHelper", "creat file");
			file.mkdirs();
		}
	}

	public static LogcatHelper getInstance(Context context) {
		if (INSTANCE == null) {
			Log.d("LogcatHelper", "INSTANCE == null");
			INSTANCE = new LogcatHelper(context);
		}
		Log.d("LogcatHelper", "INSTANCE != null");
		return INSTANCE;
	}

	private LogcatHelper(Context context) {
		init(context);
		mPId = android.os.Process.myPid();
	}

	public void start() {
		if (mLogDumper == null) {
			Log.d("LogcatHelper", "mLogDumper == null");
			// stop() drops the dumper, so the next start() creates a new dumper with a new log
			// file; until then, a later start() keeps this dumper.
			mLogDumper = new LogDumper(String.valueOf(mPId), PATH_LOGCAT);
			mLogDumper.start();
		}
	}

	public void stop() {
		if (mLogDumper != null) {
			// The dumper checks this flag only between lines, so it stops after the next line
			// arrives or the stream ends.
			mLogDumper.running = false;
			mLogDumper = null;
		}
	}

	private final class LogDumper extends Thread {

		private Process logcatProc;
		private BufferedReader mReader = null;
		boolean running = true;
		String cmds = null;
		private String mPID;
		private FileOutputStream out = null;

		public LogDumper(String pid, String dir) {
			this.mPID = pid;
			try {
				// If the file cannot be opened, out stays null; run still reads logcat but writes
				// nothing.
				out = new FileOutputStream(new File(dir, "logcat-"+DateUtil.getFileName()+".log"));
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			}

			
				cmds =  "logcat *:* | grep \"(" + mPID + ")\"";

		}

		@Override
		public final void run() {
			try {
				logcatProc = Runtime.getRuntime().exec(cmds);
				mReader = new BufferedReader(new InputStreamReader(
						logcatProc.getInputStream()), 1024);
				String line = null;
				while (running && (line = mReader.readLine()) != null) {
					if (!running) {
						break;
					}
					if (line.length() == 0) {
						continue;
					}
					// Keeps only lines that contain the process id string, each prefixed with
					// DateUtil.getDateEN() and two spaces.
					if (out != null && line.contains(mPID)) {
						out.write((DateUtil.getDateEN() + "  " + line + "\n")
								.getBytes());
					}

				}

			} catch (IOException e) {

				e.printStackTrace();
			} finally {
				if (logcatProc != null) {
					logcatProc.destroy();
					logcatProc = null;
				}
				if (mReader != null) {
					try {
						mReader.close();
						mReader = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					out = null;
				}
			}
		}

	}

}
