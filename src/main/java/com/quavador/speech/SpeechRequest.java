package com.quavador.speech;

import com.quavador.AISampleRate;
import com.quavador.JsonUtils;
import com.quavador.common.AIConstant;
import com.quavador.params.AudioParams;
import com.quavador.params.BaseParams;
import com.quavador.params.DeviceInfo;
import com.quavador.params.UserInfo;

import org.json.JSONObject;

/**
 * 录音识别请求参数
 *
 */
public class SpeechRequest extends BaseParams {

    /**
     * The canonical class name is used as the params name, set in the constructor.
     */
    private static String className = SpeechRequest.class.getCanonicalName();

    private int timeout = 60;

    /**
     * 5 * 1000 = 5000.
     */
    private int interval = 5 * 1000;

    // params
    private DeviceInfo deviceInfo = new DeviceInfo();
    private UserInfo appInfo = new UserInfo();
    private AudioParams audioInfo = new AudioParams();
    private byte[] payload;

    /**
     * Both flags start false. The class enforces no relation between recording and finished.
     */
    private boolean recording = false;

    private boolean finished = false;

    /**
     * 是否开启vad
     */
    private boolean vadEnabled = true;
    /**
     * Whether the engine's VAD events are read as such; the wake-up requests route them to their
     * own handlers instead.
     */
    private boolean cloudEnabled = true;
    /**
     * Where the hybrid engine writes the session's audio as WAV; null writes none.
     */
    private String saveAudioPath;

    public SpeechRequest() {
        // The app id starts as the empty string until setUserId is called again.
        setUserId("");
        setParamsName(className);
    }

    /**
     * This does nothing; className keeps its value.
     */
    public static void resetStatic() {
       
    }

    @Override
    public final String getParamsName() {
        return paramsName;
    }
    
    /**
     * 设置超时处理时间
     * 
     */
    public final void setTimeout(int impl) {
        timeout = impl;
    }


    public final int getTimeout() {
        return timeout;
    }
    
    /**
     * 获取间隔时间
     * 
     * @return
     */
    public final int getInterval() {
        return interval;
    }

    /**
     *
     * 设置间隔时间
     *
     * @param interval 间隔时间
     */
    public final void setNoSpeechTimeOut(int interval) {
        this.interval = interval;
    }


    /**
     * 设置音频编码类型
     */
    public final void setAudioType(String audioType) {
        audioInfo.setAudioType(audioType);
    }


    /**
     * 获取音频编码类型
     */
    public String getAudioType() {
        return audioInfo.getAudioType();
    }


    
    /**
     * 获取音频采样率
     * 
     * @return
     */
    public final AISampleRate getSampleRate() {
        return audioInfo.getSampleRate();
    }

    public void setSampleRate(AISampleRate sampleRate) {
        audioInfo.setSampleRate(sampleRate);
    }

    /**
     * 获取音频采样位数
     * 
     * @return
     */
    public final int getSampleBits() {
        return audioInfo.getBufferSize();
    }
    
    public final void setSampleBits(int sampleBits) {
        audioInfo.setBufferSize(sampleBits);
    }
    
    /**
     * 设置录音音频来源
     */
    public final void setAudioSource(int val) {
        AIConstant.setAudioSourceType(val);
    }

    public final void setDeviceId(String deviceId) {
        deviceInfo.setDeviceId(deviceId);
    }

    public final String getDeviceId() {
        return deviceInfo.getDeviceId();
    }

    public final void setDeviceEnabled(boolean deviceEnabled) {
        deviceInfo.setEnabled(deviceEnabled);
    }

    public final boolean isDeviceEnabled() {
        return deviceInfo.isEnabled();
    }

    public final void setDeviceMuted(boolean deviceMuted) {
        deviceInfo.setMuted(deviceMuted);
    }


    public final void setUserId(String appId) {
        appInfo.setUserId(appId);
    }


    public final void setAppName(String appName) {
        appInfo.setDeviceId(appName);
    }


    public final void setAppExtra(JSONObject extra) {
        appInfo.setDeviceInfo(extra);
    }


    public final String getAppId() {
        return appInfo.getUserId();
    }


    public final byte[] getPayload() {
        return payload;
    }


    /**
     * The array is stored as given, not copied, so later changes by the caller show through
     * getPayload.
     */
    public final void setData(byte[] sData) {
        payload = sData;
    }


    public final void setUseMock(boolean recording) {
        this.recording = recording;
    }

    public final boolean isRecording() {
        return recording;
    }

    public final void setVadEnabled(boolean vadEnabled) {
        this.vadEnabled = vadEnabled;
    }

    public final boolean isVadEnabled() {
        return vadEnabled;
    }

    public final void setVadEnable(boolean vadEnable) {
        setVadEnabled(vadEnable);
    }

