/*
 * Holds one communication frame: a one-byte type from CommDataFormat, an optional payload of boxed
 * bytes, a frame number and a frameOver flag that starts false.
 */
package com.landicorp.liu.comm.api;

import java.util.List;

public class CommData {
    /**
     * Defaults to the value of CommDataFormat.COMMAND.
     */
    private byte type = 0x41;
    private List<Byte> data = null;

    public CommData() {
    }

    public List<Byte> getData() {
        return data;
    }

    public int getFrameNum() {
        return frameNum;
    }

    public byte getType() {
        return type;
    }

    public boolean isFrameOver() {
        return frameOver;
    }

    /**
     * For COMMAND and NAK the given list is dropped and data stays null; other types keep the
     * caller's list itself, not a copy. setData and setType do not repeat this check.
     */
    public CommData(byte type, List<Byte> data) {
        this.type = type;
        if((type== CommDataFormat.COMMAND
                || type==CommDataFormat.NAK)){
            this.data=null;
        }
        else
            this.data = data;
    }

    private int frameNum;
    private boolean frameOver=false;

    public void setData(List<Byte> data) {
        this.data = data;
    }

    public void setFrameNum(int frameNum) {
        this.frameNum = frameNum;
    }

    public void setFrameOver(boolean frameOver) {
        this.frameOver = frameOver;
    }

    public void setType(byte type) {
        this.type = type;
    }
}
