/*
 * Holds one engine's parameters and emits them from toJson nested under its type name.
 */
package com.quavador.config;

import android.text.TextUtils;

import com.quavador.ProvisionResource;

import org.json.JSONObject;

public class BaseConfig {
    protected JSONObject params = new JSONObject();
    private String typeName;
    private String resBinPath;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // params is changed in place, so resBinPath stays in it after the first toJson. For
        // example, type cn.gram with path p gives {"cn.gram":{"resBinPath":p}}.
        if (!TextUtils.isEmpty(resBinPath)){
            ProvisionResource.putJson(params, "resBinPath", resBinPath);
        }
        ProvisionResource.putJson(json, typeName, params);
        return json;
    }

    public final void setResBinPath(String resBinPath) {
        this.resBinPath = resBinPath;
    }

    public final String getResBinPath() {
        return resBinPath;
    }

    public final void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
