package com.quavador.export.engines;

import android.content.Context;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.common.WorkerThread;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.params.CloudTTSParams;
import com.quavador.tts.TtsController;
import com.quavador.tts.TtsListener;

/**
 * <br/>
 * 
 * AICloudTTSEngine类是云端语音合成引擎，提供和语音合成相关的接口，开发者只需要传入文本即可完成合成操作，
 * 包括合成文字的发音，暂停，继续等.
 */
public class AICloudTTSEngine {
	private static String TAG = AICloudTTSEngine.class.getName();
	private WorkerThread handler;
	TtsController controller;
	static AIEngineConfig config;
	static CloudTTSParams cloudParams;
	String partnerMode;
	String savePath;

	private static AICloudTTSEngine instance = new AICloudTTSEngine();

	private AICloudTTSEngine() {
	}

	/**
	 * Every call replaces the shared config and cloudParams, so any setting made before a later
	 * getInstance call is lost. Unlike the ASR engines, the config is built with false.
	 */
	public static AICloudTTSEngine getInstance() {
		config = new AIEngineConfig(false);
		cloudParams = new CloudTTSParams();
		return instance;
	}

	/**
	 * 初始化引擎
	 * 
	 * @param context
	 *            Context
	 * @param listener
	 *            AITTSListener
	 * @param appKey
	 *            String
	 * @param secretKey
	 *            String
	 */
	public void init(final Context context, final AITTSListener listener, final String appKey, final String secretKey) {
		if(handler == null) {
			handler = new WorkerThread(new String[] {TAG});
		}
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A repeated init releases the current controller and builds a new one from
					// the current config.
					if(controller != null) {
						controller.release();
						controller = null;
					}
					if(controller == null) {
						config.setContext(context);
						config.setAppKey(appKey);
						config.setSecretKey(secretKey);
						config.enablePartnerMode(partnerMode);
						controller = new TtsController(context, config);
						// A save path set before init is applied here. setSavePath after init
						// updates the live controller directly.
						controller.setSavePath(savePath);
						controller.setListener(new TTSListenerAdapter(listener));
					}
				}
			});
		}
	}

	/**
	 * 将参数text转为语音，并播放。
	 * 
	 * @param text
	 *            String
	 */
	public void speak(final String text) {
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The text is stored even when no controller exists yet. In that case nothing
					// is spoken.
					cloudParams.setRefText(text);
					if(controller != null) {
						controller.start(cloudParams);
					}
				}
			});
		}
	}

	/**
	 * 停止合成语音
	 */
	public void stop() {
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(controller != null) {
						controller.stop();
					}
				}
			});
		}

	}

	/**
	 * 继续合成语音
	 */
	public void resume() {
		if(handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if(controller != null) {
						controller.resume();
					}
				}
			});
		}

	}

	/**
	 * 暂停合成语音
	 */
	public void pause() {
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(controller != null) {
						controller.pause();
					}
				}
			});
		}
	}

	/**
	 * 释放引擎
	 */
	public void destory() {
		// This runs on the calling thread, not the worker. Afterwards, queued commands are dropped
		// and the setters throw NullPointerException until getInstance is called again.
		if(handler != null) {
			handler.quit();
			handler = null;
		}
		if(controller != null) {
			controller.release();
			controller = null;
		}
		config = null;
		cloudParams = null;
	}

	/**
	 * 设置是否支持DB互联
	 * 
	 * @param partnerMode
	 *            String
	 */
	public void setDBable(String partnerMode) {
		this.partnerMode = partnerMode;
	}

	/**
	 * 设置用户ID
	 * 
	 * @param userId
	 *            String
	 */
	public void setUserId(String userId) {
		cloudParams.setUserId(userId);
	}

	/**
	 * 设置合成语速
	 * 
	 * @param speechRate
	 *            float
	 */
	public void setSpeechRate(float speechRate) {
		cloudParams.setSpeechRate(speechRate);
	}

	/**
	 * 设置合成音库
	 * 
	 * @param res
	 *            String
	 */
	public void setRes(String res) {
		cloudParams.setRes(res);
	}

	/**
	 * 设置合成语言类型
	 * 
	 * @param language
	 *            int
	 */
	public void setLanguage(int language) {
		cloudParams.setLanguage(language);
	}

	/**
	 * 设置合成的音频是否在本地保存、保存路径、音频名称
	 * 
	 * @param savePath
	 *            String
	 */
	public void setSavePath(String savePath) {
		this.savePath = savePath;
		if(controller != null) {
			controller.setSavePath(savePath);
		}
	}

	/**
	 * onProgress is reported as onInit with the buffer value, onStart as onReady, and onComplete
	 * as onCompletion.
	 */
	final class TTSListenerAdapter implements TtsListener {
		private AITTSListener listener;

		public TTSListenerAdapter(AITTSListener listener) {
			this.listener = listener;
		}

		@Override
		public final void onProgress(int buffer) {
			if(listener != null) {
				listener.onInit(buffer);
			}
		}

		@Override
		public final void onError(AIError error) {
			if(listener != null) {
				listener.onError(error);
			}
		}

		@Override
		public final void onStart() {
			if(listener != null) {
				listener.onReady();
			}
		}

		@Override
		public final void onComplete() {
			if(listener != null) {
				listener.onCompletion();
			}
		}
	}
}
