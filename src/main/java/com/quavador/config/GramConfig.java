/*
 * Config with only BaseConfig's settings, emitted under the key cn.gram.
 */
package com.quavador.config;

public final class GramConfig extends BaseConfig {

    public GramConfig() {
        setTypeName("cn.gram");
    }

}
