package com.quavador.params;

import android.text.TextUtils;

import com.quavador.Provision;
import com.quavador.common.Logger;
import com.quavador.speech.SpeechConfig;

import org.json.JSONObject;

public final class CloudDialogParams extends SpeechConfig {
    private String refText;
    private String env;
    private int dlgType;

    public CloudDialogParams() {
        this.setCoreType("cn.dlg.ita");
        this.setDlgType(1);
        this.setParamName("CloudDialogParams");
    }

    /**
     * Only 1 and 3 are accepted. Other values are logged and the previous type (1 by default) is
     * kept.
     */
    public final void setDlgType(int dlgType) {
        if (dlgType == 1 || dlgType == 3) {
            this.dlgType = dlgType;
        } else {
            Logger.error("CloudDialogParams", "Invalid dlgType");
        }
    }

    /**
     * Null or empty text is logged and the previous text is kept. refText starts as null.
     */
    public final void setRefText(String refText) {
        if (TextUtils.isEmpty(refText)) {
            Logger.error("CloudDialogParams", "Invalid refText");
        } else {
            this.refText = refText;
        }
    }

    /**
     * Null city or loc becomes "". Example: ("A", null, 1.5f, 2.0f) gives
     * city="A";loc="";latitude=1.5;longitude=2.0;
     */
    public final void setLocation(String city, String loc, float latitude, float longitude) {
        this.env = "city=\"" + (city == null ? "" : city) + "\";loc=\"" + (loc == null ? "" : loc) + "\";latitude=" + latitude + ";longitude=" + longitude + ";";
    }

    @Override
    public final JSONObject toJson() {
        Provision.putValue(super.paramJson, "dlgType", this.dlgType);
        Provision.putValue(super.paramJson, "refText", this.refText);
        Provision.putValue(super.paramJson, "env", this.env);
        return super.toJson();
    }
}
