/*
 * Runs one shared voiceprint engine whose commands execute in order on a single WorkQueue worker.
 * init creates that worker and posts a task that builds an EngineSelector from the static config.
 * SVListenerAdapter forwards the engine's callbacks to an AISVListener. startTrain, genModel and
 * startDetect reuse the one static CloudSVParams, set svMode to 0, 1 or 2, and hand it to the
 * engine through onResult2. Setters write straight into config or cloudParams on the caller's
 * thread. When results come back, the svMode in their JSON decides which listener method fires.
 */
package com.quavador.export.engines;

import android.content.Context;

import com.quavador.EngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.client.EngineSelector;
import com.quavador.common.AIConstant;
import com.quavador.common.WorkQueue;
import com.quavador.export.listeners.AISVListener;
import com.quavador.params.CloudSVParams;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechReadyInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br/>
 * AICloudSVEngine是声纹引擎，包括初始化引擎，开始声纹注册，声纹开始生成模型等能力。
 */
public class AICloudSVEngine {
	private static String TAG = AICloudSVEngine.class.getName();
	private WorkQueue handler;
	EngineSelector engine;
	static EngineConfig config;
	static CloudSVParams cloudParams;
	String partnerMode;

	private static AICloudSVEngine instance = new AICloudSVEngine();

	private AICloudSVEngine() {
	}

	/**
	 * The shared config and cloudParams are made on the first call after destory, so settings
	 * made before a later getInstance call stay.
	 */
	public static AICloudSVEngine getInstance() {
		// config doubles as the "already set up" flag: when it is null, both config and
		// cloudParams are rebuilt, so settings made before a destory do not carry over.
		if (config == null) {
			config = new EngineConfig(true);
			cloudParams = new CloudSVParams();
		}
		return instance;
	}

