/*
 * Hybrid local-and-cloud recogniser whose public calls, recorder and VAD callbacks, native engine
 * callbacks and timers all turn into EngineMessages posted to workHandler on the SDK looper, where
 * EngineHandler runs the state machine. App-facing events go out through CallbackHandler on the
 * main looper. It holds the two AIEngine instances, their configs and per-session requests, a
 * 40-slot ring of audio chunks written by delivering threads and read by the work thread, and the
 * timers bounding silence, speech length and the cloud wait. It also keeps the stored results with
 * helpers reading confidence, threshold and domain from them. initialize() has to come first,
 * allocating the ring and handlers and posting MSG_NEW; start, stop and cancel then act per
 * session, and release() tears everything down.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineOptions;
import com.quavador.IMergeRule;
import com.quavador.JsonUtil;
import com.quavador.audio.AudioDataListener;
import com.quavador.audio.RecorderSource;
import com.quavador.common.AIConstant;
import com.quavador.common.SdkThread;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.common.WavFileWriter;
import com.quavador.vad.VadListener;
import com.quavador.vad.VadResultHandler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * <p>
 * 本地与云端混合识别引擎，封装了一次语音识别请求的逻辑
 * 提供{@link #initialize(SpeechListener, EngineOptions, EngineOptions)}初始化操作，
 * {@link #start(SpeechRequest, SpeechRequest)}，{@link #stop()},{@link #cancel()},
 * {@link #release()}等一系列操作使用
 * 使用Looper handler消息驱动引擎状态变更，并合并本地和云端的识别结果
 */
public final class HybridSpeechEngine implements AIEngine.aiengine_callback, AudioDataListener, VadListener {


    /**
     * Created in MSG_NEW only if cloud is enabled then; otherwise it stays null and every cloud
     * step null-checks it.
     */
    AIEngine cloudEngine = null;
    EngineOptions cloudConfig = null;
    SpeechRequest cloudSpeechParams = null;

    AIEngine localEngine = null;
    EngineOptions localConfig = null;
    SpeechRequest speechParams = null;
    /**
     * api使用的录音等数据输入源
     */
    RecorderSource recorder = null;
    /**
     * Takes VAD JSON in run() before it reaches result handling; null after releaseResources.
     */
    private VadResultHandler responseChecker = null;
    /**
     * run() looks for error JSON only while this is set, that is between initialize and
     * releaseResources.
     */
    private JsonUtil errorChecker = null;

    /**
     * 识别引擎执行状态回调接口
     */
    SpeechListener listener = null;
    Context context = null;
    /**
     * 引擎消息处理handler，和workLooper对应
     */
    Handler workHandler = null;
    /**
     * 识别引擎消息队列和循环器，用于驱动引擎状态变更
     */
    private Looper workLooper;
    /**
     * 回调消息处理handler
     */
    Handler callbackHandler = null;

    /**
     * 混合结果合并规则
     */
    IMergeRule mergeRule = null;

    /**
     * 云端识别是否可用
     */
    boolean cloudEnabled = true;

    /**
     * Set when the cloud errors or times out during a session; it stops cloud feeding and the
     * cloud stop and wait, and MSG_START clears it.
     */
    boolean cloudFailed = false;


    //本地结果置信度足够时，本地结果优先返回
    boolean localPrefer = false; //default to be false

    //云端结果优先返回
    boolean cloudPrefer = false; //default to be false

    //云端和本地的识别结果
    AIResult cloudResult = null;
    /**
     * Final local result of the current session, cleared on record start and after every merge;
     * the parsers are built from the stored results and read by the domain and confidence getters.
     */
    AIResult localResult = null;
    JSONResultParser cloudParser = null;
    JSONResultParser localParser = null;

    /**
     * 本地识别结果得分置信度阀值
     */
    private float localThreshold = 0.6f;

    /**
     * 云端与本地domain一致时，本地结果置信度的阀值
     */
    float cloudThreshold = 0.4f;


    /**
     * Delay handed to AITimer for the cloud wait after stop or VAD end.
     */
    long cloudTimeout = 1000;

    /**
     * 引擎句柄到recordId的映射
     */
    Map<Long, String> queryTypes = new HashMap<Long, String>();

    /**
     * 当前识别引擎状态
     */
    EngineState engineState = EngineState.STATE_IDLE;
    /**
     * 当前识别引擎状态（用于回调处理handler）
     */
    EngineState callbackState = EngineState.STATE_IDLE;

