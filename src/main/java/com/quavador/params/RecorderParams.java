/*
 * Keeps res in the inherited device id, so setRes and setDeviceId write the same value, and
 * getJson returns the map that toJson builds.
 */
package com.quavador.params;

import java.util.Map;

/**
 * A request's device part as the speech configs name it: res is where the request runs, "native"
 * or "cloud".
 */
public class RecorderParams extends DeviceInfo {
    public void setRes(String res) {
        setDeviceId(res);
    }

    public String getRes() {
        return getDeviceId();
    }

    public Map<String, Object> getJson() {
        return toJson();
    }
}
