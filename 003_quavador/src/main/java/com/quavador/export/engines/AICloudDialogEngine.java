package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.client.EngineSelector;
import com.quavador.common.WorkerThread;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.params.CloudDialogParams;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechReadyInfo;

public class AICloudDialogEngine {

	private static AICloudDialogEngine INSTANCE = new AICloudDialogEngine();
	private WorkerThread workerThread;
	private static String TAG = AICloudDialogEngine.class.getName();

	static AIEngineConfig cloudConfig;
	static CloudDialogParams dialogParams;
	String dbable;
	
	EngineSelector cloudEngine;

	private AICloudDialogEngine() {}

	public static AICloudDialogEngine getInstance() {
		cloudConfig = new AIEngineConfig(true);
		dialogParams = new CloudDialogParams();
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

	public void init(final Context context ,final AIDialogListener listener , final String appKey, final String secretKey) {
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
						
						if (TextUtils.isEmpty(cloudConfig.getCloudServer()) || TextUtils.equals(cloudConfig.getCloudServer(),"http://s.api.quavador.com/api/v3.0/score")) {
							setServer("http://s.api.quavador.com/bayes");
						}
						
						cloudEngine = new EngineSelector(new DialogListenerAdapter(listener), cloudConfig);
					}
				}
			});
		}
	}

	public void startWithRecording() {
		if (workerThread != null) {
			workerThread.post(new Runnable() {
				@Override
				public void run() {
					if (cloudEngine != null) {
						dialogParams.setDlgType(1);
						dialogParams.setUseRecorder(true);
						cloudEngine.start(dialogParams);
					}
				}
			});
		}

	}
	
	public void startWithText(final String text) {
		if (workerThread != null) {
			workerThread.post(new Runnable() {
				@Override
				public void run() {
					if (cloudEngine != null) {
						dialogParams.setDlgType(3);
						dialogParams.setRefText(text);
						dialogParams.setUseRecorder(false);
						cloudEngine.start(dialogParams);
					}
				}
			});
		}

	}

	public void stopRecording() {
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
		dialogParams = null;
	}

	final class DialogListenerAdapter implements SpeechContext {
		private AIDialogListener listener;

		public DialogListenerAdapter(AIDialogListener listener) {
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
		public void onAudioData(byte[] buffer, long status) {
			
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

	public void setServer(String server) {
		cloudConfig.setCloudServer(server);
	}

	public void setDBable(String table) {
		this.dbable = table;
	}

	public void setUseMock(boolean useMock) {
	}


	public void setSaveAudioPath(String saveAudioPath) {
		/* 用户设置本次录音的保存路径 */
		dialogParams.setSaveAudioPath(saveAudioPath);
	}

	public void setRes(String res) {
		dialogParams.setRes(res);
	}

	public void setUserId(String userId) {
		/* 用户指定本次识别相关的用户id */
		dialogParams.setUserId(userId);
	}

	public void setEnv(String province, String city, float latitude, float longtitude) {
		/*
		 * 用户设置当前环境信息-地址信息
		 */
		dialogParams.setLocation(province, city, latitude, longtitude);
	}

	public void setVadEnable(boolean enable) {
		cloudConfig.setVadEnabled(enable);
		dialogParams.setVadEnable(enable);

	}

	public void setVolEnable(boolean enable) {
		/* 用户设置是否需要录音音量返回 */

		dialogParams.setVolEnable(enable);

	}

	public void setNoSpeechTimeOut(int timeout) {
		/*
		 * 用户设置录音无语音输入最大等待时间
		 */
		dialogParams.setNoSpeechTimeOut(timeout);
	}

	public void setMaxSpeechTimeS(int timeout) {
		/*
		 * 用户设置最大录音时间,单位：S
		 */
		dialogParams.setMaxSpeechTimeS(timeout);
	}

	public void setSampleRate(AISampleRate rate) {
		dialogParams.setSampleRate(rate);
	}

	public String getAudioType() {
		return dialogParams.getAudioType();
	}

}
