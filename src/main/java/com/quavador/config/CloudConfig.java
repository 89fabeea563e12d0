/*
 * Exposes BaseConfig's params as json and names the core type and resource path through
 * BaseConfig's own setter and getter.
 */
package com.quavador.config;

import org.json.JSONObject;

/**
 * The native resource config that the grammar and synthesis configs extend: its settings, nested
 * under its core type.
 */
public class CloudConfig extends BaseConfig {
    /**
     * Initialised after the BaseConfig constructor, so it refers to the same params object, not a
     * copy.
     */
    protected final JSONObject json = params;

    public final void setCoreType(String coreType) {
        setTypeName(coreType);
    }

    public final String getResDirPath() {
        return getResBinPath();
    }
}