	/**
	 * 初始化引擎
	 * 
	 * @param context
	 *            Context
	 * @param listener
	 *            AISVListener
	 * @param appKey
	 *            String
	 * @param secretKey
	 *            String
	 */
	public void init(final Context context, final AISVListener listener, final String appKey, final String secretKey) {
		// Only init creates a WorkQueue, so before init every command method returns without
		// posting anything.
		if(handler == null) {
			handler = new WorkQueue(new String[] {TAG});
		}
		if(handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// A repeated init cancels the previous engine before building a new one, so at
					// most one EngineSelector is held at a time.
					if(engine != null) {
						engine.onCancel();
						engine = null;
					}
					if(engine == null) {
						config.setContext(context);
						config.setAppKey(appKey);
						config.setSecretKey(secretKey);
						// partnerMode is read when this task runs, so setDBable must be called
						// before init for its value to be used.
						config.enablePartnerMode(partnerMode);
						engine = new EngineSelector(new SVListenerAdapter(listener), config);
						// Each init turns VAD off in cloudParams, overriding an earlier
						// setVadEnable(true) there, while config keeps its own VAD value.
						cloudParams.setVadEnabled(false);
					}
				}
			});
		}
	}

	/**
	 * 开始声纹注册
	 * 
	 */
	public void startTrain(final String userId, final String userKey) {
		if(handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if(engine != null) {
						cloudParams.setEnabled(true);
						// svMode 0 marks enrollment; the same svMode comes back in the result JSON
						// and routes the callback to onTrain.
						cloudParams.setSvMode(0);
						cloudParams.setUserId(userId);
						cloudParams.setUserKey(userKey);
						engine.onResult2(cloudParams);
					}
				}
			});
		}
	}

	/**
	 * 生成声纹个性化模型
	 */
	public void genModel() {
		if(handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					if(engine != null) {
						// Model generation uses the userId and userKey left in cloudParams by the
						// last startTrain or setter. Parameters are sent with svMode 1 before
						// onStart, in the same task, so the engine receives them first.
						cloudParams.setEnabled(false);
						cloudParams.setSvMode(1);
						engine.onResult2(cloudParams);
						engine.onStart();
					}
				}
			});
		}
	}

	/**
	 * 声纹开始检测
	 * 
	 */
	public void startDetect(final String userId, final String userKey) {
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(engine != null) {
						cloudParams.setEnabled(true);
						// The userId stored here is the one onDetect later reports when detection
						// succeeds.
						cloudParams.setSvMode(2);
						cloudParams.setUserId(userId);
						cloudParams.setUserKey(userKey);
						engine.onResult2(cloudParams);
					}
				}
			});

		}
	}

	/**
	 * 停止声纹识别
	 */
	public void stop() {
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(engine != null) {
						engine.onStart();
					}
				}
			});
		}
	}

	/**
	 * 取消声纹识别
	 */
	public void cancel() {
		if(handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if(engine != null) {
						engine.onStop();
					}
				}
			});
		}
	}

	/**
	 * 释放引擎
	 */
	public void destory() {
		// Once handler is null, every command method returns without posting until init creates a
		// new queue.
		if(handler != null) {
			handler.quit();
			handler = null;
		}
		if(engine != null) {
			engine.onCancel();
			engine = null;
		}
		// With config and cloudParams null, every setter throws NullPointerException until
		// getInstance is called again.
		config = null;
		cloudParams = null;
	}

	/**
	 * 设置服务器连接的URL
	 * 
	 * @param server
	 *            String
	 */
	public void setServer(String server) {
		config.setCloudServer(server);
	}

	/**
	 * 设置音频的采样率
	 * 
	 * @param sampleRate
	 *            AISampleRate
	 */
	public void setSampleRate(AISampleRate sampleRate) {
		cloudParams.setSampleRate(sampleRate);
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
	 * 设置是否启用音频存储功能
	 * 
	 * @param saveAudioPath
	 *            String
	 */
	public void setSaveAudioPath(String saveAudioPath) {
		cloudParams.setSaveAudioPath(saveAudioPath);
	}

	/**
	 * 设置声纹使用的用户ID
	 * 
	 * @param userId
	 *            String
	 */
	public void setUserId(String userId) {
		cloudParams.setUserId(userId);
	}

	/**
	 * 设置声纹使用key
	 * 
	 * @param userKey
	 *            String
	 */
	public void setUserKey(String userKey) {
		cloudParams.setUserKey(userKey);
	}

	/**
	 * 设置录音是否开启VAD（语音活动）检测
	 * 
	 * @param isEnable
	 *            boolean
	 */
	public void setVadEnable(boolean isEnable) {
		// VAD is written to both config and cloudParams, so it affects the engine built by the
		// next init as well as the parameters sent with each command.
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
	 * 设置声纹检验阈值
	 * 
	 * @param threshold
	 *            float
	 */
	public void setThreshold(float threshold) {
		cloudParams.setThreshold(threshold);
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
	 * Maps engine callbacks onto the listener: onReady becomes onBeginOfRecord, onSpeechEnd
	 * becomes onEndOfRecord, and onStatusChanged becomes onInit; speech-begin and audio-data
	 * callbacks are not passed on.
	 */
	final class SVListenerAdapter implements SpeechContext {
		private AISVListener listener;

		public SVListenerAdapter(AISVListener listener) {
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
		public final void onSpeechBegin() {

		}

		@Override
		public final void onAudioData(byte[] data, long timestamp) {
		}

		@Override
		public final void onSpeechEnd() {
			if(listener != null) {
				listener.onEndOfRecord();
			}
		}

		@Override
		public final void onReady(SpeechReadyInfo info) {
			if(listener != null) {
				listener.onBeginOfRecord();
			}
		}

		@Override
		public final void onRmsChanged(float value) {
			if(listener != null) {
				listener.onRmsChanged(value);
			}
		}

		@Override
		public final void onResult(final AIResult result) {
			// Only JSON results are decoded; any other result type produces no listener call.
			if(result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
				if(listener != null) {
					JSONObject json = null;
					try {
						json = new JSONObject(result.getResultObject().toString());
						// getJSONObject throws if "result" is missing; the exception is caught and
						// printed, so no listener method fires. A missing svMode defaults to -1
						// and falls through to default, also firing nothing.
						JSONObject jsObj = json.getJSONObject("result");
						int svMode = jsObj.optInt("svMode", -1);
						int svValue = jsObj.optInt("svValue", -1);
						double svThreshold = jsObj.optDouble("svThreshold", -1);
						// svMode: 0 注册, 1 生成模型, 2 检测
						switch (svMode) {
						case 0:
							listener.onTrain(svValue);
							break;
						case 1:
							listener.onGenModel(svValue);
							break;
						case 2:
							// For example, svValue 0 or higher calls onDetect with the userId from
							// cloudParams and the returned threshold. svValue -1, which is also
							// the value used when the field is absent, calls onDetect with null.
							if(svValue >= 0) {
								listener.onDetect(cloudParams.getUserId(), svThreshold);
							} else {
								listener.onDetect(null, svThreshold);
							}
							break;
						default:
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			if(listener != null) {

			}
		}
	}

}
