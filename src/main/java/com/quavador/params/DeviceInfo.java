/*
 * Holds a request's device settings and turns them into a map for the start JSON.
 */
package com.quavador.params;

import java.util.HashMap;
import java.util.Map;

/**
 * Where a request runs ("native" or "cloud") and the device switches sent with it.
 */
public class DeviceInfo {
    /**
     * Defaults: the cloud device, enabled and not muted.
     */
    private String deviceId = "cloud";
    private boolean enabled = true;
    private boolean muted = false;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Merged into the top level of the start JSON.
     */
    public Map<String, Object> toJson() {
        // A new map is built on each call. enabled is not included, and muted becomes 1 or 0.
        Map<String, Object> json = new HashMap<>();
        json.put("deviceId", deviceId);
        json.put("muted", muted ? 1 : 0);
        return json;
    }
}
