package com.quavador.vad;

/**
 * VAD检测监听器
 */
public interface VadListener {

    /**
     * 检测到话筒录入有效语音
     */
    void onSpeechStart();

    /**
     * 检测到话的结束点
     */
    void onSpeechEnd();

    /**
     * 录音音量值
     *
     * @param volume 音量值
     */
    void onVolumeChanged(float volume);

}
