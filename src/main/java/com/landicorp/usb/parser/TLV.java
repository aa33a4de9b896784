/*
 * Holds one type-length-value record decoded from a byte list: a type byte, a two-byte big-endian
 * length, then that many data bytes.
 */
package com.landicorp.usb.parser;

import java.util.ArrayList;

public class TLV {
	/**
	 * Param type
	 */
	public static final byte TLV_TYPE_PAR = (byte) 0x10;
	/**
	 * Data type
	 */
	public static final byte TLV_TYPE_DATA = (byte) 0x11;
	/**
	 * Message type
	 */
	public static final byte TLV_TYPE_MESSAGE = (byte) 0x12;
	/**
	 * Debug type
	 */
	public static final byte TLV_TYPE_DEBUG = (byte) 0x13;
	/**
	 * ACK type
	 */
	public static final byte TLV_TYPE_ACK = (byte) 0x14;
	/**
	 * NAK type
	 */
	public static final byte TLV_TYPE_NAK = (byte) 0x15;
	/**
	 * Cancel type
	 */
	public static final byte TLV_TYPE_CANCEL = (byte) 0x16;

	private byte type = 0x00;
	private int length = 0;
	private byte[] data = null;

	/**
	 * The list must hold at least 3 + length bytes, otherwise get throws
	 * IndexOutOfBoundsException; any extra bytes are ignored.
	 */
	public TLV(ArrayList<Byte> byteList) {
		int index = 0;
		type = byteList.get(index++);
		// Masking with 0xff00 drops the sign extension of the high byte, e.g. bytes 0x81, 0x02
		// give 0x8102 = 33026 rather than a negative value.
		length = (byteList.get(index++) << 8) & 0xff00
				| (byteList.get(index++) & 0x00ff);
		data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = byteList.get(index++);
	}

	public byte[] getData() {
		return this.data;
	}

	public int getLength() {
		return this.length;
	}

	public byte getType() {
		return this.type;
	}

	public void setLength(int leng) {
		this.length = leng;
	}

	public void setType(byte type1) {
		this.type = type1;
	}

	/**
	 * Copies the array and sets length to match it; a null argument leaves the record unchanged.
	 */
	public void setdata(byte[] data1) {
		if (data1 != null) {
			this.length = data1.length;
			this.data = new byte[data1.length];
			for (int i = 0; i < this.length; i++) {
				this.data[i] = data1[i];
			}
		}
	}
}