    /**
     * 保存音频到wav文件
     */
    WavFileWriter wavWriter;

    /**
     * Empty by default, which makes isLocalDomainAllowed false: local preference never triggers,
     * and when both results exist the built-in merge returns the cloud one.
     */
    private String[] localDomains = new String[0];

    /**
     * Domains exempt from cloud preference, checked in MSG_CLOUD_RESULT.
     */
    String[] cloudDomains = new String[0];

    /**
     * Cloud domain to local domain; a match lets the merge keep the local result at the lower
     * cloudThreshold.
     */
    Map<String, String> domainMap = new HashMap<String, String>();

    /**
     * Guards writeIndex and slot writes by the threads that deliver audio.
     */
    private Object writeLock = new Object();
    /**
     * Held by the work thread while it reads a slot and moves readIndex; writers use writeLock
     * instead.
     */
    Object readLock = new Object();
    //环形音频缓冲区
    byte[][] audioBuffers;
    private int writeIndex = 0;
    int readIndex = 0;

    /**
     * 打开录音后，VAD_START之前的延时检测,超时未说话就报错
     */
    NoSpeechTimeoutTask noSpeechTimer = null;

    /**
     * 远端结果超时定时器
     */
    CloudResultTimeoutTask cloudWaitTimer = null;

    /**
     * 单次请求，识别语音最大总时长timer,超过时长后，报错
     */
    MaxSpeechTimeoutTask maxSpeechTimer = null;


    /**
     * msg.what codes of messages sent to callbackHandler.
     */
    public enum CallbackMessage {
        MSG_INIT(1),
        MSG_BEGINNING_OF_SPEECH(2),
        MSG_END_OF_SPEECH(3),
        MSG_BUFFER_RECEIVED(4),
        MSG_RECORED_RELEASED(5),
        MSG_ERROR(6),
        MSG_READY_FOR_SPEECH(7),
        MSG_RESULTS(8),
        MSG_RMS_CHANGED(9),
        MSG_RECORED_STOPPED(10);

        private int code;

        private CallbackMessage(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }

        public static CallbackMessage fromCode(int code) {

            // Linear scan; a code not listed gives null.
            CallbackMessage msg[] = CallbackMessage.values();
            for (CallbackMessage m : msg) {
                if (code == m.code) {
                    return m;
                }
            }
            return null;
        }

    }


    /**
     * The code is the msg.what on the work handler; flag 1 marks control requests from the public
     * API, and flag -1 marks events that clearPendingMessages drops when a session ends.
     */
    public enum EngineMessage {
        MSG_NEW(1, 1),
        MSG_START(2, 1),
        MSG_CANCEL(3, 1),
        MSG_STOP(4, 1),
        MSG_RELEASE(5, 1),
        MSG_RECORDER_STOPPED(6, -1),
        MSG_RECORDER_RELEASED(7, -1),

        MSG_VAD_START(9, -1),
        MSG_VAD_END(10, -1),
        MSG_VOLUME_CHANGED(11, -1),
        MSG_ERROR(12, -1),
        MSG_LOCAL_RESULT(13, -1),
        MSG_RECORD_START(14, -1),
        MSG_RECORD_RECEIVE_DATA(15, -1),
        MSG_CLOUD_FAILED(16, -1),
        MSG_CLOUD_RESULT(17, -1),
        MSG_MERGE_RESULT(18, -1),
        MSG_SET_NETWORK(22, -1),
        MSG_SET_CLOUD_ENABLE(23, -1),
        MSG_UCA_ANGLE(24, -1);
        private int code;
        private int flag;

        private EngineMessage(int code, int flag) {
            this.code = code;
            this.flag = flag;
        }

        public final int getCode() {
            return code;
        }

        public final int getFlag() {
            return flag;
        }

        /**
         * 根据消息代码获取消息对象
         */
        public static EngineMessage fromCode(int code) {

            EngineMessage msg[] = EngineMessage.values();
            for (EngineMessage m : msg) {
                if (code == m.code) {
                    return m;
                }
            }
            return null;
        }

    }

    /**
     * engineState takes IDLE, NEWED, RUNNING and STOPPED in EngineHandler, while CANCELED is used
     * only for callbackState.
     */
    public enum EngineState {
        STATE_IDLE,
        STATE_NEWED,
        STATE_RUNNING,
        STATE_STOPPED,
        STATE_ERROR,
        STATE_CANCELED
    }


