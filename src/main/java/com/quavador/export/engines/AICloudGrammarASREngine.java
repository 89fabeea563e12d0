package com.quavador.export.engines;

import android.content.Context;

import com.quavador.EngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.client.EngineSelector;
import com.quavador.common.WorkQueue;
import com.quavador.export.listeners.AIGrammarASRListener;
import com.quavador.params.CloudASRParams;
import com.quavador.params.GrammarASRParams;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechReadyInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <br>
 * AICloudGrammarASREngine类是云端语法识别引擎，提供和识别相关的底层能力，包括初始化，启动识别，取消识别等能力
 * .
 */
public class AICloudGrammarASREngine {
	private static String TAG = AICloudGrammarASREngine.class.getName();
	private WorkQueue handler;
	EngineSelector engine;
	static CloudASRParams cloudParams;
	static GrammarASRParams grammarParams;
	static EngineConfig config;
	String partnerMode;

	private static AICloudGrammarASREngine instance = new AICloudGrammarASREngine();

	private AICloudGrammarASREngine() {
	}

	/**
	 * The shared config and both parameter objects are made on the first call after destory, so
	 * settings made before a later getInstance call stay.
	 */
	public static AICloudGrammarASREngine getInstance() {
		synchronized (instance) {
			if (config == null) {
				config = new EngineConfig(true);
				cloudParams = new CloudASRParams();
				grammarParams = new GrammarASRParams();
			}
		}
		return instance;
	}

