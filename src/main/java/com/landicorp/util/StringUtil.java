/*
 * Formats bytes as upper-case hex and converts short PCM samples and Byte lists into plain byte
 * arrays.
 */
package com.landicorp.util;

import java.util.List;

public class StringUtil {

	public static String byte2HexStr(byte[] data, boolean withSpaces) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			if (withSpaces && i > 0) {
				sb.append(' ');
			}
			// Masking gives the unsigned value 0-255, so the byte -100 prints as "9C" and every
			// byte takes exactly two digits.
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/** PCM samples as little-endian bytes, two a sample. */
	public static byte[] shortArrayToByteArray(short[] data) {
		byte[] out = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The cast keeps the low eight bits and the shift supplies the high ones, so 0x1234
			// becomes 34 12 and -2 becomes FE FF.
			out[2 * i] = (byte) data[i];
			out[2 * i + 1] = (byte) (data[i] >> 8);
		}
		return out;
	}

	public static byte[] ByteList2byteArray(List<Byte> list) {
		byte[] out = new byte[list.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = list.get(i);
		}
		return out;
	}
}