    /**
     * Precondition: localOptions is non-null and carries a context, since the context and both
     * loopers come from it. cloudOptions may be null, which leaves the cloud slot uncreated in
     * MSG_NEW. Both handlers are built before MSG_NEW is posted at the end, because handling it
     * uses them.
     */
    public final void initialize(SpeechListener listener, EngineOptions localOptions, EngineOptions cloudOptions) {

        // Reset so the onInit callback is not dropped after an earlier cancel.
        callbackState = EngineState.STATE_RUNNING;
        this.listener = listener;
        localConfig = localOptions;
        cloudConfig = cloudOptions;
        context = localOptions.getContext();

        // 40 slots; each is replaced by an exact-size copy of the chunk written into it.
        audioBuffers = new byte[40][2560];

        if (context == null) {
            Logger.error("QuavaDor Error", "context equaling null is not allowed !!!!");
        }

        responseChecker = new VadResultHandler(this);
        errorChecker = new JsonUtil();

        //Engine自己的event Looper做驱动
        workLooper = SdkThread.getInstance().getLooper();
        workHandler = new EngineHandler(this, workLooper);

        //回调运行在主线程，单元测试时使用单独的线程
        boolean unitTesting = Util.isUnitTesting();
        Looper callbackLooper = context.getMainLooper();
        if (unitTesting) {
            HandlerThread thread = new HandlerThread("handlerThread-SpeechEngine");
            thread.start();
            callbackLooper = thread.getLooper();
        }
        callbackHandler = new CallbackHandler(this, callbackLooper);

        //消息队列派送
        sendMessage(EngineMessage.MSG_NEW, null);
    }


    /***
     * 设置识别引擎的监听器,在类初始化之后进行调用
     */
    public final void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the serial number path. Without a provision dir it is the resource dir file, followed
     * by a comma and the external storage file when storage is mounted, as in
     * "<res>/.serialNum,<ext>/.serialNum"; with a provision dir it is the file inside it. Returns
     * false after posting MSG_ERROR if the provision helper fails to prepare from assets.
     */
    boolean prepareSerialFile(EngineOptions config) {

        if (config.getProvisionDir().equals("")) {
            String sSerialPath = Util.getResourceDir(context) + File.separator + ".serialNum";
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {//如果sd卡存在
                try {
                    sSerialPath = sSerialPath + ","
                            + Environment.getExternalStorageDirectory().getCanonicalPath()
                            + File.separator + ".serialNum";
                } catch (IOException e) {
                    // The exception is thrown before the concatenation is assigned, so only the
                    // internal path remains.
                    e.printStackTrace();
                }
            }
            config.setSerialNumber(sSerialPath);

        } else {
            String sSerialPath = config.getProvisionDir() + File.separator + ".serialNum";
            config.setSerialNumber(sSerialPath);

        }

        if (config.getProvisionDir().equals("")
                && config.getProvisionHelper().prepare(context) == -1) {
            sendMessage(EngineMessage.MSG_ERROR, new AIError(70913, "证书文件准备失败，请检查provision.file文件是否存放在assets目录下"));
            return false;
        }

        return true;
    }

    /**
     * 启动识别
     */
    public final void start(SpeechRequest params, SpeechRequest cloudSpeechParams) {
        // Reopens callbacks after a cancel. Both requests are read on the work thread when
        // MSG_START is handled and again at record start, so changes made to them before then are
        // seen by this session.
        callbackState = EngineState.STATE_RUNNING;
        this.speechParams = params;
        this.cloudSpeechParams = cloudSpeechParams;
        sendMessage(EngineMessage.MSG_START, null);

    }

    /**
     * Precondition: buffer holds at least size bytes.
     * Each call posts one MSG_RECORD_RECEIVE_DATA, so the reader advances one slot per chunk. A
     * slot not yet read when the writer wraps back to it is overwritten.
     */
    public final void feedAudioData(byte[] buffer, int size) {
        synchronized (writeLock) {
            if (audioBuffers != null ) {

                // A slot holds exactly the chunk, so the reader feeds no stale bytes.
                audioBuffers[writeIndex] = Arrays.copyOf(buffer, size);
                writeIndex++;
                if (writeIndex == 40) {
                    writeIndex = 0;
                }
            }
        }
        // Posted outside the lock, one message per chunk.
        sendMessage(EngineMessage.MSG_RECORD_RECEIVE_DATA, null);
    }

    /**
     * 通过Looper发送消息
     */
    void sendMessage(EngineMessage eMsg, Object content) {
        // Before initialize the looper is null and the message is dropped.
        if (workLooper != null) {
            Message.obtain(workHandler, eMsg.getCode(), content).sendToTarget();
        }
    }

