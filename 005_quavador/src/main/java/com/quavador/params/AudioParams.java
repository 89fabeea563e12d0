package com.quavador.params;

import com.quavador.AISampleRate;
import com.quavador.ProvisionResource;

import org.json.JSONObject;

public final class AudioParams {
    private JSONObject json = new JSONObject();
    private AISampleRate sampleRate;
    private String audioType;

    /**
     * Defaults are mono, 2 bytes per sample, wav and SAMPLE_RATE_16K. They are written to the JSON
     * here, so toString shows them even if no setter is called.
     */
    public AudioParams() {
        int channel = 1;
        int sampleBytes = 2;
        ProvisionResource.putJson(json, "channel", channel);
        setAudioType("wav");
        ProvisionResource.putJson(json, "sampleBytes", sampleBytes);
        setSampleRate(AISampleRate.SAMPLE_RATE_16K);
    }

    public final void setAudioType(String audioType) {
        this.audioType = audioType;
        ProvisionResource.putJson(json, "audioType", audioType);
    }

    public final String getAudioType() {
        return audioType;
    }

    /**
     * Quality is only put into the JSON and not kept in a field, so it has no getter.
     */
    public final void setQuality(int quality) {
        ProvisionResource.putJson(json, "quality", quality);
    }

    public final void setSampleRate(AISampleRate sampleRate) {
        this.sampleRate = sampleRate;
        // sampleRate must not be null, since getValue is called on it.
        ProvisionResource.putJson(json, "sampleRate", sampleRate.getValue());
    }

    public final AISampleRate getSampleRate() {
        return sampleRate;
    }

    public final JSONObject getJson() {
        return json;
    }

    @Override
    public final String toString() {
        return json.toString();
    }
}
