/*
 * Runs local wake-up followed by local speech recognition in one SpeechEngine2. Setters only
 * record the four resource file names, the dbable value and per-start options. init turns the
 * names into paths under the app's resource directory, builds a wakeup config and a separate ASR
 * session, nests both inside one audio config and hands it to the engine through the main session.
 * Start, stop and destroy then drive that engine. Results return through an adapter that treats
 * the last result as the recognition outcome and earlier JSON results as wakeup events.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.params.LocalWakeupLocalAsrParams;
import com.quavador.resource.AsrRecConfig;
import com.quavador.resource.WakeupConfig;
import com.quavador.resource.WakeupRecAudioConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalWakeupASRListener;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AILocalWakeupLocalASREngine {
	private final static String TAG = AILocalWakeupLocalASREngine.class.getName();
	/**
	 * Per-start options passed to engine.start4; holds both wake-up and recognition settings.
	 */
	private LocalWakeupLocalAsrParams asrOptions;
	private WakeupConfig wakeupConfig;
	/**
	 * Paths of the ASR net and res bins, attached to asrSession in init.
	 */
	private AsrRecConfig resourceConfig;
	/**
	 * Outer native config of the main session, nesting wakeupConfig and asrSession.
	 */
	private WakeupRecAudioConfig asrConfig;
	private SpeechEngine2 engine;
	private EngineConfig session = new EngineConfig(null, false); // aee session
	/**
	 * Built with the same context, keys and partner key as session, but carries only the ASR
	 * resource config.
	 */
	private EngineConfig asrSession;// asr session 初始化asr引擎需要

	private String wakeupNetBin;
	private String wakeupResBin;
	private String asrNetBin;
	private String asrResBin;
	/**
	 * When true, init leaves asrNetBin out of the session keywords; set only by the two-argument
	 * setASRNetBin and reset to false by destroy.
	 */
	private boolean singleAsrNet;
	private String dbable;

	/**
	 * 
	 * @deprecated use {@link #createInstance}
	 * 
	 */
	@Deprecated
	public static AILocalWakeupLocalASREngine getInstance() {
		return new AILocalWakeupLocalASREngine();
	}
	
	public static AILocalWakeupLocalASREngine createInstance() {
		return new AILocalWakeupLocalASREngine();
	}
	
	private AILocalWakeupLocalASREngine() {
		session.setExtra("AILocalWakeupLocalASREngine");
		asrSession = new EngineConfig(null, false);
		asrConfig = new WakeupRecAudioConfig();
		wakeupConfig = new WakeupConfig();
		resourceConfig = new AsrRecConfig();
		asrOptions = new LocalWakeupLocalAsrParams();
		engine = new SpeechEngine2();
	}

	public void init(Context context, AILocalWakeupASRListener listener, String appKey, String secretKey) {
		session.setContext(context);

		session.setAppKey(appKey);
		session.setSecretKey(secretKey);
		session.setPartnerKey(dbable);
		// Missing names are only logged; init continues with whatever names are set.
		if (TextUtils.isEmpty(wakeupNetBin) || TextUtils.isEmpty(wakeupResBin) || TextUtils.isEmpty(asrNetBin)
				|| TextUtils.isEmpty(asrResBin))
			FileLogger.error("VoiceKit Error", "res file name not set!");

		// Keyword order is wakeup net, wakeup res, then ASR net and ASR res; e.g. three entries
		// when singleAsrNet is true, four otherwise.
		if (singleAsrNet) {
			session.setKeywords(new String[] { wakeupNetBin, wakeupResBin, asrResBin });
		} else {
			session.setKeywords(new String[] { wakeupNetBin, wakeupResBin, asrNetBin, asrResBin });
		}

		asrSession.setContext(context);
		asrSession.setAppKey(appKey);
		asrSession.setSecretKey(secretKey);
		asrSession.setPartnerKey(dbable);
		wakeupConfig.setResBinPath(Util.getResourceDir(context) + File.separator + wakeupResBin);
		wakeupConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + wakeupNetBin);
		// The ASR net path is still built when singleAsrNet is true; only the keyword list drops
		// it.
		resourceConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + asrNetBin);
		resourceConfig.setResBinPath(Util.getResourceDir(context) + File.separator + asrResBin);
		asrSession.setNativeConfig(resourceConfig);

		// 本地唤醒＋本地识别通用模式下
		asrConfig.setWakeupConfig(wakeupConfig);
		// The ASR session, with resourceConfig as its native config, sits inside the outer config
		// next to the wakeup config.
		asrConfig.setAsrConfig(asrSession);

		// The engine receives only session; the ASR settings reach it through this nested config.
		session.setNativeConfig(asrConfig);
		engine.init(new WakeupAsrListenerAdapter(listener), session);
	}

	public void start() {
		// engine is created in the constructor and never set to null in this class, so the check
		// only guards the call form.
		if (engine != null) {
			engine.start4(asrOptions);
		}
	}

	public void stop() {
		if (engine != null) {
			engine.cancel();
		}
	}

	public void destroy() {
		if (engine != null) {
			engine.release();
		}
		// Names and the single-net flag are cleared, so a new init needs all four names, and the
		// flag if wanted, set again.
		wakeupNetBin = null;
		wakeupResBin = null;
		asrNetBin = null;
		asrResBin = null;
		singleAsrNet = false;
	}

	/**
	 * 
	 * json resources中wakeup引擎netBin文件名(.bin文件)
	 * 
	 * @param wakeupNetBin
	 *            wakeup引擎netBin文件名
	 * 
	 */
	public void destory() {
		// Alternate spelling that only delegates to destroy.
		destroy();
	}

	public void setStopOnWakeupSuccess(boolean stopOnWakeupSuccess) {
		asrOptions.setStopOnWakeupSuccess(stopOnWakeupSuccess);
	}

	/**
	 * Only stores the name; no path is written until init joins it to the resource directory.
	 */
	public void setWakeupNetBin(String wakeupNetBin) {
		this.wakeupNetBin = wakeupNetBin;
	}

	/**
	 * 
	 * json resources中wakeup引擎resBin文件名(.bin文件)
	 * 
	 * @param wakeupResBin
	 *            wakeup引擎resBin文件名
	 * 
	 */
	public void setWakeupResBin(String wakeupResBin) {
		this.wakeupResBin = wakeupResBin;
	}

	/**
	 * 
	 * json resources中asr引擎netBin文件名(.bin文件)
	 * 
	 * @param asrNetBin
	 *            asr引擎netBin文件名
	 * 
	 */
	public void setASRNetBin(String asrNetBin) {
		// Leaves singleAsrNet as it was, so an earlier true from the two-argument overload still
		// applies.
		this.asrNetBin = asrNetBin;
	}

	/**
	 * 
	 * json resources中asr引擎netBin文件名(.bin文件)
	 * 
	 * @param asrNetBin
	 *            asr引擎netBin文件名
	 * 
	 * @param singleAsrNet
	 *            asr引擎是否是单独netbin
	 */
	public void setASRNetBin(String asrNetBin, boolean singleAsrNet) {
		this.asrNetBin = asrNetBin;
		this.singleAsrNet = singleAsrNet;
	}

	/**
	 * 
	 * json resources中asr引擎resBin文件名(.bin文件)
	 * 
	 * @param asrResBin
	 *            asr引擎resBin文件名
	 * 
	 */
	public void setASRResBin(String asrResBin) {
		this.asrResBin = asrResBin;
	}

	/**
	 * 
	 * 设置wakeup引擎和asr引擎采样率
	 * 
	 * @param rate
	 *            采样率
	 * 
	 */
	public void setSampleRate(AISampleRate rate) {
		// Only the wakeup config and start options get the rate; the ASR resource config is not
		// touched here.
		wakeupConfig.setSampleRate(rate);
		asrOptions.setSampleRate(rate);
	}

	/**
	 *
	 * 设置wakeup引擎和asr引擎的dbable
	 *
	 * @param dbable
	 *            dbable
	 *
	 */
	public void setDBable(String dbable) {
		// Read by init as partner key of both sessions, so it must be set before init.
		this.dbable = dbable;
	}

	/**
	 * 
	 * userId
	 * 
	 * @param userId
	 *            userId
	 * 
	 */
	public void setUserId(String userId) {
		asrOptions.setUserId(userId);
	}

	/**
	 * 
	 * 音量值返回
	 * 
	 * @param volEnable
	 *            volEnable
	 * 
	 */
	public void setVolEnable(boolean volEnable) {
		asrOptions.setVolEnable(volEnable);
	}

	/**
	 *
	 * 设置是否使用mock
	 *
	 * @param useMock
	 *            开启mock数据
	 *
	 */
	public void setUseMock(boolean useMock) {
		asrOptions.setUseMock(useMock);
	}

	/**
	 *
	 * 设置mock数据
	 *
	 * @param data
	 *            mock数据
	 *
	 */
	public void setData(byte[] data){
		asrOptions.setData(data);
	}

	/**
	 * 设置是否模拟处于用户说话状态
	 *
	 * @param isSimulateSpeed
	 *            标志位
	 *
	 */
	public void setIsSimulateSpeed(boolean isSimulateSpeed){
		asrOptions.setIsSimulateSpeed(isSimulateSpeed);
	}

	/**
	 *
	 * 设置xbnf本地识别
	 *
	 * @param useXbnfRec
	 *            true使用xbnf识别
	 */
	public void setUseXbnfRec(boolean useXbnfRec){
        asrOptions.setUseXbnfRec(useXbnfRec);
    }

	/**
	 *
	 * 设置是否使用conf特征
	 *
	 * @param useConf
	 *            true使用conf特征
	 */
    public void setUseConf(boolean useConf){
		asrOptions.setUseConfDnn(useConf);
	}

	/**
	 *
	 * 设置引擎是否使用独立录音
	 *
	 * */
	public void setUseIndividualThread(boolean useIndividualThread){
	    // The flag goes on the main session only, not on asrSession.
	    session.setExtraFlag(useIndividualThread);
    }


	/**
	 * Maps engine events to the wake-up plus recognition listener; each forward is skipped when
	 * the listener is null.
	 */
	final class WakeupAsrListenerAdapter implements SpeechListener {

		private AILocalWakeupASRListener listener;

		public WakeupAsrListenerAdapter(AILocalWakeupASRListener listener) {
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
			// A last JSON result goes to onAsrResult unparsed, while a non-last one is parsed for
			// recordId, wakeupValue and wakeupWord; non-JSON results are dropped either way.
			if (result.isLast()) { // 识别终止标志
				if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
					if (listener != null) {
						listener.onAsrResult(result);
					}
				}
			} else { // 唤醒中间结果
				if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
					JSONObject json;
					try {
						json = new JSONObject(result.getResultObject().toString());
						String recordId = json.optString("recordId");
						int wakeupValue = json.optJSONObject("result").optInt("wakeupValue");
						String wakeupWord = json.optJSONObject("result").optString("wakeupWord");
						if (listener != null) {
							listener.onWakeup(recordId, wakeupValue, wakeupWord);
						}
					} catch (JSONException e) {
						// Parse failures are printed and dropped without a wakeup callback.
						e.printStackTrace();
					}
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

		/**
		 * Record-release events are not passed on to the listener.
		 */
		@Override
		public final void onRecordReleased() {
		}

	}

}
