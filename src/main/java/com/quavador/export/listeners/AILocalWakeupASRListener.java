package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * 本地唤醒+识别监听器 <br/>
 * {@link #onWakeup(String, int, String)} 唤醒成功回调 <br/>
 * 如果唤醒之后失败, 不会走{@link #onAsrResult(com.quavador.AIResult)} 只能跳转{@link #onError(com.quavador.AIError)}
 * <br/>
 * 因此如果走入{@link #onError(com.quavador.AIError)} 认为这次唤醒失败. 继续等待下一次唤醒 <br/>
 * 如果唤醒之后成功, 会走{@link #onAsrResult(com.quavador.AIResult)} <br/>
 * 如果asr识别成功, 会走 {@link #onAsrResult(com.quavador.AIResult)} 结果, 如果校验1 成功 结果正确，如果
 * 失败，会走{@link #onError(com.quavador.AIError)}(针对连续唤醒时候) 如果校验失败，结果为空
 * 如果asr识别失败(识别为空，在指定时间内静音) 会走{@link #onAsrResult(com.quavador.AIResult)}
 * <br/>
 * 如果asr 没有返回结果，会走{@link #onError(com.quavador.AIError)} <br/>
 * 
 */
public interface AILocalWakeupASRListener {

	/**
	 * 本地唤醒+识别结果对外回调
	 */
	public void onInit(final int i);

	/**
	 * 引擎出错回调, 唤醒失败，识别失败
	 * 
	 * @param error
	 *            错误信息
	 */
	public void onError(final AIError error);

	/**
	 * 唤醒成功回调
	 * <p>
	 * 
	 * @param word
	 *            唤醒词
	 * @param wholeWord
	 * @param json
	 *            内部信息字段，key:betweenwakeupduration 向你报告出 本次anwer 唤醒结果，与第一唤醒结果时间间隔
	 *            key :firstanswer 向你报告出 本次anwer 唤醒结果，是否为前一次唤醒后asr 该次回答 TRUE：前一次，marco一致 FALSE:
	 *            非 key:confidence 本次回答结果置信度
	 */
	public default void onWakeup(final String word, final int wholeWord, final String json) {
		onWakeup(wholeWord, json);
	}

	/**
	 * 唤醒成功回调，不带recordId
	 */
	public void onWakeup(int wakeupValue, String wakeupWord);

	/**
	 * 录音识别引擎最终识别结果回调
	 * 
	 * @param result
	 *            识别的结果
	 */
	public void onAsrResult(final AIResult result);

	/**
	 * 录音音量大小回调
	 * 
	 * @param volume
	 *            音量分贝数
	 */
	public void onRmsChanged(final float volume);

	/**
	 * 检测录音开始回调
	 */
	public void onBeginningOfSpeech();

	/**
	 * 录音结束回调, 表示vad检测到用户说话结束
	 */
	public void onEndOfSpeech();

	/**
	 * 准备录音
	 */
	public void onReadyForSpeech();
	
	/**
	 * This method has no doc here. AILocalWakeupListener documents its method of the same
	 * signature as the raw audio from the recorder. Implementations must define it even when the
	 * buffer is not used.
	 */
	public void onBufferReceived(byte[] buffer);

}
