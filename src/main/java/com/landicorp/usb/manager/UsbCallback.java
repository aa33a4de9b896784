package com.landicorp.usb.manager;

/**
 * What the USB parser reports to the channel manager: one frame's type, length and data, or an
 * error code (the frame codes of ErrorCode, -10 when a device is unplugged).
 */
public interface UsbCallback {
    void onReceive(byte type, int dataLen, byte[] data);

    void onError(int errCode);
}
