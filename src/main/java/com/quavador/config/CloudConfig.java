package com.quavador.config;

import org.json.JSONObject;

/**
 * 001's name of a native resource config: its settings, nested under its core type.
 */
public class CloudConfig extends BaseConfig {
    protected final JSONObject json = params;

    public final void setCoreType(String coreType) {
        setTypeName(coreType);
    }

    public final String getResDirPath() {
        return getResBinPath();
    }
}
