/*
 * Combines wake-up and recognition engine settings into one local wake-up request, turning each
 * into JSON at the moment it is set. toJson then writes the recognition JSON as a string under
 * asrCfg and the wake-up sub-object under wakeupCfg. Both setters must run first.
 */
package com.quavador.wakeup;

import com.quavador.AIEngineConfig;
import com.quavador.Provision;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalWakeupConfig extends NativeOptions {
    private JSONObject wakeupJson;
    private JSONObject asrJson;
    private static String wakeupCfgKey = "wakeupCfg";
    private static String asrCfgKey = "asrCfg";

    public LocalWakeupConfig() {
        this.setCoreType("cn.wakeup.rec");
    }

    public final void setWakeupConfig(WakeupConfig wakeupConfig) {
        wakeupConfig.setCoreType(wakeupCfgKey);
        wakeupConfig.wakeupRetMode = 1;
        // The wav cache stays off for local wake-up.
        wakeupConfig.useWavCache = 0;
        // Converted here, unlike the cloud variant, which keeps the object and converts it inside
        // toJson.
        this.wakeupJson = wakeupConfig.toJson();
    }

    public final void setAsrConfig(AIEngineConfig asrConfig) {
        AIEngineConfig config;
        (config = new AIEngineConfig(asrConfig.getContext(), asrConfig.toString())).setVadEnabled(false);
        // The copy has VAD off and is built from the caller's string, so the caller's object is
        // not modified here.
        this.asrJson = config.toJson();
    }

    @Override
    public final JSONObject toJson() {
        try {
            Provision.putValue(super.paramJson, asrCfgKey, this.asrJson.toString());
            // getJSONObject throws if wakeupCfg is missing. The error is only printed, and the
            // parent JSON is still returned.
            Provision.putValue(super.paramJson, wakeupCfgKey, this.wakeupJson.getJSONObject(wakeupCfgKey).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.toJson();
    }
}
