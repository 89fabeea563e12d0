/*
 * Describes a cloud speech recognition request. The constructor fixes core type, engine name and
 * resource, and turns VAD on; setters only store options in fields. getJson folds those fields
 * into one semicolon-separated "env" string, puts it in the inherited json object, and then
 * returns the parent's result. Options therefore reach the request only when getJson is called.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.ProvisionResource;
import com.quavador.speech.SpeechRequest;

import org.json.JSONObject;

public class CloudASRParams extends SpeechRequest {
    private int nbest = 1;
    private boolean useTxtPost = false;
    private boolean useEmotion = false;
    private boolean useSex = false;
    private String wordSeparator = "";
    private String userKey = "";
    private String custom = "";
    private int vadMode = 0;

    public CloudASRParams() {
        setVadEnable(true);
        setCoreType("cn.asr.rec");
        setEngineName("cloud");
        setAttachAudioUrl(0);
        vadMode = 0;
        setRes("comm");
        setTypeName("CloudASRParams");
    }

    public final void setAttachAudioUrl(int attachAudioUrl) {
        ProvisionResource.putJson(json, "attachAudioUrl", attachAudioUrl);
    }

    public final void setNbest(int nbest) {
        this.nbest = nbest;
    }

    public final void setNBest(int nBest) {
        setNbest(nBest);
    }

    public final void setUseTxtPost(boolean userTxtPost) {
        this.useTxtPost = userTxtPost;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public final void setVadMode(int mode) {
        vadMode = mode;
    }

    public final int getVadMode() {
        return vadMode;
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

    @Override
    public final JSONObject getJson() {
        StringBuilder env = new StringBuilder();
        // An nbest of 1 (the default) or any value outside 2..10 is left out; for example, nbest=3
        // adds "nbest=3;".
        if (nbest > 1 && nbest <= 10) {
            env.append("nbest=" + nbest + ";");
        }

        // This entry is always written, so a default request has the env "use_txtpost=0;".
        env.append("use_txtpost=" + (useTxtPost ? 1 : 0) + ";");
        if (!TextUtils.isEmpty(wordSeparator)) {
            env.append("rec_wrd_sep=" + wordSeparator + ";");
        }

        if (!TextUtils.isEmpty(getUserId())) {
            // The userid, userkey and custom values are wrapped in double quotes; null or empty
            // values add nothing.
            env.append("userid=\"" + getUserId() + "\";");
        }

        if (!TextUtils.isEmpty(userKey)) {
            env.append("userkey=\"" + userKey + "\";");
        }

        if (!TextUtils.isEmpty(custom)) {
            env.append("custom=\"" + custom + "\";");
        }

        if (useEmotion) {
            env.append("use_emotion=" + (useEmotion ? 1 : 0) + ";");
        }

        if (useSex) {
            env.append("use_sex=" + (useSex ? 1 : 0) + ";");
        }

        // Mode 1 splits frames without VAD restart and mode 2 splits with restart; 0 and any other
        // value add no entries.
        if (vadMode != 0) {
            if (vadMode == 1) {
                env.append("use_frame_split= 1;");
                env.append("use_vad_restart= 0;");
            } else if (vadMode == 2) {
                env.append("use_frame_split= 1;");
                env.append("use_vad_restart= 1;");
            }
        }

        // The string is rebuilt from the current fields on each call.
        ProvisionResource.putJson(json, "env", env.toString());
        return super.getJson();
    }
}
