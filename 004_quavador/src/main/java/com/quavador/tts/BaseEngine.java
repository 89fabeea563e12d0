package com.quavador.tts;

import com.quavador.speech.SpeechRequest;

/**
 * Engines start disabled. Volume defaults to 3 and is stored without range checks.
 */
public abstract class BaseEngine extends SpeechRequest {
	
	private int volume = 3; 

	public BaseEngine() {
		setEnabled(false);
	}

	/**
	 * 设置合成音频音量
	 */
	public final void setVolume(int volume) {
		this.volume = volume;
	}
	
	public final int getVolume() {
		return this.volume;
	}

	public abstract String getEngineType();
	public abstract void setEngineType(String engineType);
}
