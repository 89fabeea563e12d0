package com.quavador.wakeup;

import com.quavador.resource.ResourceConfig;

import org.json.JSONObject;

/**
 * 003's name of a native resource config: its settings, nested under its core type.
 */
public class NativeOptions extends ResourceConfig {
    protected final JSONObject paramJson = params;

    public final void setCoreType(String coreType) {
        setTypeName(coreType);
    }
}