    /**
     * 清除队列中尚未处理的非控制类消息
     */
    void clearPendingMessages() {
        // Only flag -1 events are removed; control requests stay queued.
        for (EngineMessage message : EngineMessage.values()) {
            if (message.getFlag() == -1 && workHandler.hasMessages(message.getCode())) {
                workHandler.removeMessages(message.getCode());
                Logger.debug("QuavaDorEngine", "clear message: " + message.name());
            }
        }
    }


    /**
     * 停止录音，等待识别结果
     */
    public final void stop() {
        sendMessage(EngineMessage.MSG_STOP, null);
    }

    /**
     * 取消本次识别，引擎恢复到等待start命令的状态
     * 取消后，可以直接调用start开始新的识别
     */
    public final void cancel() {
        // Pending callbacks are removed at once on the caller's thread, and CANCELED blocks any
        // posted later, so the app hears nothing more until start or initialize; engine cleanup
        // follows on the work thread through MSG_CANCEL.
        if (callbackHandler != null) {
            callbackHandler.removeCallbacksAndMessages(null);
        }

        // The no-speech timer is also cancelled here, on the caller's thread, so it cannot post
        // its error before MSG_CANCEL is handled.
        callbackState = EngineState.STATE_CANCELED;
        //当取消的时候如果还没开始VAD_START,则取消非说话计时器
        cancelNoSpeechTimer();

        //发送消息
        sendMessage(EngineMessage.MSG_CANCEL, null);
    }


    /**
     * 完全释放引擎，用于退出应用程序，或完全不想使用语音识别功能
     * 要想继续使用语音识别，则需要再次执行initialize的操作。
     */
    public final void release() {

        //发送消息
        sendMessage(EngineMessage.MSG_RELEASE, null);
    }

    /**
     * 释放引擎资源
     */
    public final void releaseResources() {
        // Called from MSG_RELEASE on the work thread; once queryTypes is null, run() does nothing
        // and returns 0.
        if (context != null) {
            context = null;
        }
        if (cloudConfig != null) {
            cloudConfig = null;
        }
        if (localConfig != null) {
            localConfig = null;
        }
        cloudSpeechParams = null;
        speechParams = null;
        responseChecker = null;
        errorChecker = null;
        listener = null;
        if (queryTypes != null) {
            queryTypes.clear();
            queryTypes = null;
        }
        cloudEngine = null;
        localEngine = null;
    }


    /**
     * 设置网络环境，在识别引擎初始化之后传递给本地识别引擎
     */
    public final void setNetworkOption(String optionSettings) {
        if (workHandler != null) {
            sendMessage(EngineMessage.MSG_SET_NETWORK, optionSettings);
        } else {
            Logger.error("QuavaDorEngine", "must init engine before call opt!");
        }
    }

    public final void setCloudEnabled(boolean enable) {
        if (workHandler != null) {
            sendMessage(EngineMessage.MSG_SET_CLOUD_ENABLE, enable);
        } else {
            Logger.error("QuavaDorEngine", "must init engine before call set cloud enable!");
        }
    }

    final void cancelNoSpeechTimer() {
        if (noSpeechTimer != null) {
            noSpeechTimer.cancel();
        }
    }

    /**
     * Closes the save-audio file of the session, fixing its header, and forgets it, so a later
     * cancel or error does not close it again.
     */
    final void closeWavWriter() {
        if (wavWriter != null) {
            wavWriter.closeWav();
            wavWriter = null;
        }
    }

    /**
     * This and the setters below write fields that the work thread reads directly, without going
     * through the queue, so a new value applies from the next check.
     */
    public final void setCloudTimeout(long countdown) {
        cloudTimeout = countdown;
    }

    public final void setLocalThreshold(float threshold) {
        localThreshold = threshold;
    }

    public final void setCloudThreshold(float threshold) {
        cloudThreshold = threshold;
    }

    public final void setMergeRule(IMergeRule rule) {
        mergeRule = rule;
    }

    /**
     * 设置本地优先
     * 本地结果的置信度超过阈值且domain在本地列表中时，不再等待云端结果。
     */
    public final void setLocalPrefer(boolean prefer) {
        localPrefer = prefer;
    }

    /**
     * 设置云端优先
     */
    public final void setCloudPrefer(boolean prefer) {
        cloudPrefer = prefer;
    }


