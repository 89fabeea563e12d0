package com.quavador.vad;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AISampleRate;
import com.quavador.JsonUtil;
import com.quavador.common.Util;

import java.io.File;

import org.json.JSONObject;

/**
 * 内置VAD模块参数配置
 */
public final class VadConfig {

    private int enabled=1;

    private int strip=2;

    private String resourceName = "vad.bin";

    private String resourcePath = "";

    private AISampleRate sampleRate;

    private int pauseTime;

    /**
     * Falls back to "vad.bin" when the name is empty. It then points resourcePath at that file in
     * the resource dir even when the returned copy flag signals failure, replacing any path given
     * via setResourcePath.
     */
    public final  synchronized int prepareResource(Context context){
        int retFlag;
        if (TextUtils.isEmpty(resourceName)) {
            resourceName = "vad.bin";
        }
        retFlag = Util.copyResource(context, resourceName);
        resourcePath = Util.getResourceDir(context) + File.separator
                + resourceName;
        return retFlag;
    }

    public final void setResourcePath(String resPath){
        this.resourcePath = resPath;
    }

    public VadConfig() {
        this("vad.bin", AISampleRate.SAMPLE_RATE_16K);
    }

    private VadConfig(String resourceName, AISampleRate sampleRate) {
        this.resourceName=resourceName;
        this.sampleRate=sampleRate;
    }

    public final void setResourceName(String resourceName) {
        this.resourceName=resourceName;
    }

    public final String getResourceName() {
        return resourceName;
    }

    public final void setSampleRate(AISampleRate sampleRate){
        this.sampleRate=sampleRate;
    }

    public final int getEnabled() {
        return enabled;
    }

    public final void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public final void setPauseTime(int pauseTime){
        this.pauseTime=pauseTime;
    }

    /**
     * Only "strip" and "enable" are always written. res, sampleRate and pauseTime are left out
     * when empty, null or not positive, so a pauseTime of 0 omits the key.
     */
    public final JSONObject toJson(){
        JSONObject object = new JSONObject();
        if (!TextUtils.isEmpty(resourcePath)) {
            JsonUtil.putJson(object, "res", resourcePath);
        }
        if (sampleRate != null) {
            JsonUtil.putJson(object, "sampleRate", sampleRate.getValue());
        }
        if (pauseTime > 0) {
            JsonUtil.putJson(object, "pauseTime", pauseTime);
        }
        JsonUtil.putJson(object, "strip", strip);
        JsonUtil.putJson(object, "enable", enabled);
        return object;
    }

}
