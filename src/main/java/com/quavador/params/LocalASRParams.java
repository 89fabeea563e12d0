/*
 * Configures on-device speech recognition with the native recorder. toJson packs nbest, XBNF
 * recognition and confidence into one semicolon-separated env string. hyps and beam skip that step
 * and go straight into the shared JSON when set.
 */
package com.quavador.params;

import com.quavador.Provision;
import com.quavador.speech.SpeechRequest;

import org.json.JSONObject;

public final class LocalASRParams extends SpeechRequest {
    private int nbest = 1;
    private boolean useXbnfRec = false;
    private boolean useConf = true;

    public LocalASRParams() {
        this.setRecorderName("native");
        this.setCoreType("cn.asr.rec");
        this.setParamName("LocalASRParams");
    }

    /**
     * No range check here; toJson simply leaves out values outside 1 to 10.
     */
    public final void setNBest(int nBest) {
        this.nbest = nBest;
    }

    /**
     * Alias that forwards to setNBest.
     */
    public final void setNbest(int nbest) {
        setNBest(nbest);
    }

    public final void setUseXbnfRec(boolean useXbnfRec) {
        this.useXbnfRec = useXbnfRec;
    }

    public final void setUseConf(boolean useConf) {
        this.useConf = useConf;
    }

    /**
     * Written at once, unlike the flags that wait for toJson.
     */
    public final void setHyps(int hyps) {
        Provision.putValue(super.paramJson, "hyps", hyps);
    }

    public final void setBeam(int beam) {
        Provision.putValue(super.paramJson, "beam", beam);
    }

    @Override
    public final JSONObject toJson() {
        JSONObject jsonObject = super.paramJson;
        LocalASRParams localASRParams = this;
        StringBuilder stringBuilder = new StringBuilder();
        // A value outside 1..10, e.g. 0 or 11, drops the nbest entry, leaving only the two flag
        // entries.
        if (localASRParams.nbest > 0 && localASRParams.nbest <= 10) {
            stringBuilder.append("nbest=" + localASRParams.nbest + ";");
        }

        // Booleans become 1 or 0. With defaults, env is "nbest=1;use_xbnf_rec=0;use_conf=1;".
        stringBuilder.append("use_xbnf_rec=" + (localASRParams.useXbnfRec ? 1 : 0) + ";");
        stringBuilder.append("use_conf=" + (localASRParams.useConf ? 1 : 0) + ";");
        Provision.putValue(jsonObject, "env", stringBuilder.toString());
        return super.toJson();
    }
}
