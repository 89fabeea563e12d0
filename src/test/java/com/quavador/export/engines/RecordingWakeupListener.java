/*
 * Keeps a wake-up trace of begin, wakeup and end only: init status and the wake word go straight
 * to the outcome queue, and the recording callbacks are left empty so they add nothing to the
 * trace.
 */
package com.quavador.export.engines;

import com.quavador.AIResult;
import com.quavador.export.listeners.AILocalWakeupASRListener;
import com.quavador.export.listeners.AILocalWakeupListener;

/**
 * An app's wake-up listener, in the short onWakeup form, that notes the callbacks in order.
 */
final class RecordingWakeupListener extends Recording implements AILocalWakeupListener, AILocalWakeupASRListener {

    @Override
    public void onInit(int status) {
        outcomes.add(status);
    }

    @Override
    public void onWakeup(int wakeupValue, String wakeupWord) {
        events.add("wakeup " + wakeupValue + " " + wakeupWord);
        // The wake word alone is the outcome, so a test compares it with a plain string.
        outcomes.add(wakeupWord);
    }

    /** Both interfaces hand the engine's form on to the short one. */
    @Override
    public void onWakeup(String recordId, int wakeupValue, String wakeupWord) {
        // Java demands this override because both interfaces give this method a body; it takes
        // AILocalWakeupListener's.
        AILocalWakeupListener.super.onWakeup(recordId, wakeupValue, wakeupWord);
    }

    @Override
    public void onAsrResult(AIResult result) {
        events.add("asr result");
        outcomes.add(result);
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onReadyForSpeech() {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onRecordReleased() {
    }
}
