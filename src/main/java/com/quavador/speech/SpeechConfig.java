/*
 * Holds the settings for one speech recognition run and turns them into one JSON object. The
 * constructor creates the recorder, app and audio parameter objects that most setters forward to.
 * buildJson puts the recorder keys at the top level and nests audio, app, the locally built extra
 * block and the inherited request JSON, and toString returns that output.
 */
package com.quavador.speech;

import com.quavador.AISampleRate;
import com.quavador.Provision;
import com.quavador.params.AudioParams;
import com.quavador.params.BaseParams;
import com.quavador.params.RecorderParams;
import com.quavador.params.UserInfo;

import org.json.JSONObject;

/**
 * 识别配置
 * 
 */
public class SpeechConfig extends BaseParams {

    /**
     * Canonical class name, given to setParamName by the constructor.
     */
    private static String TAG = SpeechConfig.class.getCanonicalName();

    /** 最大录音时长，单位为秒，默认值为60秒 */
    private int maxSpeechTime = 60;
    /**
     * Silence timeout in milliseconds, starting at 5000; it is written to the extra block as
     * no_speech_timeout.
     */
    private int noSpeechTimeout = 5000;
    private RecorderParams recorder;
    private UserInfo appInfo;
    private AudioParams audioConfig;

    /**
     * Only stored and returned here; buildJson does not include it.
     */
    private String sessionId;

    /**
     * The helper objects must be created before setAppName runs, because setAppName writes into
     * appInfo.
     */
    public SpeechConfig() {
        recorder = new RecorderParams();
        appInfo = new UserInfo();
        audioConfig = new AudioParams();
        setAppName("");
        setParamName(TAG);
    }

    /**
     * 获取param名称
     */
    @Override
    public final String getParamName() {
        // Returns the inherited paramsName field, the same value buildExtraJson writes as tag.
        return paramsName;
    }

    /**
     * 设置最大录音时长
     * 
     * @param maxSpeechTime
     *            以秒为单位
     */
    public final void setMaxSpeechTime(int maxSpeechTime) {
        // There is no range check here, unlike setNoSpeechTimeout, so zero or negative seconds are
        // stored as given.
        this.maxSpeechTime = maxSpeechTime;
    }

    /**
     * 获取最大录音时长， 默认为60s
     */
    public final int getMaxSpeechTime() {
        return maxSpeechTime;
    }

    /**
     * 获取录音超时时间
     */
    public final int getNoSpeechTimeout() {
        return noSpeechTimeout;
    }

    /**
     * 设置静音超时时间， 单位为ms，仅接受大于0的值
     * 
     * @param noSpeechTimeout
     */
    public final void setNoSpeechTimeout(int noSpeechTimeout) {
        // Non-positive values are ignored without an error: setNoSpeechTimeout(0) keeps the
        // previous value, which starts at 5000.
        if (noSpeechTimeout > 0) {
            this.noSpeechTimeout = noSpeechTimeout;
        }
    }

    /**
     * 设置录音文件名称
     * 
     * @param name
     */
    public final void setAudioName(String name) {
        audioConfig.setAudioType(name);
    }

    /**
     * 获取录音文件名称。
     */
    public String getAudioName() {
        return audioConfig.getAudioType();
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 设置采样率
     * 
     * @param sampleRate
     */
    public final void setSampleRate(AISampleRate sampleRate) {
        audioConfig.setSampleRateValue(sampleRate);
    }

    /**
     * 获取采样率
     */
    public final AISampleRate getSampleRate() {
        return audioConfig.getSampleRate();
    }

    /**
     * 设置Quality
     * 
     * @param quality
     */
    final void setRecordBits(int quality) {
        audioConfig.setQuality(quality);
    }

    /**
     * 设置recorder名称
     * 
     * @param name
     */
    public final void setRecorderName(String name) {
        recorder.setRes(name);
    }

    /**
     * 获取recorder名称
     */
    public final String getRecorderName() {
        return recorder.getRes();
    }

    /**
     * 是否使用默认Recorder
     * 
     * @param bool
     */
    public final void setUseRecorder(boolean bool) {
        recorder.setEnabled(bool);
    }

    /**
     * 获取是否使用默认Recorder
     */
    public final boolean isUseRecorder() {
        return recorder.isEnabled();
    }

    /**
     * vad检测到speech结束时是否结束录音
     * 
     * @param bool
     */
    public final void setAutoStopRecorder(boolean bool) {
        // The choice is stored through the inherited setValid, and buildExtraJson reports
        // isValid() under auto_stop_recoeder.
        setValid(bool);
    }

    /**
     * 设置appName
     * 
     * @param appName
     */
    public final void setAppName(String appName) {
        appInfo.setUserId(appName);
    }

    /**
     * 获取appName
     */
    public final String getAppName() {
        return appInfo.getUserId();
    }

    public static boolean isLegacyMode() {
        return false;
    }

    private JSONObject buildExtraJson() {
        JSONObject json = new JSONObject();
        Provision.putValue(json, "max_speech_time", this.maxSpeechTime);
        Provision.putValue(json, "no_speech_timeout", this.noSpeechTimeout);
        Provision.putValue(json, "use_recorder", this.isUseRecorder());
        Provision.putValue(json, "auto_stop_recoeder", this.isValid());
        Provision.putValue(json, "tag", this.paramsName);
        return json;
    }

    public JSONObject buildJson() {
        JSONObject json = new JSONObject();
        // putAll copies the recorder's keys into the root object instead of nesting them under one
        // key.
        Provision.putAll(json, recorder.getJson());
        Provision.putValue(json, "audio", audioConfig.getJson());
        Provision.putValue(json, "app", appInfo.getUserJson());
        Provision.putValue(json, "extra", buildExtraJson());
        Provision.putValue(json, "request", paramJson);
        return json;
    }

    @Override
    public String toString() {
        // A new JSON object is built on each call, so the text shows the settings at that moment.
        return buildJson().toString();
    }

}