    /**
     * Without volume reports the device is muted.
     */
    public final void setVolEnable(boolean volEnable) {
        setDeviceMuted(!volEnable);
    }

    /**
     * Mock audio is paced like speech while VAD is on, and sent at once otherwise.
     */
    public final void setIsSimulateSpeed(boolean isSimulateSpeed) {
        setVadEnabled(isSimulateSpeed);
    }

    /**
     * For a wake-up, the session stops where the wake-up speech ends, as a recording stops on VAD
     * end.
     */
    public final void setStopOnWakeupSuccess(boolean stopOnWakeupSuccess) {
        setVadEnabled(stopOnWakeupSuccess);
    }

    public final void clearSaveAudioPath() {
        ignoreSaveAudioPath();
    }

    public final void setMaxSpeechTimeS(int seconds) {
        setTimeout(seconds);
    }

    public final void setSaveAudioPath(String saveAudioPath) {
        this.saveAudioPath = saveAudioPath;
    }

    public final String getSaveAudioPath() {
        return saveAudioPath;
    }

    /**
     * The names the hybrid and mic-array engines give isFinished, getDeviceId and setAudioType.
     */
    public final boolean isCustomFeed() {
        return isFinished();
    }

    public final String getMode() {
        return getDeviceId();
    }

    public final void setNetworkQuality(String quality) {
        setAudioType(quality);
    }

    /**
     * The names the recognizers and their requests give these members.
     */
    public final void setEngineName(String engineName) {
        setDeviceId(engineName);
    }

    public final void setVolEnabled(boolean volEnabled) {
        setVolEnable(volEnabled);
    }

    public final void setUseRecorder(boolean useRecorder) {
        setEnabled(useRecorder);
    }

    public final void setRecorderName(String recorderName) {
        setDeviceId(recorderName);
    }

    public final String getRecorderName() {
        return getDeviceId();
    }

    public final String getEngineName() {
        return getDeviceId();
    }

    public final String getAppName() {
        return getAppId();
    }

    public final String getUserId() {
        return getAppId();
    }

    public final boolean isVadEnable() {
        return isVadEnabled();
    }

    public final boolean usesAudioSource() {
        return isEnabled();
    }

    public final String getRecordTag() {
        return getSaveAudioPath();
    }

    public final void setAudioFile(String audioType) {
        setAudioType(audioType);
    }

    public final void setNoSpeechTimeout(int timeoutInMs) {
        setNoSpeechTimeOut(timeoutInMs);
    }

    public final void setMaxSpeechTime(int seconds) {
        setTimeout(seconds);
    }

    public final boolean isNoSpeechTimeoutEnabled() {
        return getInterval() > 0;
    }

    public final int getNoSpeechTimeout() {
        return getInterval();
    }

    public final int getMaxSpeechTime() {
        return getTimeout();
    }

    public final boolean isStopRecorderOnVadEnd() {
        return isStopOnVad();
    }

    public final void setCloudEnabled(boolean cloudEnabled) {
        this.cloudEnabled = cloudEnabled;
    }

    public final boolean isCloudEnabled() {
        return cloudEnabled;
    }

    /**
     * With VAD on, the recording stops where the speech ends.
     */
    public final boolean isStopOnVad() {
        return vadEnabled;
    }

    public final int getChannelCount() {
        return audioInfo.toJson().optInt("channel", 1);
    }

    /**
     * The path given for saved audio is not used.
     */
    public final void ignoreSaveAudioPath() {
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setUseCustomFeed(boolean finished) {
        this.finished = finished;
    }

    /**
     * Device fields are merged at the top level, while audio and app are nested. Payload, timeout,
     * interval, the recording and finished flags and vadEnabled are not part of this JSON.
     */
    @Override
    public JSONObject toJson() {
        JSONObject holder = new JSONObject();
        JsonUtils.putAll(holder, deviceInfo.toJson());
        JsonUtils.putSafely(holder, "audio", audioInfo.toJson());
        JsonUtils.putSafely(holder, "app", appInfo.toJson());
        // json is the inherited request body from BaseParams, placed under the "request" key.
        JsonUtils.putSafely(holder, "request", json);
        // What the recognizer's requests also send, and the speech service reads.
        JSONObject extra = new JSONObject();
        JsonUtils.putSafely(extra, "max_speech_time", getMaxSpeechTime());
        JsonUtils.putSafely(extra, "no_speech_timeout", getNoSpeechTimeout());
        JsonUtils.putSafely(extra, "use_recorder", isEnabled());
        JsonUtils.putSafely(extra, "tag", getParamsName());
        JsonUtils.putSafely(holder, "extra", extra);

        return holder;
    }

    @Override
    public String toString() {
        // A new JSON object is built on every call, so the string reflects the current field
        // values. getJson is the hook through which a request adds its own keys.
        return getJson().toString();
    }
}
