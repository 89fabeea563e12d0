/*
 * Runs a cloud recognizer and a local recognizer side by side on one background work queue and
 * reports both to a single caller listener. getInstance rebuilds the shared static configs and
 * params and returns the one instance; init must come next, since it queues creation of both
 * engines after copying the local model files. The cloud engine supplies the audio: its
 * EngineCallback pushes every buffer into the local engine and stops that engine at end of speech.
 * Callbacks from both engines pass through ListenerForwarder, which maps them onto the
 * AIASRListener methods.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.EngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.client.EngineSelector;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.common.WorkQueue;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.params.CloudASRParams;
import com.quavador.params.LocalASRParams;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechRecognizer;
import com.quavador.speech.SpeechListenerAdapter;
import com.quavador.speech.SpeechReadyInfo;
import com.quavador.resource.AsrRecConfig;

import java.io.File;
import java.util.HashMap;

public class AIASREngine {

	/**
	 * Created once at class load; getInstance always returns this object but replaces the static
	 * params on every call, so a later call hands start fresh default params objects.
	 */
	private static AIASREngine INSTANCE = new AIASREngine();
	private static EngineConfig localConfig;
	private static AsrRecConfig resourcePaths;
	
	private WorkQueue workerThread;
	private static final String TAG = AIASREngine.class.getName();

	EngineSelector cloudEngine;
	SpeechRecognizer speechEngine;
	private ListenerForwarder listenerForwarder;

	private String netBinName;
	private String resBinName;
	static LocalASRParams audioSource;
	static CloudASRParams engineParams;
	private static EngineConfig cloudConfig;


	private HashMap<String, Integer> initCodes = new HashMap<String, Integer>();
	private HashMap<String, AIError> errors = new HashMap<String, AIError>();
	private HashMap<String, AIResult> results = new HashMap<String, AIResult>();

	private AIASREngine() {}

	public static AIASREngine getInstance(){
		cloudConfig = new EngineConfig(true);
		engineParams = new CloudASRParams();
		localConfig = new EngineConfig(true);
		resourcePaths = new AsrRecConfig();
		audioSource = new LocalASRParams();
		
		// The local engine records nothing itself; its audio arrives only through writeAudio from
		// EngineCallback.onAudioData.
		audioSource.setUseRecorder(false);
		audioSource.prepare();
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
		// destroy dropped the maps; an init after it makes them again.
		if (errors == null) {
			initCodes = new HashMap<String, Integer>();
			errors = new HashMap<String, AIError>();
			results = new HashMap<String, AIResult>();
		}
		// One worker queue serialises every engine call; destory nulls it, and the next init makes
		// a new one.
		if (workerThread == null) {
			workerThread = new WorkQueue(new String[] { TAG });
		}
		if (workerThread != null) {
			workerThread.post(new Runnable() {

				@Override
				public void run() {
					// Both callback classes read this field on each call, so replacing it also
					// redirects callbacks from the old engines until they are torn down below.
					listenerForwarder = new ListenerForwarder(listener);

					// A repeat init cancels and drops the previous cloud engine before building a
					// new one, so only one cloud engine is live.
					if (cloudEngine != null) {
						cloudEngine.onCancel();
						cloudEngine = null;
					}
					if (cloudEngine == null) {
						cloudConfig.setContext(context);
						cloudConfig.setAppKey(appKey);
						cloudConfig.setSecretKey(secretKey);
						cloudConfig.enablePartnerMode(null);
						cloudEngine = new EngineSelector(new EngineCallback(), cloudConfig);
					}

					if (speechEngine != null) {
						speechEngine.destroy();
						speechEngine = null;
					}
					if (speechEngine == null) {

						// The net bin is copied into the resource dir unless its name is empty or
						// is local.net.bin, in which case only the path below is set; the res bin
						// is copied whenever its name is set.
						if (!TextUtils.isEmpty(netBinName)
								&& !TextUtils.equals(netBinName, "local.net.bin")) {
							Util.copyResource(context, netBinName);
						}
						// 拷贝资源
						if (!TextUtils.isEmpty(resBinName)) {
							Util.copyResource(context, resBinName);
						} else {
							Logger.d("QuavaDor Error",
									"asr res bin file name not set!");
						}

						localConfig.setContext(context);
						localConfig.setAppKey(appKey);
						localConfig.setSecretKey(secretKey);
						localConfig.enablePartnerMode(null);
						
						// Paths are built even when a name was never set; a null name gives a path
						// ending in the text null, since string concatenation writes null that
						// way.
						resourcePaths.setNetBinPath(Util.getResourceDir(context)+ File.separator + netBinName);
						resourcePaths.setResBinPath(Util.getResourceDir(context)+ File.separator + resBinName);
						localConfig.setResourceConfig(resourcePaths);

						speechEngine = new SpeechRecognizer(new TaggedCallback(), localConfig);
					}
				}
			});
		}
	}

	public void setNetBin(String netBinName){
		this.netBinName = netBinName;
	}
	
	public void setResBin(String resBinName){
		this.resBinName = resBinName;
	}
	
	/**
	 * Clears the per-session maps on the caller's thread, then queues the cloud start ahead of the
	 * local start, so both run in that order on the worker.
	 */
	public void start(){
		errors.clear();
		results.clear();
		if (workerThread != null) {
			workerThread.post(new Runnable() {
				@Override
				public void run() {
					if (cloudEngine != null) {
						cloudEngine.start(engineParams);
					}
					if (speechEngine != null) {
						speechEngine.start(audioSource);
					}
				}
			});
		}
		
	}
	
	/**
	 * Only the cloud engine is told; the local engine is stopped from EngineCallback.onSpeechEnd.
	 */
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
					if (speechEngine != null) {
						speechEngine.cancel();
					}
				}
			});
		}
	}
	
	/**
	 * Runs on the caller's thread rather than the queue: it quits the queue, then releases both
	 * engines and nulls the forwarder and the maps, all of which init recreates.
	 */
	public void destory(){
		if (workerThread != null) {
			workerThread.quit();
			workerThread = null;
		}
		if (listenerForwarder != null) {
			listenerForwarder = null;
		}
		if (cloudEngine != null) {
			cloudEngine.onCancel();
			cloudEngine = null;
		}
		if (speechEngine != null) {
			speechEngine.destroy();
			speechEngine = null;
		}
		if (initCodes != null) {
			initCodes.clear();
			initCodes = null;
		}
		if (errors != null) {
			errors.clear();
			errors = null;
		}
		if (results != null) {
			results.clear();
			results = null;
		}
	}
	
	/**
	 * Receives the local engine's callbacks and passes each error, status and result, together
	 * with its own class name, to the forwarder.
	 */
	class TaggedCallback extends SpeechListenerAdapter {
		
		private String className = TaggedCallback.class.getName();

		private TaggedCallback() {}

		@Override
		public void onError(AIError error) {
			listenerForwarder.checkErrorSource(className);
			listenerForwarder.onError(error);
		}

		@Override
		public void onStatusChanged(int type) {
			listenerForwarder.checkInitSource(className);
			listenerForwarder.onStatusChanged(type);
		}

		@Override
		public void onResult(AIResult result) {
			listenerForwarder.checkResultSource(className);
			listenerForwarder.onResult(result);
		}

	}
	
	/**
	 * Receives the cloud engine's callbacks; besides forwarding them, it feeds recorded audio to
	 * the local engine and stops that engine at end of speech, which is what ties the two engines
	 * together.
	 */
	class EngineCallback implements SpeechContext {
		
		private String className;
		
		private EngineCallback(){
			className = EngineCallback.class.getName();
		}

		@Override
		public void onError(AIError error) {
			listenerForwarder.checkErrorSource(className);
			listenerForwarder.onError(error);
		}

		@Override
		public void onStatusChanged(int type) {
			listenerForwarder.checkInitSource(className);
			listenerForwarder.onStatusChanged(type);
		}

		@Override
		public void onResult(AIResult result) {
			listenerForwarder.checkResultSource(className);
			listenerForwarder.onResult(result);
		}

		@Override
		public void onSpeechBegin() {
			listenerForwarder.onSpeechBegin();
		}

		@Override
		public void onAudioData(byte[] buffer, long status) {
			// 录音数据同时送入本地引擎
			if (speechEngine != null) {
				// The whole buffer is written, and the status argument is not used.
				speechEngine.writeAudio(buffer, buffer.length);
			}
		}

		@Override
		public void onSpeechEnd() {
			// The listener hears end of speech before the local engine is stopped.
			listenerForwarder.onSpeechEnd();
			if (speechEngine != null) {
				speechEngine.stop();
			}
		}

		@Override
		public void onReady(SpeechReadyInfo status) {
			listenerForwarder.onReady(status);
		}

		@Override
		public void onRmsChanged(float rmsdb) {
			listenerForwarder.onRmsChanged(rmsdb);
		}

	}
	
	/**
	 * Translates SpeechContext callbacks into AIASRListener calls, for example
	 * onStatusChanged(type) becomes onInit(type) and onResult becomes onResults; each call is
	 * dropped when the listener is null.
	 */
	final class ListenerForwarder implements SpeechContext {
		
		private AIASRListener listener;
		
		public ListenerForwarder(AIASRListener listener){
			this.listener = listener;
		}

		/**
		 * Called by both callback classes with their class name before each error is forwarded;
		 * the check runs under this forwarder's lock.
		 */
		public void checkErrorSource(String className) {
			synchronized (this) {
				// 仅区分回调来源，不转发
				if (!className.equals(EngineCallback.class.getName())) {
					className.equals(TaggedCallback.class.getName());
				}
			}
		}

		public void checkInitSource(String className) {
			synchronized (this) {
				if (!className.equals(EngineCallback.class.getName())) {
					className.equals(TaggedCallback.class.getName());
				}
			}
		}

		public void checkResultSource(String className) {
			synchronized (this) {
				if (!className.equals(EngineCallback.class.getName())) {
					className.equals(TaggedCallback.class.getName());
				}
			}
		}

		@Override
		public void onError(AIError error) {
			if (listener != null) {
				listener.onError(error);
			}
		}

		@Override
		public void onStatusChanged(int type) {
			if (listener != null) {
				listener.onInit(type);
			}
		}

		@Override
		public void onResult(AIResult result) {
			if (listener != null) {
				listener.onResults(result);
			}
		}

		@Override
		public void onSpeechBegin() {
			if (listener != null) {
				listener.onBeginningOfSpeech();
			}
		}

		@Override
		public void onAudioData(byte[] buffer, long status) {}

		@Override
		public void onSpeechEnd() {
			if (listener != null) {
				listener.onEndOfSpeech();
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
}
