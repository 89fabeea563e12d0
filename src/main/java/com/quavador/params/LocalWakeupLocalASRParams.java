/*
 * Builds a local wake-up request that carries a local recognition request. The constructor
 * switches off the recorder and the speech-time limit. toJson nests a new LocalASRParams, also
 * without a recorder, as a string under asrParam.
 */
package com.quavador.params;

import com.quavador.Provision;
import com.quavador.speech.SpeechRequest;

import org.json.JSONObject;

public final class LocalWakeupLocalASRParams extends SpeechRequest {
    public LocalWakeupLocalASRParams() {
        this.setRecorderName("native");
        this.setCoreType("cn.wakeup.rec");
        this.setUseRecorder(false);
        super.setMaxSpeechTime(0);
        this.setParamName("LocalWakeupLocalASRParams");
    }

    @Override
    public final JSONObject toJson() {
        // A new LocalASRParams is made on every call, so its nbest and flags are always their
        // defaults.
        LocalASRParams asrParams;
        (asrParams = new LocalASRParams()).setUseRecorder(false);
        Provision.putValue(super.paramJson, "asrParam", asrParams.toString());
        return super.toJson();
    }
}
