/*
 * Wakeup settings are kept in fields and copied into params only when toJson runs, then nested
 * under cn.wakeup by BaseConfig. The defaults are SAMPLE_RATE_16K, stopOnWakeup true and
 * wakeupRetMode 1.
 */
package com.quavador.config;

import com.quavador.AISampleRate;
import com.quavador.ProvisionResource;

import org.json.JSONObject;

public final class WakeupConfig extends BaseConfig {
    private String netBinPath;
    private AISampleRate sampleRate;
    private boolean stopOnWakeup = true;
    private int wakeupRetMode = 1;

    public WakeupConfig() {
        setTypeName("cn.wakeup");
        this.wakeupRetMode = 1;
        this.sampleRate = AISampleRate.SAMPLE_RATE_16K;
        this.stopOnWakeup = true;
    }

    public final void setNetBinPath(String netBinPath) {
        this.netBinPath = netBinPath;
    }

    public final boolean getStopOnWakeup() {
        return stopOnWakeup;
    }

    /**
     * 设置当成功唤醒后 是否自动停止录音。默认停止
     * @param stopOnWakeup true: 唤醒后停止录音, false： 不停止录音
     */
    public final void setStopOnWakeup(boolean stopOnWakeup) {
        this.stopOnWakeup = stopOnWakeup;
    }

    /**
     * 设置唤醒返回模式
     * @param wakeupRetMode 唤醒返回模式
     */
    public final void setWakeupRetMode(int wakeupRetMode) {
        this.wakeupRetMode = wakeupRetMode;
    }

    public final void setSampleRate(AISampleRate aiSampleRate) {
        this.sampleRate = aiSampleRate;
    }

    @Override
    public final JSONObject toJson() {
        ProvisionResource.putJson(params, "stopOnWakeup", stopOnWakeup);
        // sampleRate must be non-null here because getValue is called on it, so after
        // setSampleRate(null) toJson throws.
        ProvisionResource.putJson(params, "sampleRate", sampleRate.getValue());
        // useWavCache is always written as 0; no setter changes it.
        ProvisionResource.putJson(params, "useWavCache", 0);
        ProvisionResource.putJson(params, "wakeupRetMode", wakeupRetMode);
        // A null netBinPath leaves the key out, because JSONObject.put with a null value removes
        // the mapping.
        ProvisionResource.putJson(params, "netBinPath", netBinPath);
        return super.toJson();
    }

    public final int getWakeupRetMode() {
        return wakeupRetMode;
    }

}
