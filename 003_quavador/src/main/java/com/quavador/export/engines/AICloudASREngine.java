package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.client.EngineSelector;
import com.quavador.common.WorkerThread;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.params.CloudASRParams;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechReadyInfo;

public class AICloudASREngine {
	
	private static AICloudASREngine INSTANCE = new AICloudASREngine();
	
	private WorkerThread workerThread;
	private static final String TAG = AICloudASREngine.class.getName();
	
	EngineSelector cloudEngine;
	String dbable;
	
	static AIEngineConfig cloudConfig;
	static CloudASRParams engineParams;

	private AICloudASREngine() {}

	public static AICloudASREngine getInstance(){
		cloudConfig = new AIEngineConfig(true);
		engineParams = new CloudASRParams();
		return INSTANCE;
	}
	
	/**
	 * 初始化数据
	 * 
	 * @param context
	 * @param listener
	 * @param appKey
	 * @param secretKey
	 */

	public void init(final Context context ,final AIASRListener listener , final String appKey, final String secretKey) {
		if (workerThread == null) {
			workerThread = new WorkerThread(new String[] { TAG });
		}
		if (workerThread != null) {
			workerThread.post(new Runnable() {

				@Override
				public void run() {

					if (cloudEngine != null) {
						cloudEngine.onCancel();
						cloudEngine = null;
					}
					if (cloudEngine == null) {
						cloudConfig.setContext(context);
						cloudConfig.setAppKey(appKey);
						cloudConfig.setSecretKey(secretKey);
						cloudConfig.enablePartnerMode(dbable);
						
						if (TextUtils.isEmpty(cloudConfig.getCloudServer())) {
							cloudConfig.setCloudServer("http://s.api.quavador.com/api/v3.0/score");
						}
						
						cloudEngine = new EngineSelector(new AsrListenerAdapter(listener), cloudConfig);
					}
				}
			});
		}
	}
	
	public void start(){
		if (workerThread != null) {
			workerThread.post(new Runnable() {
				@Override
				public void run() {
					if (cloudEngine != null) {
						cloudEngine.start(engineParams);
					}
				}
			});
		}
		
	}
	
	public void stopRecording(){
		if (workerThread != null) {
			workerThread.post(new Runnable() {
				@Override
				public void run() {
					if (cloudEngine != null) {
						cloudEngine.stopRecording();
					}
				}
			});
		}
	}
	
	public void cancel(){
		if (workerThread != null) {
			workerThread.post(new Runnable() {
				@Override
				public void run() {
					if (cloudEngine != null) {
						cloudEngine.cancel();
					}
				}
			});
		}
	}
	
	public void destory(){
		if (workerThread != null) {
			workerThread.quit();
			workerThread = null;
		}
		if (cloudEngine != null) {
			cloudEngine.onCancel();
			cloudEngine = null;
		}
		
		cloudConfig = null;
		engineParams = null;
	}
	
	
	final class AsrListenerAdapter implements SpeechContext {
		private AIASRListener listener;

		public AsrListenerAdapter(AIASRListener listener) {
			this.listener = listener;
		}

		@Override
		public void onStatusChanged(int type) {
			if (listener != null) {
				listener.onInit(type);
			}
		}

		@Override
		public void onSpeechBegin() {
			if (listener != null) {
				listener.onBeginningOfSpeech();
			}
		}

		@Override
		public void onAudioData(byte[] buffer, long length) {
			
		}

		@Override
		public void onSpeechEnd() {
			if (listener != null) {
				listener.onEndOfSpeech();
			}
		}

		@Override
		public void onResult(AIResult resultStr) {
			if (listener != null) {
				listener.onResults(resultStr);
			}
		}

		@Override
		public void onError(AIError error) {
			if (listener != null) {
				listener.onError(error);
			}
		}

		@Override
		public void onReady(SpeechReadyInfo status) {
			if (listener != null) {
				listener.onReadyForSpeech(status);
			}
		}

		@Override
		public void onRmsChanged(float rmsdb) {
			if (listener != null) {
				listener.onRmsChanged(rmsdb);
			}
		}
	}

	public void setUseMock(boolean useMock) {
	}

	public void setServer(String server) {
		cloudConfig.setCloudServer(server);
	}

	public void setUseService(boolean useService) {
		cloudConfig.setActive(useService);
	}

	public void setData(byte[] data) {
	}

	public void setNBest(int nBest) {
		engineParams.setNBest(nBest);
	}

	public void setUseTxtPost(boolean useTxtPost) {
		engineParams.setUseTxtPost(useTxtPost);
	}

	public void setDBable(String table) {
		this.dbable = table;
	}

	public void setSaveAudioPath(String saveAudioPath) {
		engineParams.setSaveAudioPath(saveAudioPath);
	}

	public void setAttachAudioUrl(int attachAudioUrl) {
		engineParams.setAttachAudioUrl(attachAudioUrl);
	}

	public void setUserKey(String userKey) {
		engineParams.setUserKey(userKey);
	}

	public void setUserId(String userId) {
		engineParams.setUserId(userId);
	}

	public void setRTMode(int mode) {
		engineParams.setVadMode(mode);
	}

	public void setUseEmotion(boolean useEmotion) {
		engineParams.setUseEmotion(useEmotion);
	}

	public void setUseSex(boolean useSex) {
		engineParams.setUseSex(useSex);
	}

	public void setVadEnable(boolean enable) {
		cloudConfig.setVadEnabled(enable);
		engineParams.setVadEnable(enable);
	}

	public void setVolEnable(boolean enable) {
		engineParams.setVolEnable(enable);
	}

	public void setNoSpeechTimeOut(int noSpeechTimeOut) {
		engineParams.setNoSpeechTimeOut(noSpeechTimeOut);
	}

	public void setMaxSpeechTimeS(int maxSpeechTimeS) {
		engineParams.setMaxSpeechTimeS(maxSpeechTimeS);
	}

	public void setIsSimulateSpeed(boolean isSimulateSpeed) {
	}

	public void setSampleRate(AISampleRate sampleRate) {
		engineParams.setSampleRate(sampleRate);
	}

	public void setCustom(String custom) {
		engineParams.setCustom(custom);
	}

	public void setRes(String res) {
		engineParams.setRes(res);
	}


	

}
