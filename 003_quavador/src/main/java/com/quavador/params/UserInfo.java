package com.quavador.params;

import com.quavador.Provision;

import org.json.JSONObject;

public final class UserInfo {
    private JSONObject userJson;
    private String userId;

    public UserInfo() {
        this.userJson = new JSONObject();
    }

    /**
     * Keeps the field and the JSON key in step.
     */
    public final void setUserId(String userId) {
        this.userId = userId;
        Provision.putValue(this.userJson, "userId", userId);
    }

    public final String getUserId() {
        return this.userId;
    }

    /**
     * Returns the live object, so any change the caller makes shows up in toString.
     */
    public final JSONObject getUserJson() {
        return this.userJson;
    }

    @Override
    public final String toString() {
        return this.userJson.toString();
    }
}
