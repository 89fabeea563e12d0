/*
 * Lists the sample rates the engines accept, and only 16000 Hz exists.
 */
package com.quavador;

/**
 * Audio sample rates the engines accept, with their value in Hz.
 */
public enum AISampleRate {
    SAMPLE_RATE_16K(16000);

    private final int value;

    AISampleRate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The rate of the given value in Hz, or null when the engines do not take it.
     */
    public static AISampleRate toAISampleRate(int value) {
        // For 8000 the loop finds no match and null is returned, so callers must check for null.
        for (AISampleRate rate : values()) {
            if (rate.value == value) {
                return rate;
            }
        }
        return null;
    }
}
