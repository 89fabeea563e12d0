/*
 * Describes a request that pairs an EBNF grammar with an output path, using the "cn.gram" core
 * type and the device id "native". The constructor sets the request's enabled flag to false. The
 * path and grammar are held in fields and copied into the inherited json object when getJson runs.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.ProvisionResource;
import com.quavador.common.Logger;
import com.quavador.speech.SpeechRequest;

import org.json.JSONObject;

public final class LocalGrammarParams extends SpeechRequest {
    private String outputPath;
    private String ebnf;

    public LocalGrammarParams() {
        setCoreType("cn.gram");
        setDeviceId("native");
        setTypeName("LocalGrammarParams");
        setEnabled(false);
    }

    public final String getOutputPath() {
        return outputPath;
    }

    /**
     * set OutputPath
     *
     * @param outputPath outputPath
     */
    public final void setOutputPath(String outputPath) {
        // A null or empty path is logged and ignored, so any previously set path stays; setEbnf
        // treats its input the same way.
        if (TextUtils.isEmpty(outputPath)) {
            Logger.d("LocalGrammarParams", "Invalid outputPath");
            return;
        }

        this.outputPath = outputPath;
    }

    /**
     * set ebnf
     *
     * @param ebnf ebnf
     */
    public final void setEbnf(String ebnf) {
        if (TextUtils.isEmpty(ebnf)) {
            Logger.d("LocalGrammarParams", "Invalid ebnf");
            return;
        }

        this.ebnf = ebnf;
    }

    @Override
    public final JSONObject getJson() {
        ProvisionResource.putJson(json, "outputPath", outputPath);
        ProvisionResource.putJson(json, "ebnf", ebnf);
        return super.getJson();
    }
}
