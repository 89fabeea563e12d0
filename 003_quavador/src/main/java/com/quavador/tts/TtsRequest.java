package com.quavador.tts;

import com.quavador.speech.SpeechConfig;

/**
 * Passed to TtsController.start. It is constructed with setEnabled(false).
 */
public abstract class TtsRequest extends SpeechConfig {
	public TtsRequest() {
		setEnabled(false);
	}

	/**
	 * The controller speaks this string as the whole text, with carriage returns removed.
	 */
	public abstract String buildExtraJson();

	public abstract void speakChunk(String chunk);
}
