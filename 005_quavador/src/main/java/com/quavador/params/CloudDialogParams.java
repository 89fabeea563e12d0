package com.quavador.params;

import android.text.TextUtils;

import com.quavador.ProvisionResource;
import com.quavador.common.Logger;
import com.quavador.speech.SpeechRequestConfig;

import org.json.JSONObject;

public final class CloudDialogParams extends SpeechRequestConfig {
    private int dialogType;
    private String refText;
    private String env;

    public CloudDialogParams() {
        setCoreType("cn.dlg.ita");
        setDialogType(1);
        setTypeName("CloudDialogParams");
    }

    /**
     * set DialogType
     * @param dialogType dialogType
     */
    public final void setDialogType(int dialogType) {
        // Only types 1 and 3 are accepted. Other values are logged and ignored, keeping the
        // previous type (1 after construction).
        if (dialogType != 1 && dialogType != 3) {
            Logger.d("CloudDialogParams", "Invalid dlgType");
            return;
        }

        this.dialogType = dialogType;
    }

    /**
     * set refText
     * @param refText refText
     */
    public final void setRefText(String refText) {
        // A null or empty refText is ignored and the previous one is kept.
        if (TextUtils.isEmpty(refText)) {
            Logger.d("CloudDialogParams", "Invalid refText");
            return;
        }

        this.refText = refText;
    }

    /**
     * set Location
     * @param city city
     * @param loc loc
     * @param latitude latitude
     * @param longitude longitude
     */
    public final void setLocation(String city, String loc, float latitude, float longitude) {
        // A null city or loc becomes an empty quoted string. For example, "X", null, 1.5, 2.0
        // gives city="X";loc="";latitude=1.5;longitude=2.0;
        this.env = "city=\"" + (city == null ? "" : city) + "\";" + "loc=\"" + (loc == null ? "" : loc) + "\";"
                + "latitude=" + latitude + ";" + "longitude=" + longitude + ";";
    }

    @Override
    public final JSONObject getJson() {
        // Written at getJson time, so the JSON always reflects the latest setter calls.
        ProvisionResource.putJson(json, "dlgType", dialogType);
        ProvisionResource.putJson(json, "refText", refText);
        ProvisionResource.putJson(json, "env", env);
        return super.getJson();
    }
}
