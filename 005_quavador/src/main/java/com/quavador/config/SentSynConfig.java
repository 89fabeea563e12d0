package com.quavador.config;

import com.quavador.ProvisionResource;

import org.json.JSONObject;

public final class SentSynConfig extends BaseConfig {

    public SentSynConfig() {
        setTypeName("cn.sent.syn");
    }

    @Override
    public final JSONObject toJson() {
        // The same path is also sent as resDirPath before the base class adds resBinPath.
        ProvisionResource.putJson(params, "resDirPath", getResBinPath());
        return super.toJson();
    }

}
