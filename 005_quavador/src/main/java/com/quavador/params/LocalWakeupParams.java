package com.quavador.params;

import com.quavador.speech.SpeechRequestConfig;

/**
 * Wakeup config for the native engine. It adds no keys beyond those set in the constructor.
 */
public final class LocalWakeupParams extends SpeechRequestConfig {
    public LocalWakeupParams() {
        setEngineName("native");
        setCoreType("cn.wakeup");
        setVadEnable(false);
        super.setMaxSpeechTime(0);
        setTypeName("LocalWakeupParams");
    }
}
