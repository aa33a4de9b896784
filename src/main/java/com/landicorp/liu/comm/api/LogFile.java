/*
 * Writes diagnostic text and raw bytes to files in one folder under external storage, reads such a
 * file back whole, and sends tagged messages to the Android log. Every file method builds the same
 * folder path and locks on the class object, so reads and writes from different threads in one
 * process do not interleave. Overloads that lack a file name build one from the current time and
 * pass it down to the fuller forms.
 */
package com.landicorp.liu.comm.api;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class LogFile {
	
	/**
	 * Folder under the external storage root that holds every log file; readLog and the
	 * file-writing overloads all join it with the given name.
	 */
	private static String logFolderName = new String("LogOfAudioComm");
	
	public static byte[] readLog(String file){
		synchronized (LogFile.class) {
			byte[] buff = null;
			File sdCard = Environment.getExternalStorageDirectory();
			File logFile = new File(sdCard.getPath()+ File.separator +logFolderName+ File.separator+file);
			if(logFile.exists())
			{
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(logFile);
					// Sizes the buffer from the file's length so one read fetches the content; a
					// missing file or an IOException makes the method return null.
					buff = new byte[(int) logFile.length()];
					fis.read(buff);
					fis.close();
				} catch (IOException e) {
					buff = null;
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
				}
			}
			return buff;
		}
	}
	 
	public static void writeLog(String info)
	{
		Date now = new Date();
		// The locale-formatted time becomes the tag, not a file name, because the two-argument
		// overload it calls only writes to the Android log.
		String strFile = now.toLocaleString();
		writeLog (strFile, info);
	}
	
	public static void writeLog(String tag, String info)
	{
		Log.e(tag, info);
	}
	
	 
	public static void writeLog(String file, String tag, String info)
	{
		synchronized (LogFile.class) {
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File (sdCard.getPath()+ File.separator +logFolderName);
			File logFile = new File(sdCard.getPath()+ File.separator +logFolderName+ File.separator+file);
			// The file is pre-created only when the folder is new; otherwise opening the writer in
			// append mode creates it.
			if (!dir.exists())
			{
				dir.mkdirs();
				try {
					logFile.createNewFile();
				} catch (IOException e) {
				}
			}
			FileWriter fw = null;
			try {
				fw= new FileWriter(logFile, true);
				StringBuilder sb = new StringBuilder();
				// Each record becomes one CRLF-ended line, e.g. tag "RX" and info "ok" give "[RX]
				// : ok\r\n".
				sb.append("[");
				sb.append(tag);
				sb.append("] : ");
				sb.append(info);
				sb.append("\r\n");
				fw.write(sb.toString());
				fw.close();
			} catch (IOException e1) {
			} finally {
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e2) {
					}
				}
			}
		}
	}
	
	public static void writeLog(String file, byte[] buff)
	{
		writeLog(file, buff, true);
	}
	
	public static void writeLog(String file, byte[] buff, boolean bAppend)
	{
		synchronized (LogFile.class) {
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File (sdCard.getPath()+ File.separator +logFolderName);
			File logFile = new File(sdCard.getPath()+ File.separator +logFolderName+ File.separator+file);
			if (!dir.exists())
			{
				dir.mkdirs();
				try {
					logFile.createNewFile();
				} catch (IOException e) {
				}
			}
			DataOutputStream out = null;
			try {
				// With bAppend false the file is truncated before writing; every exception is
				// swallowed, so a failed write leaves the file as it was and reports nothing.
				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile, bAppend)));
				out.write(buff);
				out.close();
			} catch (Exception e) {
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	public static void writeLog(byte[] buff)
	{
		Date now = new Date();
		// Month counts from zero and getDay gives the weekday, and they are joined without
		// separators: a Tuesday in March at 14:00 gives "byteLog2214".
		String strFile = "byteLog";
		strFile += now.getMonth();
		strFile += now.getDay();
		strFile += now.getHours();
		writeLog(strFile, buff, true);
	}
}
