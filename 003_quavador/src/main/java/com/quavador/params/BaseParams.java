package com.quavador.params;

import com.quavador.Provision;

import org.json.JSONObject;

/**
 * Shared base for the parameter objects. Subclasses write entries into paramJson, and most
 * override toJson to add the rest just before returning it. The enabled, valid and active flags
 * all start true. active can only be cleared.
 */
public abstract class BaseParams {
    protected JSONObject paramJson;
    private boolean enabled;
    private boolean valid;
    private boolean active;
    protected String paramName;

    public BaseParams() {
        this.paramJson = new JSONObject();
        this.enabled = true;
        this.valid = true;
        this.active = true;

    }

    protected final void setCoreType(String coreType) {
        Provision.putValue(this.paramJson, "coreType", coreType);
    }

    public final void setRes(String res) {
        Provision.putValue(this.paramJson, "res", res);
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isValid() {
        return this.valid;
    }

    public final void setValid(boolean valid) {
        this.valid = valid;
    }

    public final void deactivate() {
        this.active = false;
    }

    public final boolean isActive() {
        return this.active;
    }

    protected final void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamName() {
        return this.paramName;
    }

    public JSONObject toJson() {
        return this.paramJson;
    }

    /**
     * Goes through toJson, so an overriding toJson runs again and rewrites its entries on every
     * call.
     */
    @Override
    public String toString() {
        return this.toJson().toString();
    }
}
