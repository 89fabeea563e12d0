package com.quavador.export.engines;

import android.content.Context;

import com.quavador.AIError;
import com.quavador.EngineOptions;
import com.quavador.params.TTSParams;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.tts.CloudTTSKernel;
import com.quavador.tts.TTSKernelListener;

/**
 * 该类 提供了集成云端合成的方法。
 * <p>
 * 请配合 {@link AITTSListener} 完成接入。
 * </p>
 *
 */
public class AICloudTTSEngine {

    private EngineOptions config;
    private TTSParams engineParams;
    private CloudTTSKernel ttsEngine;
    /**
     * Set by every speak call and read by the bridge callbacks, so callbacks always report the id
     * from the most recent speak, even for events that belong to an earlier utterance.
     */
    String utteranceId;
    AITTSListener listener;
    private String dbAble;

    private AICloudTTSEngine() {
        this.config = new EngineOptions(null, false);
        this.engineParams = new TTSParams();
    }

    /**
     * Each call returns a separate engine with its own options, parameters and kernel.
     */
    public static AICloudTTSEngine createInstance() {
        return new AICloudTTSEngine();
    }

    public void init(Context context, AITTSListener listener, String appKey, String secretKey) {
        this.listener = listener;
        // The bridge reads the listener and utteranceId from this engine when each callback fires,
        // not when init runs.
        final TtsListenerBridge bridge = new TtsListenerBridge();
        this.config.setContext(context);
        this.config.setAppKey(appKey);
        this.config.setSecretKey(secretKey);
        // dbAble is read only here, so setDBable has to be called before init to reach the config.
        this.config.setLicense(dbAble);
        // The kernel exists only after init; until then speak, stop, pause, resume and destroy do
        // nothing.
        this.ttsEngine = new CloudTTSKernel(bridge, this.config);
    }

    // tts speak interface begin=================

    /**
     * 开始合成
     *
     * @param refText     合成文本
     * @param utteranceId 一次合成流程的标识
     */
    public void speak(String refText, String utteranceId) {
        // Text and id are stored before the null check, so a speak before init still replaces them
        // without synthesizing anything.
        this.engineParams.setRefText(refText);
        this.utteranceId = utteranceId;
        if (this.ttsEngine != null) {
            this.ttsEngine.speak(this.engineParams);
        }
    }

    /**
     * 合成停止
     */
    public void stop() {
        if (this.ttsEngine != null) {
            this.ttsEngine.stop();
        }
    }

    /**
     * 恢复合成
     */
    public void resume() {
        if (this.ttsEngine != null) {
            this.ttsEngine.resume();
        }
    }

    /**
     * 暂停合成
     */
    public void pause() {
        if (this.ttsEngine != null) {
            this.ttsEngine.pause();
        }
    }

    /**
     * 释放资源
     */
    public void destroy() {
        if (this.ttsEngine != null) {
            this.ttsEngine.destroy();
        }
    }

    // tts speak interface end=================

    // tts settings=====================

    /**
     * 设置网络连接的超时时间
     *
     * @param transferTimeout
     */
    public void setHttpTransferTimeout(int transferTimeout) {
        // Config setters change the options object handed to the kernel in init; calling them
        // before init makes sure the kernel sees them when it is created.
        this.config.setServerTimeout(transferTimeout);
    }

    /**
     * 设置服务资源名称
     *
     * @param resName 资源名称
     */
    public void setLuaResName(String resName) {
        this.config.setLuaFile(resName);
    }

    /**
     * 设置服务地址
     *
     * @param serverUrl
     */
    public void setServer(String serverUrl) {
        this.config.setServerUrl(serverUrl);
    }

    /**
     * 设置版本号
     *
     * @param version
     */
    public void setVersion(String version) {
        // Setters on engineParams apply from the next speak, because the whole parameter object is
        // passed on each call. Values persist across utterances until changed.
        this.engineParams.setVersion(version);
    }

    /**
     * 设置服务器可用的默认ip地址
     *
     * @param ipAndPortNames
     */
    public void setDefaultIp(String[][] ipAndPortNames) {
        this.config.setDefaultIps(ipAndPortNames);
    }

    /**
     * 设置允许调试
     */
    public void setDBable(String dubug) {
        this.dbAble = dubug;
    }

    /**
     * 设置userId
     *
     * @param userId
     */
    public void setUserId(String userId) {
        this.engineParams.setUserId(userId);
    }

    /**
     * 设置基于终端标识的编码
     *
     * @param deviceId
     */
    public void setDeviceId(String deviceId) {
        this.engineParams.setDeviceId(deviceId);
    }

    /**
     * 增加实时返回的功能
     *
     * @param isRealBack
     */
    public void setRealBack(boolean isRealBack) {
        this.engineParams.setRealBack(isRealBack);
    }

    /**
     * 设置资源
     *
     * @param res
     */
    public void setRes(String res) {
        this.engineParams.setRes(res);
    }

    /**
     * 设置语言
     *
     * @param language
     */

    public void setLanguage(int language) {
        this.engineParams.setLanguage(language);
    }

    /**
     * 设置合成音频保存路径
     *
     * @param savePath
     */
    public void setSavePath(String savePath) {
        this.engineParams.setSavePath(savePath);
    }

    /**
     * 设置音频流的类型
     *
     * @param streamType
     */
    public void setStreamType(int streamType) {
        this.engineParams.setStreamType(streamType);
    }

    /**
     * 调整语速
     *
     * @param speechRate
     */
    public void setSpeechRate(float speechRate) {
        this.engineParams.setSpeechRate(speechRate);
    }

    /**
     * 设置合成音频左边的空白
     *
     * @param leftMargin
     */
    public void setLeftMargin(int leftMargin) {
        this.engineParams.setLeftMargin(leftMargin);
    }

    /**
     * 设置合成音频右边的空白
     *
     * @param rightMargin
     */
    public void setRightMargin(int rightMargin) {
        this.engineParams.setRightMargin(rightMargin);
    }

    /**
     * 设置音频合成的音量
     *
     * @param speechVolume 音量
     */
    public void setSpeechVolume(int speechVolume) {
        this.engineParams.setSpeechVolume(speechVolume);
    }

    final class TtsListenerBridge implements TTSKernelListener {

        private AICloudTTSEngine outer = AICloudTTSEngine.this;

        /**
         * 开始合成时的回调
         */
        @Override
        public final void onReady() {
            // Every callback checks the listener, so init with a null listener silences all events
            // instead of failing.
            if (outer.listener != null) {
                outer.listener.onReady(utteranceId);
            }
        }

        /**
         * 结束合成的回调
         */
        @Override
        public final void onCompletion() {
            if (outer.listener != null) {
                outer.listener.onCompletion(utteranceId);
            }
        }

        /**
         * 合成出错的回调
         */
        @Override
        public final void onError(AIError aiError) {
            if (outer.listener != null) {
                outer.listener.onError(utteranceId, aiError);
            }
        }

        /**
         * 状态的初始化回调
         */
        @Override
        public final void onInit(int state) {
            // onInit and onProgress are forwarded without an utteranceId, unlike the other
            // callbacks.
            if (outer.listener != null) {
                outer.listener.onInit(state);
            }
        }

        /**
         * 合成的进度
         */
        @Override
        public final void onProgress(int currentTime, int totalTime, boolean isRefTextTTSFinished) {//播放进度回调
            if (outer.listener != null) {
                outer.listener.onProgress(currentTime, totalTime, isRefTextTTSFinished);
            }
        }
    }

}
