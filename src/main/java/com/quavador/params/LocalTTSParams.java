/*
 * Describes an on-device text-to-speech request using the native engine. The text is one field:
 * speakChunk and setRefText write it, and buildExtraJson and getRefText read it. toJson puts the
 * text and speech rate into the shared JSON before the parent serialises.
 */
package com.quavador.params;

import com.quavador.Provision;
import com.quavador.tts.TtsRequest;

import org.json.JSONObject;

public final class LocalTTSParams extends TtsRequest {
    private String refText;
    private float speechRate;

    public LocalTTSParams() {
        this.setEngineType("native");
        this.setCoreType("cn.sent.syn");
        // Default rate 1.0; setSpeechRate stores any value unchecked.
        this.speechRate = 1.0F;
        this.setParamName("LocalTTSParams");
    }

    public final void setSpeechRate(float speechRate) {
        this.speechRate = speechRate;
    }

    @Override
    public final String getAudioType() {
        // Reports wav whatever audio type the parent holds.
        return "wav";
    }

    @Override
    public final void speakChunk(String refText) {
        this.refText = refText;
    }

    /**
     * The text, under the refText names of the other requests.
     */
    public final String getRefText() {
        return buildExtraJson();
    }

    public final void setRefText(String refText) {
        speakChunk(refText);
    }

    public final void setLanguage(int language) {
        // Only 1 picks "en.syn"; 0 and every other value pick "cn.sent.syn".
        switch(language) {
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
    public final String buildExtraJson() {
        return this.refText;
    }

    @Override
    public final JSONObject toJson() {
        Provision.putValue(super.paramJson, "speechRate", this.speechRate);
        Provision.putValue(super.paramJson, "refText", this.refText);
        return super.toJson();
    }
}
