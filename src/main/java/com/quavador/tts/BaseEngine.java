package com.quavador.tts;

import com.quavador.JsonUtils;

/**
 * Engines start disabled. Volume defaults to 3 and is stored without range checks.
 */
public abstract class BaseEngine extends TtsRequest {
	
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

	/**
	 * The volume is the stream type that the audio is played on; 3 is the music stream.
	 */
	public final void setStreamType(int streamType) {
		setVolume(streamType);
	}

	public final int getStreamType() {
		return getVolume();
	}

	/**
	 * The text to synthesize, which the engine type carries.
	 */
	public final void setText(String text) {
		setEngineType(text);
	}

	/**
	 * 设置合成音量
	 */
	public final void setSpeechVolume(int speechVolume) {
		JsonUtils.putSafely(this.json, "speechVolume", Integer.valueOf(speechVolume));
	}

	/**
	 * 设置合成音频的拼接方式
	 */
	public final void setRealBack(int realBack) {
		JsonUtils.putSafely(this.json, "realBack", Integer.valueOf(realBack));
	}

	public abstract String getEngineType();
	public abstract void setEngineType(String engineType);

	/**
	 * TtsController's names of the text: the whole of it, and the piece it speaks now.
	 */
	@Override
	public final String buildExtraJson() {
		return getEngineType();
	}

	@Override
	public final void speakChunk(String chunk) {
		setEngineType(chunk);
	}
}
