package com.quavador.playback;

import com.quavador.AISampleRate;

/**
 * 音频的输入即录音
 */
public interface AudioSource {
    /**
     * 设置录音回调
     *
     * @param callback FeedListener
     */
    void setListener(FeedListener callback);

    /**
     * 开始录音
     */
    void start();


    /**
     * 结束录音
     */
    void stop();

    /**
     * 获取采样率
     *
     * @return 采样率
     */
    AISampleRate getSampleRate();

    /**
     * 获取通道数
     *
     * @return 获取通道数
     */
    int getChannelCount();

     /**
     * 获取采样大小
     *
     * @return 采样大小
     */
    int getSampleSize();


    /**
     * 录音是否运行
     *
     * @return 录音是否运行
     */
    boolean isRunning();
}
