package com.landicorp.emv.comm.api;

/**
 * 音频参数自适应设配校准模块运行时的状态回调接口
 *
 */
public interface CalibrateParamCallback {

    /**
     * 调整的基本参数映射进度
     *
     * @param progress 进度
     */
    void onProgress(double progress);

    /**
     * 自适应参数调整流程结束
     *
     * @param Result 调整操作结果码
     * @param param  调整生成的自适应音频参数
     */
    void onComplete(int Result, CommParameter param);

    /**
     * 表示调整模块运行中的提示信息
     *
     * @param info 提示信息字符串
     */
    void onInformation(String info);

}
