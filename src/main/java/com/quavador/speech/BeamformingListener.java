package com.quavador.speech;

/**
 * 信号处理回调接口
 */
public interface BeamformingListener extends SpeechListener{
    /**
     * 信号处理之后的数据输出回调
     *
     * @param buffer 处理后的音频帧
     * @param bytesRead 数据帧长度
     * @param wakeupNum 唤醒词个数
     */
    void onBeamformingData(byte[] buffer, int bytesRead, int wakeupNum);

    /**
     * 唤醒DOA结果回调
     * @param doaAngle 声源角度
     */
    void onDoaResult(int doaAngle);
}
