/*
 * Holds the voice-activity-detection settings and builds a JSON object from them. prepare() copies
 * the resource named by resourceName into the resource directory and records its full path, which
 * toJson sends as "res". Until prepare() or setResourcePath() runs, no "res" key is written.
 * Several members are second names that simply call the others.
 */
package com.quavador.vad;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AISampleRate;
import com.quavador.JsonUtils;
import com.quavador.common.Util;

import java.io.File;

import org.json.JSONObject;

/**
 * @ Description: vad config
 */
public final class VadConfig {

    private String resourceName = "vad.bin";
    private String resourcePath = "";
    /**
     * Sent as "enable" on every toJson call; it is 1 unless changed.
     */
    private int enabled = 1;
    /**
     * Zero by default, which leaves "pauseTime" out of the JSON. It is set through setPauseTime or
     * setMode.
     */
    private int pauseTime;
    private AISampleRate sampleRate;
	/**
	 * Sent as "strip" on every toJson call, and no setter changes it.
	 */
	private int strip = 2;

	/**
	 * 将vad资源文件拷贝到资源目录
	 *
	 * @param context
	 * @return Util.copyResource 的返回值
	 */
	public final synchronized int prepare(Context context) {
		if (TextUtils.isEmpty(resourceName)) {
			resourceName = "vad.bin";
		}
		int status = Util.copyResource(context, resourceName);
		String resourceDir = Util.getResourceDir(context);
		resourcePath = resourceDir + File.separator + resourceName;
		return status;

	}

	public final int prepareResource(Context context) {
		return prepare(context);
	}

	public final void setResourcePath(String resPath) {
		this.resourcePath = resPath;
	}

	public VadConfig() {
		this("vad.bin", AISampleRate.SAMPLE_RATE_16K);
	}

	private VadConfig(String resName, AISampleRate sampleRate) {
		this.resourceName = resName;
		this.sampleRate = sampleRate;
	}

	/**
	 * 设置资源文件名字
	 *
	 * @param resName
	 *            资源文件名字
	 */
	public final void setResourceName(String resName) {
		this.resourceName = resName;
	}

	/**
	 *
	 * @return 资源文件名字
	 */
	public final String getResourceName() {
		return resourceName;
	}

	/**
	 * 设置音频采样率
	 * 默认是16000
	 *
	 * @param smpRate
	 */
	public final void setSampleRate(AISampleRate smpRate) {
		this.sampleRate = smpRate;
	}

	public final int getEnabled() {
		return enabled;
	}

	/**
	 * 设置是否启用vad
	 * @param enable
	 */
	public final void setEnabled(int enable) {
		this.enabled = enable;
	}

	/**
	 * The names EngineOptions gives these settings: the resource, the switch and the pause.
	 */
	public final String getResourcePath() {
		return getResourceName();
	}

	public final void setParam(String resName) {
		setResourceName(resName);
	}

	public final int getEnable() {
		return getEnabled();
	}

	public final void setEnable(int enable) {
		setEnabled(enable);
	}

	public final void setMode(int time) {
		setPauseTime(time);
	}

	/**
	 * 设置停顿时长
	 * @param time
	 */
	public final void setPauseTime(int time) {
		this.pauseTime = time;
	}

	/**
	 * A fresh object on each call. sampleRate is written as its getValue(), 16K unless changed,
	 * and a null sampleRate leaves the key out.
	 */
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();

		if (!TextUtils.isEmpty(resourcePath)) {
			JsonUtils.putSafely(json, "res", resourcePath);
		}
		if (sampleRate != null) {
			JsonUtils.putSafely(json, "sampleRate", sampleRate.getValue());
		}

		if (pauseTime > 0) {
			JsonUtils.putSafely(json, "pauseTime", pauseTime);
		}

		JsonUtils.putSafely(json, "strip", strip);

		JsonUtils.putSafely(json, "enable", enabled);
		return json;
	}

}
