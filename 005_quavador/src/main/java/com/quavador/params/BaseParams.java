package com.quavador.params;

import com.quavador.ProvisionResource;

import org.json.JSONObject;

/**
 * Base for request configs. Subclasses put keys into the protected json and may override getJson
 * to add computed keys before returning it.
 */
public abstract class BaseParams {
    private boolean enabled = true;
    protected JSONObject json = new JSONObject();
    protected String typeName;

    public BaseParams() {
    }

    protected final void setCoreType(String coreType) {
        ProvisionResource.putJson(json, "coreType", coreType);
    }

    public final void setRes(String res) {
        ProvisionResource.putJson(json, "res", res);
    }

    public final void setEnabled(boolean enabled) {
        // Only held here; enabled is never written into the JSON.
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    protected final void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public String toString() {
        // Goes through getJson, so subclass overrides add their computed keys first.
        return getJson().toString();
    }
}
