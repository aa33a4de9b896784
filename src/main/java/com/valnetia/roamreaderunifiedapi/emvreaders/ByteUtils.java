package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Byte, hex and text conversions for reader commands and replies.
 */
final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Upper-case hex with no separators; null gives "".
     */
    static String toHexString(byte[] data) {
        return StringUtil.byte2HexStr(data, false);
    }

    /**
     * Printable ASCII characters as they are, any other byte as '.'.
     */
    static String toAsciiString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                builder.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
            }
        }
        return builder.toString();
    }

    /**
     * The text bytes of a reader field, which ends at its first 0x00 padding byte. Null gives
     * null.
     */
    static byte[] decodeTextBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        int end = 0;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        byte[] text = new byte[end];
        System.arraycopy(data, 0, text, 0, end);
        return text;
    }

    static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    static byte[] hexToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    static List<Byte> hexToByteList(String hex) {
        List<Byte> list = new ArrayList<Byte>();
        for (byte b : hexToBytes(hex)) {
            list.add(b);
        }
        return list;
    }
}
