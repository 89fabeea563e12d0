package com.quavador.vad;

/**
 * @ Description: 语音活动检测
 */
public interface VadListener {

	/**
	 * 当检测到人声时调用，该回调在vad第一次检测到人声时调用，在该回调之前vad也许已经通过{@link #onVolumeChange(float)}回调过条音量变化
	 */
    public void onSpeechStart();

	/**
	 * 当检测到人声结束时调用
	 */
	public void onSpeechEnd();

	/**
	 * 当音量变化时调用
     * @param dB
     */
	/**
	 * Two names for the volume report: an implementer overrides one of the two, to
	 * which the other hands on.
	 */
	default void onVolumeChange(float dB) {
		onVolumeChanged(dB);
	}

	default void onVolumeChanged(float volume) {
		onVolumeChange(volume);
	}

}
