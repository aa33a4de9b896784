/*
 * Converts between big-endian bytes, ints and hex text, and between hex text and characters. The
 * hex readers step two digits at a time, so an odd trailing digit is ignored.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.text.TextUtils;

public final class HexUtils {
	
	/**
	 * Reads 1 to 4 bytes big-endian, masking each to 0..255 so negative bytes do not sign-extend:
	 * {0x01, 0xFF} gives 511. Any other length, including empty, returns 0, and a 4-byte value
	 * with the top bit set comes out negative.
	 */
	public static int byteArrayToInt(final byte[] bytes) {
		final int length = bytes.length;
		if (length == 1) {
			return bytes[0] & 0xff;
		} else if (length == 2) {
			return ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
		} else if (length == 3) {
			return ((bytes[0] & 0xff) << 16) | ((bytes[1] & 0xff) << 8) | (bytes[2] & 0xff);
		} else if (length == 4) {
			return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
		} else {
			return 0;
		}
	}
	
	public static String convertASCII2HexaDecimal(final String asciiString) {
		char indivualCharater[] = asciiString.toCharArray();
		final StringBuilder stringBuilder = new StringBuilder();
		for (final char ch : indivualCharater) {
			// Each char is written without padding, so a char below 0x10 gives one digit and one
			// above 0xFF gives more than two.
			stringBuilder.append(Integer.toHexString(ch));
		}
		return stringBuilder.toString();
	}
	
	public static byte[] convertHexToByteArray(final String hexData) {
		final byte[] baData = new byte[hexData.length() / 2];
		final int len = hexData.length();
		int i = 0;
		int j = 0;
		for (i = 0; i < len - 1; i += 2) {
			// Each pair is parsed as a number and cast, so "ff" and "FF" both give the byte -1.
			baData[j++] = (byte) Long.parseLong(hexData.substring(i, i + 2), 16);
		}
		return baData;
	}
	
	public static String convertHexToString(final String hex) {
		if(TextUtils.isEmpty(hex)) {
			// Empty or null input returns null rather than an empty string.
			return null;
		}
        final StringBuilder sb = new StringBuilder();
        final int length = hex.length();

        for( int i=0; i<length-1;) {
            int firstDigit = Integer.parseInt(hex.substring(i, i+2), 16);
            sb.append((char) firstDigit);
            i = i+2;
        }
        return sb.toString();
    }
	
}
