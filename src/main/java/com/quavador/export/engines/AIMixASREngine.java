/*
 * Runs mixed local and cloud speech recognition through one SpeechEngine that takes two sessions:
 * session for the local resources and asrSession, which holds the cloud server address. Setters
 * fill local parameters (config) and cloud parameters (options) that start hands to the engine,
 * plus settings on the two sessions that init completes and passes to engine.init. Several
 * setters, such as the cloud switch, cloud timeout, thresholds and merge rule, act on the engine
 * directly rather than through init or start. Engine events return unchanged through an adapter to
 * the app's listener.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.IMergeRule;
import com.quavador.params.CloudDialogParams;
import com.quavador.params.LocalAsrParams;
import com.quavador.resource.AsrRecConfig;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.io.File;

public class AIMixASREngine {

	public final static String TAG = AIMixASREngine.class.getName();
	/**
	 * Local recognition parameters, passed as the first argument of engine.start.
	 */
	private LocalAsrParams config;
	/**
	 * Cloud parameters, passed as the second argument of engine.start; init calls
	 * setEnabled(false) on them.
	 */
	private CloudDialogParams options;
	private SpeechEngine engine;
	/**
	 * Carries the local resource config, keywords, VAD settings, temp directory and upload
	 * settings.
	 */
	private EngineConfig session;
	/**
	 * Carries the keys, the cloud server address and VAD switched off by init.
	 */
	private EngineConfig asrSession;

	private String resBin;
	private String netBin;
	private boolean singleNet;// asr引擎是否是单独netbin
	private String dbable;

	/**
	 * 
	 * @deprecated use {@link #createInstance}
	 * 
	 */
	@Deprecated
	public static AIMixASREngine getInstance() {
		return new AIMixASREngine();
	}
	
	public static AIMixASREngine createInstance() {
		return new AIMixASREngine();
	}

	private AIMixASREngine() {
		session = new EngineConfig(null, true); // aee session
		asrSession = new EngineConfig(null, true);
		options = new CloudDialogParams();// 在线设置参数
		config = new LocalAsrParams(); // 本地设置参数
		engine = new SpeechEngine();
	}

	public void init(Context context, AIASRListener listener, String appKey, String secretKey) {
		asrSession.setContext(context);

		asrSession.setAppKey(appKey);
		asrSession.setSecretKey(secretKey);
		asrSession.setPartnerKey(dbable);

		// Only the cloud session is affected; setVadEnable controls VAD on the local session.
		asrSession.setVadEnabled(false); // 此处禁用Vad

		// Runs on every init; setUseCloud acts on the engine, not on these options.
		options.setEnabled(false);

		// An address set earlier with setServer is kept; the built-in one applies only when none
		// was set.
		if (TextUtils.isEmpty(asrSession.getCloudServer()))
			asrSession.setCloudServer("http://s.api.voicekit.example/api/v3.0/score");

		// aee session
		session.setContext(context);

		session.setAppKey(appKey);
		session.setSecretKey(secretKey);
		session.setPartnerKey(dbable);

		// Keyword list is null when either name is missing, only resBin when singleNet is true,
		// otherwise netBin then resBin.
		String[] res = null;
		if (TextUtils.isEmpty(netBin) || TextUtils.isEmpty(resBin)) {
			FileLogger.error("VoiceKit Error", "asr res/net bin file name not set!");
		} else if (singleNet) {
			res = new String[] { resBin };
		} else {
			res = new String[] { netBin, resBin };
		}
		session.setKeywords(res);

		AsrRecConfig resConfig = new AsrRecConfig();
		// Both paths are built from the names even in single-net mode.
		resConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + netBin);
		resConfig.setResBinPath(Util.getResourceDir(context) + File.separator + resBin);

		session.setNativeConfig(resConfig);
		// The local session comes before the cloud session in this call.
		engine.init(new AsrListenerAdapter(listener), session, asrSession);
	}

	/**
	 *
	 * 开始语音识别引擎
	 *
	 */
	public void start() {
		if (engine != null) {
			engine.start(config, options);
		}
	}

	/**
	 * Forwards caller-supplied audio bytes to the engine unchanged.
	 */
	public void feedData(byte[] data) {
		if (engine != null) {
			engine.feedData(data);
		}
	}

	/**
	 * 
	 * 停止语音识别引擎
	 * 
	 */
	public void stopRecording() {
		// stopRecording maps to engine.stop and cancel to engine.cancel; only destroy calls
		// release.
		if (engine != null) {
			engine.stop();
		}
	}

	/**
	 * 
	 * 取消语音识别引擎
	 * 
	 */
	public void cancel() {
		if (engine != null) {
			engine.cancel();
		}
	}

	/**
	 * 
	 * 引擎结束资源释放
	 * 
	 */
	public void destroy() {
		if (engine != null) {
			engine.release();
		}
		// Clears the names and the single-net flag, so a new init needs them set again.
		netBin = null;
		resBin = null;
		singleNet = false;		
	}

	/**
	 * 
	 * json resources中本地语音识别引擎netBin文件名(.bin文件)
	 * 
	 * @param netBin
	 *            本地语音识别引擎netBin文件名
	 * 
	 */
	public void setNetBin(String netBin) {
		// Resets singleNet to false, overriding an earlier setNetBin(name, true).
		setNetBin(netBin, false);
	}

	/**
	 * 
	 * json resources中本地语音识别引擎netBin文件名(.bin文件)
	 * 
	 * @param netBin
	 *            本地语音识别引擎netBin文件名
	 * @param singleNet
	 *            本地语音识别引擎单独netBin
	 * 
	 */
	public void setNetBin(String netBin, boolean singleNet) {
		this.netBin = netBin;
		this.singleNet = singleNet;
	}

	/**
	 * 
	 * json resources中ASR语音识别引擎resBin文件名(.bin文件)
	 * 
	 * @param resBin
	 *            ASR语音识别引擎resBin文件名
	 */
	public void setResBin(String resBin) {
		this.resBin = resBin;
	}

	/**
	 * 
	 * 设置在线开关
	 * 
	 * @param useCloud
	 *            在线开关
	 * 
	 */
	public void setUseCloud(boolean useCloud) {
		// Acts on the engine directly rather than on the cloud options that init disables.
		engine.setCloudEnabled(useCloud);
	}

	/**
	 * 
	 * 设置自定义服务器地址
	 * 
	 * @param server
	 *            自定义服务器地址
	 * 
	 */
	public void setServer(String server) {
		asrSession.setCloudServer(server);
	}

	/**
	 * 
	 * 等待在线识别超时
	 * 
	 * @param timeOut
	 *            等待在线识别超时
	 * 
	 */
	public void setWaitCloudTimeout(long timeOut) {
		engine.setCloudTimeout(timeOut);
	}

	/**
	 * 
	 * 设置dbable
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
	 * 设置N-best最多路数
	 * 
	 * @param nbest
	 *            N-best最多路数
	 * 
	 */
	public void setNBest(int nbest) {
		config.setNbest(nbest);
		// Only the local side uses the given value; e.g. setNBest(3) gives local nbest 3 and cloud
		// nbest 0.
		options.setNbest(0);
	}

	/**
	 * 
	 * 设置认可阈值
	 * 
	 * @param ath
	 *            认可阈值
	 * 
	 */
	public void setAthThreshold(float ath) {
		// This and the next two setters call the engine at once instead of storing values for init
		// or start.
		engine.setMinConfidence(ath);
	}

	/**
	 * 
	 * 设置区分阈值
	 * 
	 * @param rth
	 *            区分阈值
	 * 
	 */
	public void setRthThreshold(float rth) {
		engine.setNbestGap(rth);
	}

	/**
	 * 
	 * 设置是否依赖本地置信度
	 * 
	 * @param isRelyOnLocalConf
	 *            标志
	 * 
	 */
	public void setIsRelyOnLocalConf(boolean isRelyOnLocalConf) {
		engine.setEarlyMerge(isRelyOnLocalConf);
	}

	/**
	 * 
	 * 清除录音文件的保存路径，传入的路径不使用
	 * 
	 * @param path
	 *            不使用
	 * 
	 */
	public void setSaveAudioPath(String path) {
		config.clearSaveAudioPath();
	}

	/** 通用或MixAsr设置参数 */
	/**
	 * 
	 * 设置userId
	 * 
	 * @param userId
	 *            userId
	 * 
	 */
	public void setUserId(String userId) {
		config.setUserId(userId);
		// The same id goes to both local and cloud parameters.
		options.setUserId(userId);
	}

	/**
	 * 
	 * 设置连读模式
	 * 
	 * @param RTMode
	 *            连读模式
	 * 
	 */
	public void setRTMode(int RTMode) {
		config.setVadRestartMode(RTMode);
	}

	/**
	 * 
	 * 设置是否开启vad
	 * 
	 * @param isVadEnable
	 *            vad开启关闭
	 * 
	 */
	public void setVadEnable(boolean isVadEnable) {
		// Applies to the local session and local parameters; the cloud session's VAD stays off
		// from init.
		session.setVadEnabled(isVadEnable);
		config.setVadEnabled(isVadEnable);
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
		config.setVolEnabled(volEnable);
	}

	/**
	 * 
	 * 录音静音超时
	 * 
	 * @param timeout
	 *            超时时间
	 * 
	 */
	public void setNoSpeechTimeOut(int timeout) {
		config.setNoSpeechTimeout(timeout);
	}

	/**
	 * 
	 * 设置最大录音时长
	 * 
	 * @param maxtime
	 *            最大录音时长 /s
	 * 
	 */
	public void setMaxSpeechTimeS(int maxtime) {
		config.setMaxSpeechTime(maxtime);
	}

	/**
	 * 
	 * 设置采样率
	 * 
	 * @param rate
	 *            采样率
	 * 
	 */
	public void setSampleRate(AISampleRate rate) {
		// Sets the rate on the session's VAD engine and on the local parameters; the cloud options
		// are not touched.
		session.getVadEngine().setSampleRate(rate);
		config.setSampleRate(rate);
	}

	/**
	 * 
	 * 设置识别资源
	 * 
	 * @param res
	 *            资源
	 * 
	 */
	public void setRes(String res) {
		config.setRes(res);
		// The same resource string goes to both local and cloud parameters.
		options.setRes(res);
	}

	/**
	 * 
	 * 设置xbnf本地识别
	 * 
	 * @param useXbnfRec
	 *            true使用xbnf识别
	 */
	public void setUseXbnfRec(boolean useXbnfRec) {
		config.setUseXbnfRec(useXbnfRec);
	}

	/**
	 * 设置vad资源
	 * 
	 */
	public void setVadResource(String resPath) {
		session.setVadConfig(resPath);
	}

	/**
	 * 设置静音时长
	 */
	public void setPauseTime(int time) {
		// The pause time is stored through setVadMode on the local session.
		session.setVadMode(time);
	}

	/**
	 *
	 * 设置是否使用conf特征
	 *
	 * @param useConf
	 *            true使用conf特征
	 */
	public void setUseConf(boolean useConf) {
		config.setUseConfDnn(useConf);
	}

	/**
	 * 设置是否使用mock数据
	 * 
	 * @param useMock
	 *            使用闭合开关
	 */
	public void setUseMock(boolean useMock) {
		config.setUseMock(useMock);
	}

	/**
	 * 设置mock数据
	 * 
	 * @param data
	 *            mock数据
	 */
	public void setData(byte[] data){
		config.setData(data);
	}

	/**
	 * 设置是否模拟处于用户说话状态
	 * 
	 * @param isSimulateSpeed
	 *            标志位
	 */
	public void setIsSimulateSpeed(boolean isSimulateSpeed){
		config.setIsSimulateSpeed(isSimulateSpeed);
	}

	/**
	 * 设置引擎框架使用的临时目录
	 * 
	 * @param tmpDir
	 *            路径
	 */
	public void setTmpDir(String tmpDir) {
		session.setTmpDir(tmpDir);
	}

	/**
	 * 设置引擎框架使用的临时目录大小
	 * 
	 * @param maxSize
	 *            最大缓存大小
	 */
	public void setTmpDirMaxSize(int maxSize) {
		session.setTmpDirMaxSize(maxSize);
	}

	/**
	 * 设置是否开启日志上传功能
	 * 
	 * @param isEnableUplaod
	 *            是否开启日志上传
	 */
	public void setUploadEnable(boolean isEnableUplaod) {
		session.setUploadEnabled(isEnableUplaod);
	}

	/**
	 * 设置日志上传地址
	 * 
	 * @param server
	 *            上传服务地址
	 */
	public void setUploadServer(String server) {
		session.setUploadServer(server);
	}

	/**
	 * 设置日志上传检测间隔
	 * 
	 * @param paramInt
	 *            间隔时间
	 */
	public void setUploadInterval(int paramInt) {
		session.setUploadInterval(paramInt);
	}

	/** 混合识别所需设置参数 */
	/**
	 * 
	 * 将网络状态文本传给引擎
	 * 
	 * @param state
	 *            状态或文本
	 * 
	 */
	public void setNetWorkState(String state) {
		if (engine != null) {
			// Passed to engine.feedText unchanged.
			engine.feedText(state);
		}
	}

	/**
	 *
	 * 设置引擎是否使用独立录音
	 *
	 * */
	public void setUseIndividualThread(boolean useIndividualThread){
		session.setExtraFlag(useIndividualThread);
	}

	/**
     * 获取引擎信息
	 * 
	 * @param id
	 *            信息类型
	 */
	public String getInfo(int id) {
		// Returns whatever string the engine gives for the id.
		return engine.getEngineParam(id);
	}

	/**
	 *
	 * 设置语音识别是否使用用户外部录音
	 *
	 * @param isCustomFeed
	 *            是否使用用户外部录音
	 * */
	public void setUseCustomFeed(boolean isCustomFeed){
		config.setUseCustomFeed(isCustomFeed);
	}

    /**
     *
     * 设置合并规则
     *
     * @param rule
     *            自定义规则
     * */
	public void setMergeRule(IMergeRule rule) {
		// Replaces the engine's merge rule directly.
		engine.setMergeRule(rule);
	}

	/**
	 * Forwards every engine event as it is; unlike the wake-up adapters, results are not parsed
	 * here.
	 */
	final class AsrListenerAdapter implements SpeechListener {

		private AIASRListener listener;

		public AsrListenerAdapter(AIASRListener listener) {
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
			if (listener != null) {
				listener.onBufferReceived(buffer);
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
		public final void onRecordReleased() {
			if (listener != null) {
				listener.onRecordReleased();
			}
		}

	}

}
