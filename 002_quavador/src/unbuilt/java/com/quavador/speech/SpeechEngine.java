/*
 * Runs one speech session across a local recognition engine and an optional cloud engine, with all
 * state held on a single engine handler thread. Public calls, recorder callbacks, timer tasks and
 * the native callback run() each post an EngineMessage to engineHandler, and EngineHandler moves
 * the EngineState machine between IDLE, NEWED, RUNNING and STOPPED. Audio goes to both engines,
 * and run() routes each native result back by matching its record id against the ids
 * configureEngine stored per engine handle. Once a local result can be merged (cloud disabled,
 * failed, timed out, already answered, or skipped by domain merge), buildFusedResult makes one
 * result. CallbackHandler then hands it and the other events to the SpeechListener on the main
 * looper. initialize must be called before start3, and start3 before stop.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.ErrorCodeManager;
import com.quavador.IMergeRule;
import com.quavador.ProvisionHelper;
import com.quavador.SpeechCore;
import com.quavador.audio.AudioRecorder;
import com.quavador.audio.RecordCallback;
import com.quavador.audio.Recorder;
import com.quavador.audio.SimulatedRecorder;
import com.quavador.common.AIConstant;
import com.quavador.common.AITimer;
import com.quavador.common.FileLogger;
import com.quavador.common.JSONResultParser;
import com.quavador.common.SdkThread;
import com.quavador.common.Util;
import com.quavador.common.WavFileWriter;
import com.quavador.filter.FilterListener;
import com.quavador.filter.MessageFilter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the native engine callback (run), the recorder callback and the filter listener, so
 * events from all three sources end up as messages on engineHandler and are handled in order on
 * one thread.
 */
public class SpeechEngine implements AIEngine.aiengine_callback, RecordCallback, FilterListener {

    static final String TAG = SpeechEngine.class.getSimpleName();
    /**
     * Created in MSG_NEW only when cloudEnabled is true at that moment; every use of it checks for
     * null first.
     */
    AIEngine cloudEngine = null;
    //语音核心的配置
    SpeechCore cloudConfig = null;
    //语音核心的参数
    EngineParams cloudParams = null;
    /**
     * Created in MSG_NEW; run() and getEngineOption() dereference it without a check, so they rely
     * on MSG_NEW having been handled.
     */
    AIEngine localEngine = null;
    //语音核心的配置
    SpeechCore localConfig = null;
    //语音核心的参数
    EngineParams params = null;
    //录音器
    Recorder recorder = null;
    //用于关联同一次会话（录音和识别）
    long sessionId;
    //message filter
    private MessageFilter errorFilter = null;
    //speech listener
    SpeechListener listener = null;
    //android context
    Context context = null;
    //引擎内部的消息处理Handler对象
    Handler engineHandler = null;
    /**
     * Set by initialize; MSG_RELEASE sets it to null when the engine owns its thread, and
     * postEngineMessage then drops every later message.
     */
    Looper looper;
    //监听器的消息处理Handler对象
    private Handler callbackHandler = null;
    /**
     * When set, buildFusedResult returns this rule's result as is and skips building and uploading
     * the default fused JSON.
     */
    private IMergeRule mergeRule = null;
    /**
     * Read in MSG_NEW to decide whether a cloud engine exists, and afterwards on each start, feed,
     * stop and merge; MSG_SET_CLOUD_ENABLE changes it.
     */
    boolean cloudEnabled = true;
    /**
     * Reset on each MSG_START; set by network-type errors and cloud timeouts. While true, audio is
     * not fed to the cloud and a local result is merged without waiting.
     */
    boolean cloudFailed = false;
    /**
     * With this on, a confident local result in one of the listed domains is merged at once
     * instead of waiting for the cloud.
     */
    boolean domainMergeEnabled = false;
    /**
     * Both results are cleared on MSG_RECORD_START and after each merge, so a merge only sees
     * results of the current round.
     */
    AIResult cloudResult = null;
    AIResult localResult = null;
    /**
     * Used twice: to end the cloud wait early in MSG_LOCAL_RESULT, and to drop the whole native
     * n-best list in buildFusedResult.
     */
    float confidenceThreshold = 0.3f; //置信度门限
    /**
     * Largest drop in confidence from the best n-best entry that buildFusedResult keeps in the
     * trimmed list.
     */
    private float confidenceGap = 0.1f; //置信度差距

    /**
     * How long to wait for a cloud result after stopping before CloudTimeoutTask declares the
     * cloud failed.
     */
    long timeout = 1000; //单位毫秒

    /**
     * Maps each engine handle to the record id its start returned. Synchronized because run()
     * reads it from the native callback thread while configureEngine writes it on the handler
     * thread; clearing it makes run() reject late callbacks.
     */
    Map<Long, String> recordIdQueryTypes = new HashMap<Long, String>();
    EngineState state = EngineState.STATE_IDLE;

    /**
     * Created in MSG_START when params carries a non-empty session id, written on each audio
     * buffer and closed when the recorder stops.
     */
    WavFileWriter wavWriter;

    /**
     * Empty by default, so isInDomains returns false and domain merge never ends the cloud wait
     * until setDomains is called.
     */
    String[] domains = {};

    /**
     * Cancelled and replaced on each MSG_RECORD_START; speech onset, recorder release and
     * MSG_RELEASE cancel it.
     */
    NoSpeechTimeoutTask noSpeechTimer = null;

    /**
     * Replaced each time a stop schedules a cloud wait; a cloud result, a local domain merge,
     * cancel or a cloud error cancels it.
     */
    CloudTimeoutTask cloudTimer = null;

    /**
     * Native engine callback. Returns -1 when a message is dropped (unknown record id, filtered,
     * error, unknown type) and 0 when a result was posted or logged.
     */
    @Override
    public int run(byte[] recordIdBuff, int type, byte[] data,
                   int size) {
        // The record id arrives as a byte buffer that may carry padding, so it is trimmed before
        // being compared with stored ids.
        String recordId = new String(recordIdBuff).trim();
        // Copies exactly size bytes so the posted result keeps its own array, independent of the
        // caller's buffer after return.
        byte[] resultData = new byte[size];
        System.arraycopy(data, 0, resultData, 0, size);

        // Checks the record id against all current sessions; after cancel or error clears the map,
        // any callback still in flight ends here.
        synchronized (recordIdQueryTypes) {
            if (!recordIdQueryTypes.containsValue(recordId)) {
                FileLogger.warn(TAG, "recordid not found in recordId-queryType map, unknown type!");
                // Only JSON payloads are readable text, so only those are logged when discarded.
                if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                    String result = Util.newUTF8String(resultData);
                    FileLogger.warn(TAG, "discard callback result :" + result + "!");
                }
                return -1;
            }
        }

        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            FileLogger.debug(TAG, "callback:" + new String(resultData).trim());