	/**
	 * 初始化引擎
	 * 
	 * @param context
	 *            Context
	 * @param listener
	 *            AIGrammarASRListener
	 * @param appKey
	 *            String
	 * @param secretKey
	 *            String
	 */
	public void init(final Context context, final AIGrammarASRListener listener, final String appKey, final String secretKey) {
		// The worker thread is created on the first init and then reused. All engine commands
		// below are queued on it, so they run in the order they were called.
		if(handler == null) {
			handler = new WorkQueue(new String[] {TAG});
		}
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (instance) {
						// A destory that came first has dropped the engine and its settings.
						if (config == null) {
							return;
						}
						// A repeated init cancels the current engine and builds a new one from the
						// current config.
						if(engine != null) {
							engine.onCancel();
							engine = null;
						}
						if(engine == null) {
							config.setContext(context);
							config.setAppKey(appKey);
							config.setSecretKey(secretKey);
							// partnerMode is read only when this task runs, so setDBable must be
							// called before init.
							config.enablePartnerMode(partnerMode);
							// VAD is forced on in the config here, overriding an earlier
							// setVadEnable(false) on the config. cloudParams keeps its own flag.
							config.setVadEnabled(true);

							engine = new EngineSelector(new GrammarListenerAdapter(listener), config);
						}
					}
				}
			});
		}
	}

	/**
	 * 更新资源
	 * 
	 * @param ebnf
	 *            String
	 */
	public void updateRes(final String ebnf) {
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (instance) {
						if(engine != null) {
							// The grammar upload is sent with enabled set to false. startASR sends
							// cloudParams with enabled set to true.
							grammarParams.setEbnf(ebnf);
							grammarParams.setEnabled(false);
							engine.onResult2(grammarParams);
						}
					}
				}
			});
		}
	}

	/**
	 * 启动ASR
	 */
	public void startASR() {
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (instance) {
						if(engine != null) {
							// Each start resets the resource to usrnet before handing cloudParams to
							// the engine.
							cloudParams.setRes("usrnet");
							cloudParams.setEnabled(true);
							engine.onResult2(cloudParams);
						}
					}
				}
			});
		}
	}

	/**
	 * 停止ASR
	 */
	public void stopASR() {
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (instance) {

						if(engine != null) {
							engine.onStart();
						}
					}
				}
			});
		}

	}

	/**
	 * 取消ASR
	 */
	public void cancelASR() {
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (instance) {
						if(engine != null) {
							engine.onStop();
						}
					}
				}
			});
		}

	}

	/**
	 * 释放引擎
	 */
	public void destory() {
		// This runs on the calling thread, once the worker's current task is done, so no task sees
		// it half done. Afterwards, queued commands are dropped because handler is null, and the
		// setters throw NullPointerException until getInstance is called again.
		synchronized (instance) {
			if(handler != null) {
				handler.quit();
				handler = null;
			}

			if(engine != null) {
				engine.onCancel();
				engine = null;
			}
			config = null;
			cloudParams = null;
			grammarParams = null;
		}
	}

	/**
	 * 设置服务器链接地址
	 * 
	 * @param server
	 *            String
	 */
	public void setServer(String server) {
		// Setters write the shared objects directly on the calling thread instead of queuing. They
		// need getInstance first.
		config.setCloudServer(server);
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
	 * 设置云端N-best返回数量
	 * 
	 * @param nBest
	 *            int
	 */
	public void setNBest(int nBest) {
		cloudParams.setNBest(nBest);
	}

	/**
	 * 设置是否使用文本后处理
	 * 
	 * @param useTxtPost
	 *            boolean
	 */
	public void setUseTxtPost(boolean useTxtPost) {
		cloudParams.setUseTxtPost(useTxtPost);
	}

	/**
	 * 设置是否启用音频存储功能
	 * 
	 * @param saveAudioPath
	 *            String
	 */
	public void setSaveAudioPath(String saveAudioPath) {
		cloudParams.setSaveAudioPath(saveAudioPath);
	}

	/**
	 * 设置是否在返回结果中附带音频在云端存储的地址
	 * 
	 * @param attachAudioUrl
	 *            int
	 */
	public void setAttachAudioUrl(int attachAudioUrl) {
		cloudParams.setAttachAudioUrl(attachAudioUrl);
	}

	/**
	 * 设置资源默认使用key
	 * 
	 * @param userKey
	 *            String
	 */
	public void setUserKey(String userKey) {
		grammarParams.setUserKey(userKey);
		cloudParams.setUserKey(userKey);
	}

	/**
	 * 设置资源默认使用userId
	 * 
	 * @param userId
	 *            String
	 */
	public void setUserId(String userId) {
		grammarParams.setUserId(userId);
		cloudParams.setUserId(userId);
	}

	/**
	 * 设置云端识别截取模式
	 * 
	 * @param mode
	 *            int
	 */
	public void setRTMode(int mode) {
		cloudParams.setVadMode(mode);
	}

	/**
	 * 设置录音是否开启VAD（语音活动）检测
	 * 
	 * @param isEnable
	 *            boolean
	 */
	public void setVadEnable(boolean isEnable) {
		config.setVadEnabled(isEnable);
		cloudParams.setVadEnabled(isEnable);
	}

	/**
	 * 设置是否开启音量回调
	 * 
	 * @param isEnable
	 *            boolean
	 */
	public void setVolEnable(boolean isEnable) {
		cloudParams.setVolEnabled(isEnable);
	}

	/**
	 * 设置录音的静音超时时长。单位：ms
	 * 
	 * @param noSpeechTimeOut
	 *            int
	 */
	public void setNoSpeechTimeOut(int noSpeechTimeOut) {
		cloudParams.setNoSpeechTimeout(noSpeechTimeOut);
	}

	/**
	 * 设置录音的最长时长。单位：s
	 * 
	 * @param maxSpeechTimeS
	 *            int
	 */
	public void setMaxSpeechTimeS(int maxSpeechTimeS) {
		cloudParams.setMaxSpeechTime(maxSpeechTimeS);
	}

	/**
	 * 设置录音的采样率
	 * 
	 * @param sampleRate
	 *            AISampleRate
	 */
	public void setSampleRate(AISampleRate sampleRate) {
		cloudParams.setSampleRate(sampleRate);
	}

	/**
	 * 空实现，不起作用。
	 * 
	 * @param isMock
	 *            boolean
	 */
	public void setUseMock(boolean isMock) {
	}

	/**
	 * 空实现，不起作用。
	 * 
	 * @param data
	 *            byte[]
	 */
	public void setData(byte[] data) {

	}

	/**
	 * 空实现，不起作用。
	 * 
	 * @param isSimulateSpeed
	 *            boolean
	 */
	public void setIsSimulateSpeed(boolean isSimulateSpeed) {
	}

	/**
	 * Forwards engine callbacks to the listener and skips them all when listener is null. Status
	 * changes are reported as onInit.
	 */
	final class GrammarListenerAdapter implements SpeechContext {
		private AIGrammarASRListener listener;

		public GrammarListenerAdapter(AIGrammarASRListener listener) {
			this.listener = listener;
		}

		@Override
		public final void onError(AIError error) {
			if(listener != null) {
				listener.onError(error);
			}
		}

		@Override
		public final void onStatusChanged(final int state) {
			if(listener != null) {
				listener.onInit(state);
			}
		}

		@Override
		public final void onResult(final AIResult result) {
			if(listener != null) {
				// Only the last result can be a grammar update reply. Intermediate results are
				// always forwarded.
				if(result.isLast()) {
					try {
						// A nested result.result of 0 or -1 goes to onUpdateCompleted instead of
						// onResults. The 1234 fallback matches neither, so a reply without that
						// field falls through to onResults.
						JSONObject json = new JSONObject(result.getResultObject().toString()).optJSONObject("result");
						if(json != null && json.optInt("result", 1234) == 0) {
							listener.onUpdateCompleted(0);
							return;
						} else if(json != null && json.optInt("result", 1234) == -1) {
							listener.onUpdateCompleted(-1);
							return;
						}
					} catch (JSONException e) {
						// A last result that is not valid JSON is still delivered through
						// onResults.
						e.printStackTrace();
					}
					listener.onResults(result);
				} else {
					listener.onResults(result);
				}
			}
		}

		@Override
		public final void onSpeechBegin() {
			if(listener != null) {
				listener.onBeginningOfSpeech();
			}
		}

		/**
		 * Raw audio is not passed on to the listener.
		 */
		@Override
		public final void onAudioData(byte[] data, long timestamp) {
		}

		@Override
		public final void onSpeechEnd() {
			if(listener != null) {
				listener.onEndOfSpeech();
			}
		}

		@Override
		public final void onReady(SpeechReadyInfo info) {
			if(listener != null) {
				listener.onReadyForSpeech(info);
			}
		}

		@Override
		public final void onRmsChanged(float value) {
			if(listener != null) {
				listener.onRmsChanged(value);
			}
		}
	}

}
