/*
 * Collects the settings for one engine request and serializes them to JSON. Most setters delegate
 * to one of four config objects: core, app, audio and auth. toJson places the core keys at the
 * root and nests audio (only when includeAudio is true), auth, app and the inherited cmnConfig
 * under their own keys. Session id, timeouts, audio data and the record/VAD/cloud flags live here
 * only and never appear in toJson output.
 */
package com.quavador.speech;

import com.quavador.AISampleRate;
import com.quavador.JsonUtil;
import com.quavador.config.AppConfig;
import com.quavador.config.AudioConfig;
import com.quavador.config.AuthConfig;
import com.quavador.config.BaseParams;
import com.quavador.config.CoreConfig;

import org.json.JSONObject;

/**
 * 语音识别参数类
 * 
 */
public class EngineParams extends BaseParams {

	private CoreConfig coreConfig;
	private AppConfig appConfig;
	private AudioConfig audioConfig;
	private AuthConfig authConfig;
	/**
	 * Used as the default tag that the constructor assigns.
	 */
	private static String className = EngineParams.class.getCanonicalName();
	/**
	 * setAudioData stores the caller's array reference as given.
	 */
	private byte[] audioData;
	/**
	 * 超时时间，默认60.
	 */
	private int timeoutSeconds = 60;
	/**
	 * 超时时间,默认5000.
	 */
	private int timeoutMillis = 5 * 1000;

	private String sessionId;
    private boolean recordEnabled = false;
    /**
     * vadEnabled and useCloud are only stored and read back; toJson does not include them.
     */
    private boolean vadEnabled = false;
    private boolean useCloud = true;
    /**
     * When false, toJson omits the "audio" section entirely.
     */
    private boolean includeAudio = true;

	public EngineParams() {
		this.coreConfig = new CoreConfig();
		this.appConfig = new AppConfig();
		this.audioConfig = new AudioConfig();
		this.authConfig = new AuthConfig();

		// App id starts as an empty string until setAppId or mergeAppInfo changes it.
		setAppId("");
		setTag(className);
	}

	@Override
	public final String getTag() {
		// Returns the inherited tag, which the constructor sets to the canonical class name.
		return tag;
	}

	public final void setTimeoutSeconds(int timeout) {
		this.timeoutSeconds = timeout;
	}

	public final int getTimeoutSeconds() {
		return this.timeoutSeconds;
	}

	public final int getTimeoutMillis() {
		return this.timeoutMillis;
	}

	public final void setTimeoutMillis(int timeout) {
		this.timeoutMillis = timeout;
	}

	public final void setAudioPath(String audioPath) {
		audioConfig.setAudioPath(audioPath);
	}

	public String getAudioPath() {
		return audioConfig.getAudioPath();
	}

	public final String getSessionId() {
		return sessionId;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSampleRate(AISampleRate sampleRate) {
		audioConfig.setSampleRate(sampleRate);
	}

	public final AISampleRate getSampleRate() {
		return audioConfig.getSampleRate();
	}

	public final void setAudioBufferSize(int bufferSize) {
		audioConfig.setBufferSize(bufferSize);
	}

	public final void setAudioFormat(String audioFormat) {
		audioConfig.setAudioFormat(audioFormat);
	}

	public final int getAudioBufferSize() {
		return audioConfig.getBufferSize();
	}

	public final void setAudioChannels(int audioChannels) {
		audioConfig.setChannels(audioChannels);
	}

	public final void setCorePath(String corePath) {
		coreConfig.setPath(corePath);
	}

	public final String getCorePath() {
		return coreConfig.getPath();
	}

	public final void setCoreFlag(boolean coreFlag) {
		coreConfig.setFlag(coreFlag);
	}

	public final boolean isCoreFlag() {
		return coreConfig.isFlag();
	}

	public final void setCoreDebug(boolean isCoreDebug) {
		coreConfig.setDebug(isCoreDebug);
	}

	public final void setAppId(String appId) {
		appConfig.setAppId(appId);
	}

	public final void setDeviceId(String deviceId) {
		// Written to both app and auth configs so the "app" and "auth" JSON sections both carry
		// the device id.
		appConfig.setDeviceId(deviceId);
		authConfig.setDeviceId(deviceId);
	}

	public final void mergeAppInfo(JSONObject appInfo) {
		this.appConfig.merge(appInfo);
	}

	public final String getAppId() {
		return appConfig.getAppId();
	}

	public final byte[] getAudioData() {
		return audioData;
	}

	public final void setAudioData(byte[] audioData) {
		this.audioData = audioData;
	}

	public final void setRecordEnabled(boolean enabled) {
		this.recordEnabled = enabled;
	}

	public final boolean isRecordEnabled() {
		return this.recordEnabled;
	}

	public final void setUseCloud(boolean useCloud) {
		this.useCloud = useCloud;
	}

	public final boolean isUseCloud() {
		return this.useCloud;
	}

	public final boolean isVadEnabled() {
		return vadEnabled;
	}

	public final void setVadEnabled(boolean vadEnabled) {
		this.vadEnabled = vadEnabled;
	}

	public final void setIncludeAudio(boolean includeAudio) {
		this.includeAudio = includeAudio;
	}

	/**
	 * Package-private; the token is emitted inside the "auth" section.
	 */
	final void setAuthToken(String token) {
		this.authConfig.setToken(token);
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		// Core settings are merged onto the root object instead of being nested under a key.
		JsonUtil.merge(json, this.coreConfig.toJson());
		if (this.includeAudio)
			JsonUtil.put(json, "audio", this.audioConfig.toJson());
		JsonUtil.put(json, "auth", this.authConfig.toJson());
		JsonUtil.put(json, "app", this.appConfig.toJson());
		// cmnConfig comes from BaseParams and is emitted under "request".
		JsonUtil.put(json, "request", this.cmnConfig);

		return json;
	}

	@Override
	public String toString() {
		// Rebuilds the whole JSON on every call.
		return toJson().toString();
	}
	
}
