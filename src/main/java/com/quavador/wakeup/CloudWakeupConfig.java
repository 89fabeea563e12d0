/*
 * Combines a wake-up configuration and a recognition engine configuration into one cloud wake-up
 * request. The setters adjust and store both configs. toJson writes the ASR config string under
 * asrCfg and the wake-up sub-object under wakeupCfg, so both setters must run before toJson.
 */
package com.quavador.wakeup;

import com.quavador.AIEngineConfig;
import com.quavador.Provision;

import org.json.JSONObject;

public final class CloudWakeupConfig extends NativeOptions {
    private WakeupConfig wakeupConfig;
    private AIEngineConfig asrConfig;
    private static String wakeupCfgKey = "wakeupCfg";
    private static String asrCfgKey = "asrCfg";

    public final AIEngineConfig getAsrConfig() {
        return this.asrConfig;
    }

    public CloudWakeupConfig() {
        this.setCoreType("cn.wakeup.rec");
    }

    public final void setWakeupConfig(WakeupConfig wakeupConfig) {
        this.wakeupConfig = wakeupConfig;
        // toJson later reads the wake-up settings back from the wakeupCfg entry, which matches
        // this core type.
        wakeupConfig.setCoreType(wakeupCfgKey);
        wakeupConfig.wakeupRetMode = 1;
        // The cloud variant turns the wav cache on, while the local one leaves it off.
        wakeupConfig.useWavCache = 1;
    }

    public final void setAsrConfig(AIEngineConfig asrConfig) {
        AIEngineConfig config;
        (config = new AIEngineConfig(asrConfig.getContext(), asrConfig.toString())).setVadEnabled(false);
        this.asrConfig = config;
    }

    @Override
    public final JSONObject toJson() {
        Provision.putValue(super.paramJson, asrCfgKey, this.asrConfig.toString());
        Provision.putValue(super.paramJson, wakeupCfgKey, this.wakeupConfig.toJson().optJSONObject(wakeupCfgKey).toString());
        return super.toJson();
    }
}
