/*
 * Adds a core-type setter that writes ResourceConfig's type name, and keeps paramJson as a second
 * handle on the inherited params object.
 */
package com.quavador.wakeup;

import com.quavador.resource.ResourceConfig;

import org.json.JSONObject;

/**
 * The native resource config of the engine, wake-up and voiceprint configs: its settings, nested
 * under its core type.
 */
public class NativeOptions extends ResourceConfig {
    /**
     * Captured when the instance is made, so it refers to whatever params held then.
     */
    protected final JSONObject paramJson = params;

    public final void setCoreType(String coreType) {
        setTypeName(coreType);
    }
}
