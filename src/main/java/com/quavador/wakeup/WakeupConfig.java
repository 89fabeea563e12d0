/*
 * Holds wake-up engine settings, defaulting to a 16 kHz sample rate, result mode 1 and the wav
 * cache off. The wrapper configs in this package set useWavCache and wakeupRetMode directly.
 * toJson writes all four settings into the shared JSON before the parent serialises.
 */
package com.quavador.wakeup;

import com.quavador.AISampleRate;
import com.quavador.Provision;

import org.json.JSONObject;

public final class WakeupConfig extends NativeOptions {
    /**
     * Package-private with no setter, so only classes in this package, such as the local and cloud
     * wrappers, change it.
     */
    int useWavCache;
    int wakeupRetMode;
    private AISampleRate sampleRate;
    private String netBinPath;

    public WakeupConfig() {
        this.setCoreType("cn.wakeup");
        this.wakeupRetMode = 1;
        this.useWavCache = 0;
        this.sampleRate = AISampleRate.SAMPLE_RATE_16K;
    }

    public final void setNetBinPath(String netBinPath) {
        this.netBinPath = netBinPath;
    }

    public final void setWakeupRetMode(int wakeupRetMode) {
        this.wakeupRetMode = wakeupRetMode;
    }

    public final void setSampleRate(AISampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public final JSONObject toJson() {
        // Needs a non-null sampleRate, since getValue is called on it here.
        Provision.putValue(super.paramJson, "sampleRate", this.sampleRate.getValue());
        Provision.putValue(super.paramJson, "useWavCache", this.useWavCache);
        Provision.putValue(super.paramJson, "wakeupRetMode", this.wakeupRetMode);
        Provision.putValue(super.paramJson, "netBinPath", this.netBinPath);
        return super.toJson();
    }
}
