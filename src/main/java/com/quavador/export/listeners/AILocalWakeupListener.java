package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 本地唤醒异步回调监听器
 * <p>
 * {@link #onWakeup(String, int, String)} 唤醒成功回调 请实现 <br/>
 * {@link #onError(com.quavador.AIError)} 监听器出错回调 <br/>
 * {@link #onRmsChanged(float)} 录音音量大小回调 回调
 * </p>
 */
public interface AILocalWakeupListener {

    /**
     * 本地唤醒结果对外回调
     */
    public void onInit(int i);

    /**
     * 录音识别引擎出错回调
     *
     * @param error 识别出错时的异常
     */
    public void onError(final AIError error);

    /**
     * 唤醒成功回调
     *
     * @param mWakeupWord 唤醒词
     * @param jsontext    内部信息字段, 原样返回
     *                    <p>
     */
    public default void onWakeup(String recordId, final int mWakeupWord, final String jsontext) {
        onWakeup(mWakeupWord, jsontext);
    }

    /**
     * 唤醒成功回调，不带recordId
     */
    public void onWakeup(int wakeupValue, String wakeupWord);

    /**
     * 录音音量大小回调
     *
     * @param rmsdB 音量分贝数
     */
    public void onRmsChanged(final float rmsdB);

    /**
     * This start-of-speech signal carries no arguments, so any timing must be taken by the
     * implementer.
     */
    public void onBeginningOfSpeech();

    public void onEndOfSpeech();

    /**
     * 录音机是否关闭
     */
    public void onRecordReleased();

    /**
     * Declaration order here does not set call order; the ready callback is listed after
     * onRecordReleased.
     */
    public void onReadyForSpeech();

    /**
     * 录音机返回的原始语音数据
     * @param buffer 录音数据byte[]
     */
    public void onBufferReceived(byte[] buffer);
}
