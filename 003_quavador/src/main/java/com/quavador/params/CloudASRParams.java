package com.quavador.params;

import android.text.TextUtils;

import com.quavador.Provision;
import com.quavador.speech.SpeechConfig;

import org.json.JSONObject;

public class CloudASRParams extends SpeechConfig {
    private int vadMode = 0;
    private int nBest = 1;
    private boolean useTxtPost = false;
    private boolean useEmotion = false;
    private boolean useSex = false;
    private String recWordSep = "";
    private String userKey = "";
    private String custom = "";

    /**
     * Uses the recorder named "cloud" with resource "comm". attachAudioUrl is 0.
     */
    public CloudASRParams() {
        this.setUseRecorder(true);
        this.setCoreType("cn.asr.rec");
        this.setRecorderName("cloud");
        this.setAttachAudioUrl(0);
        this.vadMode = 0;
        this.setRes("comm");
        this.setParamName("CloudASRParams");
    }

    public final void setAttachAudioUrl(int enable) {
        Provision.putValue(super.paramJson, "attachAudioUrl", enable);
    }

    public final void setNBest(int nBest) {
        this.nBest = nBest;
    }

    public final void setUseTxtPost(boolean useTxtPost) {
        this.useTxtPost = useTxtPost;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public final void setVadMode(int vadMode) {
        this.vadMode = vadMode;
    }

    public final void setCustom(String custom) {
        this.custom = custom;
    }

    public final void setUseEmotion(boolean useEmotion) {
        this.useEmotion = useEmotion;
    }

    public final void setUseSex(boolean useSex) {
        this.useSex = useSex;
    }

    /**
     * Rebuilds "env" on each call as semicolon-terminated pairs. Example: nBest 3, appName "demo"
     * and vadMode 2 give nbest=3;use_txtpost=0;userid="demo";use_frame_split= 1;use_vad_restart=
     * 1;
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.paramJson;
        CloudASRParams params = this;
        StringBuilder stringBuilder = new StringBuilder();
        // Only values 2 to 10 are sent. The default 1 and out-of-range values leave nbest out.
        if (1 < params.nBest && params.nBest <= 10) {
            stringBuilder.append("nbest=" + params.nBest + ";");
        }

        // Always written, as 0 or 1.
        stringBuilder.append("use_txtpost=" + (params.useTxtPost ? 1 : 0) + ";");
        if (!TextUtils.isEmpty(params.recWordSep)) {
            stringBuilder.append("rec_wrd_sep=" + params.recWordSep + ";");
        }

        // The app name, not a separate user id, is sent as the quoted userid.
        if (!TextUtils.isEmpty(params.getAppName())) {
            stringBuilder.append("userid=\"" + params.getAppName() + "\";");
        }

        if (!TextUtils.isEmpty(params.userKey)) {
            stringBuilder.append("userkey=\"" + params.userKey + "\";");
        }

        if (!TextUtils.isEmpty(params.custom)) {
            stringBuilder.append("custom=\"" + params.custom + "\";");
        }

        // Written only when enabled, so the value sent is always 1.
        if (params.useEmotion) {
            stringBuilder.append("use_emotion=" + (params.useEmotion ? 1 : 0) + ";");
        }

        if (params.useSex) {
            stringBuilder.append("use_sex=" + (params.useSex ? 1 : 0) + ";");
        }

        // Mode 1 splits frames without VAD restart and mode 2 splits frames with restart. 0 and
        // any other value add nothing.
        if (params.vadMode != 0) {
            if (params.vadMode == 1) {
                stringBuilder.append("use_frame_split= 1;");
                stringBuilder.append("use_vad_restart= 0;");
            } else if (params.vadMode == 2) {
                stringBuilder.append("use_frame_split= 1;");
                stringBuilder.append("use_vad_restart= 1;");
            }
        }

        Provision.putValue(jsonObject, "env", stringBuilder.toString());
        return super.toJson();
    }
}
