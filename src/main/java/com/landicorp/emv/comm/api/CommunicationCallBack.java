package com.landicorp.emv.comm.api;

/**
 * 通道通信相关事件的回调监听
 *
 */
public interface CommunicationCallBack {

    /**
     * 通知获取到服务器返回数据
     *
     * @param responseData 服务器返回数据
     */
    void onReceive(byte[] responseData);

    /**
     * 通知设备发送数据成功
     */
    void onSendOK();

    /**
     * 通知处理过程中发生错误
     *
     * @param errorCode 错误码
     * @param errorMsg  错误描述
     */
    void onError(int errorCode, String errorMsg);

    /**
     * 通知操作执行超时
     */
    void onTimeout();

    /**
     * 通知操作执行进度
     *
     * @param data 操作执行进度
     */
    void onProgress(byte[] data);

}
