/*
 * Public front end of speech recognition. Each public call and each callback from the native
 * engine, recorder, VAD and timer tasks becomes an EngineMessage posted to EngineHandler on the
 * shared worker looper, which serialises all state changes. Listener notifications go back out as
 * CallbackMessages through CallbackHandler. init must come first: it builds both handlers and the
 * 40-slot audio ring and posts MSG_NEW, and the other public calls only log an error while
 * engineHandler is null. Audio chunks are copied into the ring by the writer and read back one
 * slot per data message by the handler.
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
import com.quavador.JsonUtil;
import com.quavador.audio.AudioDataListener;
import com.quavador.audio.RecorderSource;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.common.WorkerThread;
import com.quavador.vad.VadListener;
import com.quavador.vad.VadResultHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.TimerTask;

/**
 * 识别引擎实现类
 *
 * @see AIEngine
 */
public final class SpeechEngine implements
        AIEngine.aiengine_callback,
        AudioDataListener,
        VadListener {
    /**
     * Null until init runs; the public calls check it to tell whether init has happened.
     */
    EngineHandler engineHandler;
    private Handler callbackHandler;

    Context context;

    /**
     * Holds copies of local MSG_START messages parked while a session is STOPPED. flushPending
     * re-posts them, cancel clears them and release nulls the queue.
     */
    Queue<Message> pendingMessages = new LinkedList<Message>();

    EngineOptions config;
    AIEngine engine;

    private Looper engineLooper;

    private JsonUtil resultParser;

    /**
     * 录音输入模块.
     */
    RecorderSource recorder;

    /**
     * RecordID与QueryType对应表
     */
    Map<String, String> recordIdTypes = new HashMap<String, String>();
    /**
     * Params of the current session, which is the clone posted by start4; EngineHandler assigns it
     * on MSG_START and clears it on release.
     */
    SpeechParams params;
    private VadResultHandler resultFilter;

    SpeechListener listener;

    /**
     * internal engine state.
     */
    EngineState state = EngineState.STATE_IDLE;
    /**
     * Separate from state, it only gates delivery in CallbackHandler. cancel sets it to CANCELED
     * at once on the caller's thread, before the queued MSG_CANCEL is handled.
     */
    EngineState callbackState = EngineState.STATE_IDLE;

    private Object writeLock = new Object();
    Object readLock = new Object();

    /**
     * 音频数据BUFFER
     */
    byte[][] audioBuffers;
    /**
     * Both indices wrap at 40, the ring size, and cancel, error and release reset them to 0.
     */
    int writeIndex = 0, readIndex = 0;

    public static enum EngineState {
        STATE_IDLE/**
         * 空闲
         */
        , STATE_NEWED/**
         * newEngine完成
         */
        , STATE_RUNNING/**
         * 引擎正在识别
         */
        , STATE_STOPPED/**
         * 引擎已经Stop
         */
        , STATE_ERROR/**
         * 错误
         */
        , STATE_CANCELED;/**
         * cancel()方法已经执行
         */
    }

    ;

    /**
     * Engine Event
     */
    public static enum EngineMessage {
        /**
         * value is used as Message.what on the engine handler. Mode 1 marks commands that survive
         * a purge, and mode -1 marks events that cancel, errors and last results remove from the
         * queue.
         */
        MSG_NEW(0x01, 1), MSG_START(0x02, 1), MSG_CANCEL(0x03, 1), MSG_STOP(0x04, 1), MSG_RELEASE(0x05, 1),

        /**
         * 录音机线程控制命令
         */
        MSG_RECORDER_STOPPED(0x06, -1), MSG_RECORDER_RELEASED(0x07, -1),

        /**
         * callback命令集
         */
        MSG_VAD_START(0x09, -1),
        MSG_VAD_END(10, -1), MSG_VOLUME_CHANGED(11, -1), MSG_ERROR(12, -1),

        /**
         * 引擎结果消息
         */
        MSG_AIENGINE_RESULT(13, -1),
        /**
         * 通知录音开始
         */
        MSG_RECORDER_START(14, -1), MSG_RECORDER_RECEIVE_DATA(15, -1),

        /**
         * 辅佐唤醒事件
         */
        MSG_WAKEUP_RESULT(16, -1), MSG_WAKEUP_VAD_START(17, -1), MSG_WAKEUP_VAD_END(18, -1),

        /**
         * 设置网络监听器通知
         */
        MSG_SET_NETWORK(19, -1),

        /**
         * 唤醒方向反馈
         */
        MSG_WAKEUP_DOA_RESULT(20, -1)

        ;

        private int value;
        private int mode;// 1:msgqueue --- -1whatqueue

        private EngineMessage(int value, int model) {
            this.value = value;
            this.mode = model;
        }

        public int getValue() {
            return value;
        }

        public int getMode() {
            return mode;
        }

        /**
         * Scans the constants linearly; an unknown value yields null.
         */
        public static EngineMessage fromValue(int value) {
            for (EngineMessage type : values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }

            return null;
        }

    }

    /**
     * Message.what codes for CallbackHandler. They overlap EngineMessage numbers, but the two sets
     * go to different handlers.
     */
    public static enum CallbackMessage {
        MSG_INIT(0x01),
        /**
         * 开始语音
         */
        MSG_BEGINNING_OF_SPEECH(0x02),
        /**
         * 结束语音
         */
        MSG_END_OF_SPEECH(0x03),
        /**
         * 音频数据回调
         */
        MSG_BUFFER_RECEIVED(0x04),
        /**
         * 录音资源是否已释放
         */
        MSG_RECORED_RELEASED(0x05),
        /**
         * 错误信息回调
         */
        MSG_ERROR(0x06),
        /**
         * 通知开始录音
         */
        MSG_READY_FOR_SPEECH(0x07),
        /**
         * 返回识别结果
         */
        MSG_RESULTS(0x08),
        /**
         * 音量大小回调
         */
        MSG_RMS_CHANGED(0x09),
        /**
         * 录音是否成功停止
         */
        MSG_RECORED_STOPPED(0x0a)
        ;

        private int value;

        private CallbackMessage(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CallbackMessage fromValue(int value) {
            for (CallbackMessage type : values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * 引擎初始化接口，必须调用
     *
     * @param listener 回调监听器
     * @param config   引擎创建配置参数
     */
    public void init(SpeechListener listener, EngineOptions config) {
        // Re-enables callback delivery in case an earlier cancel left it CANCELED.
        callbackState = EngineState.STATE_RUNNING;
        this.listener = listener;
        this.config = config;

        this.context = config.getContext();

        // Forty slots; each write puts a copy of its chunk in the next one, so the reader feeds
        // exactly the bytes written.
        this.audioBuffers = new byte[40][2560];

        if (context == null)
            Logger.error("QuavaDor Error", "context equaling null is not allowed !!!!");

        // filter final results
        resultFilter = new VadResultHandler(this);
        resultParser = new JsonUtil();

        // The engine looper comes from the WorkerThread singleton, so every engine message runs on
        // that one thread.
        engineLooper = WorkerThread.getInstance().getLooper();
        engineHandler = new EngineHandler(this, engineLooper);

        boolean unitTesting = Util.isUnitTesting();
        Looper mainLooper = context.getMainLooper();
        // Under unit tests, callbacks go to a freshly started HandlerThread instead of the main
        // looper.
        if (unitTesting) {
            HandlerThread ht = new HandlerThread("handlerThread-SpeechEngine");
            ht.start();
            mainLooper = ht.getLooper();
        }

        callbackHandler = new CallbackHandler(this, mainLooper);

        // Creation happens on the engine thread, and its outcome arrives as onInit(0) or
        // onInit(-1).
        sendEngineMessage(EngineMessage.MSG_NEW, null);
    }

    /**
     * 替换monitor 回调中listener
     *
     * @param tempCallback 新的回调监听器
     */
    public void setListener(SpeechListener tempCallback) {
        this.listener = tempCallback;
    }

    /**
     * 开始识别
     *
     * @param params 识别参数
     */
    public void start4(SpeechParams params) {
        callbackState = EngineState.STATE_RUNNING;
        SpeechParams p = null;

        if (engineHandler != null) {
            try {
                // The clone is what gets queued and later edited, so the caller may change or
                // reuse params after this returns. If cloning fails, nothing is sent.
                p = (SpeechParams) params.clone();
                sendEngineMessage(EngineMessage.MSG_START, p);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        } else {
            Logger.error("SpeechEngine", "must init engine before call start!");
        }
    }

    /**
     * 停止录音，等待引擎返回识别结果
     */
    public void stop() {
        if (engineHandler != null) {
            sendEngineMessage(EngineMessage.MSG_STOP, null);
        } else {
            Logger.error("SpeechEngine", "must init engine before call stop!");
        }
    }

    /**
     * 取消引擎
     */
    public void cancel() {
        if (callbackHandler != null) {
            // Removes callbacks already queued for the listener, and the CANCELED state then
            // blocks any posted before MSG_CANCEL runs. Delivery resumes on the next start4 or
            // init.
            callbackHandler.removeCallbacksAndMessages(null);
        }
        callbackState = EngineState.STATE_CANCELED;

        cancelNoSpeechTimer();

        if (engineHandler != null) {
            sendEngineMessage(EngineMessage.MSG_CANCEL, null);
        } else {
            Logger.error("SpeechEngine", "must init engine before call cancel!");
        }
    }

    /**
     * 销毁引擎
     */
    public void release() {
        if (engineHandler != null) {
            sendEngineMessage(EngineMessage.MSG_RELEASE, null);

            // Cleared at once on the caller's thread, so callbacks still in the queue find no
            // listener and are skipped.
            listener = null;

            // 清除引用
            resultFilter = null;
            resultParser = null;
        } else {
            Logger.error("SpeechEngine", "must init engine before call release!");
        }
    }

    /**
     * 向引擎写入数据
     */
    public void writeAudio(byte[] buf, int len) {

        // Same ring write as onAudioData. After release the buffers are
        // null, so the copy is skipped but the data message is still posted.
        synchronized (writeLock) {
            if (audioBuffers != null) {
                // copyOf trims or zero-pads to len; for example, a 2560-byte buffer with len 1280
                // stores a 1280-byte slot.
                audioBuffers[writeIndex] = java.util.Arrays.copyOf(buf, len);
                writeIndex += 1;
                if (writeIndex == 40)
                    writeIndex = 0;
            }
        }

        sendEngineMessage(EngineMessage.MSG_RECORDER_RECEIVE_DATA, null);
    }

    /**
     * 配置网络映射策略
     *
     * @param tacticsJson 配置参数
     */
    public void setNetwork(String tacticsJson) {
        if (engineHandler != null) {
            sendEngineMessage(EngineMessage.MSG_SET_NETWORK, tacticsJson);
        } else {
            Logger.error("SpeechEngine", "must init engine before call opt!");
        }
    }

    /**
     * flush pending messages
     */
    protected final void flushPending() {
        // Puts the parked messages back at the head of the queue in their original order. Each
        // sendMessageAtFrontOfQueue goes ahead of the previous one, so the stack reverses the
        // order first: parked A then B are pushed A, B, popped B then A, and end up as A, B ahead
        // of every other queued message.
        Stack<Message> reverseQueue = new Stack<Message>();
        if (pendingMessages != null) {
            while (!pendingMessages.isEmpty()) {
                reverseQueue.push(pendingMessages.remove());
            }
        }

        while (!reverseQueue.isEmpty()) {
            engineHandler.sendMessageAtFrontOfQueue(reverseQueue.pop());
        }

    }

    /**
     * send engine message
     */
    void sendEngineMessage(EngineMessage message, Object obj) {
        // Before init the looper is null and the message is dropped.
        if (engineLooper != null) {
            Message.obtain(engineHandler, message.getValue(), obj).sendToTarget();
        }
    }

    /**
     * send callback message
     */
    void sendCallbackMessage(CallbackMessage message, Object obj) {
        if (callbackHandler != null) {
            Message.obtain(callbackHandler, message.getValue(), obj).sendToTarget();
        }
    }

    /**
     * 停止无语音超时定时器
     */
    final void cancelNoSpeechTimer() {
        if (noSpeechTask != null) {
            noSpeechTask.cancel();
        }
    }

    /**
     * ---------------------------------------- Audio Record
     * ----------------------------------------
     */

    @Override
    public final void onSessionStart(long id) {
        sendEngineMessage(EngineMessage.MSG_RECORDER_START, id);

        // READY_FOR_SPEECH is delayed 50 ms unless the session's params type is
        // "LocalWakeupParams", in which case it is posted immediately.
        if (!TextUtils.equals(params.getType(), "LocalWakeupParams") && callbackHandler != null) {
            callbackHandler.sendEmptyMessageDelayed(CallbackMessage.MSG_READY_FOR_SPEECH.getValue(), 50);
        } else {
            sendCallbackMessage(CallbackMessage.MSG_READY_FOR_SPEECH,
                    null);
        }
    }

    @Override
    public final void onAudioData(byte[] buffer, int size) {

        synchronized (writeLock) {
            if (audioBuffers != null) {
                // One data message is posted per copied chunk, matching the handler's
                // one-slot-per-message reading.
                audioBuffers[writeIndex] = java.util.Arrays.copyOf(buffer, size);
                writeIndex += 1;
                if (writeIndex == 40)
                    writeIndex = 0;
            }
        }

        sendEngineMessage(EngineMessage.MSG_RECORDER_RECEIVE_DATA, null);
    }

    @Override
    public final void onError(AIError error) {
        // Recorder errors take the same MSG_ERROR path as engine errors and timeouts.
        sendEngineMessage(EngineMessage.MSG_ERROR, error);
    }

    // ---------------------------------------- vad callback
    // ----------------------------------------

    /**
     * vad 检测到语音
     */
    @Override
    public final void onSpeechStart() {
        sendEngineMessage(EngineMessage.MSG_VAD_START, null);
    }

    /**
     * vad检测到静音
     */
    @Override
    public final void onSpeechEnd() {
        sendEngineMessage(EngineMessage.MSG_VAD_END, null);
    }

    @Override
    public final int run(byte[] recordID, int resultType, byte[] resultData, int len) {
        // The record id bytes are decoded with the default charset and trimmed before the lookup.
        String rid = new String(recordID).trim();

        // filter rid
        if (recordIdTypes != null) {
            synchronized (recordIdTypes) {
                // Results whose record id was never registered by a start are dropped with -1,
                // except that an error JSON is still reported as MSG_ERROR.
                if (TextUtils.isEmpty(recordIdTypes.get(rid))) {
                    Logger.warn("SpeechEngine", "recordid not found in recordId-queryType map, unknown type!");
                    // check if remote speech error
                    if (resultType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                        String jsonStr = Util.newUTF8String(resultData, len);
                        if (resultParser != null && JsonUtil.isErrorJson(jsonStr)) {
                            String error = Util.newUTF8String(resultData, len);
                            sendEngineMessage(EngineMessage.MSG_ERROR, new AIError(error, rid));
                            return -1;
                        }
                    }
                    return -1;
                }
            }
        }

        if (resultType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {

            String jsonStr = Util.newUTF8String(resultData, len);

            // For cloud sessions the VAD result handler may consume the JSON first, in which case
            // nothing is posted.
            if (params.isCloudEnabled() && resultFilter != null && resultFilter.handleResult(jsonStr)) {
                return -1;
            }

            if (resultParser != null && JsonUtil.isErrorJson(jsonStr)) {
                sendEngineMessage(EngineMessage.MSG_ERROR, new AIError(Util.newUTF8String(resultData, len), rid));
                return -1;
            }
            Logger.debug("SpeechEngine", "callback:" + new String(resultData, 0, len).trim());

            AIResult rbundle = AIResult.bundleResults(resultType, rid, resultData, len);

            // set last result flag
            JSONResultParser pp = new JSONResultParser(rbundle.getResultObject().toString());
            // check eof
            String str = new String(resultData, 0, len);
            // A result whose raw text contains "phis" is never last. Otherwise eof == 1 marks the
            // last result, which makes EngineHandler end the session.
            boolean lastFlag = str.contains("phis") ? false : pp.getEof() == 1;
            rbundle.setLast(lastFlag);

            sendEngineMessage(EngineMessage.MSG_AIENGINE_RESULT, rbundle);
        } else if (resultType == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
            AIResult rbundle = AIResult.bundleResults(resultType, rid, resultData, len);

            // A binary result of length 0 marks the end of the stream.
            rbundle.setLast(len == 0);
            sendEngineMessage(EngineMessage.MSG_AIENGINE_RESULT, rbundle);

        }

        // Returns 0 for a posted result, and also when resultType is neither JSON nor binary; the
        // paths above return -1.
        return 0;
    }

    @Override
    public final void onVolumeChanged(float rms) {
        sendEngineMessage(EngineMessage.MSG_VOLUME_CHANGED, rms);
    }

    /**
     * 准备 production certificate
     */
    boolean prepareCertificate(EngineOptions config) {
        // 检测 production 证书
        String serialNum = "";
        // Without a provision directory, the serial-number path names the file in the resource
        // directory and, when external storage is mounted, adds a second file on external storage
        // after a comma.
        if (config.getProvisionDir().equals("")) {
            String temp = Util.getResourceDir(context) + File.separator
                    + ".serialNum";
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    temp = temp + "," + Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator + ".serialNum";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            serialNum = temp;
        } else {
            serialNum = config.getProvisionDir() + File.separator
                    + ".serialNum";
        }

        config.setSerialNumber(serialNum);

        if (config.getProvisionDir().equals("")) {
            // Certificate preparation runs only for packaged resources. A failure posts MSG_ERROR
            // 70913 and returns false.
            if (config.getProvisionHelper().prepare(context) == -1) {
                sendEngineMessage(EngineMessage.MSG_ERROR, new AIError(
                        70913,
                        "证书文件准备失败，请检查provision.file文件是否存放在assets目录下"));
                return false;
            }
        }

        return true;
    }

    /**
     * 无语音超时task
     */
    final class NoSpeechTimeoutTask extends TimerTask {

        private SpeechEngine speechEngine;

        NoSpeechTimeoutTask() {
            speechEngine = SpeechEngine.this;
        }

        @Override
        public final void run() {
            // Does no work itself: it posts MSG_ERROR 70904, which EngineHandler handles like any
            // other error.
            speechEngine.sendEngineMessage(EngineMessage.MSG_ERROR,
                    new AIError(70904, "没有检测到语音"));
            Logger.warn("SpeechEngine", "no speech timeout!");
        }
    }

    /**
     * The current no-speech task: MSG_RECORDER_START arms it, and speech start, stopping the
     * recorder, cancel and release cancel it.
     */
    NoSpeechTimeoutTask noSpeechTask = null;

    /**
     * Max SpeechTimeout Task
     */
    final class MaxSpeechTimeoutTask extends TimerTask {

        private SpeechEngine speechEngine;

        MaxSpeechTimeoutTask() {
            speechEngine = SpeechEngine.this;
        }


        @Override
        public final void run() {
            // Posts MSG_ERROR 70905 once speech has run past the max-speech timeout armed at
            // speech start.
            speechEngine.sendEngineMessage(EngineMessage.MSG_ERROR,
                    new AIError(70905, "音频时长超出阈值"));

            Logger.warn("SpeechEngine", "max speech timeout");
        }
    }

    /**
     * The current max-speech task, replaced at each speech start and cancelled by stop, VAD end, a
     * last result, cancel, error and release.
     */
    MaxSpeechTimeoutTask maxSpeechTask = null;

}
