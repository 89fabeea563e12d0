package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * Callbacks for one recognition session. Classes extending SpeechListenerAdapter cannot override
 * onReady, onSpeechBegin, onRmsChanged, onAudioData or onSpeechEnd.
 */
public interface SpeechContext {

	void onStatusChanged(int type);

	/**
	 * 音频采集已经准备就绪，用户可以开始讲话。
	 */
	void onReady(SpeechReadyInfo speechInfo);

	/**
	 * 底层音频采集开始采集音频数据，这个回调用来通知用户可以开始讲话。
	 */
	void onSpeechBegin();

	/**
	 * 音量变化时调用
	 *
	 * @param rmsdB
	 *            音量大小的dB值
	 */
	void onRmsChanged(float rmsdB);

	/**
	 * 回调音频二进制数据
	 * 
	 * @param buffer
	 *            音频二进制数据
	 * @param timestamp
	 *            时间戳
	 */
	void onAudioData(byte[] buffer, long timestamp);

	/**
	 * 音频采集停止采集数据
	 */
	void onSpeechEnd();

	/**
	 * 识别过程中出现异常情况 <br>
	 *
	 * @param error
	 *            错误信息
	 */
	void onError(AIError error);

	/**
	 * 识别结果 <br> 
	 *
	 * @param result
	 *            识别结果信息
	 */
	void onResult(AIResult result);
	
}
