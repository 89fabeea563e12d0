/*
 * Wraps a local wake-word engine: setters fill a wakeup resource config, per-start parameters and
 * a session, init builds the session from them, and start, stop and destroy drive the chosen back
 * end. init picks one of two back ends. If setUseService(true) came first, it prepares the session
 * and hands it to an EngineSelector; otherwise it initialises an in-process SpeechEngine2. Events
 * return through one of two inner adapters, which parse JSON wakeup results into word and score
 * and pass other events to the app's listener. Resource names, the dbable value and the service
 * flag are read only by init, so they must be set before it.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.client.EngineSelector;
import com.quavador.params.LocalWakeupParams;
import com.quavador.resource.WakeupConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalWakeupListener;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;
import com.quavador.speech.SpeechReadyInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AILocalWakeupEngine {

	private final static String TAG = AILocalWakeupEngine.class.getName();
	/**
	 * Holds the net and res bin paths, the result mode and the sample rate; init attaches it to
	 * the session as its native config.
	 */
	private WakeupConfig wakeupParams;
	/**
	 * Per-start parameters handed to the back end on each start call, so changes to them apply
	 * from the next start.
	 */
	private LocalWakeupParams options;
	private SpeechEngine2 engine;
	/**
	 * The engine in the speech service, when setUseService(true) came before init.
	 */
	EngineSelector engineClient;
	/**
	 * Session used by both back ends; carries the context, keys, partner key, keyword list, native
	 * config and the flag set by setUseService.
	 */
	private EngineConfig session = new EngineConfig(null, false);
	private String resBinName;
	private String netBinName;
	/**
	 * Sent as the session partner key in init, so setDBable must come before init.
	 */
	private String dbable;

	/**
	 * 
	 * @deprecated use {@link #createInstance}
	 * 
	 */
	@Deprecated
	public static AILocalWakeupEngine getInstance() {
		return new AILocalWakeupEngine();
	}

	public static AILocalWakeupEngine createInstance() {
		return new AILocalWakeupEngine();
	}

	private AILocalWakeupEngine() {
		session.setExtra("localWakeup");
		wakeupParams = new WakeupConfig();
		options = new LocalWakeupParams();
		engine = new SpeechEngine2();
	}

	/**
	 * 
	 * 初始化唤醒引擎
	 * 
	 * @param context
	 *            上下文
	 * 
	 * @param listener
	 *            引擎回调
	 * 
	 * @param appKey
	 *            授权需要appKey
	 * 
	 * @param secretKey
	 *            授权需要secretKey
	 * 
	 */
	public void init(Context context, AILocalWakeupListener listener, String appKey, String secretKey) {
		session.setContext(context);

		session.setAppKey(appKey);
		session.setSecretKey(secretKey);
		session.setPartnerKey(dbable);
		// Missing names are only logged; init still goes on and puts them in the keywords and
		// paths as they are.
		if (TextUtils.isEmpty(netBinName) || TextUtils.isEmpty(resBinName))
			FileLogger.error("VoiceKit Error", "res/net file name not set!");

		// Keyword order is net bin first, then res bin.
		session.setKeywords(new String[] { netBinName, resBinName });
		// Replaces the bare name that setNetBin stored with a full path; e.g. netBinName
		// "wake.bin" becomes the resource directory, a separator, then "wake.bin".
		wakeupParams.setNetBinPath(Util.getResourceDir(context) + File.separator + netBinName);
		wakeupParams.setResBinPath(Util.getResourceDir(context) + File.separator + resBinName);

		session.setNativeConfig(wakeupParams);
		// True only after setUseService(true); this branch returns early, so engine.init is
		// skipped and later calls route to engineClient.
		if (session.isActive()) {
			// The service loads the resources from where this app keeps them.
			session.prepare();
			engineClient = new EngineSelector(new WakeupCallback(listener), session);
			return;
		}
		// In-process path: the adapter turns SpeechListener events into calls on the app listener.
		engine.init(new WakeupListenerAdapter(listener), session);
	}

	/**
	 * 
	 * 开启唤醒引擎
	 * 
	 */
	public void start() {
		// engineClient is non-null only after a service-mode init, so it takes priority over the
		// in-process engine.
		if (engineClient != null) {
			engineClient.start(options);
		} else if (engine != null) {
			engine.start4(options);
		}
	}

	/**
	 * 
	 * 停止唤醒引擎
	 * 
	 */
	public void stop() {
		if (engineClient != null) {
			engineClient.onStop();
		} else if (engine != null) {
			engine.cancel();
		}

	}

	/**
	 * 
	 * 释放引擎
	 * 
	 */
	public void destroy() {
		// engineClient is not cleared after onCancel, so later start and stop calls still take the
		// service path.
		if (engineClient != null) {
			engineClient.onCancel();
		} else if (engine != null) {
			engine.release();
		}
		// Clearing the names means a later init logs the missing-name error unless both are set
		// again.
		netBinName = null;
		resBinName = null;
	}

	/**
	 * Alternate spelling that only delegates to destroy.
	 */
	public void destory() {
		destroy();
	}

	/**
	 * Only has an effect if called before init, which reads the flag to choose the back end.
	 */
	public void setUseService(boolean isUseService) {
		session.setActive(isUseService);
	}

	/**
	 * 
	 * json resources中的唤醒网络文件名
	 * 
	 * @param netBin
	 *            .bin文件名
	 * 
	 */
	public void setNetBin(String netBin) {
		// Also stores the bare name as the path; init overwrites it with the full path.
		netBinName = netBin;
		wakeupParams.setNetBinPath(netBin);
	}

	/**
	 * 
	 * json resources中的唤醒字典文件名
	 * 
	 * @param resBin
	 *            .bin文件名
	 * 
	 */
	public void setResBin(String resBin) {
		resBinName = resBin;
		wakeupParams.setResBinPath(resBin);
	}

	/**
	 * 
	 * 唤醒成功是否停止引擎
	 * 
	 * @param stopOnWakeupSuccess
	 *            停止标志
	 * 
	 */
	public void setStopOnWakeupSuccess(boolean stopOnWakeupSuccess) {
		options.setStopOnWakeupSuccess(stopOnWakeupSuccess);
	}

	/**
	 * 
	 * 设置唤醒识别结果的输出模式
	 * 
	 * @param wakeupRetMode
	 *            识别结果的输出模式
	 * 
	 */
	public void setWakeupRetMode(int wakeupRetMode) {
		wakeupParams.setWakeupRetMode(wakeupRetMode);
	}

	/**
	 * 
	 * 设置唤醒引擎采样率
	 * 
	 * @param rate
	 *            采样率大小
	 * 
	 */
	public void setSampleRate(AISampleRate rate) {
		// Written to both the resource config and the start parameters so the two agree.
		wakeupParams.setSampleRate(rate);
		options.setSampleRate(rate);
	}

	/**
	 *
	 * 清除唤醒引擎的音频保存路径，传入的路径不使用
	 *
	 * @param path
	 * 			  不使用
	 *
	 */
	public void setSaveAudioPath(String path) {
		options.clearSaveAudioPath();
	}
	/**
	 *
	 * 设置唤醒引擎的dbable
	 *
	 * @param dbable
	 *            dbable
	 *
	 */
	public void setDBable(String dbable) {
		this.dbable = dbable;
	}

	/**
	 * 
	 * 
	 * @param userId
	 *            userId
	 * 
	 */
	public void setUserId(String userId) {
		options.setUserId(userId);
	}

	/**
	 * 
	 * 设置是否开启vol数值返回
	 * 
	 * @param volEnable
	 *            volEnable
	 * 
	 */
	public void setVolEnable(boolean volEnable) {
		options.setVolEnable(volEnable);
	}

	/**
	 *
	 * 设置是否使用mock
	 *
	 * @param useMock
	 *            使用闭合开关
	 *
	 */
	public void setUseMock(boolean useMock) {
		options.setUseMock(useMock);
	}

	/**
	 *
	 * 设置mock数据
	 *
	 * @param data
	 *            mock数据
	 *
	 */
	public void setData(byte[] data) {
		options.setData(data);
	}

	/**
	 * 设置是否模拟处于用户说话状态
	 *
	 * @param isSimulateSpeed
	 *            标志位
	 *
	 */
	public void setIsSimulateSpeed(boolean isSimulateSpeed) {
		options.setIsSimulateSpeed(isSimulateSpeed);
	}

	/**
	 *
	 * 设置引擎是否使用独立录音
	 *
	 * */
	public void setUseIndividualThread(boolean useIndividualThread){
	    // Stored on the session that init hands to the back end, so it belongs before init.
	    session.setExtraFlag(useIndividualThread);
    }


	/**
	 * Adapter for the in-process engine: forwards each event to the app listener when one was
	 * given and turns JSON results into onWakeup calls.
	 */
	final class WakeupListenerAdapter implements SpeechListener {

		private AILocalWakeupListener listener;

		public WakeupListenerAdapter(AILocalWakeupListener listener) {
			this.listener = listener;
		}

		@Override
		public final void onError(AIError error) {
			if (listener != null) {
				listener.onError(error);
			}
		}

		@Override
		public final void onInit(int status) {
			if (listener != null) {
				listener.onInit(status);
			}
		}

		@Override
		public final void onResults(AIResult result) {
			// Results of any other type are dropped without a callback.
			if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
				JSONObject json;
				try {
					json = new JSONObject(result.getResultObject().toString());
					// optString gives an empty string when recordId is absent.
					String recordId = json.optString("recordId");
					int wakeupValue = json.optJSONObject("result").optInt("wakeupValue");
					String wakeupWord = json.optJSONObject("result").optString("wakeupWord");
					if (listener != null) {
						listener.onWakeup(recordId, wakeupValue, wakeupWord);
					}
				} catch (JSONException e) {
					// A JSON parse failure is printed and swallowed, so the listener gets no
					// wakeup for that result.
					e.printStackTrace();
				}
			}
		}

		@Override
		public final void onBeginningOfSpeech() {
			if (listener != null) {
				listener.onBeginningOfSpeech();
			}
		}

		@Override
		public final void onEndOfSpeech() {
			if (listener != null) {
				listener.onEndOfSpeech();
			}
		}

		@Override
		public final void onReadyForSpeech() {
			if (listener != null) {
				listener.onReadyForSpeech();
			}
		}

		@Override
		public final void onRmsChanged(float rmsdB) {
			if (listener != null) {
				listener.onRmsChanged(rmsdB);
			}
		}

		@Override
		public final void onBufferReceived(byte[] buffer) {
			if (listener != null) {
				listener.onBufferReceived(buffer);
			}
		}

		@Override
		public final void onRecordReleased() {
			if (listener != null) {
				listener.onRecordReleased();
			}
		}

	}


	/**
	 * The callbacks of the engine in the speech service, handed to the app's listener.
	 */
	final class WakeupCallback implements SpeechContext {
		private AILocalWakeupListener listener;

		public WakeupCallback(AILocalWakeupListener listener) {
			this.listener = listener;
		}

		@Override
		public final void onError(AIError err) {
			if (listener != null) {
				listener.onError(err);
			}
		}

		@Override
		public final void onStatusChanged(int status) {
			if (listener != null) {
				listener.onInit(status);
			}
		}

		@Override
		public final void onResult(AIResult result) {
			if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
				JSONObject json;
				try {
					json = new JSONObject(result.getResultObject().toString());
					int wakeupValue = json.optJSONObject("result").optInt("wakeupValue");
					String wakeupWord = json.optJSONObject("result").optString("wakeupWord");

					if (listener != null) {
						// The two-argument onWakeup is used here, with no recordId, unlike the
						// in-process adapter.
						listener.onWakeup(wakeupValue, wakeupWord);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Ready and audio-data events from the service are not passed on to the listener.
		 */
		@Override
		public final void onReady(SpeechReadyInfo info) {

		}

		@Override
		public final void onSpeechBegin() {
			if (listener != null) {
				listener.onBeginningOfSpeech();
			}
		}

		@Override
		public final void onAudioData(byte[] data, long audioDuration) {

		}

		@Override
		public final void onSpeechEnd() {
			if (listener != null) {
				listener.onEndOfSpeech();
			}
		}

		@Override
		public final void onRmsChanged(float rmsdB) {
			if (listener != null) {
				listener.onRmsChanged(rmsdB);
			}
		}
	}
}
