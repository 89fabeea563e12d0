package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.speech.SpeechReadyInfo;

/**
 * 人机交互录音异步回调监听器. 获取识别结果请实现{@link #onResults(com.quavador.AIResult)} <br/>
 * 获取识别错误请 实现{@link #onError(com.quavador.AIError error)} <br/>
 * 获取录音音量 请实现{@link #onRmsChanged(float rmsdB)} <br/>
 */
public interface AIDialogListener {

    /**
     * 初始化结果对外回调
     *
     * @param i 初始化结果, <b>0</b>表示成功，其他的通过{@link com.quavador.AIError}查询原因
     */
    public void onInit(final int i);

    /**
     * 人机交互引擎出错回调
     * 
     * @param error 人机交互识别时出错时的异常
     */
    public void onError(final AIError error);

    /**
     * 人机交互引擎最终识别结果回调
     * 
     * @param result 识别的的结果
     */
    public void onResults(final AIResult result);

    /**
     * 音量大小回调
     * 
     * @param rmsdB 音量分贝数
     */
    public void onRmsChanged(final float rmsdB);

    /**
     * 准备录音回调
     */
    public void onReadyForSpeech();

    public void onReadyForSpeech(SpeechReadyInfo readyInfo);

    /**
     * 检测语音开始回调, 表示检测到了用户说话了
     */
    public void onBeginningOfSpeech();

    /**
     * 人机交互录音识别引擎检测到语音结束回调, 表示vad 监测到说话结束
     */
    public void onEndOfSpeech();

    /**
     * 录音机是否关闭
     */
    public void onRecordReleased();
}
