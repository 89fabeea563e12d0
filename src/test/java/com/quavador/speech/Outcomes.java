/*
 * Queues a speech engine's init status, errors and results in arrival order and ignores the other
 * callbacks; next hands them out one by one.
 */
package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app's listener of a speech engine that keeps, in order, the init status, errors and results.
 */
class Outcomes implements SpeechListener {
    /**
     * Package-visible so that subclasses, such as the beamforming listener, can queue their own
     * outcomes.
     */
    final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    @Override public void onInit(int status) { queue.add(status); }
    @Override public void onError(AIError error) { queue.add(error); }
    @Override public void onResults(AIResult results) { queue.add(results); }
    @Override public void onReadyForSpeech() { }
    @Override public void onBeginningOfSpeech() { }
    @Override public void onRmsChanged(float rmsdB) { }
    @Override public void onBufferReceived(byte[] buffer) { }
    @Override public void onEndOfSpeech() { }
    @Override public void onRecordReleased() { }

    Object next() throws InterruptedException {
        // Waits up to ten seconds and fails instead of returning null.
        Object outcome = queue.poll(10, TimeUnit.SECONDS);
        if (outcome == null) {
            throw new AssertionError("no callback");
        }
        return outcome;
    }
}
