package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.Util;

import java.io.File;

import org.json.JSONObject;

public final class VadConfig {
    private String resName = "vad.0.9";
    private String resPath = "";
    private int speechLowSeek = 60;
    private AISampleRate sampleRate;
    private int enable = 1;

    /**
     * Copies the VAD resource and records its path. The path is set even if the copy fails, so
     * check the result.
     */
    public final synchronized boolean prepare(Context context) {
        if (TextUtils.isEmpty(resName)) {
            resName = "vad.0.9";
        }
        boolean result = Util.copyResource(context, resName);
        resPath = Util.getResourceDir(context) + File.separator + resName;
        return result;
    }

    /**
     * Default resource name at 16 kHz.
     */
    VadConfig() {
        this("vad.0.9", AISampleRate.SAMPLE_RATE_16K);
    }

    private VadConfig(String resName, AISampleRate sampleRate) {
        this.resName = resName;
        this.sampleRate = sampleRate;
    }

    final String getResName() {
        return resName;
    }

    public final int getEnable() {
        return enable;
    }

    /**
     * 设置是否开启VAD检测,默认开启
     * @param enable
     */
    public final void setEnable(int enable) {
        this.enable = enable;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        // The res key appears only after prepare has set resPath.
        if (!TextUtils.isEmpty(resPath)) {
            ProvisionResource.putJson(json, "res", resPath);
        }
        if (sampleRate != null) {
            ProvisionResource.putJson(json, "sampleRate", sampleRate.getValue());
        }
        // A zero or negative speechLowSeek leaves the key out.
        if (speechLowSeek > 0) {
            ProvisionResource.putJson(json, "speechLowSeek", speechLowSeek);
        }
        // strip is always sent as 0 and enable is always sent, unlike the optional keys above.
        ProvisionResource.putJson(json, "strip", 0);
        ProvisionResource.putJson(json, "enable", enable);
        return json;
    }

}
