/*
 * Builds a user-grammar recognition request. The grammar text, the user key and the parent's user
 * id are written into the inherited json object only when getJson runs, just before the parent
 * produces the final result.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.ProvisionResource;
import com.quavador.common.Logger;
import com.quavador.speech.SpeechRequest;

import org.json.JSONObject;

public final class GrammarASRParams extends SpeechRequest {
    private String grammar;
    private String userKey;

    public GrammarASRParams() {
        setCoreType("cn.gram.usr");
        setTypeName("GrammarASRParams");
    }

    public final void setGrammar(String grammar) {
        // A null or empty grammar is logged and ignored, so any earlier value is kept.
        if (TextUtils.isEmpty(grammar)) {
            Logger.d("GrammarASRParams", "Invalid grammar");
            return;
        }

        this.grammar = grammar;
    }

    /**
     * The name the cloud grammar engine gives setGrammar.
     */
    public final void setEbnf(String ebnf) {
        setGrammar(ebnf);
    }

    public final void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    @Override
    public final JSONObject getJson() {
        ProvisionResource.putJson(json, "userkey", userKey);
        ProvisionResource.putJson(json, "userid", getUserId());
        ProvisionResource.putJson(json, "ebnf", grammar);
        return super.getJson();
    }
}
