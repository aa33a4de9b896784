/*
 * One-byte frame type codes stored in CommData's type; the CommData constructor keeps no payload
 * for COMMAND or NAK.
 */
package com.landicorp.liu.comm.api;

public class CommDataFormat {
    public static final byte COMMAND = 0x41;
    public static final byte MESSAGE = (byte) 0x4d;
    public static final byte PARAMATER = (byte) 0x50;
    public static final byte SHUTDOWN = (byte) 0x53;

    public static final byte CANCEL = (byte) 0x43;
    public static final byte DATA = (byte) 0x44;
    public static final byte NAK = (byte) 0x4e;
}
