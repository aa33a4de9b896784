/*
 * Process-wide debug sink behind ICommDebug: a bit mask set through setDebugLevel decides whether
 * each writeLog call goes to a file, to Android logcat, to a raw data file, or nowhere.
 * shareInstance lazily creates the single instance. Its output directory defaults to a
 * manufacturer-and-model folder on external storage and can be replaced through setDebugOutputDir.
 * The write methods hold the instance lock, so the level and the directory cannot change in the
 * middle of a write.
 */
package com.landicorp.util;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class Logger implements ICommDebug {
	private static Logger instance = null;
	private int debugLevel = 0;
	private File outputDir = null;

	private Logger() {
		String fileName = "CommDebug_" + android.os.Build.MANUFACTURER + "_"
				+ android.os.Build.MODEL;
		File sdCardDir = Environment.getExternalStorageDirectory();
		outputDir = new File(sdCardDir.getPath() + File.separator + fileName);
		LogUtil.mkdirs(outputDir);
	}

	static synchronized public Logger shareInstance() {
		if (instance == null)
			instance = new Logger();
		return instance;
	}

	@Override
	public int getCurrentDebugLevel() {
		synchronized (this) {
			return debugLevel;
		}
	}

	@Override
	public String getCurrentDebugOutputDir() {
		return outputDir.getAbsolutePath();
	}

	@Override
	public boolean setDebugLevel(int level) {
		synchronized (this) {
			this.debugLevel = level;
			return true;
		}
	}

	@Override
	public boolean setDebugOutputDir(String aNewDir) {
		synchronized (this) {
			File targetDir = new File(aNewDir);
			if (LogUtil.mkdirs(targetDir) == false)
				return false;
			outputDir = targetDir;
			return true;
		}
	}

	public void writeLog(String aLogString) {
		writeLog("StrDebugLog.txt", aLogString);
	}

	/**
	 * aLogTag serves as both the file name and the logcat tag. Bit 1 appends "[date] : message" to
	 * that file, and bit 2 logs with a priority taken from the tag's first letter; e.g. level 3
	 * with tag "Error" does both and uses Log.e. A null tag skips the switch and uses the date as
	 * the logcat tag.
	 */
	public void writeLog(String aLogTag, String aLogString) {
		synchronized (this) {
			String nowDateStr = (new Date()).toLocaleString();
			if ((debugLevel & COMM_DEBUG_FILE_ALONE) != 0) {
				LogUtil.writeLog(outputDir.getAbsolutePath(), aLogTag,
						nowDateStr, aLogString);
			}
			if ((debugLevel & COMM_DEBUG_LOG_ALONE) != 0) {
				if (aLogTag == null) {
					Log.d(nowDateStr, aLogString);
					return;
				}
				byte firstLeter = aLogTag.getBytes()[0];
				switch (firstLeter) {
				case 'e':
				case 'E':
					Log.e(aLogTag, aLogString);
					break;
				case 'i':
				case 'I':
					Log.i(aLogTag, aLogString);
					break;
				case 'w':
				case 'W':
					Log.w(aLogTag, aLogString);
					break;
				case 'd':
				case 'D':
				default:
					Log.d(aLogTag, aLogString);
					break;
				}
			}
		}
	}

	public void writeLog(String aLogTag, byte[] data) {
		writeLog(aLogTag, data, true);
	}

	public void writeLog(String aLogTag, byte[] data, boolean aAppend) {
		synchronized (this) {
			// Raw data is written only when bit 4 is set, as it is with levels 5, 6 and
			// COMM_DEBUG_ALL.
			if ((debugLevel & COMM_DEBUG_STREAM_ALONE) != 0) {
				LogUtil.writeLog(outputDir.getAbsolutePath(), aLogTag, data,
						aAppend);
			}
		}
	}

	public void writeLog(String aLogTag, short[] data) {
		writeLog(aLogTag, data, true);
	}

	public void writeLog(String aLogTag, short[] data, boolean aAppend) {
		synchronized (this) {
			if ((debugLevel & COMM_DEBUG_STREAM_ALONE) != 0) {
				LogUtil.writeLog(outputDir.getAbsolutePath(), aLogTag, data,
						aAppend);
			}
		}
	}

	public void writeLog(byte[] data) {
		writeLog("AudioLog.pcm", data);
	}
}
