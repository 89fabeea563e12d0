package com.quavador.playback;

/**
 * Progress values are whole seconds truncated from milliseconds.
 */
public interface PlayerListener {

    /**
     * 播放准备
     */
    public abstract void onPrepared();

    /**
     * 播放完毕调用。
     */
    public abstract void onCompleted();

    /**
     * 播放时调用的进度通知。
     *
     * @param current  当前播放秒数
     * @param total    当前播放总秒数
     * @param playing  当前是否正在播放
     */
    public abstract void onProgress(int current, int total, boolean playing);
}
