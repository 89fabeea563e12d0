package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.client.EngineSelector;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.common.WorkerThread;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.params.LocalASRParams;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechReadyInfo;
import com.quavador.wakeup.LocalEngineConfig;

import java.io.File;

/**
 * AILocalASREngine类是本地ASR引擎，提供和识别相关的底层能力，
 * 包括初始化、启动识别引擎、取消识别引擎、设置资源等能力
 * .
 */
public class AILocalASREngine {
	private static final String TAG = AILocalASREngine.class.getName();
	private WorkerThread handler;
	EngineSelector engine;
	static LocalASRParams localParams;
	static LocalEngineConfig localConfig;
	static AIEngineConfig config;
	String resBin;
	String netBin;
	String partnerMode;

	private static AILocalASREngine instance = new AILocalASREngine();

	private AILocalASREngine() {
	}

	/**
	 * Every call replaces config, localConfig and localParams, so any setting made before a later
	 * getInstance call is lost.
	 */
	public static AILocalASREngine getInstance() {
		config = new AIEngineConfig(true);
		localConfig = new LocalEngineConfig();
		localParams = new LocalASRParams();
		return instance;
	}

	/**
	 * 初始化语音识别引擎实例
	 * 
	 * @param context
	 *            Context
	 * @param listener
	 *            AIASRListener
	 * @param appKey
	 *            String
	 * @param secretKey
	 *            String
	 */
	public void init(final Context context,final AIASRListener listener, final String appKey, final String secretKey) {
		if(handler == null) {
			handler = new WorkerThread(new String[] {TAG});
		}
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(engine != null) {
						engine.onCancel();
						engine = null;
					}
					if(engine == null) {
						// The net file is copied into the resource directory unless its name is
						// empty or local.net.bin. Its path is set below either way.
						if(!TextUtils.isEmpty(netBin) && !TextUtils.equals(netBin, "local.net.bin")) {
							Util.copyResource(context, netBin);
						}
						// A missing resBin is only logged, and the engine is still created.
						if(!TextUtils.isEmpty(resBin)) {
							Util.copyResource(context, resBin);
						} else {
							Logger.error("QuavaDor Error", "asr res bin file name not set!");
						}
						config.setContext(context);
						config.setAppKey(appKey);
						config.setSecretKey(secretKey);
						// partnerMode, netBin and resBin are read only when this task runs, so
						// their setters must be called before init.
						config.enablePartnerMode(partnerMode);
						// Each path is the resource directory plus the file name. For example,
						// directory /res and name asr.bin give /res/asr.bin.
						localConfig.setNetBin(Util.getResourceDir(context) + File.separator + netBin);
						localConfig.setResBin(Util.getResourceDir(context) + File.separator + resBin);
						config.setNativeOptions(localConfig);
						engine = new EngineSelector(new LocalASRListenerAdapter(listener), config);
					}
				}
			});
		}
	}

	/**
	 * 启动语音识别引擎
	 */
	public void start() {
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(engine != null) {
						// localParams are sent exactly as configured. Unlike the cloud engines, no
						// enabled flag or resource is set here.
						engine.onResult2(localParams);
					}
				}
			});
		}
	}

	/**
	 * 结束录音，开始对已录制的音频进行识别。
	 */
	public void stopRecording() {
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
	 * 停止录音，不再对已录制的音频进行识别。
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
	 * 释放本地引擎
	 */
	public void destory() {
		// This runs on the calling thread, not the worker. Afterwards, queued commands are dropped
		// and the setters throw NullPointerException until getInstance is called again.
		if(handler != null) {
			handler.quit();
			handler = null;
		}
		if(engine != null) {
			engine.onCancel();
			engine = null;
		}
		config = null;
		localConfig = null;
		localParams = null;
	}

	/**
	 * 设置网络识别资源文件名称 *.bin
	 * 
	 * @param netBin
	 *            String
	 */
	public void setNetBin(String netBin) {
		// This is read only by init, so a change after init takes effect at the next init.
		this.netBin = netBin;
	}

	/**
	 * 设置语音库文件名称 *.bin
	 * 
	 * @param resBin
	 *            String
	 */
	public void setResBin(String resBin) {
		this.resBin = resBin;
	}

	/**
	 * 设置音频的采样率
	 * 
	 * @param sampleRate
	 *            AISampleRate
	 */
	public void setSampleRate(AISampleRate sampleRate) {
		localParams.setSampleRate(sampleRate);
	}

	/**
	 * 设置是否使用service模式
	 * 
	 * @param onService
	 *            boolean
	 */
	public void setUseService(boolean onService) {
		// Setters write the shared objects directly on the calling thread. They need getInstance
		// first.
		config.setActive(onService);
	}

	/**
	 * 设置是否支持DB互联。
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
		localParams.setSaveAudioPath(saveAudioPath);
	}

	/**
	 * 设置用户ID
	 * 
	 * @param userId
	 *            String
	 */
	public void setUserId(String userId) {
		localParams.setUserId(userId);
	}

	/**
	 * 设置录音是否开启VAD（语音活动）检测
	 * 
	 * @param vadEnable
	 *            boolean
	 */
	public void setVadEnable(boolean vadEnable) {
		// VAD is set in both config and localParams. Unlike the cloud engines, init does not
		// override it.
		config.setVadEnabled(vadEnable);
		localParams.setVadEnabled(vadEnable);
	}

	/**
	 * 设置是否开启音量回调
	 * 
	 * @param volEnable
	 *            boolean
	 */
	public void setVolEnable(boolean volEnable) {
		localParams.setVolEnabled(volEnable);
	}

	/**
	 * 设置录音的静音超时时长。单位：ms
	 * 
	 * @param noSpeechTimeOut
	 *            int
	 */
	public void setNoSpeechTimeOut(int noSpeechTimeOut) {
		localParams.setNoSpeechTimeout(noSpeechTimeOut);
	}

	/**
	 * 设置录音的最长时长。单位：s
	 * 
	 * @param maxSpeechTimeS
	 *            int
	 */
	public void setMaxSpeechTimeS(int maxSpeechTimeS) {
		localParams.setMaxSpeechTime(maxSpeechTimeS);
	}

	/**
	 * 设置是否使用Xbnf识别
	 * 
	 * @param isUseXbnfRec
	 *            boolean
	 */
	public void setUseXbnfRec(boolean isUseXbnfRec) {
		localParams.setUseXbnfRec(isUseXbnfRec);
	}

	/**
	 * 设置识别结果中是否返回音频总时长和特征表示
	 * 
	 * @param isUseConf
	 *            boolean
	 */
	public void setUseConf(boolean isUseConf) {
		localParams.setUseConf(isUseConf);
	}

	/**
	 * 设置识别结果n_best的值
	 * 
	 * @param nBest
	 *            int
	 */
	public void setNBest(int nBest) {
		localParams.setNBest(nBest);
	}

	/**
	 * 设置识别结果hyps的值
	 * 
	 * @param hyps
	 *            int
	 */
	public void setHyps(int hyps) {
		localParams.setHyps(hyps);
	}

	/**
	 * 设置识别结果beam的值
	 * 
	 * @param beam
	 *            int
	 */
	public void setBeam(int beam) {
		localParams.setBeam(beam);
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
	final class LocalASRListenerAdapter implements SpeechContext {
		private AIASRListener listener;

		public LocalASRListenerAdapter(AIASRListener listener) {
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
				listener.onResults(result);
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
