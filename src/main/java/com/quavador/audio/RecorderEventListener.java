/*
 * Callbacks for recorder start, session start, errors, and channel or sample-rate changes.
 */
package com.quavador.audio;

import com.quavador.AIError;

public interface RecorderEventListener {

    void onStart();

    void onSessionStart(long sessionId);

    void onError(AIError error);

    void onRecordChanged(int channel, int sampleRate, boolean changed);

}
