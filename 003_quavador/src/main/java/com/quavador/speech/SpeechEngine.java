package com.quavador.speech;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.DeviceRegistrar;
import com.quavador.Listener;
import com.quavador.common.AIConstant;
import com.quavador.common.AudioFileWriter;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Logger;
import com.quavador.common.SingleThreadExecutor;
import com.quavador.common.Util;
import com.quavador.params.BaseParams;
import com.quavador.recorder.AIAudioRecorder;
import com.quavador.recorder.SpeechRecorder;
import com.quavador.recorder.SpeechRecorderListener;
import com.quavador.wakeup.CloudWakeupConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包裹AIEngine的类
 */
public class SpeechEngine  implements AIEngine.aiengine_callback,Listener {

    static final String logTag = SpeechEngine.class.getName();
    private boolean vadEnabled = false;  //是否使用本地vad,默认为false
    private boolean localType = false; //是否是使用本地识别能力, 默认为false

    AIEngine engine;
    private SpeechConfig params; //录音与上下文配置信息

    AIEngineConfig config;
    ResultDispatcher listener;
    private SpeechEngine.RecordCallback recordCallback = new SpeechEngine.RecordCallback();
    private SpeechRecorder recorder;     //录音器
    private SingleThreadExecutor executor;  //线程池
    private int noSpeechTimeout;     //无语音输入超时时间,单位ms
    private int maxRecordDataSize;    //录音声音数据最大长度
    private int payloadSize;          //音频数据总长度
    AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * -1 means no VAD status seen yet, 0 waiting for speech, 1 speech started, 2 speech ended. It
     * only moves 0 to 1 to 2, and a new recording resets it to -1.
     */
    private int vadState = -1;   // 初始化先将vad_state置为-1
    private long recordStartTime;

    // 调用cancel，stop后是否要切换到空闲状态
    private AtomicBoolean idle = new AtomicBoolean(true);
    // 引擎当前状态是否在运行中
    private AtomicBoolean running = new AtomicBoolean(false);

    //used for internal management of callback-return-type's relation
    //绑定每次识别请求的唯一ID和参数类型，每次引擎启动时，向map中添加一条数据。
    // 多线程访问此 map 时需要加锁确保数据安全
    private Map<String, String> callbackTypes = new HashMap<String, String>();

    private String recordId;   //一次录音识别请求唯一ID

