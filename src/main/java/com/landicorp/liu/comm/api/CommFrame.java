package com.landicorp.liu.comm.api;

import java.util.List;

/**
 * One link frame as FrameUtil builds and reads it: STX, type, 16-bit number, 16-bit data length,
 * data, LRC and end byte (ETX 0x03, or ETB 0x17 before more fragments), plus the extension bytes
 * that init prepares.
 */
public class CommFrame {
    private byte stx;
    private byte frameType;
    private int frameNumber;
    private short frameLength;
    private List<Byte> frameData;
    private byte frameLRC;
    private byte etx;
    private List<Byte> frameExtension;

    public CommFrame() {
    }

    public byte getSTX() {
        return stx;
    }

    public void setSTX(byte stx) {
        this.stx = stx;
    }

    public byte getFrameType() {
        return frameType;
    }

    public void setFrameType(byte frameType) {
        this.frameType = frameType;
    }

    /** The number as 0..65535. */
    public int getFrameNumber() {
        return frameNumber;
    }

    public void setFrameNumber(int frameNumber) {
        this.frameNumber = frameNumber & 0xffff;
    }

    public short getFrameLength() {
        return frameLength;
    }

    public void setFrameLength(short frameLength) {
        this.frameLength = frameLength;
    }

    public List<Byte> getFrameData() {
        return frameData;
    }

    public void setFrameData(List<Byte> frameData) {
        this.frameData = frameData;
    }

    public byte getFrameLRC() {
        return frameLRC;
    }

    public void setFrameLRC(byte frameLRC) {
        this.frameLRC = frameLRC;
    }

    public byte getETX() {
        return etx;
    }

    public void setETX(byte etx) {
        this.etx = etx;
    }

    public List<Byte> getFrameExtension() {
        return frameExtension;
    }

    public void setFrameExtension(List<Byte> frameExtension) {
        this.frameExtension = frameExtension;
    }
}
