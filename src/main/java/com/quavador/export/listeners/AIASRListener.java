package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.speech.SpeechReadyInfo;

/**
 * <p>
 * 录音识别异步回调监听器. 获取识别结果 请实现{@link #onResults(com.quavador.AIResult)} <br/>
 * 获取识别错误 请实现{@link #onError(com.quavador.AIError error)} <br/>
 * 获取录音音量 请实现{@link #onRmsChanged(float rmsdB)} <br/>
 * </p>
 */
public interface AIASRListener {

    /**
     * 初始化结果对外回调
     *
     * @param i 初始化结果, <b>0</b>表示成功，其他的通过{@link com.quavador.AIError}查询原因
     */
    public void onInit(int i);

    /**
     * 录音识别引擎出错回调
     * 
     * @param error 识别出错时的异常
     */
    public void onError(AIError error);

    /**
     * 录音识别引擎最终识别结果回调
     * 
     * @param result 识别的结果
     */
    public void onResults(AIResult result);

    /**
     * 音量大小回调
     * 
     * @param rmsdB 音量分贝数
     */
    public void onRmsChanged(float rmsdB);

    /**
     * 准备录音回调
     */
    public void onReadyForSpeech();

    public void onReadyForSpeech(SpeechReadyInfo readyInfo);

    /**
     * 检测语音开始回调
     */
    public void onBeginningOfSpeech();

    /**
     * 录音识别引擎检测到语音结束回调
     */
    public void onEndOfSpeech();

    /**
     * 录音机是否关闭
     */
    public void onRecordReleased();
    
    /**
     * Unlike AIDialogListener, this listener also receives byte buffers, so every implementer must
     * provide this method even if it ignores the data.
     */
    public void onBufferReceived(byte[] buffer);
}
