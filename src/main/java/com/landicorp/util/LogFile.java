package com.landicorp.util;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Static helpers that append text lines or raw bytes to files in a fixed folder under external
 * storage, and read such a file back. The text overloads default the tag to the current locale
 * time and the file name to StringLog.txt. The byte overloads default to a name built from the
 * date and append unless told otherwise. Errors are swallowed, so callers get no sign that a write
 * failed.
 */
public class LogFile {
	private static String rootDirName = new String("LogOfSwipJar");

	public static void writeLog(String aStringLog) {
		Date nowDate = new Date();
		String nowDateStr = nowDate.toLocaleString();
		writeLog(nowDateStr, aStringLog);
	}

	public static void writeLog(String aLogTag, String aStringLog) {
		writeLog("StringLog.txt", aLogTag, aStringLog);
	}

	public static void writeLog(String aFileName, String aLogTag,
			String aStringLog) {
		File sdCardDir = Environment.getExternalStorageDirectory();
		File dir = new File(sdCardDir.getPath() + File.separator + rootDirName);
		File targetFile = new File(sdCardDir.getPath() + File.separator
				+ rootDirName + File.separator + aFileName);
		// The file is created ahead of time only when the folder is new; otherwise FileWriter in
		// append mode creates it if needed.
		if (!dir.exists()) {
			dir.mkdirs();
			try {
				targetFile.createNewFile();
			} catch (IOException e) {
			}
		}
		try {
			FileWriter fw = new FileWriter(targetFile, true);
			// Each entry becomes one line, e.g. tag "Rx" and text "ok" give "[Rx] : ok" followed
			// by CRLF.
			String logString = "[" + aLogTag + "] : " + aStringLog + "\r\n";
			fw.write(logString);
			fw.close();
		} catch (IOException e) {
		}
	}

	public static void writeLog(byte[] data) {
		Date nowDate = new Date();
		String nowDateStr = "byteLog";
		// Month, getDay value and hour are joined without separators, e.g. 2, 5 and 14 give
		// "byteLog2514".
		nowDateStr += nowDate.getMonth() + "" + nowDate.getDay() + nowDate.getHours();
		writeLog(nowDateStr, data, true);
	}

	/**
	 * 向文件aFileName追加写入日志字节数据
	 */
	public static void writeLog(String aFileName, byte[] data) {
		writeLog(aFileName, data, true);
	}

	public static void writeLog(String aFileName, byte[] data, boolean append) {
		File sdCardDir = Environment.getExternalStorageDirectory();
		File dir = new File(sdCardDir.getPath() + File.separator + rootDirName);
		File targetFile = new File(sdCardDir.getPath() + File.separator
				+ rootDirName + File.separator + aFileName);
		if (!dir.exists()) {
			dir.mkdirs();
			try {
				targetFile.createNewFile();
			} catch (IOException e) {
			}
		}
		try {
			DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(targetFile,
							append)));
			out.write(data);
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the whole file as one array sized from its length, or null if the file does not
	 * exist or reading fails.
	 */
	public static byte[] readLog(String aFileName) {
		File sdCardDir = Environment.getExternalStorageDirectory();
		File targetFile = new File(sdCardDir.getPath() + File.separator
				+ rootDirName + File.separator + aFileName);
		if (targetFile.exists()) {
			try {
				FileInputStream inStream = new FileInputStream(targetFile);
				byte[] data = new byte[(int) targetFile.length()];
				inStream.read(data);
				inStream.close();
				return data;
			} catch (IOException e) {
			}
		}
		return null;
	}

}
