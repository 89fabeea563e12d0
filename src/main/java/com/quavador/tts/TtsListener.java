/*
 * Callbacks for playback start, completion, synthesis progress percent and errors.
 */
package com.quavador.tts;

import com.quavador.AIError;

public abstract interface TtsListener {

	public abstract void onStart();

	public abstract void onComplete();

	public abstract void onProgress(int percent);

	public abstract void onError(AIError aiError);
}
