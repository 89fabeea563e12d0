/*
 * Request base that calls setEnabled(false); buildExtraJson supplies the text to split, and
 * speakChunk receives each piece before the engine starts.
 */
package com.quavador.tts;

import com.quavador.speech.SpeechRequest;

public abstract class TtsRequest extends SpeechRequest {
	public TtsRequest() {
		setEnabled(false);
	}

	public abstract String buildExtraJson();

	public abstract void speakChunk(String chunk);

	/**
	 * Where the synthesis runs, "native" or "cloud".
	 */
	public void setEngineType(String engineType) {
		setDeviceId(engineType);
	}
}
