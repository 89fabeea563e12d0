package com.quavador.params;

import com.quavador.ProvisionResource;
import com.quavador.tts.TtsParams;

import org.json.JSONObject;

public final class CloudTTSParams extends TtsParams {

    private String refText;

    /**
     * Cloud synthesis starts with mp3 audio and the Chinese core type.
     */
    public CloudTTSParams() {
        this.setAudioType("mp3");
        this.setEngineName("cloud");
        this.setCoreType("cn.sent.syn");
        this.setTypeName("CloudTTSParams");
    }

    /**
     * get RefText
     *
     * @return RefText
     */
    @Override
    public final String getRefText() {
        return this.refText;
    }

    /**
     * set RefText
     *
     * @param refText refText
     */
    @Override
    public final void setRefText(String refText) {
        this.refText = refText;
    }

    /**
     * set Language
     *
     * @param language language
     */
    public final void setLanguage(int language) {
        // Only 1 selects the English core. Both 0 and any unknown value fall back to the Chinese
        // core.
        switch (language) {
            case 0:
                this.setCoreType("cn.sent.syn");
                break;
            case 1:
                this.setCoreType("en.syn");
                break;
            default:
                this.setCoreType("cn.sent.syn");
        }
    }

    @Override
    public final String getAudioType() {
        return super.getAudioType();
    }

    @Override
    public final JSONObject getJson() {
        // refText is rewritten on each call, so a later setRefText takes effect.
        ProvisionResource.putJson(this.json, "refText", this.refText);
        return super.getJson();
    }
}
