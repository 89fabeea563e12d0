/*
 * Holds cloud speaker-verification settings on top of the cloud recognition request. The setters
 * range-check mode, threshold and key; on bad input they log and keep the previous value. toJson
 * copies the fields into the shared parameter JSON before the parent serialises it.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.Provision;
import com.quavador.common.Logger;

import org.json.JSONObject;

public final class CloudSVParams extends CloudASRParams {
    /**
     * Accepted range is 0 to 2 inclusive; the default is 1.
     */
    private int svMode = 1;
    private float threshold = 1.0F;
    private String userKey;

    public CloudSVParams() {
        this.setCoreType("sv.cloud");
        this.setParamName("CloudSVParams");
    }

    public final void setSvMode(int svMode) {
        // Out-of-range values, e.g. 3 or -1, leave the current mode unchanged and only log an
        // error.
        if (svMode <= 2 && svMode >= 0) {
            this.svMode = svMode;
        } else {
            Logger.error("CloudSVParams", "Invalid svMode");
        }
    }

    @Override
    public final void setUserKey(String userKey) {
        if (TextUtils.isEmpty(userKey)) {
            Logger.error("CloudSVParams", "Invalid userKey");
        } else {
            this.userKey = userKey;
        }
    }

    public final void setThreshold(float threshold) {
        // Accepts 0.0 to 2.0 inclusive. Because the tests are written as negated comparisons, NaN
        // passes both and is stored.
        if (!(threshold > 2.0F) && !(threshold < 0.0F)) {
            this.threshold = threshold;
        } else {
            Logger.warn("CloudSVParams", "Invalid threshold");
        }
    }

    @Override
    public final JSONObject toJson() {
        Provision.putValue(super.paramJson, "svMode", this.svMode);
        // The userid sent is the parent's application name, not a separate user field.
        Provision.putValue(super.paramJson, "userid", super.getAppName());
        Provision.putValue(super.paramJson, "userkey", this.userKey);
        Provision.putValue(super.paramJson, "threshold", this.threshold);
        return super.toJson();
    }
}
