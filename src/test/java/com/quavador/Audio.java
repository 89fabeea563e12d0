/*
 * Builds test audio as raw PCM bytes and feeds it to Robolectric's shadowed AudioRecord.
 * silenceAndToneAt lays the stretches end to end at 16 samples per millisecond. microphone
 * installs a source that hands out those bytes in order and sleeps to match real time.
 */
package com.quavador;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

/**
 * 16 kHz mono 16-bit PCM made by the tests: stretches of silence and of a loud 440 Hz tone.
 */
public final class Audio {
    private Audio() {
    }

    /** Each argument is a stretch in milliseconds, silence first, then tone, alternating. */
    public static byte[] silenceAndTone(int... millis) {
        return silenceAndToneAt(440, millis);
    }

    /** The same, with a tone of the given pitch. */
    public static byte[] silenceAndToneAt(int hz, int... millis) {
        int total = 0;
        // At 16 samples a millisecond, silenceAndTone(300, 800) gives 1100 × 16 = 17600 samples,
        // or 35200 bytes.
        for (int ms : millis) {
            total += ms * 16;
        }
        byte[] pcm = new byte[total * 2];
        int sample = 0;
        for (int i = 0; i < millis.length; i++) {
            // The sample index counts across all stretches, so the sine keeps its phase across a
            // silent gap.
            for (int n = 0; n < millis[i] * 16; n++, sample++) {
                // Even-indexed stretches are silence and odd ones are a sine of amplitude 8000.
                short value = i % 2 == 1 ? (short) (8000 * Math.sin(2 * Math.PI * hz * sample / 16000.0)) : 0;
                // Little-endian, low byte first, as 16-bit PCM on Android is laid out.
                pcm[2 * sample] = (byte) value;
                pcm[2 * sample + 1] = (byte) (value >> 8);
            }
        }
        return pcm;
    }

    /** Makes the microphone give this audio at its real pace, then silence. */
    public static void microphone(byte[] speech) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Zeroed first, so a read past the end of the speech returns silence.
                Arrays.fill(data, offset, offset + size, (byte) 0);
                if (position < speech.length) {
                    System.arraycopy(speech, position, data, offset, Math.min(size, speech.length - position));
                }
                // Advances by the full size even past the end, so later reads keep giving zeros
                // and every read reports size bytes.
                position += size;
                try {
                    Thread.sleep(size / 32); // a microphone gives 32 bytes a millisecond
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }
}
