package com.landicorp.usb.parser;

/**
* 消息ID .
*/
public class MessageID
{

    /**
    * 数据解析
    */
    public static final int MSG_ID_PARSER = 105;

    /**
    * 退出解析线程.
    */
    public static final int MSG_ID_QUIT = 106;

    /**
    * 包丢失
    */
    public static final int MSG_ID_LOSTPACK = 107;


}
