/*
 * Turns a hex string holding one cryptogram information byte into an enum by reading its two high
 * bits; empty or null input gives INVALID without parsing.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.text.TextUtils;

public final class EMVTagHelper {
	
	public enum CryptogramInformationData{
		AAC, TC, ARQC, RFU, INVALID
	}
	
	/**
	 * Masking with 0xC0 keeps bits 7 and 6, so 0x00, 0x40 and 0x80 map to AAC, TC and ARQC, and
	 * 0xC0 gives RFU.
	 */
	static CryptogramInformationData parseCryptogramInformationData(final byte value) {
		final int mask = 0xC0;
		int result = value & mask;
		
		switch (result) {
		case 0x00:
			return CryptogramInformationData.AAC;
		case 0x40:
			return CryptogramInformationData.TC;
		case 0x80:
			return CryptogramInformationData.ARQC;
		default:
			return CryptogramInformationData.RFU;
		}
	}
	
	public static CryptogramInformationData getCryptogramInformationDataEnum(String value) {
		if(TextUtils.isEmpty(value)) {
			return CryptogramInformationData.INVALID;
		}
		// "9A" parses to 0x9A, and 0x9A & 0xC0 is 0x80, giving ARQC. Non-hex text throws
		// NumberFormatException.
		byte cryptogramInformationData = (byte) Long.parseLong(value, 16);
		return parseCryptogramInformationData(cryptogramInformationData);
	}
}
