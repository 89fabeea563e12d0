/*
 * Extends Recording with the recognition callbacks: init status and results go to both the trace
 * and the outcome queue, and the other callbacks go only to the trace; feedPaced pushes audio in
 * timed pieces.
 */
package com.quavador.export.engines;

import com.quavador.AIResult;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.speech.SpeechReadyInfo;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * An app's listener that notes every callback by name, in order.
 */
class RecordingAsrListener extends Recording implements AIASRListener {
    volatile int buffers;

    @Override
    public void onInit(int status) {
        events.add("init " + status);
        outcomes.add(status);
    }

    @Override
    public void onResults(AIResult result) {
        events.add("results");
        outcomes.add(result);
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // Repeated calls leave a single rms entry, so the trace order stays comparable.
        if (!events.contains("rms")) {
            events.add("rms");
        }
    }

    @Override
    public void onReadyForSpeech() {
        events.add("ready");
    }

    @Override
    public void onReadyForSpeech(SpeechReadyInfo readyInfo) {
        events.add("ready info");
    }

    @Override
    public void onRecordReleased() {
        events.add("released");
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        // Counts calls only, not bytes.
        buffers++;
    }

    /** Feeds audio in 100 ms pieces as an app does while it comes, then waits for the end of speech. */
    void feedPaced(Consumer<byte[]> feeder, byte[] audio) throws InterruptedException {
        for (int offset = 0; offset < audio.length; offset += 3200) {
            // Each piece is 3200 bytes; copyOfRange pads the last one with zeros up to 3200, so
            // the engine may get a little trailing silence.
            feeder.accept(Arrays.copyOfRange(audio, offset, offset + 3200));
            Thread.sleep(10);
        }
        // Waits at most 100 × 20 ms = 2 s for end of speech and returns quietly if it never comes.
        for (int i = 0; i < 100 && !events.contains("end"); i++) {
            Thread.sleep(20);
        }
    }
}
