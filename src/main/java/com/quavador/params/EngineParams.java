/*
 * Renames DeviceInfo's fields in the recognizer's terms: the engine name is the device id, and
 * volume reporting is the inverse of muted.
 */
package com.quavador.params;

import java.util.Map;

/**
 * A request's device part as the recognizer's params name it: the engine name is where the
 * request runs, "native" or "cloud"; the volume reports follow the mute switch.
 */
public class EngineParams extends DeviceInfo {
    private boolean vadEnable = true;

    public void setEngineName(String engineName) {
        setDeviceId(engineName);
    }

    public String getEngineName() {
        return getDeviceId();
    }

    public void setVadEnable(boolean vadEnable) {
        this.vadEnable = vadEnable;
    }

    public boolean isVadEnable() {
        return vadEnable;
    }

    public void setVolEnable(boolean volEnable) {
        // setVolEnable(false) sets muted, so getJson then holds "muted": 1.
        setMuted(!volEnable);
    }

    /**
     * vadEnable is kept only in this object, and getJson returns DeviceInfo's map without it.
     */
    public Map<String, Object> getJson() {
        return toJson();
    }
}