    /**
     * True when the local domain equals some entry of localDomains; TextUtils.equals also matches
     * a null domain with a null entry.
     */
    final boolean isLocalDomainAllowed() {
        boolean isPrefer = false;
        for (String domain : localDomains) {
            if (TextUtils.equals(getLocalDomain(), domain)) {
                isPrefer = true;
            }
        }
        return isPrefer;
    }

    /**
     * 设置本地domain列表（本地优先）
     */
    public final void setLocalDomains(String[] domains) {
        localDomains = domains;
    }

    /**
     * 设置云端domain列表（云端优先）
     * <p/>
     * 如果没有配置，表示所有的domain都使用云端优先，
     * 否则配置的domain不使用云端优先
     */
    public final void setCloudDomains(String[] domains) {
        cloudDomains = domains;
    }

    /**
     * 设置云端domain对应的本地domain
     */
    public final void addDomainMapping(String cloudDomain, String localDomain) {
        domainMap.put(cloudDomain, localDomain);
    }

    /**
     * Reads sem.domain from the local result; null without a parser or sem, and optString gives an
     * empty string when the key is missing.
     */
    final String getLocalDomain() {
        String domain = null;
        if (localParser != null) {
            JSONObject sem = localParser.getSem();
            if (sem != null) {
                domain = sem.optString("domain");
            }
        }
        Logger.debug("QuavaDorEngine", "Local domain=" + domain);
        return domain;
    }

    /**
     * Reads semantics.request.domain from the cloud result, with the same null and empty cases.
     */
    final String getCloudDomain() {
        String domain = null;
        if (cloudParser != null) {
            JSONObject semantics = cloudParser.getSemantics();
            if (semantics != null) {
                JSONObject request = semantics.optJSONObject("request");
                if (request != null) {
                    domain = request.optString("domain");
                }
            }
        }
        Logger.debug("QuavaDorEngine", "Cloud domain=" + domain);
        return domain;
    }

    /**
     * 0 without a local result, so any positive threshold fails.
     */
    final float getLocalConfidence() {
        float conf = 0.0f;
        if (localParser != null) {
            conf = (float) localParser.getConf();

        }

        return conf;
    }

    /**
     * A thresh field in the result's sem overrides localThreshold: with sem thresh 0.8 the bar is
     * 0.8 even after setLocalThreshold(0.6).
     */
    final float getLocalThreshold() {
        float th = localThreshold;
        if (localParser != null) {
            JSONObject sem = localParser.getSem();
            if (sem != null) {
                th = (float) sem.optDouble("thresh", localThreshold);
            }
        }
        Logger.debug("QuavaDorEngine", "getLocalRealThresh : " + th);
        return th;
    }

    @Override
    public final void onSessionStart(long sessionId) {
        // A recorder session start begins recognition through MSG_RECORD_START.
        sendMessage(EngineMessage.MSG_RECORD_START, sessionId);
    }

    @Override
    public final void onAudioData(byte[] data, int size) {
        // Same ring write as feedAudioData.
        synchronized (writeLock) {
            if (audioBuffers != null ) {

                audioBuffers[writeIndex] = Arrays.copyOf(data, size);
                writeIndex++;
                if (writeIndex == 40) {
                    writeIndex = 0;
                }
            }
        }
        sendMessage(EngineMessage.MSG_RECORD_RECEIVE_DATA, null);
    }

    /**
     * 录音上报错误，通过消息队列返回，让整体运行在自己的线程中
     */
    @Override
    public final void onError(AIError error) {
        sendMessage(EngineMessage.MSG_ERROR, error);
    }

    /**
     * VAD检测到语音开始
     */
    @Override
    public final void onSpeechStart() {
        sendMessage(EngineMessage.MSG_VAD_START, null);
    }

    /**
     * VAD检测到语音结束
     */
    @Override
    public final void onSpeechEnd() {
        sendMessage(EngineMessage.MSG_VAD_END, null);
    }

    /**
     * 音量变化
     */
    @Override
    public final void onVolumeChanged(float value) {
        sendMessage(EngineMessage.MSG_VOLUME_CHANGED, value);
    }

    /**
     * 远端结果超时定时器
     */
    final class CloudResultTimeoutTask extends TimerTask {

        @Override
        public final void run() {
            // Runs on the AITimer thread and only posts; id 70910 tells MSG_CLOUD_FAILED that the
            // cloud engine is still running and must be cancelled.
            sendMessage(EngineMessage.MSG_CLOUD_FAILED, new AIError(70910, "等待云端结果超时"));
            Logger.warn("QuavaDorEngine", "wait cloud result timeout!");
        }

    }

