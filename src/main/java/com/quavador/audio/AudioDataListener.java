/*
 * Callback contract through which a recorder delivers session starts, audio chunks and errors.
 */
package com.quavador.audio;

import com.quavador.AIError;

public interface AudioDataListener {

    void onSessionStart(long sessionId);

    void onAudioData(byte[] data, int length);

    void onError(AIError error);

}
