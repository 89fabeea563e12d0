/*
 * Puts one SpeechEngine, which combines a local and a cloud recognizer, behind a facade of
 * setters. Each setter writes into one of four places: the local SpeechCore, the cloud SpeechCore,
 * the AsrParams/DialogParams pair, or the engine itself. init copies the credentials into both
 * cores, builds the local model list and paths from the stored bin names, and hands both cores to
 * the engine. start then passes the current AsrParams and DialogParams to start3. feedData,
 * stopRecording, cancel and destroy forward straight to the engine. The bin names, the res-only
 * flag and dbable are read only by init, so set them before init.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.IMergeRule;
import com.quavador.SpeechCore;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.config.AsrParams;
import com.quavador.config.DialogParams;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.local.LocalModelConfig;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.io.File;

public class AIMixASREngine {
	/**
	 * Read only by init, to build the local domain list and model paths; destroy clears these
	 * three fields, so a later init needs them set again.
	 */
	private String netBinName;
	private String resBinName;
	private boolean useResOnly;
		
	/**
	 * Several setters write the same value into both cores so the local and cloud sides stay in
	 * step; others touch only one side.
	 */
	private SpeechCore localConfig, cloudConfig;
	private SpeechEngine speechEngine;
	private AsrParams asrParams;
	private DialogParams dialogParams;

	public static final String TAG = AIMixASREngine.class.getName();
	
	/**
	 * Package-private flag that start sets and that cancel, destroy, an error callback or a result
	 * with last set clears; the ListenerBridge callbacks write it as well as the caller.
	 */
	boolean busy;
	/**
	 * Copied into both cores only inside init, so a value given by setDBable after init does not
	 * reach them.
	 */
	private String dbable;
	
	/**
	 * Like createInstance, returns a new instance on each call rather than a shared one.
	 */
	@Deprecated
	public static AIMixASREngine getInstance(){
		return new AIMixASREngine();
	}
	
	public static AIMixASREngine createInstance(){
		return new AIMixASREngine();
	}
	
	private AIMixASREngine(){
		// Both cores start without a Context; init supplies it before the engine is initialized.
		localConfig = new SpeechCore(null, true);
		cloudConfig = new SpeechCore(null, true);
		asrParams = new AsrParams();
		dialogParams = new DialogParams();
		speechEngine = new SpeechEngine();
	}
	
	/**
	 * 系统初始化
	 * 
	 * @param context
	 * @param listener
	 * @param appKey
	 * @param secretKey
	 */
	public void init(Context context, AIASRListener listener , String appKey, String secretKey) {
		cloudConfig.setContext(context);
		cloudConfig.setAppKey(appKey);
		cloudConfig.setSecretKey(secretKey);
		cloudConfig.setDbable(dbable);
		// Cloud VAD and dialog VAD are forced off here whatever setVadEnable was given, because
		// that setter only touches the local core and asrParams.
		cloudConfig.setVadEnable(false);
		
		dialogParams.setVadEnable(false);
		
		// The default server is used only when none is set, so a setServer call made before init
		// is kept.
		if (TextUtils.isEmpty(cloudConfig.getServer())) {
			cloudConfig.setServer("ws://s.api.voicekit.example");
		}
		
		localConfig.setContext(context);
		localConfig.setAppKey(appKey);
		localConfig.setSecretKey(secretKey);
		localConfig.setDbable(dbable);
		
		String[] domains;
		// Example: net "a.bin", res "b.bin" gives ["a.bin", "b.bin"], or just ["b.bin"] when
		// useResOnly is true; if either name is empty, the error is logged and null is passed.
		if (!TextUtils.isEmpty(netBinName) && !TextUtils.isEmpty(resBinName)) {
			domains = useResOnly ? new String[]{resBinName}:new String[]{netBinName,resBinName};
		} else {
			FileLogger.error("VoiceKit Error", "asr res/net bin file name not set!");
			domains = null;
		}
		localConfig.setResBinNames(domains);

		LocalModelConfig localModelConfig = new LocalModelConfig();
		// Both paths are joined under the app resource directory even when useResOnly leaves the
		// net bin out of the domain list.
		localModelConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + netBinName);
		localModelConfig.setResBinPath(Util.getResourceDir(context) + File.separator + resBinName);
		localConfig.setLocalModelConfig(localModelConfig);
		
		// The listener is wrapped so that busy can be updated before events reach the caller.
		speechEngine.initialize(new ListenerBridge(listener), localConfig, cloudConfig);
	}
	
	
	/**
	 * 设置监听器
	 * 
	 * @param listener
	 */
	public void setListener(AIASRListener listener) {
		// Installs a fresh bridge around the new listener; a null listener makes every forwarded
		// callback a no-op.
		speechEngine.setListener(new ListenerBridge(listener));
	}
	
	/**
	 * 启动录音并 开始识别
	 */
	public void start() {
		// Set before the null check, so isBusy reports true even if no engine is present.
		this.busy = true;
		if (speechEngine != null) {
			// Settings made on asrParams and dialogParams through setters before this call are the
			// ones used for this session.
			speechEngine.start3(asrParams, dialogParams);
		}
	}
	
	/**
	 * 将音频数据送往识别线程.
	 * 
	 * @param buffer
	 */
	public void feedData(byte[] buffer) {
		if (speechEngine != null) {
			speechEngine.feed(buffer);
		}
	}
	
	
	/**
	 * stop record
	 */
	public void stopRecording() {
		if (speechEngine != null) {
			// Unlike cancel, this leaves busy true; it clears only when a last result or an error
			// arrives.
			speechEngine.stop();
		}
	}
	
	
	/**
	 * 取消识别
	 */
	public void cancel() {
		this.busy = false;
		if (speechEngine != null) {
			speechEngine.cancel();
		}
	}
	
	/**
	 * 注销识别引擎.
	 */
	public void destroy() {
		this.busy = false;
		if (speechEngine != null) {
			speechEngine.release();
		}
		
		// Only the bin names and the res-only flag are reset; dbable and all params keep their
		// values.
		netBinName = null;
		resBinName = null;
		useResOnly = false;
	}
	
	
	//************************以下开始SETTER方法*********************
	
	/**
	 * 设置lua扩展文件名.
	 * 
	 */
	public void setLuaResName(String resName) {
		cloudConfig.setLuaResName(resName);
		localConfig.setLuaResName(resName);
	}
	
	/**
	 * 设置语音识别前端文件名称.
	 * 
	 * @param binName
	 */
	public void setNetBin(String binName) {
		// Defaults useResOnly to false, so init lists both the net and res bins.
		this.setNetBin(binName, false);
	}
	
	/**
	 * 设置语音识别前端文件名称.
	 * 
	 * @param netbin
	 * @param res
	 */
	public void setNetBin(String netbin, boolean res) {
		this.netBinName = netbin;
		this.useResOnly = res;
	}
	
	/**
	 * 设置语音识别资源文件名称.
	 * 
	 * @param binName
	 */
	public void setResBin(String binName) {
		this.resBinName = binName;
	}
	
	/**
	 * 是否使用在线识别.
	 * 
	 * @param useCloud
	 */
	public void setUseCloud(boolean useCloud) {
		this.speechEngine.setCloudEnable(useCloud);
	}
	
	/**
	 * 设置服务器地址
	 * 
	 * @param server
	 */
	public void setServer(String server) {
		this.cloudConfig.setServer(server);
	}
	
	/**
	 * 设置等待在线超时时长
	 * 
	 * @param timeout
	 */
	public void setWaitCloudTimeout(long timeout) {
		this.speechEngine.setTimeout(timeout);
	}
	
	/**
	 * 设置debug文件生成的目录
	 * 
	 * @param dbable
	 */
	public void setDBable(String dbable) {
		this.dbable = dbable;
	}
	
	/**
	 * 设置识别域.
	 * 
	 * @param domain
	 */
	public void setDomain(String domain) {
		this.dialogParams.setDomain(domain);
	}
	
	/**
	 * 设置业务域.
	 * 
	 * @param domain
	 */
	public void setDlgDomain(String domain) {
		this.dialogParams.setDlgDomain(domain);
	}
	
	/**
	 * 设置NBest值.
	 * 
	 * @param nbest
	 */
	public void setNBest(int nbest) {
		// NBest is mirrored into both parameter objects so local and dialog recognition use the
		// same count.
		this.asrParams.setNBest(nbest);
		this.dialogParams.setNBest(nbest);
	}
	
	/**
	 * 设置绝对置信度阀值.
	 * 
	 * @param threshold
	 */
	public void setAthThreshold(float threshold) {
		this.speechEngine.setConfidenceThreshold(threshold);
	}
	
	/**
	 * 设置相对置信度阀值.
	 * 
	 * @param value
	 */
	public void setRthThreshold(float value) {
		this.speechEngine.setConfidenceGap(value);
	}
	
	/**
	 * 是否信任本地置信度.
	 * 
	 * @param isRelyOnLocalConf
	 */
	public void setIsRelyOnLocalConf(boolean isRelyOnLocalConf) {
		// The local-confidence switch is passed to the engine as its domain-merge flag.
		this.speechEngine.setDomainMergeEnabled(isRelyOnLocalConf);
	}
	
	/**
	 * 设置保存音频文件的路径地址.
	 * 
	 */
	public void setSaveAudioPath(String saveAudioPath) {
		this.asrParams.setSaveAudioPath(saveAudioPath);
	}
	
	/**
	 * 设置用户ID，可标识唯一用户.
	 * 
	 */
	public void setUserId(String usrId) {
		this.asrParams.setUserId(usrId);
		this.dialogParams.setUserId(usrId);
	}
	
	
	/**
	 * 设置实时返回结果模式.
	 * 
	 */
	public void setRTMode(int rtmode) {
		this.asrParams.setRTMode(rtmode);
	}
	
	/**
	 * 设置是否启用vad.
	 * 
	 */
	public void setVadEnable(boolean enable){
		// Affects only the local core and asrParams; the cloud core's VAD is turned off in init.
		this.localConfig.setVadEnable(enable);
		this.asrParams.setVadEnable(enable);
	}
	
	
	public void setVolEnable(boolean enable){
		this.asrParams.setVolEnable(enable);
	}
	
	
	/**
	 * 设置无语音超时时长.
	 * 
	 */
	public void setNoSpeechTimeOut(int second){
		this.asrParams.setNoSpeechTimeOut(second);
	}
	
	
	/**
	 * 设置语音段最长时长.
	 * 
	 */
	public void setMaxSpeechTimeS(int second){
		this.asrParams.setMaxSpeechTimeS(second);
	}
	
	
	/**
	 * 设置采样率.
	 * 
	 * @param sampleRate
	 */
	public void setSampleRate(AISampleRate sampleRate) {
		// Sample rate goes to the local core's engine params and to asrParams; the cloud core is
		// not touched.
		this.localConfig.getEngineParams().setSampleRate(sampleRate);
		this.asrParams.setSampleRate(sampleRate);
	}
	
	/**
	 * 设置识别资源
	 *  
	 * @param res
	 */
	public void setRes(String res){
		this.asrParams.setRes(res);
		this.dialogParams.setRes(res);
	}
	
	/**
	 * 设置本地语法是否使用XbnfRec引擎.
	 * 
	 */
	public void setUseXbnfRec(boolean useXbnfRec){
		this.asrParams.setUseXbnfRec(useXbnfRec);
	}
	
	/**
	 * 设置VAD资源文件存放路径.
	 * 
	 */
	public void setVadResource(String vadResource){
		this.localConfig.setVadResource(vadResource);
	}	
	
	/**
	 * 设置前端点拖尾时长
	 * 
	 * @param pauseTime
	 */
	public void setPauseTime(int pauseTime) {
		this.localConfig.setPauseTime(pauseTime);
	}
	
	
	/**
	 * 设置是否输出字级别置信度
	 * 
	 * @param useConf
	 */
	public void setUseConf(boolean useConf) {
		this.asrParams.setUseConf(useConf);
	}
	
	/**
	 * 设置是否使用mock实现模拟音频数据流
	 * 
	 * @param isMock
	 */
	public void setUseMock(boolean isMock) {
		this.asrParams.setUseMock(isMock);
	}
	
	/**
	 * 设置模拟音频数据源
	 * 
	 * @param buff
	 */
	public void setData(byte[] buff) {
		this.asrParams.setData(buff);
	}
	
	/**
	 * 在时候模拟数据流时，是否模拟实际录音速率
	 * 
	 * @param isSimulateSpeed
	 */
	public void setIsSimulateSpeed(boolean isSimulateSpeed) {
		this.asrParams.setIsSimulateSpeed(isSimulateSpeed);
	}
	
	/**
	 * 设置资源日志文件临时目录
	 * 
	 * @param tmpDir
	 */
	public void setTmpDir(String tmpDir) {
		this.localConfig.setTmpDir(tmpDir);
		this.cloudConfig.setTmpDir(tmpDir);
	}
	
	/**
	 * 设置资源日志文件临时目录的最大容量
	 * 
	 * @param maxSize
	 */
	public void setTmpDirMaxSize(int maxSize) {
		this.localConfig.setTmpDirMaxSize(maxSize);
		this.cloudConfig.setTmpDirMaxSize(maxSize);
	}
	
	
	/**
	 * 设置是否上传日志
	 * 
	 * @param enable
	 */
	public void setUploadEnable(boolean enable) {
		localConfig.setUploadEnable(enable);
		cloudConfig.setUploadEnable(enable);
	}
	
	
	/**
	 * 设置日志上传地址
	 * 
	 * @param uploadServer
	 */
	public void setUploadServer(String uploadServer) {
		localConfig.setUploadServer(uploadServer);
		cloudConfig.setUploadServer(uploadServer);
	}
	
	
	/**
	 * 设置上传间隔时长
	 * 
	 * @param timeout
	 */
	public void setUploadInterval(int timeout) {
		localConfig.setUploadInterval(timeout);
		cloudConfig.setUploadInterval(timeout);
	}
	
	
	/**
	 * 设置网络状态.
	 * 
	 * @param state
	 */
	public void setNetWorkState(String state) {
		if(speechEngine != null) {
			speechEngine.setNetworkConfig(state);
		}
	}
	
	
	/**
	 * 设置是否使用独立线程执行
	 * 
	 * @param isSerial
	 */
	public void setUseIndividualThread(boolean isSerial) {
		// The argument named isSerial is stored as the use-individual-thread setting.
		localConfig.setUseIndividualThread(isSerial);
	}
	
	
	/**
	 * 获得本地引擎 服务信息.
	 * 
	 */
	public String getInfo(int what) {
		// The what code is handed unchanged to the engine's option query.
		return this.speechEngine.getEngineOption(what);
	}
	
	
	/**
	 * 调用识别接口，是否需要传入自定义的音频数据
	 * 
	 * @param isCustomFeed
	 */
	public void setUseCustomFeed(boolean isCustomFeed) {
		this.asrParams.setUseCustomFeed(isCustomFeed);
	}
	
	
	/**
	 * 设置融合规则
	 * 
	 * @param rule
	 */
	public void setMergeRule(IMergeRule rule) {
		this.speechEngine.setMergeRule(rule);
	}
	
	/**
	 * 设置上下文ID
	 * 
	 * @param contextId
	 */
	public void setContextId(String contextId) {
		this.asrParams.setContextId(contextId);
	}
	
	
	/**
	 * 设置语法ID
	 * 
	 * @param grammarId
	 */
	public void setGrammarId(String grammarId) {
		this.asrParams.setGrammarId(grammarId);
	}
	
	/**
	 * 设置设备ID，可标识唯一设备.
	 * 
	 */
	public void setDeviceId(String deviceId) {
		this.asrParams.setDeviceId(deviceId);
		this.dialogParams.setDeviceId(deviceId);
	}
	
	/**
	 * 设置是否返回拼音.
	 * 
	 */
	public void setUsePinyin(boolean usePinyin) {
		this.asrParams.setUsePinyin(usePinyin);
	}
	
	/**
	 * 设置是否强制识别出结果.
	 * 
	 */
	public void setUseForceout(boolean useForceout){
		this.asrParams.setUseForceout(useForceout);
	}
	
	/**
	 * 偏向使用xbnf本地识别的引擎
	 * 
	 */
	public void setPrefLocalXbnfDomain(String[] domains) {
		speechEngine.setDomains(domains);
	}
	
	
	public boolean isBusy() {
		return busy;
	}

	/**
	 * Adapts SpeechListener to AIASRListener by forwarding each callback when a listener is
	 * present. It clears the outer busy flag on an error and on the last result.
	 */
	final class ListenerBridge implements SpeechListener {

		@Override
		public final void onReadyForSpeech() {
			if (listener != null) {
				listener.onReadyForSpeech();
			}
		}
		
		@Override
		public final void onError(AIError error) {
			// Cleared before the listener is told, so isBusy already reads false inside the
			// caller's onError.
			AIMixASREngine.this.busy = false;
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
			// Only a result flagged last ends the session; earlier results leave busy true.
			if (result.last) {
				AIMixASREngine.this.busy = false;
			}
			if (listener != null) {
				listener.onResults(result);
			}
		}

		@Override
		public final void onBeginningOfSpeech() {
			if (listener != null) {
				listener.onBeginningOfSpeech();
			}
		}
		
		@Override
		public final void onBufferReceived(byte[] buffer) {
			
		}
		
		@Override
		public final void onEndOfSpeech() {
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
		
		@Override
		public final void onRecorderReleased() {
			if (listener != null) {
				listener.onRecorderReleased();
			}
		}

		/**
		 * May be null; every callback checks it before forwarding.
		 */
		private AIASRListener listener;
		
		public ListenerBridge(AIASRListener listener) {
			this.listener = listener;
		}
	}
}
