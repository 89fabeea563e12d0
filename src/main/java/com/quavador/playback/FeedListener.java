package com.quavador.playback;

import com.quavador.AIError;

/**
 * 录音回调
 */
public interface FeedListener {

    /**录音开始时的回调
     */
    void onStart();

    /**
     * 获取录音feed
     * @param data  数据
     * @param len   长度
     */
    void onAudioData(byte[] data, int len);

    /**
     * 录音停止时的回调
     */
    void onStop();

    /**
     * 录音自动结束时的回调
     */
    void onComplete();

    /**
     * Raised from the feeding thread; neither onStop nor onComplete follows.
     */
    void onError(AIError error);
}
