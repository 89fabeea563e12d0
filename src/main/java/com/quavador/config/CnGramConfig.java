/*
 * Cloud config preset whose constructor fixes the core type to "cn.gram".
 */
package com.quavador.config;

public final class CnGramConfig extends CloudConfig {
    public CnGramConfig() {
        setCoreType("cn.gram");
    }
}
