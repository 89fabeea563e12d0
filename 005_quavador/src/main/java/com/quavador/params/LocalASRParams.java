package com.quavador.params;

import com.quavador.ProvisionResource;
import com.quavador.speech.SpeechRequestConfig;

import org.json.JSONObject;

public final class LocalASRParams extends SpeechRequestConfig {
    private int nbest = 1;

    public LocalASRParams() {
        setEngineName("native");
        setCoreType("cn.asr.rec");
        setTypeName("LocalASRParams");
    }

    /**
     * set nbest
     *
     * @param nbest nbest
     */
    public final void setNbest(int nbest) {
        this.nbest = nbest;
    }

    @Override
    public final JSONObject getJson() {
        StringBuilder env = new StringBuilder();
        // Same rule as the cloud config: only nbest 2..10 is sent. Otherwise env is an empty
        // string rather than absent.
        if (nbest > 1 && nbest <= 10) {
            env.append("nbest=" + nbest + ";");
        }

        ProvisionResource.putJson(json, "env", env.toString());
        return super.getJson();
    }
}
