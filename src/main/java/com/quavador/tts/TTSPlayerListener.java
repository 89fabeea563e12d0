/*
 * Listener for a TTSPlayer run. TTSPlayer calls onInit and onError itself and hands the listener
 * to its TtsPlayer through setCallback.
 */
package com.quavador.tts;

import com.quavador.AIError;

public interface TTSPlayerListener {
	
    public void onInit(int status);

    void onPrepared();

    void onProgress(int progress, int max, boolean fromUser);

    void onCompleted();

    void onError(AIError error);

}
