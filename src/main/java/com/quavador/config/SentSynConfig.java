/*
 * Cloud config for core type "cn.sent.syn" that adds a resource directory and an optional
 * dictionary path to its serialized JSON.
 */
package com.quavador.config;

import android.text.TextUtils;

import com.quavador.JsonUtil;

import org.json.JSONObject;

public final class SentSynConfig extends CloudConfig {
    private String dictPath;

    public final void setDictPath(String path) {
        this.dictPath = path;
    }

    public SentSynConfig() {
        setCoreType("cn.sent.syn");
    }

    @Override
    public final JSONObject toJson() {
        // These keys are written before super.toJson() runs; dictPath is skipped when it is empty.
        JsonUtil.putJson(json, "resDirPath", getResDirPath());
        if (!TextUtils.isEmpty(dictPath)) {
            JsonUtil.putJson(json, "dictPath", dictPath);
        }
        return super.toJson();
    }
}
