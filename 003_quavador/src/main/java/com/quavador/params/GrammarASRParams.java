package com.quavador.params;

import android.text.TextUtils;

import com.quavador.Provision;
import com.quavador.common.Logger;
import com.quavador.speech.SpeechConfig;

import org.json.JSONObject;

public final class GrammarASRParams extends SpeechConfig {
    private String ebnf;
    private String userKey;

    public GrammarASRParams() {
        this.setCoreType("cn.gram.usr");
        this.setParamName("GrammarASRParams");
    }

    /**
     * A null or empty grammar is logged and the previous one (initially null) is kept.
     */
    public final void setEbnf(String ebnf) {
        if (TextUtils.isEmpty(ebnf)) {
            Logger.error("GrammarASRParams", "Invalid grammar");
        } else {
            this.ebnf = ebnf;
        }

    }

    /**
     * Unlike CloudSVParams, the key is stored without any check.
     */
    public final void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    @Override
    public final JSONObject toJson() {
        Provision.putValue(super.paramJson, "userkey", this.userKey);
        // userid comes from the app name.
        Provision.putValue(super.paramJson, "userid", super.getAppName());
        Provision.putValue(super.paramJson, "ebnf", this.ebnf);
        return super.toJson();
    }
}
