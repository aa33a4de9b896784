package com.landicorp.usb.manager;

/**
* receive command packet status description
*/
public class ErrorCode
{

    /**
    * Operation succeeded
    */
    public static final int FRAME_SUCCESS = 0;
    /**
    * Frame STX,STX is incorrect
    */
    public static final int FRAME_STX_ERROR = -1;
    /**
    * Frame Version,Version is incorrect
    */
    public static final int FRAME_VERSION_ERROR = -2;
    /**
    * Frame length,Length is incorrect
    */
    public static final int FRAME_LENGTH_ERROR = -3;
    /**
    * Frame LRC,LRC is incorrect
    */
    public static final int FRAME_LRC_ERROR = -4;
    /**
    * Frame ETX,ETX is incorrect
    */
    public static final int FRAME_ETX_ERROR = -5;
    /**
    * Frame data length,Real Data length is incorrect
    */
    public static final int FRAME_DATA_LENGTH_ERROR = -6;
    /**
    * Frame USB device unplugged
    */
    public static final int FRAME_USB_UNPLUGED = -10;
    /**
    * Frame data lost package
    */
    public static final int FRAME_LOST_PACKAGE = -11;
    /**
    * Frame TLV length,TLV Data length is incorrect
    */
    public static final int FRAME_TOTAL_LENGTH_ERROR = -12;

}
