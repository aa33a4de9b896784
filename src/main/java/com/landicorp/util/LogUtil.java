/*
 * Static file-writing helpers that first make sure the target directory exists, then either append
 * a tagged text line or write raw bytes to a named file in it. Logger calls these with its output
 * directory. The short[] overload converts samples to bytes through StringUtil before writing.
 */
package com.landicorp.util;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtil {

	private static LogUtil instance = null;
	private static File outputDir = null;

	private LogUtil() {
		String fileName = "CommDebug_" + android.os.Build.BRAND + "_"
				+ android.os.Build.MODEL;
		File sdCardDir = Environment.getExternalStorageDirectory();
		outputDir = new File(sdCardDir.getPath() + File.separator + fileName);
		if (!outputDir.exists()) {
			outputDir.mkdirs();
			try {
				outputDir.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when the path is a directory afterwards. A null path, a failed mkdirs, or
	 * an existing regular file of that name all give false.
	 */
	static public boolean mkdirs(File aDir) {
		if (aDir == null)
			return false;
		if (!aDir.exists() || !aDir.isDirectory())
			aDir.mkdirs();
		return aDir.isDirectory() == true;
	}

	static public boolean setOutputDir(String aNewDir) {
		File targetDir = new File(aNewDir);
		if (mkdirs(targetDir) == false)
			return false;
		outputDir = targetDir;
		return true;
	}

	static public void writeLog(String aDir, String aFileName,
			String aLogString, String aLogTag) {
		File targetDir = new File(aDir);
		if (mkdirs(targetDir) == false)
			return;
		File targetFile = new File(targetDir.getPath() + File.separator
				+ aFileName);

		// createNewFile does nothing if the file already exists; an IOException here abandons the
		// write.
		try {
			targetFile.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			FileWriter fw = new FileWriter(targetFile, true);
			// aLogString goes in brackets and aLogTag after it, so Logger's call, which passes a
			// date and a message, yields "[date] : message".
			String logString = "[" + aLogString + "] : " + aLogTag + "\r\n";
			fw.write(logString);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static public void writeLog(String aDir, String aFileName, byte[] aData,
			boolean aAppend) {
		File targetDir = new File(aDir);
		if (mkdirs(targetDir) == false)
			return;
		File targetFile = new File(targetDir.getPath() + File.separator
				+ aFileName);
		try {
			// An existing regular file is kept, and new data goes into it according to
			// aAppend.
			if (!targetFile.exists() || !targetFile.isFile())
				targetFile.createNewFile();
			try {
				DataOutputStream out = new DataOutputStream(
						new BufferedOutputStream(new FileOutputStream(
								targetFile, aAppend)));
				out.write(aData);
				out.close();
			} catch (Exception e) {
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static public void writeLog(String aDir, String aFileName, short[] aData,
			boolean aAppend) {
		writeLog(aDir, aFileName, StringUtil.shortArrayToByteArray(aData),
				aAppend);
	}
}
