/*
 * Writes debug and warning output to the Android log only when logging was enabled while
 * production mode was off. productionMode starts true, so setProductionMode(false) must be called
 * before enableLogging has any effect. Turning production mode back on later leaves loggingEnabled
 * as it was. The map writers format their entries into one text block and pass it to the string
 * writer.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public final class LogUtils {

	private static boolean productionMode = true;
	
	private static boolean loggingEnabled = false;

	public static void enableLogging(final boolean enable) {
		if (!productionMode) {
			loggingEnabled = enable;
		}
	}

	public static boolean isEnabled() {
		return loggingEnabled;
	}
	
	public static void setProductionMode(final boolean enable) {
		productionMode = enable;
	}
	
	/**
	 * The stack trace text is built even when logging is off, and it is logged at warning level.
	 */
	public static void write(final String tag, Exception e) {
		if (e != null) {
			
			final StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			
			String message = sw.toString();
			
			if (loggingEnabled && tag != null && message != null) {
				Log.w(tag, message);
			}
		}
	}

	public static void write(final String tag, final String message) {
		if (loggingEnabled && tag != null && message != null) {
				Log.d(tag, message); 
		}
	}
	
	/**
	 * For {a=1, b=2} this builds "{\na:1\nb:2\n\n}", and an empty map builds "{\n\n}"; entry order
	 * follows the map's iteration order.
	 */
	public static void write(final String tag, final HashMap<String, String> map) {
		if (map != null) {
			StringBuilder sb = new StringBuilder();
			String prefix = "{\n";
			for (String key : map.keySet()) {
				sb.append(prefix);
				sb.append(key);
				sb.append(":");
				sb.append(map.get(key));
				prefix = "\n";
			}
			sb.append(prefix);
			sb.append("\n}");
			write(tag, sb.toString());
		}
	}
	
	public static void write(final String tag, final Map<Parameter, Object> map) {
		if (map != null) {
			StringBuilder sb = new StringBuilder();
			String prefix = "{\n";
			for (Parameter key : map.keySet()) {
				// Entries with a null key or a null value are left out entirely.
				if(key != null && map.get(key) != null) {
					sb.append(prefix);
					sb.append(key.toString());
					sb.append(":");
					sb.append(map.get(key).toString());
					prefix = "\n";
				}
			}
			sb.append(prefix);
			sb.append("\n}");
			write(tag, sb.toString());
		}
	}
}
