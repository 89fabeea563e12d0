package com.quavador.params;

import com.quavador.ProvisionResource;

import org.json.JSONObject;

/**
 * Keeps userId both as a field and inside the JSON that getJson and toString expose.
 */
public final class UserInfo {
    private JSONObject json = new JSONObject();
    private String userId;

    public UserInfo() {
    }

    public final void setUserId(String userId) {
        this.userId = userId;
        // Each call overwrites the same "userId" key.
        ProvisionResource.putJson(json, "userId", userId);
    }

    public final String getUserId() {
        return userId;
    }

    public final JSONObject getJson() {
        return json;
    }

    @Override
    public final String toString() {
        return json.toString();
    }
}
