package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;

/**
 * One reply of the reader: its data followed by a two-byte status word, 90 00 on success and
 * otherwise the value of an ErrorCode.
 */
final class ReceivedFrame {

    private static final int SUCCESS = 0x9000;

    private final byte[] payload;
    private final int statusWord;

    /**
     * Throws IllegalArgumentException for a reply too short to hold a status word.
     */
    ReceivedFrame(byte[] raw) {
        if (raw == null || raw.length < 2) {
            throw new IllegalArgumentException("reply without a status word");
        }
        payload = new byte[raw.length - 2];
        System.arraycopy(raw, 0, payload, 0, payload.length);
        statusWord = ((raw[raw.length - 2] & 0xFF) << 8) | (raw[raw.length - 1] & 0xFF);
    }

    boolean isSuccess() {
        return statusWord == SUCCESS;
    }

    byte[] getPayload() {
        return payload;
    }

    ErrorCode getErrorCode() {
        return ErrorCode.getEnum(statusWord);
    }

    /**
     * The data of the reply in hex.
     */
    String getResponse() {
        return ByteUtils.toHexString(payload);
    }

    String getErrorMessage() {
        return String.format("status %04X: %s", statusWord, getErrorCode());
    }
}