    /**
     * 声音总时长的定时器
     * VAD_START时开启计时器，超过时长后报错
     */

    final class MaxSpeechTimeoutTask extends TimerTask {

        @Override
        public final void run() {
            // Goes through MSG_ERROR like an engine-reported error.
            sendMessage(EngineMessage.MSG_ERROR, new AIError(70905, "音频时长超出阈值"));
            Logger.warn("QuavaDorEngine", "max speech timeout");
        }
    }


    /**
     * 打开录音之后，设置的时间内没有检测到语音，则报错
     */
    final class NoSpeechTimeoutTask extends TimerTask {

        @Override
        public final void run() {
            // Armed at record start and disarmed by VAD start or cancel.
            sendMessage(EngineMessage.MSG_ERROR, new AIError(70904, "没有检测到语音"));
            Logger.warn("QuavaDorEngine", "no speech timeout!");
        }
    }



    /**
     * Native callback: it discards callbacks whose record id is not in queryTypes, filters VAD and
     * error JSON, bundles the rest into an AIResult, marks whether it is final and posts it as a
     * local or cloud result by record id. Returns -1 when a check discards the callback and 0
     * otherwise.
     */
    @Override
    public final int run(byte[] recordId, int msgType, byte[] buf, int nSize) {
        if (queryTypes != null) {
            // The record id bytes are decoded with the default charset and trimmed before lookup.
            String recordIdStr = new String(recordId).trim();
            synchronized (queryTypes) {
                // Unknown ids, such as those of a cancelled recognition after queryTypes was
                // cleared, are discarded.
                if (!queryTypes.containsValue(recordIdStr)) {
                    Logger.warn("QuavaDorEngine", "recordid not found in recordId-queryType map, unknown type!");
                    if (msgType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                        String msgOut = Util.newUTF8String(buf, nSize);
                        Logger.warn("QuavaDorEngine", "discard callback result :" + msgOut + "!");
                    }
                    return -1;
                }
            }
            if (msgType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                //过滤VAD消息结果
                if (responseChecker != null && speechParams.isVadEnabled()) {
                    // With VAD on, VAD messages from the cloud recognition are dropped; others go
                    // to responseChecker, and a message it takes goes no further.
                    if (cloudEngine != null && TextUtils.equals(recordIdStr, queryTypes.get(cloudEngine.getEngineHandle())) && VadResultHandler.isVadMessage(new String(buf, 0, nSize))) {
                        return -1;
                    }
                    if (responseChecker.handleResult(new String(buf, 0, nSize))) {
                        return -1;
                    }
                }

                // Error JSON becomes MSG_ERROR carrying the raw JSON and the record id.
                if (errorChecker != null && JsonUtil.isErrorJson(new String(buf, 0, nSize))) {
                    sendMessage(EngineMessage.MSG_ERROR, new AIError(Util.newUTF8String(buf, nSize), recordIdStr));
                    return -1;
                }
            }
            AIResult result = AIResult.bundleResults(msgType, recordIdStr, buf, nSize);
            if (msgType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                Logger.debug("QuavaDorEngine", "callback:" + new String(buf, 0, nSize).trim());
                // Messages containing "phis" go to MSG_UCA_ANGLE and skip the final check and
                // routing.
                if (new String(buf, 0, nSize).contains("phis")) {
                    sendMessage(EngineMessage.MSG_UCA_ANGLE, result);
                    return 0;
                }
                JSONResultParser parser = new JSONResultParser(result.getResultObject().toString());
                // JSON output is final when eof is 1; binary output is final when the chunk is
                // empty.
                result.setLast(parser.getEof() == 1);
            } else if (msgType == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
                result.setLast(nSize == 0);
            } else {
                // Any other message type is discarded.
                return -1;
            }
            // The local record id is matched first; a callback matching neither id is not posted.
            if (TextUtils.equals(recordIdStr, queryTypes.get(localEngine.getEngineHandle()))) {
                sendMessage(EngineMessage.MSG_LOCAL_RESULT, result);
            } else {
                if (cloudEngine != null && TextUtils.equals(recordIdStr, queryTypes.get(cloudEngine.getEngineHandle()))) {
                    sendMessage(EngineMessage.MSG_CLOUD_RESULT, result);
                }
            }
            Logger.info("QuavaDorEngine", result.getResultObject().toString());
        }
        return 0;

    }

}
