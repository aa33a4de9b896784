package com.landicorp.liu.comm.api;

/**
 * A frame that broke FrameUtil's parse rules; the error type is one of FrameUtil's FRAME_*
 * codes.
 */
public class FrameParseException extends Exception {
    private int errorType;

    public FrameParseException(String message) {
        super(message);
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }
}
