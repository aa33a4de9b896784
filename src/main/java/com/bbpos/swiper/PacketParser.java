package com.bbpos.swiper;

import com.bbpos.swiper.SwiperController.DecodeResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the swiper's packets. A raw packet is [n][body: n bytes][CRC-8, polynomial 0x07, over n
 * and body]. decode returns the body, whose first byte is its kind:
 * <ul>
 * <li>'K' KSN packet: KSN (10 bytes), firmware version (3 bytes: major, minor, patch), battery
 * voltage (1 byte, tenths of a volt).</li>
 * <li>'C' card packet: format ID, track 1 status, track 2 status, KSN (10 bytes), length of the
 * partial (masked) track, the partial track in ASCII, then the encrypted tracks to the end.</li>
 * <li>'F' format ID acknowledgement: the format ID.</li>
 * <li>an error code alone (one byte): sent by the swiper, or given by decode for a packet that
 * was cut short or fails its CRC.</li>
 * </ul>
 */
final class PacketParser {

	static final byte KSN_PACKET = 'K';
	static final byte CARD_PACKET = 'C';
	static final byte FORMAT_ID_ACK = 'F';
	static final byte READ_ERROR = (byte)0xE1;
	static final byte CARD_ERROR = (byte)0xE2;
	static final byte COMM_ERROR = (byte)0xE3;
	static final byte CRC_ERROR = (byte)0xE4;

	private static String formatIdAck = "";

	enum PacketFormat {
		FORMAT_ID_SET_FID(4),
		FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL(17);

		private final int bytes;

		PacketFormat(int bytes) {
			this.bytes = bytes;
		}

		/** Seconds on the line at 2205 bit/s, with 64 preamble bits, the start bit and 4 tail bits. */
		double getDuration() {
			return (64 + 1 + 8 * bytes + 4) / 2205.0;
		}
	}

	private PacketParser() {
	}

	static int crc8(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
		}
		return crc;
	}

	/** The body of a raw packet; a single error code when it is cut short or corrupt; null for none. */
	static byte[] decode(byte[] rawPacket) {
		formatIdAck = "";
		if (rawPacket == null || rawPacket.length == 0)
			return null;
		int n = rawPacket[0] & 0xFF;
		if (rawPacket.length < n + 2)
			return new byte[] {READ_ERROR};
		if (crc8(rawPacket, n + 1) != (rawPacket[n + 1] & 0xFF))
			return new byte[] {CRC_ERROR};
		byte[] body = Arrays.copyOfRange(rawPacket, 1, n + 1);
		if (body.length >= 2 && body[0] == FORMAT_ID_ACK)
			formatIdAck = String.format(Locale.US, "%02d", body[1] & 0xFF);
		return body;
	}

	private static boolean startsWith(byte[] data, byte kind) {
		return data != null && data.length > 0 && data[0] == kind;
	}

	static boolean isReadError(byte[] data) {
		return startsWith(data, READ_ERROR);
	}

	static boolean isCardError(byte[] data) {
		return startsWith(data, CARD_ERROR);
	}

	static boolean isCommError(byte[] data) {
		return startsWith(data, COMM_ERROR) || startsWith(data, CRC_ERROR);
	}

	static boolean isKsnPacket(byte[] data) {
		return startsWith(data, KSN_PACKET);
	}

	static DecodeResult getDecodeResult(byte[] data) {
		if (isReadError(data))
			return DecodeResult.DECODE_SWIPE_FAIL;
		if (isCardError(data))
			return DecodeResult.DECODE_CARD_NOT_SUPPORTED;
		if (startsWith(data, CRC_ERROR))
			return DecodeResult.DECODE_CRC_ERROR;
		if (startsWith(data, COMM_ERROR))
			return DecodeResult.DECODE_COMM_ERROR;
		if (startsWith(data, KSN_PACKET) || startsWith(data, CARD_PACKET) || startsWith(data, FORMAT_ID_ACK))
			return DecodeResult.DECODE_SUCCESS;
		return DecodeResult.DECODE_UNKNOWN_ERROR;
	}

	static String getDecodeResultString(byte[] data) {
		switch (getDecodeResult(data)) {
		case DECODE_SUCCESS:
			return "Decode success";
		case DECODE_SWIPE_FAIL:
			return "Swipe failed: the card was not read whole";
		case DECODE_CARD_NOT_SUPPORTED:
			return "Card not supported";
		case DECODE_CRC_ERROR:
			return "CRC error";
		case DECODE_COMM_ERROR:
			return "Communication error";
		default:
			return "Unknown decode error";
		}
	}

	private static String hex(byte[] data, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++)
			sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
		return sb.toString();
	}

	static String getKsn(byte[] data) {
		if (!isKsnPacket(data) || data.length < 11)
			return "";
		return hex(data, 1, 11);
	}

	static String[] getFirmwareVersion(byte[] data) {
		if (!isKsnPacket(data) || data.length < 14)
			return new String[0];
		return new String[] {String.valueOf(data[11] & 0xFF), String.valueOf(data[12] & 0xFF), String.valueOf(data[13] & 0xFF)};
	}

	static double getBatteryVoltage(byte[] data) {
		if (!isKsnPacket(data) || data.length < 15)
			return -1;
		return (data[14] & 0xFF) / 10.0;
	}

	/** The format ID of the last acknowledgement that decode read, or "" when it read none. */
	static String getFormatIdAck() {
		return formatIdAck;
	}

	/** Fills in the card's fields; the PAN, name and expiry date come from the partial track. */
	static void parseCardData(byte[] data, HashMap<String, String> cardData) {
		if (!startsWith(data, CARD_PACKET) || data.length < 15)
			return;
		int partialLength = Math.min(data[14] & 0xFF, data.length - 15);
		String partialTrack = new String(data, 15, partialLength, java.nio.charset.StandardCharsets.US_ASCII);
		cardData.put("formatID", String.format(Locale.US, "%02d", data[1] & 0xFF));
		cardData.put("track1Status", String.valueOf(data[2] & 0xFF));
		cardData.put("track2Status", String.valueOf(data[3] & 0xFF));
		cardData.put("ksn", hex(data, 4, 14));
		cardData.put("partialTrack", partialTrack);
		cardData.put("encTrack", hex(data, 15 + partialLength, data.length));
		if (partialTrack.startsWith("%B")) {
			// %B PAN ^ NAME ^ YYMM ...
			String[] fields = partialTrack.substring(2).split("\\^");
			cardData.put("maskedPAN", fields[0]);
			if (fields.length > 1)
				cardData.put("cardholderName", fields[1].trim());
			if (fields.length > 2 && fields[2].length() >= 4)
				cardData.put("expiryDate", fields[2].substring(0, 4));
		} else if (partialTrack.startsWith(";")) {
			// ; PAN = YYMM ...
			int separator = partialTrack.indexOf('=');
			if (separator > 0) {
				cardData.put("maskedPAN", partialTrack.substring(1, separator));
				if (partialTrack.length() >= separator + 5)
					cardData.put("expiryDate", partialTrack.substring(separator + 1, separator + 5));
			}
		}
	}

	/** Wipes the decoded card packet once its fields are taken, so no clear track data lingers. */
	static void finishCardData(byte[] data) {
		if (data != null)
			Arrays.fill(data, (byte)0);
	}
}
