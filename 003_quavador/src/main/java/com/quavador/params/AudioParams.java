package com.quavador.params;

import com.quavador.AISampleRate;
import com.quavador.Provision;

import org.json.JSONObject;

public final class AudioParams {
    private JSONObject paramJson;
    private String audioType;
    private AISampleRate sampleRate;

    /**
     * Defaults are mono, wav, 2 bytes per sample and 16K. Each setter updates its field and its
     * JSON key together.
     */
    public AudioParams() {
        this.paramJson = new JSONObject();
        Provision.putValue(this.paramJson, "channel", 1);
        this.setAudioType("wav");
        Provision.putValue(this.paramJson, "sampleBytes", 2);
        this.setSampleRateValue(AISampleRate.SAMPLE_RATE_16K);
    }

    public final void setAudioType(String audioType) {
        this.audioType = audioType;
        Provision.putValue(this.paramJson, "audioType", audioType);
    }

    public final String getAudioType() {
        return this.audioType;
    }

    /**
     * Quality exists only in the JSON and has no field or getter.
     */
    public final void setQuality(int quality) {
        Provision.putValue(this.paramJson, "quality", quality);
    }

    public final void setSampleRateValue(AISampleRate sampleRate) {
        this.sampleRate = sampleRate;
        Provision.putValue(this.paramJson, "sampleRate", sampleRate.getValue());
    }

    public final AISampleRate getSampleRate() {
        return this.sampleRate;
    }

    /**
     * Returns the live object, not a copy.
     */
    public final JSONObject getJson() {
        return this.paramJson;
    }

    @Override
    public final String toString() {
        return this.paramJson.toString();
    }
}
