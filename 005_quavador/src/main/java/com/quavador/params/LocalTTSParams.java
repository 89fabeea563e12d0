package com.quavador.params;

import com.quavador.ProvisionResource;
import com.quavador.tts.TtsParams;

import org.json.JSONObject;

public final class LocalTTSParams extends TtsParams {
    private float speechRate;
    private String refText;

    /**
     * speechRate starts at 1.0 and reaches the JSON only when getJson runs.
     */
    public LocalTTSParams() {
        this.setEngineName("native");
        this.setCoreType("cn.sent.syn");
        this.speechRate = 1.0F;
        this.setTypeName("LocalTTSParams");
    }

    /**
     * set SpeechRate
     *
     * @param speechRate speechRate
     */
    public final void setSpeechRate(float speechRate) {
        this.speechRate = speechRate;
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
        // Always reports wav, whatever audio type was set elsewhere.
        return "wav";
    }

    @Override
    public final JSONObject getJson() {
        // speechRate and refText are rewritten on every call, so later setter calls show up.
        ProvisionResource.putJson(this.json, "speechRate", this.speechRate);
        ProvisionResource.putJson(this.json, "refText", this.refText);
        return super.getJson();
    }
}
