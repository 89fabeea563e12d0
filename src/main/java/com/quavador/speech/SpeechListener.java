package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

import java.util.Arrays;

/**
 * 引擎回调接口。
 */
public interface SpeechListener {

    /**
     * 引擎初始化完毕回调
     * 
     * @param status
     *            状态码
     */
    void onInit(int status);

    /**
     * 引擎报错回调
     * 
     * @param error
     *            错误码实体
     */
    void onError(AIError error);

    /**
     * 识别结果回调
     * 
     * @param results
     *            识别结果实体
     */
    void onResults(AIResult results);

    /**
     * 开始录音回调
     */
    void onReadyForSpeech();

    /**
     * 开始检测到语音回调
     */
    void onBeginningOfSpeech();

    /**
     * 音量大小改变回调。
     *
     * @param rmsdB
     *            音量值
     */
    void onRmsChanged(float rmsdB);

    /**
     * 音频回调。
     * 
     * @param buffers
     *            音频缓存帧
     * @param size
     *            缓存帧长度
     */
    default void onBufferReceived(byte[] buffers, int size) {
        onBufferReceived(Arrays.copyOf(buffers, size));
    }

    void onBufferReceived(byte[] buffer);

    void onRecordReleased();

    /**
     * 检测到语音结束回调
     */
    void onEndOfSpeech();
}