            //如果消息过滤开启
            if (params.isFilterEnabled()) {
                // When the message filter returns true the callback is swallowed before error or
                // result handling.
                boolean filter = errorFilter.filter(new String(resultData));
                //如果过滤生效，则返回-1
                if (filter) {
                    return -1;
                }
            }

            // An error in the payload is turned into MSG_ERROR carrying the raw text and record
            // id; no result is posted for it.
            boolean hasUsefulError = ErrorCodeManager.hasError(new String(resultData));
            if (hasUsefulError) {
                postEngineMessage(EngineMessage.MSG_ERROR, new AIError(Util.newUTF8String(resultData), recordId));
                return -1;
            }
        }

        AIResult result = AIResult.bundleResults(type, recordId, resultData);

        // Marks the final message: JSON by its eof field being 1, binary by an empty (size 0)
        // chunk.
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            JSONResultParser parser = new JSONResultParser(result.getResultObject().toString());
            int end = parser.getEof();
            result.setLast(end == 1);
        } else if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
            result.setLast(size == 0);
        } else {
            //消息类型错误，忽略
            return -1;
        }

        // The local engine's id is checked first, then the cloud's; a record id matching neither
        // is logged but not posted.
        if (TextUtils.equals(recordId, recordIdQueryTypes.get(localEngine.getHandle())))
            postEngineMessage(EngineMessage.MSG_LOCAL_RESULT, result);
        else if (cloudEngine != null && TextUtils.equals(recordId, recordIdQueryTypes.get(cloudEngine.getHandle())))
            postEngineMessage(EngineMessage.MSG_CLOUD_RESULT, result);

        FileLogger.info(TAG, result.getResultObject().toString());
        return 0;
    }

    /**
     * 初始化引擎
     *
     * @param listener 监听器
     * @param local    本地配置
     * @param cloud    云端配置
     */
    public final void initialize(SpeechListener listener, SpeechCore local, SpeechCore cloud) {
        // Stores the listener and both configs; cloud may be null for a local-only engine, which
        // createEngines skips.
        this.listener = listener;
        this.localConfig = local;
        this.cloudConfig = cloud;
        // A null context is only logged; initialization continues and later calls that use the
        // context receive null.
        this.context = local.getContext();
        if (context == null) {
            FileLogger.error("QuavaDor Error", "context equaling null is not allowed !!!!");
        }
        // The filter reports back to this object, which is why the class implements
        // FilterListener.
        this.errorFilter = new MessageFilter(this);
        //初始化错误码管理器
        new ErrorCodeManager();

        //引擎消息处理Looper对象
        if (localConfig.isSeparateThread()) {
            // A dedicated thread named after the local config; MSG_RELEASE quits its looper.
            HandlerThread engineThread = new HandlerThread(localConfig.getName() + " msg handle th");
            engineThread.start();
            looper = engineThread.getLooper();
        } else {
            // Otherwise the shared SdkThread looper is used, and release leaves it running.
            looper = SdkThread.getInstance().getLooper();
        }
        engineHandler = new EngineHandler(this, looper);

        //监听器消息处理Looper对象
        boolean unitTesting = Util.isUnitTesting();
        // Listener callbacks normally run on the main looper; under unit testing a separate
        // HandlerThread is used instead.
        Looper cbLooper = context.getMainLooper();
        if (unitTesting) {
            HandlerThread callbackThread = new HandlerThread("handlerThread-SpeechEngine");
            callbackThread.start();
            cbLooper = callbackThread.getLooper();
        }
        callbackHandler = new CallbackHandler(this, cbLooper);

        //new engine
        postEngineMessage(EngineMessage.MSG_NEW, null);

    }

    /**
     * Replaces the listener read by CallbackHandler; takes effect for callbacks handled after the
     * change.
     */
    public final void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    //用于开始一次识别会话（录音和识别）
    //支持同时运行多个识别引擎
    public final void start3(EngineParams localParams, EngineParams cloudParams) {
        // Stored before posting so MSG_START and configureEngine read them on the engine thread;
        // localParams must be non-null because MSG_START reads it at once.
        this.params = localParams;
        this.cloudParams = cloudParams;
        //start engine
        postEngineMessage(EngineMessage.MSG_START, null);
    }


    /**
     * Pushes caller-supplied audio, as used in VAD mode where MSG_START starts no recorder.
     */
    public final void feed(byte[] data) {
        if (engineHandler != null) {
            // Tagged with session 0, so MSG_RECORD_RECEIVE_DATA accepts it only while sessionId is
            // still 0, as when no recorder has assigned one.
            long sessionId = 0L;
            Object[] o = new Object[2];
            o[0] = sessionId;
            o[1] = data;
            postEngineMessage(EngineMessage.MSG_RECORD_RECEIVE_DATA, o);
        } else {
            FileLogger.error(TAG, "must init engine before call feed!");
        }

    }

    /**
     * Asynchronous like the other commands below; the handler ignores the command outside the
     * states it allows and logs it.
     */
    public final void stop() {
        postEngineMessage(EngineMessage.MSG_STOP, null);
    }

    public final void cancel() {
        postEngineMessage(EngineMessage.MSG_CANCEL, null);
    }

    public final void release() {
        postEngineMessage(EngineMessage.MSG_RELEASE, null);
    }

    /**
     * Runs on the caller's thread, not through the handler, and needs localEngine to exist.
     */
    public final String getEngineOption(int optType) {
        String option = localEngine.getOption(optType);
        return option;
    }

    /**
     * Checks engineHandler rather than looper, so a call after a release that quit the thread is
     * still dropped silently in postEngineMessage.
     */
    public final void setNetworkConfig(String parameters) {
        if (engineHandler != null) {
            postEngineMessage(EngineMessage.MSG_SET_NETWORK, parameters);
        } else {
            FileLogger.error(TAG, "must init engine before call opt!");
        }
    }

    //设置是否启用云端识别
    public final void setCloudEnable(boolean enabled) {
        // The new value is applied on the engine thread, after any messages already queued.
        if (engineHandler != null) {
            postEngineMessage(EngineMessage.MSG_SET_CLOUD_ENABLE, enabled);
        } else {
            FileLogger.error(TAG, "must init engine before call set cloud enable!");
        }
    }

    /**
     * Drops the message without a log when looper is null: before initialize, or after MSG_RELEASE
     * quit a dedicated thread.
     */
    private void postEngineMessage(EngineMessage msgWhat, Object object) {
        if (null != looper)
            Message.obtain(engineHandler, msgWhat.getValue(), object)
                    .sendToTarget();
    }

    /**
     * Delivers to the listener thread; unlike postEngineMessage it does not check for a released
     * looper.
     */
    private void postCallbackMessage(SpeechCallbackMessage msgWhat, Object object) {
        Message.obtain(callbackHandler, msgWhat.getValue(), object)
                .sendToTarget();
    }

    /**
     * IDLE before creation and after release; NEWED after creation, cancel, an error or a merge;
     * RUNNING from start until the recorder or a cloud result stops it; STOPPED while waiting for
     * results.
     */
    public enum EngineState {
        STATE_IDLE, STATE_NEWED, STATE_RUNNING, STATE_STOPPED, STATE_ERROR;
    }

    @Override
    public final void onRecordStart(long sessionId) {
        // Recorder callbacks carry the session id so the handler can drop events of an earlier
        // recording.
        postEngineMessage(EngineMessage.MSG_RECORD_START, sessionId);
    }

    @Override
    public final void onBufferReceived(long sessionId, byte[] data, int size) {
        // Copies size bytes into a fresh array because the message is handled later, after this
        // callback has returned.
        byte[] bufferData = new byte[size];
        System.arraycopy(data, 0, bufferData, 0, size);

        Object[] o = new Object[2];
        o[0] = sessionId;
        o[1] = bufferData;

        postEngineMessage(EngineMessage.MSG_RECORD_RECEIVE_DATA, o);
    }

    @Override
    public final void onRecordStop(long sessionId) {
        postEngineMessage(EngineMessage.MSG_RECORDER_STOPPED, sessionId);
        // The listener hears of the stop without waiting for the engine thread to process it.
        postCallbackMessage(SpeechCallbackMessage.MSG_RECORED_STOPPED, null);
    }

    @Override
    public final void onFinished() {
        // Wakes any thread waiting on the engineHandler monitor before the release is posted.
        synchronized (engineHandler) {
            engineHandler.notifyAll();
        }
        postEngineMessage(EngineMessage.MSG_RECORDER_RELEASED, null);
        postCallbackMessage(SpeechCallbackMessage.MSG_RECORED_RELEASED, null);
    }

    @Override
    public final void onError(AIError error) {
        // Recorder errors go through the same MSG_ERROR handling as engine errors.
        postEngineMessage(EngineMessage.MSG_ERROR, error);
    }

    @Override
    public final void onVadStart() {
        postEngineMessage(EngineMessage.MSG_VAD_START, null);
    }

    @Override
    public final void onVadEnd() {
        postEngineMessage(EngineMessage.MSG_VAD_END, null);
    }

    @Override
    public final void onRmsChanged(float rmsdb) {
        postEngineMessage(EngineMessage.MSG_VOLUME_CHANGED, rmsdb);
    }

    /**
     * Message codes for callbackHandler; the value is the Message.what used to post them.
     */
    public enum SpeechCallbackMessage {

        MSG_INIT(1),

        MSG_BEGINNING_OF_SPEECH(2),

        MSG_END_OF_SPEECH(3),

        MSG_BUFFER_RECEIVED(4),

        MSG_RECORED_RELEASED(5),

        MSG_ERROR(6),

        MSG_READY_FOR_SPEECH(7),

        MSG_RESULTS(8),

        MSG_RMS_CHANGED(9), //volume changed

        MSG_RECORED_STOPPED(10);

        private int value;

        SpeechCallbackMessage(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Linear search over the values; returns null when no constant has the given code.
         */
        public static SpeechCallbackMessage fromValue(int val) {
            for (SpeechCallbackMessage m : SpeechCallbackMessage.values()) {
                if (val == m.value) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * The second number is a scope: 1 for caller commands, -1 for events. clearPendingMessages
     * removes only scope -1 messages, so queued commands survive a reset.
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

        MSG_SET_CLOUD_ENABLE(23, -1);

        private int value;
        private int scope;

        EngineMessage(int value, int scope) {
            this.value = value;
            this.scope = scope;
        }

        public final int getValue() {
            return value;
        }

        public final int getScope() {
            return scope;
        }

        public static EngineMessage fromValue(int val) {
            for (EngineMessage m : EngineMessage.values()) {
                if (val == m.value) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * Runs on the timer thread and posts MSG_CLOUD_FAILED with true, so the handler also cancels
     * the cloud engine.
     */
    final class CloudTimeoutTask extends TimerTask {
        private SpeechEngine engine;

        CloudTimeoutTask() {
            engine = SpeechEngine.this;
        }

        @Override
        public final void run() {
            engine.postEngineMessage(EngineMessage.MSG_CLOUD_FAILED, true);
            FileLogger.warn(TAG, "wait cloud result timeout!");
        }
    }

    /**
     * Posts an error to the engine thread when no speech onset cancels it in time; the handler
     * reports it and resets the session.
     */
    final class NoSpeechTimeoutTask extends TimerTask {
        private SpeechEngine engine;

        NoSpeechTimeoutTask() {
            engine = SpeechEngine.this;
        }

        @Override
        public final void run() {
            engine.postEngineMessage(EngineMessage.MSG_ERROR, new AIError(70904, "没有检测到语音"));
            FileLogger.warn(TAG, "no speech timeout!");
        }
    }

    /**
     * All state changes happen here on one looper thread, so fields used only by the handler need
     * no locking.
     */
    final class EngineHandler extends Handler {
        private SpeechEngine controller;

        EngineHandler(SpeechEngine controller, Looper looper) {
            super(looper);
            this.controller = controller;
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            EngineMessage message = EngineMessage.fromValue(msg.what);
            // Per-buffer and volume messages are frequent, so state logging skips them.
            if (message != EngineMessage.MSG_RECORD_RECEIVE_DATA && message != EngineMessage.MSG_VOLUME_CHANGED) {
                FileLogger.debug(TAG, "***Event: " + message.name());
                FileLogger.debug(TAG, "Current:" + controller.state.name());
            }
            switch (message) {
                case MSG_NEW: {

                    // Creation runs only from IDLE; a second MSG_NEW is logged and ignored.
                    if (controller.state == EngineState.STATE_IDLE) {
                        if (controller.cloudEnabled) controller.cloudEngine = new AIEngine();
                        controller.localEngine = new AIEngine();
                        // Cloud first, then local; err_code is reassigned by each create, so the
                        // local engine's outcome is the one returned when both are created.
                        int retval = controller.createEngines(
                                new SpeechCore[]{
                                        controller.cloudConfig,
                                        controller.localConfig},
                                new AIEngine[]{
                                        controller.cloudEngine,
                                        controller.localEngine}
                        );
                        // The state only advances on 0, while the listener gets the return code
                        // either way.
                        if (retval == 0) {
                            controller.state = EngineState.STATE_NEWED;
                        }
                        controller.postCallbackMessage(SpeechCallbackMessage.MSG_INIT, retval);
                    } else {
                        controller.logInvalidState(message);
                    }
                    break;
                }
                case MSG_START: {
                    // Starts only from NEWED, so a start while running or before creation is
                    // logged and ignored.
                    if (controller.state == EngineState.STATE_NEWED) {
                        controller.state = EngineState.STATE_RUNNING;
                        controller.cloudFailed = false;

                        // With VAD enabled the engines are started at once and no recorder is
                        // used; otherwise the recorder starts here and engines start on
                        // MSG_RECORD_START.
                        if (controller.params.isVadEnabled()) {
                            controller.configureEngine(controller.params, controller.localEngine);
                            if (controller.cloudEnabled)
                                controller.configureEngine(controller.cloudParams, controller.cloudEngine);
                        } else {
                            // The recorder is created once and reused by later sessions. With
                            // isRecordEnabled true a SimulatedRecorder is used, otherwise the
                            // AudioRecorder instance built from sample rate, buffer size and
                            // timeout.
                            if (controller.recorder == null) {
                                if (controller.params.isRecordEnabled()) {
                                    controller.recorder = SimulatedRecorder.create(controller.params);
                                } else {
                                    controller.recorder = AudioRecorder.getInstance(
                                            controller.params.getSampleRate(),
                                            controller.params.getAudioBufferSize(),
                                            controller.params.getTimeoutSeconds());
                                }
                                controller.recorder.setListener(controller);
                            }

                            if (controller.recorder != null) {
                                // The returned id becomes the current session; recorder events
                                // carrying another id are dropped. hashCode() is the owner token
                                // that stopDetectedRecording passes back.
                                controller.sessionId = controller.recorder.startRecording(controller.hashCode(), controller);
                            }

                            // A non-empty params session id is used as the path of the WAV file
                            // that receives the recorded audio.
                            if (!TextUtils.isEmpty(controller.params.getSessionId())) {
                                controller.wavWriter = com.quavador.common.WavFileWriter.createWavFileWriter(new File(controller.params.getSessionId()), controller.recorder);
                            }
                        }
                    } else {
                        controller.logInvalidState(message);
                    }
                    break;
                }
                case MSG_ERROR: {
                    AIError e = (AIError) msg.obj;
                    FileLogger.warn(TAG, e.toString());
                    // In IDLE the error is ignored without a log; in NEWED it is logged as
                    // invalid.
                    if (controller.state != EngineState.STATE_IDLE) {
                        boolean recordingState = controller.state == EngineState.STATE_RUNNING
                                | controller.state == EngineState.STATE_STOPPED;

                        if (recordingState) {
                            // Network errors and ids 500 or 400 mark the cloud as failed and keep
                            // the session going on the local engine; false tells MSG_CLOUD_FAILED
                            // to cancel the timer rather than the cloud engine.
                            if (e.isNetWorkError()
                                    || e.getErrId() == 500
                                    || e.getErrId() == 400) {
                                controller.cloudFailed = true;
                                controller.postEngineMessage(EngineMessage.MSG_CLOUD_FAILED, false);

                            } else {
                                // Any other error ends the session: listener told, both engines
                                // cancelled, record ids cleared so late callbacks are rejected,
                                // recorder stopped, queued events dropped, and the state set back
                                // to NEWED for a new start3.
                                controller.postCallbackMessage(SpeechCallbackMessage.MSG_ERROR, msg.obj);
                                if (controller.cloudEngine != null)
                                    controller.cloudEngine.cancel();
                                if (controller.localEngine != null)
                                    controller.localEngine.cancel();
                                controller.recordIdQueryTypes.clear();
                                controller.stopDetectedRecording();
                                controller.clearPendingMessages();
                                controller.state = EngineState.STATE_NEWED;
                            }
                        } else {
                            controller.logInvalidState(message);
                        }
                    }

                    break;
                }
                case MSG_STOP: {
                    // Stops the recorder first. Without VAD the recorder's onRecordStop then leads
                    // to MSG_RECORDER_STOPPED, which stops the engines; with VAD no recorder runs,
                    // so the engines are stopped here.
                    if (controller.state == EngineState.STATE_RUNNING) {
                        controller.stopDetectedRecording();
                        if (controller.params.isVadEnabled()) {
                            controller.state = EngineState.STATE_STOPPED;
                            if (controller.localEngine != null)
                                controller.localEngine.stop();
                            if (controller.cloudEnabled && controller.cloudEngine != null)
                                controller.cloudEngine.stop();
                            // The cloud gets the same wait as after the recorder stops.
                            if (controller.cloudEnabled) {
                                controller.cancelCloudTimer();
                                controller.cloudTimer = new CloudTimeoutTask();
                                try {
                                    // A failed schedule is only printed, and the session continues
                                    // without a cloud deadline.
                                    AITimer.getInstance().schedule(controller.cloudTimer, controller.timeout);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        controller.logInvalidState(message);
                    }
                    break;
                }
                case MSG_CANCEL: {
                    // Cancel is allowed in every state but IDLE; it leaves the engines created and
                    // returns to NEWED.
                    if (controller.state == EngineState.STATE_RUNNING
                            || controller.state == EngineState.STATE_STOPPED
                            || controller.state == EngineState.STATE_NEWED) {

                        if (controller.cloudEnabled && controller.cloudEngine != null) {
                            controller.cloudEngine.cancel();
                        }
                        if (controller.localEngine != null) {
                            controller.localEngine.cancel();
                        }

                        controller.cancelCloudTimer();

                        // Clearing the ids before dropping queued events makes run() reject
                        // results that arrive after the cancel.
                        controller.recordIdQueryTypes.clear();
                        controller.stopDetectedRecording();
                        controller.clearPendingMessages();
                        controller.state = EngineState.STATE_NEWED;
                    } else {
                        controller.logInvalidState(message);
                    }
                    break;
                }
                case MSG_RELEASE: {
                    // Release works from any state but IDLE; recording is stopped only while
                    // running, and the recorder released whenever one exists.
                    if (controller.state != EngineState.STATE_IDLE) {
                        if (controller.state == EngineState.STATE_RUNNING)
                            controller.stopDetectedRecording();
                        if (controller.recorder != null)
                            controller.recorder.release();
                        controller.cancelNoSpeechTimer();

                        if (controller.cloudEngine != null) {
                            controller.cloudEngine.destroy();

                        }
                        if (controller.localEngine != null) {
                            controller.localEngine.destroy();

                        }
                        // Back to IDLE, so a later MSG_NEW can create the engines again.
                        controller.state = EngineState.STATE_IDLE;

                        if (controller.localConfig.isSeparateThread()) {
                            // Quitting the dedicated looper ends its thread; with looper null,
                            // postEngineMessage drops further commands.
                            getLooper().quit();
                            controller.looper = null;
                        }

                    } else {
                        controller.logInvalidState(message);
                    }
                    break;
                }
                case MSG_SET_NETWORK: {
                    if (controller.state != EngineState.STATE_IDLE) {
                        String parameters = (String) msg.obj;
                        // Network parameters reach only the local engine, and an empty string is
                        // ignored.
                        if (controller.localEngine != null && !TextUtils.isEmpty(parameters))
                            controller.localEngine.setNetwork(parameters.getBytes());
                    } else {
                        controller.logInvalidState(message);
                    }

                    break;
                }
                case MSG_SET_CLOUD_ENABLE: {
                    if (controller.state != EngineState.STATE_IDLE) {
                        // Changing this after MSG_NEW does not create a cloud engine; with none
                        // created, the null checks skip cloud calls.
                        controller.cloudEnabled = (Boolean) msg.obj;
                        FileLogger.info(TAG, "cloud enable:" + controller.cloudEnabled);
                    } else {
                        controller.logInvalidState(message);
                    }

                    break;
                }
                case MSG_RECORDER_RELEASED: {
                    // Recorder release also ends any pending no-speech timeout.
                    controller.cancelNoSpeechTimer();
                    break;
                }
                case MSG_RECORDER_STOPPED: {
                    // The boxed session id in msg.obj is unboxed for comparison; a mismatch means
                    // the event belongs to an earlier recording.
                    if (controller.sessionId != (long) msg.obj) {
                        FileLogger.warn(TAG, "AudioRecord callback event: MSG_RECORD_STOPPED invalid because session is expired.");
                        break;
                    }

                    // Only a running session moves to STOPPED here, so a stop arriving after a
                    // result or cancel is logged and ignored.
                    if (controller.state == EngineState.STATE_RUNNING) {
                        controller.state = EngineState.STATE_STOPPED;

                        // A failed cloud is not stopped again; the local engine is always stopped
                        // when present.
                        if (!controller.cloudFailed) {
                            if (controller.cloudEnabled) {
                                if (controller.cloudEngine != null) {
                                    controller.cloudEngine.stop();
                                }
                            }
                        }
                        if (controller.localEngine != null) controller.localEngine.stop();

                        //计时
                        if (controller.cloudEnabled) {
                            // Example: with the default timeout of 1000 ms, if no cloud result
                            // arrives within one second, CloudTimeoutTask posts
                            // MSG_CLOUD_FAILED(true) and the local result is merged alone.
                            controller.cancelCloudTimer();
                            controller.cloudTimer = new CloudTimeoutTask();
                            try {
                                AITimer.getInstance().schedule(controller.cloudTimer, controller.timeout);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }

                        // The WAV file is closed whenever the session id is non-empty, matching
                        // the condition under which MSG_START created the writer.
                        if (!TextUtils.isEmpty(controller.params.getSessionId()))
                            controller.wavWriter.closeWav();
                    } else {
                        controller.logInvalidState(message);
                    }

                }
                break;
                case MSG_RECORD_START: {
                    // Recorder start is the point where non-VAD sessions start the engines, so a
                    // stale session must not restart them.
                    if (controller.sessionId != (long) msg.obj) {
                        FileLogger.warn(TAG, "AudioRecord callback event: MSG_RECORD_START invalid because session is expired.");
                        break;
                    }

                    if (controller.state == EngineState.STATE_RUNNING
                            || controller.state == EngineState.STATE_STOPPED) {
                        // Results of any earlier round are dropped before the engines start and
                        // new record ids are stored.
                        controller.localResult = null;
                        controller.cloudResult = null;
                        controller.configureEngine(controller.params, controller.localEngine);
                        if (controller.cloudEnabled) controller.configureEngine(controller.cloudParams, controller.cloudEngine);

                        // The no-speech timer is created whenever the core flag is set, but
                        // scheduled only for a positive timeout; 0 means no timeout.
                        if (controller.params.isCoreFlag()) {
                            controller.cancelNoSpeechTimer();
                            controller.noSpeechTimer = controller.new NoSpeechTimeoutTask();
                            try {
                                if (controller.params.getTimeoutMillis() > 0)
                                    AITimer.getInstance().schedule(controller.noSpeechTimer, controller.params.getTimeoutMillis());
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                        // Tells the listener audio is being taken, after the engines have been
                        // started.
                        controller.postCallbackMessage(SpeechCallbackMessage.MSG_READY_FOR_SPEECH, null);
                    } else {
                        controller.logInvalidState(message);
                    }

                    break;
                }
                case MSG_RECORD_RECEIVE_DATA: {
                    Object[] o = (Object[]) msg.obj;
                    long sessionId = (long) o[0];
                    // Data from an older recording is dropped before it reaches the engines.
                    if (controller.sessionId != sessionId) {
                        FileLogger.warn(TAG, "AudioRecord callback event: MSG_RECORD_RECEIVE_DATA invalid because session is expired.");
                        break;
                    }

                    byte[] data = (byte[]) o[1];

                    // Only a running session feeds engines, so buffers that arrive after stop are
                    // logged and discarded.
                    if (controller.state == EngineState.STATE_RUNNING) {
                        // Both engines get the same array; neither receives a copy.
                        byte[] cloudData = data;
                        byte[] localData = data;
                        // Once the cloud has failed it gets no more audio, but the local engine
                        // keeps receiving it.
                        if (!controller.cloudFailed) {
                            if (controller.cloudEnabled) {
                                FileLogger.info(TAG, "feed cloud: cloudData.length=" + cloudData.length);
                                if (controller.cloudEngine != null)
                                    controller.cloudEngine.feed(cloudData);
                            }

                        }

                        FileLogger.info(TAG, "feed local: localData.length=" + localData.length);
                        if (controller.localEngine != null)
                            controller.localEngine.feed(localData);

                        // The listener sees every buffer fed to the local engine, in the same
                        // order.
                        controller.postCallbackMessage(SpeechCallbackMessage.MSG_BUFFER_RECEIVED, localData);

                        if (!TextUtils.isEmpty(controller.params.getSessionId()) && controller.wavWriter != null)
                            controller.wavWriter.writeWavData(localData);
                    } else {
                        controller.logInvalidState(message);
                    }

                    break;
                }
                case MSG_VAD_START: {
                    // Speech onset cancels the no-speech timeout, so the error is raised only if
                    // no speech starts in time.
                    if (controller.state == EngineState.STATE_RUNNING) {
                        controller.cancelNoSpeechTimer();
                        controller.postCallbackMessage(SpeechCallbackMessage.MSG_BEGINNING_OF_SPEECH, null);
                    } else {
                        controller.logInvalidState(message);
                    }
                    break;
                }
                case MSG_VAD_END: {
                    if (controller.state == EngineState.STATE_RUNNING) {

                        // Stopping the recorder here leads through onRecordStop to
                        // MSG_RECORDER_STOPPED, which stops the engines and starts the cloud wait.
                        if (controller.params.isStopOnVadEnd()) {
                            controller.stopDetectedRecording();
                        }

                        controller.postCallbackMessage(SpeechCallbackMessage.MSG_END_OF_SPEECH, null);
                    } else {
                        controller.logInvalidState(message);
                    }
                    break;
                }
                case MSG_VOLUME_CHANGED: {
                    if (controller.state == EngineState.STATE_RUNNING) {
                        // The boxed float from onRmsChanged is passed through unchanged.
                        controller.postCallbackMessage(SpeechCallbackMessage.MSG_RMS_CHANGED, msg.obj);
                    } else {
                        controller.logInvalidState(message);
                    }
                    break;
                }
                case MSG_LOCAL_RESULT: {
                    if (controller.state == EngineState.STATE_RUNNING
                            || controller.state == EngineState.STATE_STOPPED) {

                        //检测结果返回时, 停止录音
                        controller.stopDetectedRecording();

                        AIResult aiResult = (AIResult) msg.obj;
                        controller.localResult = aiResult;
                        // Waits for the cloud when it is enabled, not failed and still silent.
                        // Domain merge can end the wait: with threshold 0.3, a local conf of 0.45
                        // in a listed domain merges now, while 0.2 waits for the cloud result or
                        // its timeout.
                        if (controller.cloudEnabled && !controller.cloudFailed && controller.cloudResult == null) {

                            if (controller.domainMergeEnabled) {

                                JSONResultParser parser = new JSONResultParser(aiResult.getResultObject().toString());

                                if (parser.getConf() >= controller.confidenceThreshold && controller.isInDomains(parser.getSem())) {

                                    controller.cancelCloudTimer();

                                    // Cancelling the cloud engine here means its late answers no
                                    // longer reach MSG_CLOUD_RESULT once the merge starts.
                                    if (controller.cloudEngine != null)
                                        controller.cloudEngine.cancel();

                                    controller.postEngineMessage(EngineMessage.MSG_MERGE_RESULT, null);
                                }
                            }
                        } else {
                            // Cloud disabled, failed or already answered, so the local result is
                            // merged at once.
                            controller.postEngineMessage(EngineMessage.MSG_MERGE_RESULT, null);
                        }
                    } else {
                        controller.logInvalidState(message);
                    }
                    break;
                }
                case MSG_CLOUD_RESULT: {
                    if (controller.state == EngineState.STATE_RUNNING
                            || controller.state == EngineState.STATE_STOPPED) {
                        // A cloud result forces STOPPED and ends the cloud wait; the merge happens
                        // now if the local result is in, otherwise when it arrives.
                        controller.state = EngineState.STATE_STOPPED;
                        controller.cancelCloudTimer();

                        AIResult aiResult = (AIResult) msg.obj;
                        controller.cloudResult = aiResult;
                        if (controller.localResult != null) {
                            controller.postEngineMessage(EngineMessage.MSG_MERGE_RESULT, null);
                        }
                    } else {
                        controller.logInvalidState(message);
                    }
                    break;
                }
                case MSG_MERGE_RESULT: {
                    if (controller.state == EngineState.STATE_RUNNING
                            || controller.state == EngineState.STATE_STOPPED) {
                        AIResult result = null;
                        // The default merge always marks its result last; a merge rule decides
                        // isLast itself.
                        result = controller.buildFusedResult();

                        controller.localResult = null;
                        controller.cloudResult = null;

                        // Only a last result reaches the listener and ends recording; the state
                        // returns to NEWED either way.
                        if (result.isLast()) {
                            controller.postCallbackMessage(SpeechCallbackMessage.MSG_RESULTS, result);
                            controller.stopDetectedRecording();
                            controller.clearPendingMessages();
                        }

                        controller.state = EngineState.STATE_NEWED;
                    } else {
                        controller.logInvalidState(message);
                    }
                    break;
                }
                case MSG_CLOUD_FAILED: {
                    // Cloud failure is also accepted in NEWED, so a timeout firing after a reset
                    // only updates cloudFailed.
                    if (controller.state == EngineState.STATE_NEWED
                            || controller.state == EngineState.STATE_RUNNING
                            || controller.state == EngineState.STATE_STOPPED) {

                        // True comes from the timeout task and cancels the cloud engine; false
                        // comes from the error branch, where only the timer needs cancelling.
                        boolean cancelCloud = (boolean) msg.obj;
                        if (cancelCloud) {
                            FileLogger.debug("", "before cancel");
                            if (controller.cloudEngine != null) {
                                controller.cloudEngine.cancel();
                            }
                            FileLogger.debug("", "after cancel");
                        } else {
                            controller.cancelCloudTimer();
                        }

                        controller.cloudFailed = true;
                        // If the local result was held waiting for the cloud, it is merged now.
                        if (controller.localResult != null) {
                            controller.postEngineMessage(EngineMessage.MSG_MERGE_RESULT, null);
                        }
                    } else {
                        controller.logInvalidState(message);
                    }
                    break;
                }
                default:
                    break;
            }
            // Logs the state after handling, pairing with the event log at the top.
            if (message != EngineMessage.MSG_RECORD_RECEIVE_DATA && message != EngineMessage.MSG_VOLUME_CHANGED)
                FileLogger.debug(TAG, "Next:\t" + controller.state.name());
        }
    }

    /**
     * 负责回调应用层的监听器
     */
    final class CallbackHandler extends Handler {
        /**
         * Dispatches each SpeechCallbackMessage to the matching SpeechListener method on the
         * callback looper.
         */
        private SpeechEngine controller;

        CallbackHandler(SpeechEngine controller, Looper looper) {
            super(looper);
            this.controller = controller;
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            SpeechCallbackMessage message = SpeechCallbackMessage.fromValue(msg.what);
            switch (message) {
                case MSG_INIT:
                    // Unboxes the return code of createEngines; 0 means the engines were created.
                    controller.listener.onInit((int) msg.obj);
                    break;
                case MSG_BUFFER_RECEIVED:
                    byte[] buffer = (byte[]) msg.obj;
                    controller.listener.onBufferReceived(buffer);
                    break;
                case MSG_ERROR:
                    controller.listener.onError((AIError) msg.obj);
                    break;
                case MSG_READY_FOR_SPEECH:
                    controller.listener.onReadyForSpeech();
                    break;
                case MSG_RECORED_STOPPED:
                    controller.listener.onRecorderStopped();
                    break;
                // Recorder release has no listener method, so the message is consumed here.
                case MSG_RECORED_RELEASED:
                    break;
                case MSG_BEGINNING_OF_SPEECH:
                    controller.listener.onBeginningOfSpeech();
                    break;
                case MSG_END_OF_SPEECH:
                    controller.listener.onEndOfSpeech();
                    break;
                case MSG_RESULTS:
                    controller.listener.onResults((AIResult) msg.obj);
                    break;
                case MSG_RMS_CHANGED:
                    // Unboxes the volume value posted by onRmsChanged.
                    controller.listener.onRmsChanged((float) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies to the next cloud wait that is scheduled, not to one already running.
     */
    public final void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Builds the merged answer either through mergeRule or as a JSON document with the native
     * n-best list and the cloud answer, then hands it to the local engine for upload.
     */
    final AIResult buildFusedResult() {
        AIResult fusedResult = null;
        if (mergeRule != null)
            return mergeRule.mergeResult(localResult, cloudResult);
        else {

            // The local engine fills this 64-byte buffer, which is trimmed and used as the record
            // id of the merged result.
            byte[] recordIdbuff = new byte[64];
            int ret = AIEngine.aiengine_opt(localEngine.getHandle(), 4, recordIdbuff, recordIdbuff.length);

            String recordId = new String(recordIdbuff).trim();


            FileLogger.debug(TAG, "recordId: " + recordId + ",  ret: " + ret);

            // Layout: top-level source, userId, recordId, applicationId and time; params holds app
            // and request (native and cloud raw results); result holds version, source and the
            // fuse list.
            JSONObject fusedJson = new JSONObject();

            try {
                fusedJson.put("source", "ADAPT_AIENGINE");
                fusedJson.put("userId", params.getAppId());
                fusedJson.put("recordId", recordId);
                fusedJson.put("applicationId", localConfig.getApplicationId());
                fusedJson.put("time", Util.getCurrentTimeStamp());

                JSONObject paramsJson = new JSONObject();
                JSONObject appJson = new JSONObject();
                appJson.put("userId", params.getAppId());
                appJson.put("applicationId", localConfig.getApplicationId());

                JSONObject requestJson = new JSONObject();
                requestJson.put("recordId", recordId);
                requestJson.put("coreType", "fuse.cover");
                requestJson.put("native", new JSONObject(localResult.getResultObject().toString()));

                // The cloud field holds the cloud result when present; otherwise, when cloud is
                // enabled, an object with only the cloud record id; otherwise an empty string.
                requestJson.put("cloud", cloudResult != null ? new JSONObject(cloudResult.getResultObject().toString())
                        : cloudEnabled ? new JSONObject().put("recordId", recordIdQueryTypes.get(cloudEngine.getHandle())) : "");

                paramsJson.put("app", appJson);
                paramsJson.put("request", requestJson);
                fusedJson.put("params", paramsJson);


                JSONObject resultJson = new JSONObject();
                resultJson.put("version", "0.0.2");
                // The label is native when cloud is off, native+cloud when a cloud result exists,
                // and native-cloud when cloud is on but gave no result.
                resultJson.put("source", cloudEnabled ? (cloudResult == null ? "native-cloud" : "native+cloud") : "native");

                JSONResultParser parser = new JSONResultParser(localResult.getResultObject().toString());
                String rec = parser.getRec();
                double conf = parser.getConf();
                JSONObject sem = parser.getSem();

                String[] nbestRec = parser.getNBestRec();
                double[] nbestconf = parser.getNbestconf();
                JSONArray nbestSem = parser.getNbestSem();

                // Replaces the n-best list by the single top answer when there is no list, or its
                // first entry matches neither the top text nor its confidence within 0.01, and the
                // top text is non-empty. Example: rec of conf 0.8 against a first entry with other
                // text at 0.6 gives a one-entry list.
                if ((nbestRec == null || !(TextUtils.equals(nbestRec[0], rec) || Math.abs(nbestconf[0] - conf) < 0.01))
                        && !TextUtils.isEmpty(rec)) {
                    nbestRec = new String[]{rec};
                    nbestconf = new double[]{conf};
                    nbestSem = new JSONArray();
                    nbestSem.put(sem);
                }

                // Trims lists of three or more, scanning from the end to the farthest entry within
                // confidenceGap of the best, stopping at index 1. With gap 0.1, confs 0.9, 0.85,
                // 0.7, 0.5 keep two entries; 0.9, 0.7, 0.65 keep only the best because the second
                // is 0.2 behind.
                if (nbestRec.length > 2) {
                    for (int i = nbestRec.length - 1; i > 0; i--) {
                        if (nbestconf[0] - nbestconf[i] <= confidenceGap || i == 1) {
                            if (nbestconf[0] - nbestconf[1] > confidenceGap) i = 0;

                            String[] ns = new String[i + 1];
                            System.arraycopy(nbestRec, 0, ns, 0, i + 1);
                            nbestRec = ns;

                            double[] nf = new double[i + 1];
                            System.arraycopy(nbestconf, 0, nf, 0, i + 1);
                            nbestconf = nf;
                            break;
                        }
                    }
                }

                // nbestSem is not trimmed; the loop below walks nbestRec, so extra semantics
                // entries are left out.
                JSONArray fuseJsonArray = new JSONArray();

                // The whole native list is dropped when its best confidence is below the
                // threshold; with 0.3, a best of 0.25 leaves no native entries.
                if (nbestconf != null && nbestconf[0] < confidenceThreshold) {
                    nbestRec = null;
                    nbestconf = null;
                }

                if (nbestRec != null && nbestconf != null && nbestSem != null)
                    for (int i = 0; i < nbestRec.length; i++) {
                        JSONObject fuseJson = new JSONObject();
                        fuseJson.put("input", nbestRec[i]);
                        // opt gives null past the end of nbestSem, and org.json put with null
                        // leaves the key out.
                        fuseJson.put("semantics", nbestSem.opt(i));
                        fuseJson.put("conf", nbestconf[i]);
                        fuseJson.put("source", "native");

                        fuseJsonArray.put(fuseJson);
                    }

                // The cloud answer goes after the native entries, with its own input, semantics
                // and confidence.
                if (cloudResult != null) {
                    JSONResultParser resultParser1 = new JSONResultParser(cloudResult.getResultObject().toString());
                    JSONObject fuseJson1 = new JSONObject();
                    fuseJson1.put("input", resultParser1.getInput());
                    fuseJson1.put("semantics", resultParser1.getSemantics());
                    fuseJson1.put("conf", resultParser1.getConf());
                    fuseJson1.put("source", "cloud");

                    fuseJsonArray.put(fuseJson1);
                }

                // An empty fuse list is written as an empty string instead of an empty array.
                if (fuseJsonArray.length() == 0) {
                    resultJson.put("fuse", "");
                } else {
                    resultJson.put("fuse", fuseJsonArray);
                }

                fusedJson.put("result", resultJson);

            } catch (JSONException e) {
                // A JSON failure is only printed; the partly built object is still uploaded and
                // returned.
                e.printStackTrace();
            }

            // 将合并结果返回给引擎进行上传log日志
            byte[] retval = fusedJson.toString().getBytes();
            int ok = AIEngine.aiengine_opt(localEngine.getHandle(), 5, retval, retval.length);
            // A failed upload is only logged; the merged result is returned either way.
            if (ok == -1) {
                FileLogger.warn(TAG, "upload merge result failed");
            }
            fusedResult = new AIResult();
            // Always last in this path, so MSG_MERGE_RESULT delivers it to the listener.
            fusedResult.setLast(true);
            fusedResult.setRecordId(recordId);
            fusedResult.setTimestamp(System.currentTimeMillis());
            fusedResult.setResultObject(fusedJson);
            fusedResult.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
            localResult = null;
            cloudResult = null;
        }
        return fusedResult;
    }

    /**
     * Read on the engine thread at the next local result and merge.
     */
    public final void setConfidenceThreshold(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    /**
     * Read only when buildFusedResult trims an n-best list of three or more entries.
     */
    public final void setConfidenceGap(float confidenceGap) {
        this.confidenceGap = confidenceGap;
    }

    /**
     * Passing null restores the default JSON merge.
     */
    public final void setMergeRule(IMergeRule rule) {
        mergeRule = rule;
    }

    public final void setDomainMergeEnabled(boolean domainMergeEnabled) {
        this.domainMergeEnabled = domainMergeEnabled;
    }

    /**
     * The array is kept as given and compared by exact string in isInDomains.
     */
    public final void setDomains(String[] domains) {
        this.domains = domains;
    }

    private void logInvalidState(EngineMessage message) {
        FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
    }

    /**
     * Cancels the task but keeps the field; a new task is created before each schedule.
     */
    private void cancelCloudTimer() {
        if (cloudTimer != null)
            cloudTimer.cancel();
    }

    private void cancelNoSpeechTimer() {
        if (noSpeechTimer != null)
            noSpeechTimer.cancel();
    }

    /**
     * Stops only an active recording, passing the same hashCode() token used to start it.
     */
    private void stopDetectedRecording() {
        if (recorder != null && recorder.isRecording()) {
            FileLogger.debug(TAG, "detect recording , stop recorder!");
            recorder.stopRecording(hashCode());
        }
    }


    /**
     * Removes every queued scope -1 event. Example: after a cancel, queued MSG_RECORD_RECEIVE_DATA
     * and MSG_LOCAL_RESULT are removed while a queued MSG_START stays.
     */
    private void clearPendingMessages() {
        for (EngineMessage msg : EngineMessage.values()) {
            if (msg.getScope() == -1) {
                if (engineHandler.hasMessages(msg.getValue())) {
                    engineHandler.removeMessages(msg.getValue());
                    FileLogger.debug(TAG, "clear message: " + msg.name());
                }
            }
        }
    }

    /**
     * Walks exactly two config/engine pairs, cloud then local, preparing provision, resources and
     * VAD before creating each engine.
     */
    private int createEngines(SpeechCore[] configs, AIEngine[] engines) {
        int err_code = 0;
        for (int i = 0; i < 2; i++) {
            SpeechCore config = configs[i];
            AIEngine engine = engines[i];
            // A local-only engine has no cloud config or engine to prepare.
            if (config == null || engine == null) {
                continue;
            }
            // A provision failure (-1) posts an error but does not stop creation; 1 means the
            // provision was updated and ProvisionHelper is told.
            int provRet = config.getProvision().prepare(context);
            if (provRet == -1) {
                postEngineMessage(EngineMessage.MSG_ERROR, new AIError(70913, "证书文件准备失败，请检查provision.file文件是否存放在assets目录下"));
            } else if (provRet == 1) {
                ProvisionHelper.onProvisionUpdated(context);
            }

            //如果不为空
            if (config != null && engine != null) {
                //copy assets
                String[] fixedResourceFiles = config.getFixedResourceFiles();

                // Each listed asset is copied into the resource directory before the engine is
                // created.
                if (fixedResourceFiles != null && fixedResourceFiles.length > 0) {
                    for (String resourceFileName : fixedResourceFiles) {
                        Util.copyResource(context, resourceFileName);
                    }
                }
                //copy avatar
                String avatarFileName = config.getAvatarFileName();
                Util.copyResource(context, avatarFileName);
                // The avatar path is set before config.toString() below, so it is set when the
                // config string is built.
                config.setAvatarPath(Util.getResourceDir(context) + File.separator + avatarFileName);

                //prepare vad resource
                if (config.isVadEnabled() && config.getVadConfig().prepare(context) == -1) {
                    // A VAD resource failure posts an error and returns -1 at once, so any
                    // remaining engine is not created.
                    Message.obtain(engineHandler, EngineMessage.MSG_ERROR.getValue(), new AIError(70912, "VAD资源准备失败，请检查是否存放在assets目录下")).sendToTarget();
                    return -1;
                }

                //build config
                String configString = config == null ? null : config.toString();
                FileLogger.info(TAG, "config" + configString);

                //create
                long instance = engine.create(configString, context);
                FileLogger.debug(TAG, "AIEngine create return " + instance + ".");

                // A zero handle from create counts as failure; each create overwrites err_code.
                if (instance == 0) {
                    err_code = -1;
                } else {
                    err_code = 0;

                    //同步设备号
                    byte[] data = Util.getIMEI(context).getBytes();
                    // The device id is sent only to an engine that was created.
                    AIEngine.aiengine_opt(instance, 3, data, data.length);
                }
            }
        }
        return err_code;
    }

    private void configureEngine(EngineParams params, AIEngine engine) {
        if (params == null || engine == null) {
            return;
        }
        // A core path of native marks local parameters; only non-local parameters with filtering
        // on get the network quality written as session id.
        boolean localFlag = params.getCorePath().equals("native");
        // An empty app id is filled with the device id, changing the caller's params object.
        if (params.getAppId().equals("")) {
            params.setAppId(Util.getDid(context));
        }
        if (!localFlag && params.isFilterEnabled()) {
            params.setSessionId(Util.getNetworkQuality(context));
        }
        params.setAuthToken(Util.getResourceDir(context) + File.separator + ".serialNum");

        String paramsString = params.toString();
        FileLogger.debug(TAG, "SpeechParams:\t" + paramsString);
        // The lock is held across start so a callback from another thread for the new record id
        // waits in run() until the id is stored.
        synchronized (recordIdQueryTypes) {
            String recordId = engine.start(paramsString, this);
            if (recordId == null) {
                // A null record id means the engine did not start; the error goes through
                // MSG_ERROR and no id is stored for this engine.
                postEngineMessage(EngineMessage.MSG_ERROR, new AIError(70902, "无法启动引擎!"));
            } else {
                recordIdQueryTypes.put(engine.getHandle(), recordId);
            }
        }
    }

    /**
     * Returns true when the domain field of the semantics equals any configured domain; null
     * semantics or an empty domain list give false.
     */
    private boolean isInDomains(JSONObject sem) {
        if (sem == null) return false;
        // optString returns an empty string when the domain key is missing, which matches only an
        // empty configured domain.
        String domain = sem.optString("domain");
        boolean result = false;
        for (String s : domains) {
            if (TextUtils.equals(domain, s)) result = true;
        }

        return result;
    }
}
