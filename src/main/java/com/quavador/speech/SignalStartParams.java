/*
 * Holds one flag for the mic-array engine's start and renders it as JSON.
 */
package com.quavador.speech;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start parameters of the mic-array engine: whether the app feeds the audio itself.
 */
public class SignalStartParams implements Cloneable {
    private boolean useCustomFeed;

    public void setUseCustomFeed(boolean useCustomFeed) {
        this.useCustomFeed = useCustomFeed;
    }

    public boolean isUseCustomFeed() {
        return useCustomFeed;
    }

    @Override
    public SignalStartParams clone() throws CloneNotSupportedException {
        // A field-by-field copy, which is complete here because the only field is a boolean.
        return (SignalStartParams) super.clone();
    }

    @Override
    public String toString() {
        try {
            // The flag is written as a number, for example {"useCustomFeed":1} when true; the
            // catch returns "{}" if JSONObject refuses.
            return new JSONObject().put("useCustomFeed", useCustomFeed ? 1 : 0).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
