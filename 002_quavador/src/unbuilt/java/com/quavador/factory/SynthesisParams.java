/*
 * Holds the settings for one synthesis request: a speed that defaults to 3, and text that
 * SpeechSynthesizer overwrites per segment.
 */
package com.quavador.factory;

import com.quavador.speech.EngineParams;

public abstract class SynthesisParams extends EngineParams {

    private int speed = 3;


    public SynthesisParams() {
        this.setEnabled(false);
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final int getSpeed() {
        return this.speed;
    }

    public abstract boolean isStreamingEnabled();

    public abstract String getText();

    public abstract void setText(String text);
}
