package com.quavador;

/**
 * 16 kHz mono 16-bit PCM made by the tests: stretches of silence and of a loud 440 Hz tone.
 */
public final class Audio {
    private Audio() {
    }

    /** Each argument is a stretch in milliseconds, silence first, then tone, alternating. */
    public static byte[] silenceAndTone(int... millis) {
        int total = 0;
        for (int ms : millis) {
            total += ms * 16;
        }
        byte[] pcm = new byte[total * 2];
        int sample = 0;
        for (int i = 0; i < millis.length; i++) {
            for (int n = 0; n < millis[i] * 16; n++, sample++) {
                short value = i % 2 == 1 ? (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0)) : 0;
                pcm[2 * sample] = (byte) value;
                pcm[2 * sample + 1] = (byte) (value >> 8);
            }
        }
        return pcm;
    }
}