    public SpeechEngine(final SpeechContext context,AIEngineConfig config) {
        this.config = config;
        engine = new AIEngine();
        listener = new ResultDispatcher(); // 创建单线程事件分发器
        listener.listener = context;
        if (executor == null) {
            executor = new SingleThreadExecutor(); // 创建新的线程池
        }
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String threadName = Thread.currentThread().getName();
                    Thread.currentThread().setName(threadName + " - init");
                    try {
                        int result = -1;

                        if (config != null) {
                            if (config.isVadEnabled() && !config.getVad().prepare(config.getContext())) {
                                listener.notifyError(new AIError(70912,
                                        "VAD资源准备失败，请检查是否存放在assets目录下"));
                                return;
                            }

                            String webappVersion = getVersion();
                            // Provision files are only prepared when the engine version mentions
                            // provision. A failure is reported, but init goes on.
                            if (!TextUtils.isEmpty(webappVersion) && webappVersion.contains("provision")) {
                                if (!config.getProvision().prepare(config.getContext())) {
                                    listener.notifyError(new AIError(70913,
                                            "证书文件准备失败，请检查provision.file文件是否存放在assets目录下"));
                                }
                            }

                            String sn = DeviceRegistrar.readSerial(config.getContext());
                            if (TextUtils.isEmpty(sn)) {
                                String did = Util.getDid(config.getContext()); //获取机器唯一id
                                Logger.d(logTag, "deviceId = " + did);
                                // The provision path is copied into a 2048-byte buffer, and option
                                // 4 writes its answer back into the same buffer. trim() removes
                                // the trailing zero bytes. A path longer than 2048 bytes makes
                                // arraycopy throw.
                                byte[] tmp = new byte[2048];
                                String temp = config.getProvision().getPath(config.getContext());
                                int allowNoSerialNumber = -1;
                                if (new File(temp).exists()){
                                    System.arraycopy(temp.getBytes(), 0, tmp, 0, temp.getBytes().length);
                                    AIEngine.aiengine_opt(engine.getHandle(), 4,
                                            tmp, tmp.length);
                                    String allowNoSerialNumberString = new String(tmp).trim();
                                    try {
                                        // -1 stays when the file is missing, the reply is not
                                        // JSON, or the key is absent.
                                        allowNoSerialNumber = new JSONObject(allowNoSerialNumberString).optInt("allowNoSerialNumber", -1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Only a value of 0 registers before creating the engine and uses
                                // the serial number now. Otherwise registration runs on its own
                                // thread and this init goes on without a serial number.
                                if (allowNoSerialNumber == 0){
                                    sn = DeviceRegistrar.register(config.getContext(), config.getAppKey(), config.getSecretKey(), did,
                                            Util.getDid(config.getContext()));
                                    Logger.d(logTag, "serial Number = " + sn);
                                } else {
                                    Thread t = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DeviceRegistrar.register(config.getContext(), config.getAppKey(), config.getSecretKey(), did,
                                                    Util.getDid(config.getContext()));
                                            Logger.d(logTag, "register thread terminated.");
                                        }
                                    });
                                    t.start();
                                }
                            }

                            if (!TextUtils.isEmpty(sn)) {
                                config.setSerialNumber(sn); //引擎配置中设置
                                // The cloud wakeup config has its own ASR config, which needs the
                                // same serial number.
                                if (config.getNativeOptions() instanceof CloudWakeupConfig) {
                                    ((CloudWakeupConfig)config.getNativeOptions())
                                            .getAsrConfig().setSerialNumber(sn);
                                }
                            }

                            String configStr = (config == null) ? null : config.toString();
                            Logger.d(logTag, "config" + configStr);
                            Util.logThread("init executed in thread");
                            long ret = engine.create(configStr, config.getContext());
                            Logger.v(logTag, "AIEngine create return " + ret + ".");
                            // create returns a native handle; 0 means it failed, and later tasks
                            // then do nothing because initialized stays false.
                            if (ret == 0) {
                                result = -1; //引擎初始化失败
                                initialized.set(false);
                            } else {
                                result = 0;  //引擎初始化成功
                                initialized.set(true);
                            }
                        } else {
                            result = -1; // 引擎初始化失败
                        }
                        listener.notifyInit(result);
                    } finally {
                        Thread.currentThread().setName(threadName);
                    }
                }
            });
        }
    }

    //start，开始实时录音识别
    //start params: 设置当前引擎的参数
    @Override
    public final void onResult2(final BaseParams params) {
        //创建成功才向线程池部属任务
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Init runs on the same single-thread executor, so it has finished by the time
                    // this check runs.
                    if (!initialized.get()) {
                        Logger.e(logTag, "引擎尚未初始化成功！请检查设置并确认onInit(int status)回调的状态码.");
                        return;
                    }
                    String threadName = Thread.currentThread().getName();
                    Thread.currentThread().setName(threadName + " - SpeechEngine : start");
                    try {
                        if (params == null) {
                            Logger.e("QuavaDor Error", "param is null");
                            return;
                        }
                        // Only one session at a time: a start while running is dropped with a
                        // warning, not queued.
                        if (!running.compareAndSet(false, true)) {
                            Logger.w(logTag, "语音引擎已经启动，请取消上一次操作后重新开始!");
                            return;
                        }
                        // idle must be false before anything below can fail, because notifyError
                        // only acts when idle was false.
                        idle.set(false);
                        SpeechEngine.this.params = (SpeechConfig) params;

                        // The recorder name must be set, or equals() throws. vadEnabled is only
                        // updated when VAD is on in the engine config, otherwise it keeps its last
                        // value.
                        localType = SpeechEngine.this.params.getRecorderName().equals("native") ? true : false;
                        if (config.isVadEnabled()) {
                            vadEnabled = SpeechEngine.this.params.isUseRecorder();
                        }
                        Logger.d(logTag, "[LocalType = " + localType + ", VadEnable = "
                                + vadEnabled + "]");

                        if (SpeechEngine.this.params.getAppName().equals("")) {
                            SpeechEngine.this.params.setAppName(Util.getDid(config.getContext()));
                        }
                        //非本地识别且使用录音机时，设置额外参数 sessionId(内部设置为网络类型)
                        if (localType == false && SpeechEngine.this.params.isEnabled()) {
                            SpeechEngine.this.params.setSessionId(Util.getNetworkQuality(config.getContext()));
                        }

                        //引擎参数设置
                        String configStr = SpeechEngine.this.params.toString();
                        Logger.d(logTag, "SpeechParams:\t" + configStr);

                        // The lock keeps the recordId registration and the callback lookup in
                        // run() from interleaving. Results whose recordId is not in the map are
                        // dropped.
                        synchronized (callbackTypes) {
                            recordId = engine.start(configStr, SpeechEngine.this);
                            if (recordId == null) {
                                listener.notifyError(new AIError(70902,
                                        "无法启动语音引擎!"));
                                return;
                            }
                            callbackTypes.put(recordId, SpeechEngine.this.params.getParamName());
                        }
                        //引擎启动开启录音
                        if (SpeechEngine.this.params.isEnabled()) {
                            AISampleRate sampleRate = SpeechEngine.this.params.getSampleRate();
                            SpeechConfig.prepare();
                            AIAudioRecorder audioRecord = AIAudioRecorder
                                    .getInstance(sampleRate);
                            if (audioRecord == null) {
                                listener.notifyError(new AIError(70901,
                                        "无法获取录音设备!"));
                                recorder = null;
                                return;
                            } else {
                                recorder = audioRecord;
                                recorder.setListener(recordCallback);
                                // 根据最大录音时间, 设置音频总数上限
                                maxRecordDataSize = recorder.getMaxDataSize(
                                        SpeechEngine.this.params.getMaxSpeechTime());
                                Logger.v(logTag, "maxRecordDataSize: "
                                        + maxRecordDataSize);
                                // A failed start reports 70903, and that error path releases the
                                // recorder.
                                if (!recorder.start()) { //启动录音机失败回调
                                    listener.notifyError(new AIError(70903,
                                            "录音失败!"));
                                }
                                // 错误回调会释放录音机
                                if (recorder == null) {
                                    return;
                                }
                            }
                        } else if (SpeechEngine.this.params.isActive()) {
                            // With no recorder, an active session is ended at once by queueing the
                            // stop step, so the engine finishes on the audio it was given.
                            onStart();
                        }
                        Logger.d(logTag, "curRecordId : " + recordId
                                + ",\tcallbackType : " + SpeechEngine.this.params.getParamName());
                    } finally {
                        Thread.currentThread().setName(threadName);
                    }
                }
            });
        }
    }


    // 录音数据回调
    public void writeAudio(final byte[] data, final int length) {

        // 此处必须拷贝一份，以便于异步处理,保证音频输入为实时
        final byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        if (executor != null) {
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    String threadName = Thread.currentThread().getName();
                    Thread.currentThread().setName(threadName + " - SpeechEngine : buffer received");
                    try {
                        // Counts bytes since the recorder last started; onRecordStarted sets it
                        // back to 0.
                        payloadSize += length;
                        // A limit of 0 or less turns the check off. With a limit of 320000 bytes
                        // and 3200-byte chunks, the 101st chunk reports 70905. Audio is still fed
                        // to the engine after that.
                        if (maxRecordDataSize > 0 && payloadSize > maxRecordDataSize) {
                            Logger.v(logTag, "payloadSize: " + payloadSize);
                            listener.notifyError(new AIError(70905,
                                    "音频时长超出阈值(" + params.getMaxSpeechTime() + "s)", recordId));
                        }

                        long curRecordTime = System.currentTimeMillis();
                        long recordTime = curRecordTime - recordStartTime;
                        // 录音数据输入引擎, 注意, 这里处理的录音数据长度是实际读取到的长度而不是录音缓冲区的长度
                        engine.feed(copy);
                        if (running.get()) {
                            listener.notifyBuffer(copy, recordTime);
                        }
                    } finally {
                        Thread.currentThread().setName(threadName);
                    }
                }
            });
        }
    }

    //停止录音，输入音频结束
    @Override
    public void onStart() {
        //创建成功才向线程池部属任务
        if (executor != null) {
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    if (!initialized.get()) {
                        Logger.e(logTag, "引擎尚未初始化成功！请检查设置并确认onInit(int status)回调的状态码.");
                        return;
                    }
                    String threadName = Thread.currentThread().getName();
                    Thread.currentThread().setName(threadName + " - SpeechEngine : stop");
                    try {
                        String paramName = params.getParamName();
                        if (params != null && (TextUtils.equals(paramName, "LocalWakeupParams")
                                || TextUtils.equals(paramName, "LocalWakeupLocalASRParams")
                                || TextUtils.equals(paramName, "LocalWakeupCloudASRParams"))) {
                            // Only wakeup sessions stop delivering right away; other types keep
                            // running to receive the final result after stop.
                            running.set(false);
                        }
                        // With a recorder, stopping it leads to engine.stop() in its stop
                        // callback; without one the engine is stopped here.
                        if (params.isEnabled()) {
                            if (recorder != null) {
                                recorder.stop();
                            }
                        } else {
                            engine.stop();
                        }
                    } finally {
                        Thread.currentThread().setName(threadName);
                    }
                }
            });
        }
    }

    //释放引擎，之后不再回调
    @Override
    public void onCancel() {
        // The listener is cleared before queueing the release, so messages already posted to the
        // handler are dropped when handled, and no callback reaches the context after cancel.
        listener.listener = null;
        listener.notifyCancel();
        if (executor != null) {
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    if (!initialized.get()) {
                        Logger.e(logTag, "引擎尚未初始化成功！请检查设置并确认onInit(int status)回调的状态码.");
                        return;
                    }
                    String threadName = Thread.currentThread().getName();
                    Thread.currentThread().setName(threadName + " - SpeechEngine : release");
                    try {
                        if (recorder != null) {
                            recorder.release();
                            recorder = null;
                        }
                        engine.delete();
                        engine = null;
                        // After this the executor field is null, so every later call on this
                        // object queues nothing.
                        executor.shutdown();
                        executor = null;
                    } finally {
                        Thread.currentThread().setName(threadName);
                    }
                }
            });
        }
    }

    //取消本次识别
    @Override
    public void onStop() {
        // notifyCancel clears running and the recordId map before the cancel task is queued, so
        // results still arriving for the old recordId are dropped.
        listener.notifyCancel();
        if (executor != null) {
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    if (!initialized.get()) {
                        Logger.e(logTag, "引擎尚未初始化成功！请检查设置并确认onInit(int status)回调的状态码.");
                        return;
                    }
                    String threadName = Thread.currentThread().getName();
                    Thread.currentThread().setName(threadName + " - SpeechEngine : cancel");
                    try {
                        if (recorder != null) {
                            recorder.release();
                            recorder = null;
                        }
                        if (engine != null) {
                            engine.cancel();
                        }
                    } finally {
                        Thread.currentThread().setName(threadName);
                    }
                }
            });
        }
    }

    public final String getVersion() {
        return engine.readOption();
    }

    /**
     * 引擎的回调
     */
    @Override
    public int run(byte[] recordIDBytes, int subCbType, byte[] data, int length) {
        if (executor != null) {
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    // Trimming removes trailing padding from the native id buffer so it matches
                    // the key stored when the session started.
                    String recordID = new String(recordIDBytes).trim();
                    byte[] new_data = new byte[length];
                    System.arraycopy(data, 0, new_data, 0, length);
                    Logger.d(logTag, "[subCbType = " + subCbType + ", recordId = "
                            + recordID + ", data.length() = " + new_data.length + "]");
                    String paramType;
                    synchronized (callbackTypes) {
                        paramType = callbackTypes.get(recordID);
                        if (TextUtils.isEmpty(paramType)) {
                            Logger.w(logTag, "recordid not found in type-hashmap, unknown type!");
                            return;
                        }
                    }
                    if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                        Logger.v(logTag, "callback:" + new String(new_data).trim());
                        // Volume and VAD messages only come while recording; they are consumed
                        // here and never reach the result path.
                        if (params.isEnabled()) {
                            /* vad相关回调处理 start*/
                            if (handleVolumeAndVad(new String(new_data))) {
                                return;
                            }
                            /* vad相关回调处理 end*/
                        }
                        // Engine errors are sent on only while running, so errors after a stop or
                        // cancel are dropped.
                        if (isErrorJson(new String(new_data))) {
                            if (running.get()) {
                                listener.notifyError(
                                        new AIError(Util.newUTF8String(new_data), recordID));
                            }
                            return;
                        }
                    }
                    Logger.d(logTag, "tag:" + paramType);
                    if (TextUtils.equals(paramType, "LocalWakeupParams")
                            || TextUtils.equals(paramType, "LocalWakeupLocalASRParams")
                            || TextUtils.equals(paramType, "LocalWakeupCloudASRParams")) {
                        //process result
                        if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                            AIResult result = new AIResult();
                            if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                                result.setResultObject(Util.newUTF8String(new_data));
                            } else {
                                result.setResultObject(new_data);
                            }
                            result.setRecordId(recordID);
                            result.setTimestamp(System.currentTimeMillis());
                            result.setResultType(subCbType);

                            try {
                                JSONObject jsonObject = new JSONObject(result.getResultObject().toString());
                                JSONObject output = jsonObject.getJSONObject("result");
                                if (output != null && output.has("vadState")) {
                                    int vadStateKey = output.optInt("vadState", 0);
                                    // vadState 1 means speech began and 2 means speech ended; any
                                    // other value is dropped.
                                    if (vadStateKey == 1) {
                                        if (running.get()) {
                                            listener.notifyRecordStart();
                                        }
                                        return;
                                    } else if (vadStateKey == 2) {
                                        if (running.get()) {
                                            listener.notifyRecordStop();
                                        }

                                        // For plain wakeup, a wakeup value at speech end cancels
                                        // the session when params are valid. For wakeup with ASR,
                                        // values 5 and 6 cancel; any other value stops the engine
                                        // and the recorder so the ASR result can still arrive.
                                        if (output.has("wakeupValue")) {
                                            if (TextUtils.equals(paramType, "LocalWakeupParams")) {
                                                if (params.isValid()) {
                                                    onStop();
                                                }
                                            } else if (TextUtils.equals(paramType, "LocalWakeupLocalASRParams")
                                                    || TextUtils.equals(paramType, "LocalWakeupCloudASRParams")) {
                                                if (output.optInt("wakeupValue") == 6
                                                        || output.optInt("wakeupValue") == 5) {
                                                    if (params.isValid()) {
                                                        onStop();
                                                    }
                                                } else {
                                                    engine.stop();
                                                    recorder.release();
                                                    recorder = null;
                                                }
                                            }
                                        }
                                        return;
                                    } else {
                                        return;
                                    }
                                } else if (output != null && output.has("wakeupValue")) {
                                    if (running.get()) {
                                        listener.notifyWakeup(result);
                                    }
                                    return;
                                } else if (output != null && output.has("rec")) {
                                    if (running.get()) {
                                        result.setLast(true);
                                        listener.notifyResult(result);
                                    }
                                    return;
                                } else {
                                    return;
                                }
                            } catch (JSONException e) {
                                return;
                            }
                        } else {
                            //ignore
                            return;
                        }
                    }
                    //process result
                    AIResult result = new AIResult();
                    if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                        result.setResultObject(Util.newUTF8String(new_data));
                    } else {
                        result.setResultObject(new_data);
                    }
                    result.setRecordId(recordID);
                    result.setTimestamp(System.currentTimeMillis());
                    result.setResultType(subCbType);
                    // A JSON result is last when eof is 1. A binary result is last when its chunk
                    // is empty, so a 0-length callback ends the session.
                    if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                        JSONResultParser jsonRes = new JSONResultParser(result.getResultObject().toString());
                        if (jsonRes.getEof() == 1)
                            result.setLast(true);
                        else
                            result.setLast(false);
                    } else if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
                        if (length == 0) {
                            result.setLast(true);
                        } else {
                            result.setLast(false);
                        }
                    }
                    // When the result is last, notifyResult resets running and clears the map, so
                    // nothing else for this session is delivered.
                    if (running.get()) {
                        listener.notifyResult(result);
                    }
                }
            });
        }
        // Always returns 0 right away; all result handling happens later on the executor thread.
        return 0;
    }

    public static boolean isErrorJson(String resultWithDetail) {
        if (TextUtils.isEmpty(resultWithDetail)) {
            return false;
        }
        // Lower-casing makes the key checks case-insensitive, so "ErrId" matches "errid". Text
        // that is not JSON, or a non-object "result", ends in the catch and counts as no error.
        String resultForJudging = resultWithDetail.toLowerCase(Locale.ENGLISH);
        try {
            if (!TextUtils.isEmpty(resultForJudging)) {
                JSONObject rootObj = new JSONObject(resultForJudging);
                if (rootObj.has("errid") || rootObj.has("error")) {
                    return true;
                }
                if (rootObj.has("result") && (rootObj.optJSONObject("result").has("errid")
                        || rootObj.optJSONObject("result").has("errorid"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 处理音量以及vad的回调，引擎不创建结果，只分发
     * 返回值：true表示已处理，可以返回，false表示未处理，继续往下走
     */
    public boolean handleVolumeAndVad(String cacheJsonString) {
        boolean jsonProcessed = false;
        try {
            if (!TextUtils.isEmpty(cacheJsonString)) {
                JSONObject jsonObj = new JSONObject(cacheJsonString);
                if (jsonObj.has("volume")) {
                    // A message counts as handled if it has volume or, with local VAD on,
                    // vad_status. The listener only sees these while running.
                    jsonProcessed = true;
                    if (running.get()) {
                        double db = jsonObj.getDouble("volume");
                        listener.notifyVolume((float) db);
                    }
                }
                if (vadEnabled) { // 设置使用本地vad，看“vad_status”字段是否存在
                    if (jsonObj.has("vad_status")) {
                        jsonProcessed = true;
                        if (running.get()) {
                            int vadStateKey = jsonObj.getInt("vad_status");
                            // A status of 0 only arms the detector; speech start is announced only
                            // when coming from 0, and speech end only when coming from 1, so
                            // repeated or out-of-order statuses are ignored.
                            if (vadStateKey == 0) { // vad_state为0时, 等待vadstart
                                if (vadState != 0) {
                                    vadState = 0;
                                }
                            } else if (vadStateKey == 1) { // vad_start时
                                if (vadState == 0) {
                                    vadState = 1;
                                    listener.notifyRecordStart();
                                    Logger.v(logTag, "vad_start: " + System.currentTimeMillis());
                                }
                            } else if (vadStateKey == 2) {
                                if (vadState == 1) {
                                    vadState = 2;
                                    Logger.v(logTag, "vad_end: " + System.currentTimeMillis());

                                    // Once speech has ended, onStart() stops the recorder, and its
                                    // stop callback then calls engine.stop() to get the final
                                    // result.
                                    if (params.isValid()) {
                                        onStart();
                                    }

                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed JSON message is rethrown unchecked on the executor thread instead of
            // being skipped.
            throw new RuntimeException(e);
        }
        return jsonProcessed;
    }


   //录音数据回调与本地识别回调统一派发
    final class ResultDispatcher {
        private HandlerThread handlerThread;
        private Handler handler;
        SpeechContext listener;
        private SpeechEngine engine = SpeechEngine.this;

        public ResultDispatcher() {
            boolean isUnitTesting = Util.isUnitTesting();
            if (isUnitTesting) {
                handlerThread = new HandlerThread("handlerThread-SpeechEngine");
                handlerThread.start();
            }
            // Callbacks to SpeechContext run on the main looper, or on a thread of their own under
            // unit tests, never on the executor thread.
            handler = new Handler(isUnitTesting ? handlerThread.getLooper() : config.getContext().getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Logger.v(logTag, "mInternalHandler handleMessage, mInternalListener == null:"
                            + (listener == null) + ",msg.what:" + msg.what);
                    // The listener is checked when each message is handled, not when it is posted,
                    // so clearing it also drops messages already queued.
                    if (listener == null) {
                        return;
                    }

                    switch (msg.what) {
                        case 1:
                            listener.onStatusChanged((int) msg.obj);
                            break;
                        case 6:
                            listener.onReady((SpeechReadyInfo) msg.obj);
                            break;
                        case 2:
                            listener.onSpeechBegin();
                            break;

                        case 8:
                            listener.onRmsChanged((Float) msg.obj);
                            break;

                        case 3:
                            Object[] data = (Object[]) msg.obj;
                            byte[] buffer = (byte[]) data[0];
                            long recordTime = (Long) data[1];
                            listener.onAudioData(buffer, recordTime);
                            break;
                        case 4:
                            listener.onSpeechEnd();
                            break;
                        case 7:
                            listener.onResult((AIResult) msg.obj);
                            break;

                        case 5:
                            listener.onError((AIError) msg.obj);
                            break;

                        case 10:
                        case 11:
                        default:
                            break;
                    }
                }
            };
            audioWriter = new AudioFileWriter();
        }
        private AudioFileWriter audioWriter;

        // 初始化完毕
        public void notifyInit(int flag) {

            Message.obtain(handler, 1, flag).sendToTarget();
        }

        // 音频数据改变
        public void notifyBuffer(byte[] buffer, long length) {

            Object[] data = new Object[2];
            data[0] = buffer;
            // This slot holds the time since recording started, not a byte length; the handler
            // reads it as recordTime.
            data[1] = length;
            Message.obtain(handler, 3, data).sendToTarget();
            audioWriter.write(buffer);
            // The no-speech timeout applies only with local VAD on and before speech has started
            // (vadState -1 or 0). With a 5000 ms timeout and recording started at time T, the
            // first chunk after T+5000 reports 70904, and notifyError makes that happen once.
            if (noSpeechTimeout > 0
                    && vadEnabled && (vadState == 0 || vadState == -1)) {
                if (System.currentTimeMillis() - recordStartTime > noSpeechTimeout) {
                    engine.listener.notifyError(new AIError(70904, "没有检测到语音", recordId));
                }
            }
        }

        public void notifyResult(AIResult result) {
            // Results are dropped once the session is idle after an error.
            if (engine.idle.get()) {
                return;
            }

            Logger.v(logTag, result.toString());
            Message.obtain(handler, 7, result).sendToTarget();
            //是否是最后一次结果的回调
            if (result.isLast()) {
                result.getRecordId();
                reset();
            }
        }

        // 识别就绪
        public void notifyReadyForSpeech(SpeechReadyInfo speechReadyInfo) {
            String str = speechReadyInfo.getAudioFile();
            if (str != null) {
                try {
                    audioWriter.open(new File(str), engine.recorder);
                } catch (Exception e) {
                    // 写入audio文件失败
                    speechReadyInfo.setAudioFile(null);
                    Logger.e(logTag, e.getMessage() == null ? "unknown exception in onReadyForSpeech" : e.getMessage());
                }
            }
            Message.obtain(handler, 6, speechReadyInfo).sendToTarget();
        }

        // 开始说话
        public void notifyRecordStart() {
            Message.obtain(handler, 2).sendToTarget();
        }

        // 结束说话
        public void notifyRecordStop() {
            Message.obtain(handler, 4).sendToTarget();
            // The audio file is only closed when a session id is set, the same value used as the
            // audio file path when the file was opened.
            if (!TextUtils.isEmpty(engine.params.getSessionId())) {
                audioWriter.close();
            }

        }

        // 音量改变
        public void notifyVolume(float db) {
            Message.obtain(handler, 8, db).sendToTarget();
        }

        // 错误
        public void notifyError(AIError error) {
            // Only the first error of a session acts here: getAndSet flips idle to true, so later
            // errors (for example one per audio chunk past the size limit) are dropped until a new
            // start sets idle back to false. Errors raised while already idle, including during
            // init, do nothing.
            if (!engine.idle.getAndSet(true)) {
                // The recorder is released and nulled here, and the start task checks for null
                // right after a failed recorder.start() to stop going further.
                if (engine.recorder != null) {
                    engine.recorder.release();
                    engine.recorder = null;
                }

                if (engine.engine != null) {
                    engine.engine.cancel();
                }

                if (error == null) {
                    error = new AIError(70900,
                            "未知错误");
                }

                Logger.w(logTag, "SpeechEngine.onError():" + error.toString());

                Message.obtain(handler, 5, error).sendToTarget();
                String id = engine.recordId;
                reset();
            }
        }

        // 提前结束
        public void notifyCancel() {
            String id = engine.recordId;
            reset();
        }

        // 唤醒
        public void notifyWakeup(AIResult result) {
            if (engine.idle.get()) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result.getResultObject().toString());
                JSONObject output = jsonObject.getJSONObject("result");
                if (output != null && output.has("wakeupValue")) {
                    if (engine.running.get()) {
                        if (TextUtils.equals(engine.params.getParamName(), "LocalWakeupParams")) {
                            // For plain wakeup, value 3 is passed on as not last, values above 3
                            // as last, and anything lower or missing (read as -1) is dropped. For
                            // other types every wakeup is passed on as not last.
                            if (output.optInt("wakeupValue", -1) == 3) {
                                result.setLast(false);
                            } else if (output.optInt("wakeupValue", -1) > 3) {
                                result.setLast(true);
                            } else {
                                return;
                            }
                        } else {
                            result.setLast(false);
                        }
                        Message.obtain(handler, 7, result).sendToTarget();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void reset() {
            engine.running.set(false);
            // This clears every registered recordId, not just the current one.
            engine.callbackTypes.clear();
            Logger.d(logTag, "finish");
        }
    }



    // 录音机状态回调
    final class RecordCallback implements SpeechRecorderListener {

        @Override
        public void onRecordStarted() {
            if (executor != null) {
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        String threadName = Thread.currentThread().getName();
                        Thread.currentThread().setName(threadName + " - SpeechEngine : reord started");
                        try {
                            //每次录音开始刷新录音开始时间
                            recordStartTime = System.currentTimeMillis();
                            SpeechReadyInfo info = new SpeechReadyInfo();
                            info.setRecordId(recordId);
                            info.setTimestamp(recordStartTime);
                            info.setAudioFile(params.getSessionId());
                            if (running.get()) {
                                listener.notifyReadyForSpeech(info);
                            }
                        } finally {
                            Thread.currentThread().setName(threadName);
                        }
                    }
                });
            }
            // These are reset right away on the recorder's thread, not in the queued task, so they
            // are ready before any buffer task for this recording runs. recordStartTime is set in
            // the queued task, which the single-thread executor runs before any later buffer
            // tasks.
            noSpeechTimeout = params.getNoSpeechTimeout();
            payloadSize = 0;
            vadState = -1; // 在启动录音机后将其置位为-1
        }

        @Override
        public void onBufferReceived(byte[] buffer, int length) {
            writeAudio(buffer, length);
        }

        @Override
        public void onRecordStopped() {
            // After an error or cancel the session is idle, so a late stop from the recorder does
            // not stop the engine again.
            if (idle.get()) {
                return;
            }

            if (executor != null) {
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        String threadName = Thread.currentThread().getName();
                        Thread.currentThread().setName(threadName + " - SpeechEngine : record stopped");
                        try {
                            if (running.get()) {
                                //通知录音机停止
                                listener.notifyRecordStop();
                            }
                            // Stopping the engine after the recorder stops marks the end of input
                            // so the engine sends its final result.
                            engine.stop();
                            Logger.v(logTag, "called aiEngine.stop() in onRecordStop.");
                        } finally {
                            Thread.currentThread().setName(threadName);
                        }
                    }
                });
            }
        }

        @Override
        public void onException(final Exception e) {
            // Reported directly from the recorder's thread; notifyError releases the recorder and
            // cancels the engine.
            listener.notifyError(new AIError(70903,
                    "异常: " + e.getMessage(), recordId));
        }
    }


}
