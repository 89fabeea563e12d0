package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * <p>
 * 语音合成异步回调监听器. 获取识播放状态 请实现{@link #onReady()} <br/>
 * 获取识别错误 请实现{@link #onError(com.quavador.AIError error)} <br/>
 * 获取播放进度 请重写{@link #onProgress(int , int , boolean)} <br/>
 */
public interface AITTSListener {

    /**
     * 语音合成结果对外回调，回调onInit后可以开始调用其他接口
     *
     * @param i 初始化结果, <b>0</b>表示成功，其他的通过{@link com.quavador.AIError}查询原因
     */
    public void onInit(int i);

    /**
     * 引擎出错回调, 语音合成过程中的状态，成功或失败
     *
     * @param error 语音合成错误信息
     */
    public void onError(final AIError error);

    /**
     * 准备播放语音回调
     */
    public void onReady();

    /**
     * 播放语音完成回调
     */
    public void onCompletion();

    /**
     * 语音播放进度回调
     *
     * @param curProgress  当前阅读进度
     * @param textLength   合成文本长度
     * @param isBufferFull 当前播放缓冲区是否足够长(若足够长，sdk会在缓冲区未足够长时sdk会在缓冲区积累到足够长度之后通过{@link #onReady()}
     *                     方法回调)
     */
    public default void onReady(String utteranceId) {
        onReady();
    }

    public default void onCompletion(String utteranceId) {
        onCompletion();
    }

    public default void onError(String utteranceId, AIError error) {
        onError(error);
    }

    public void onProgress(final int curProgress, final int textLength, final boolean isBufferFull);
}
