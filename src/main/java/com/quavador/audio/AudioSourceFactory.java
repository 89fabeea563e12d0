/*
 * Builds the microphone source for recognition requests by passing the sample rate, one channel
 * and a 100 ms interval to RecorderBuilder.
 */
package com.quavador.audio;

import com.quavador.AISampleRate;
import com.quavador.playback.RecorderBuilder;

/**
 * The microphone that SpeechRecognizer records from: mono 16-bit PCM at the request's sample
 * rate, handed on in chunks of 100 ms.
 */
public final class AudioSourceFactory {
    private AudioSourceFactory() {
    }

    public static AudioSource create(AISampleRate sampleRate) {
        return RecorderBuilder.createSource(sampleRate, 1, 100);
    }
}
