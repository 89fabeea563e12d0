/*
 * Runs one speech request through a local recognition engine and an optional cloud engine, then
 * merges their outputs into one result. Most public calls, and the callbacks from the audio
 * source, the VAD parser and the native engines, only post messages to msgHandler. The single
 * looper thread behind msgHandler runs a state machine (IDLE, NEWED, RUNNING, STOPPED) and owns
 * the engines, the recorder, the cached results and the timers. init must come first: it builds
 * both handlers and posts MSG_NEW, which creates the engines. start then begins a request, and
 * engine output comes back through run() as messages. callbackHandler hands every event and the
 * merged result to the SpeechListener.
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
import com.quavador.AISampleRate;
import com.quavador.DeviceRegistrar;
import com.quavador.EngineConfig;
import com.quavador.IMergeRule;
import com.quavador.JsonUtils;
import com.quavador.common.AIConstant;
import com.quavador.common.AITimer;
import com.quavador.common.FileLogger;
import com.quavador.common.SdkThread;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Util;
import com.quavador.playback.AudioSource;
import com.quavador.playback.FeedListener;
import com.quavador.playback.RecorderBuilder;
import com.quavador.playback.SimulatedRecorder;
import com.quavador.vad.VadListener;
import com.quavador.vad.VadResultParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音请求封装类，内部实现了资源申请，请求调用，结果处理等
 *
 */
public class SpeechEngine implements AIEngine.aiengine_callback, FeedListener, VadListener {
    final static String TAG = SpeechEngine.class.getSimpleName();

    /**
     * Cloud/Local engines
     */
    AIEngine cloudEngine = null;
    /**
     * Config for the cloud engine, passed first to prepareEngines; a null entry there is skipped.
     */
    EngineConfig cloudConfig = null;
    /**
     * Request for the cloud engine, set by start; startEngine does nothing when it is null.
     */
    SpeechRequest cloudParams = null;
    /**
     * Created on every MSG_NEW, unlike cloudEngine; run() reads its handle on each accepted
     * callback, and getEngineParam and buildMergedResult dereference it.
     */
    AIEngine localEngine = null;
    EngineConfig localConfig = null;
    /**
     * Request for the local engine, set by start before MSG_START is posted; most handlers read
     * it, so messages that reach them before start has been called would find it null.
     */
    SpeechRequest params = null;

    /**
     * audio source
     */
    AudioSource recorder = null;
    /** Set by onComplete under msgHandler's lock, so stopRecorder does not wait for a release already seen. */
    boolean recorderReleased = false;
    /**
     * other fields
     */
    private VadResultParser vadParser = null;
    /**
     * Built in init together with vadParser; run() uses both, so engine callbacks are only handled
     * after init.
     */
    private JsonUtils jsonUtils = null;


    /**
     * Callback
     */
    SpeechListener listener = null;

    /**
     * Handlers
     */
    Context context = null;
    /**
     * Handler on the thread that runs the state machine; its object is also the monitor that
     * stopRecorder waits on and onComplete notifies.
     */
    Handler msgHandler = null;
    /**
     * Delivers listener callbacks on the main looper, or on a separate HandlerThread when
     * Util.isUnitTesting() is true.
     */
    Handler callbackHandler = null;
    /**
     * When set, buildMergedResult returns this rule's output instead of building the default fused
     * JSON.
     */
    private IMergeRule mergeRule = null;


    /**
     * Parameters.
     */
    boolean cloudEnabled = false;
    /**
     * Reset on MSG_START; once true, audio is no longer fed to the cloud engine, the cloud engine
     * is not stopped when recording stops, and a local result merges without waiting for the
     * cloud.
     */
    boolean cloudFailed = false;

    /**
     * Consulted only when the local result arrives first while the cloud is enabled and has
     * neither failed nor answered.
     */
    boolean earlyMerge = false;

    // 暂存云端结果
    AIResult cloudResult = null;

    // 暂存本地结果
    AIResult localResult = null;

    // 最小YES结果可信度
    float minConfidence = 0.3f;
    // N-best间的conf差值
    private float nbestGap = 0.1f;

    // 等待云端结果超时时间
    long cloudTimeout = 1000;
    // 有效识别id，保存cloud local engine的recordId，及其id
    Map<Long, String> recordIds = new HashMap<Long, String>();
    /**
     * State Machine
     */
    EngineState state = EngineState.STATE_IDLE;
    /**
     * Started on MSG_RECORD_START when the request has device mode on and a positive interval;
     * cancelled on speech start, recorder release and release; when it fires, it posts error
     * 70904, which resets the request to NEWED.
     */
    NoSpeechTask noSpeechTimer = null;
    /**
     * Armed when recording stops with the cloud enabled; after cloudTimeout ms it posts
     * MSG_CLOUD_FAILED with true; a cloud result, an early merge, a cancel or a tolerated cloud
     * error cancels it first.
     */
    CloudTimeoutTask cloudTimer = null;

    /**
     * 引擎回调监听
     */
    @Override
    public int run(byte[] tag, int type, byte[] buf, int len) {
        // trim() also strips the NUL padding of a fixed-size tag buffer, because String.trim
        // removes every char at or below a space.
        String recordId = new String(tag).trim();
        // 必须复制
        byte[] newBuf = new byte[len];
        // newBuf is what gets posted and is read later on the message thread, after this callback
        // has returned.
        System.arraycopy(buf, 0, newBuf, 0, len);
        // 无效recordId，过滤
        synchronized (recordIds) {
            // Ids are registered in startEngine and cleared on cancel and on fatal errors, so a
            // callback from an aborted request is dropped here with -1.
            if (!recordIds.containsValue(recordId)) {
                FileLogger.warn(TAG, "recordid not found in engineId-recordId-hashmap, invalid recordId!");
                return -1;
            }
        }
        // Only JSON messages pass the VAD and error filters; binary messages go straight to result
        // building.
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            // json回调
            FileLogger.debug(TAG, "callback:" + new String(newBuf).trim());
            // 过滤VAD有效性判断和错误检查
            if (params.isCloudEnabled()) {
                // Applies only when the local request has the cloud enabled; a JSON message the
                // VAD parser reports as handled is not treated as a recognition result.
                if (vadParser.parseResult(new String(newBuf))) {
                    // 首先过滤无效语音事件
                    return -1;
                }
            }
            // 错误处理
            if (jsonUtils.isErrorJson(new String(newBuf))) {
                // The error JSON becomes an AIError that carries the record id, and the MSG_ERROR
                // handler decides whether the request is aborted or only the cloud is failed.
                Message.obtain(msgHandler, EngineMessage.MSG_ERROR.getId(),
                        new AIError(Util.newUTF8String(newBuf), recordId)).sendToTarget();
                return -1;
            }
        }
        // 创建AIResult
        AIResult result = AIResult.bundleResults(type, recordId, newBuf);
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            // A JSON result is the last one when its eof field is 1; for binary output, a
            // zero-length buffer marks the end.
            result.setLast(new JSONResultParser(result.getResultObject().toString()).getEof() == 1);
        } else if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
            result.setLast(len == 0);
        } else {
            // Any other message type is dropped here, after the result was bundled.
            return -1;
        }
        // The record id is matched against the id stored for each engine's handle, local first; if
        // neither matches, nothing is posted but 0 is still returned.
        if (TextUtils.equals(recordId, recordIds.get(localEngine.getHandle()))) {
            // Local result
            Message.obtain(msgHandler, EngineMessage.MSG_LOCAL_RESULT.getId(), result).sendToTarget();
        } else if (cloudEngine != null && TextUtils.equals(recordId, recordIds.get(cloudEngine.getHandle()))) {
            // Cloud result
            Message.obtain(msgHandler, EngineMessage.MSG_CLOUD_RESULT.getId(), result).sendToTarget();
        }
        FileLogger.info(TAG, result.getResultObject().toString());
        return 0;
    }

    /**
     * Stores the listener and configs, picks the message looper, builds both handlers, then posts
     * MSG_NEW; the context comes from localConfig only.
     */
    public final void init(SpeechListener listener,
                           EngineConfig localConfig, EngineConfig cloudConfig) {
        this.listener = listener;
        this.localConfig = localConfig;
        this.cloudConfig = cloudConfig;
        Looper looper;
        this.context = localConfig.getContext();
        if (context == null) {
            FileLogger.error("QuavaDor Error", "context equaling null is not allowed !!!!");
        }
        vadParser = new VadResultParser(this);
        jsonUtils = new JsonUtils();

        // Msg thread init
        if (this.localConfig.isExtraFlag()) {
            // With the extra flag, this engine gets its own HandlerThread named from getExtra(),
            // and MSG_RELEASE quits it; otherwise the shared SdkThread looper is used and is never
            // quit here.
            HandlerThread handleTh = new HandlerThread(this.localConfig.getExtra() + " msg handle th");
            handleTh.start();
            looper = handleTh.getLooper();
        } else {
            looper = SdkThread.getInstance().getLooper();
        }

        msgHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.what is mapped back to its EngineMessage by id.
                EngineMessage message = EngineMessage.fromId(msg.what);

                // Audio chunks and volume updates arrive too often to log.
                if (message != EngineMessage.MSG_RECORD_RECEIVE_DATA && message != EngineMessage.MSG_VOLUME_CHANGED) {
                    FileLogger.debug(TAG, "***Event: " + message.name());
                    FileLogger.debug(TAG, "Current:" + state.name());
                }
                switch (message) {
                    case MSG_NEW:
                        // setCloudEnabled only decides whether a cloud engine is created if it
                        // runs before this message is handled.
                        if (state == EngineState.STATE_IDLE) {
                            // 只有当cloudEnabled为true时才实例化cloudEngine
                            if (cloudEnabled) {
                                cloudEngine = new AIEngine();
                            }
                            localEngine = new AIEngine();

                            // prepare完毕之后，才会newed
                            int ret = prepareEngines(new EngineConfig[]{cloudConfig, localConfig},
                                    new AIEngine[]{cloudEngine, localEngine});
                            if (ret == 0) {
                                state = EngineState.STATE_NEWED;
                            }
                            Message.obtain(callbackHandler, CallbackMessage.MSG_INIT.getValue(), ret).sendToTarget();
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_START:
                        if (state == EngineState.STATE_NEWED) {
                            state = EngineState.STATE_RUNNING;
                            // reset
                            cloudFailed = false;

                            // When isFinished is true, no recorder is built: both engines start at
                            // once and audio is expected through feedData. Otherwise, the engines
                            // start later, on MSG_RECORD_START, which the audio source triggers
                            // through onStart.
                            if (params.isFinished()) {
                                startEngine(params, localEngine);
                                startEngine(cloudParams, cloudEngine);
                            } else {
                                AISampleRate sampleRate = params.getSampleRate();
                                AudioSource src;
                                // 本地启动录音机，传递录音机的声音数据
                                if (params.isRecording()) {
                                    // isRecording selects the simulated recorder built from
                                    // params; otherwise a microphone recorder is built from
                                    // sample rate, channel count and buffer length.
                                    src = SimulatedRecorder.create(params);
                                } else {
                                    src = RecorderBuilder.create(sampleRate,
                                            params.getChannelCount(),
                                            params.getSampleBits());

                                }
                                // The listener is attached before start so the source's onStart,
                                // onAudioData, onStop, onComplete and onError callbacks all come
                                // back as messages.
                                src.setListener(SpeechEngine.this);
                                src.start();

                                // Kept so stopRecorder can stop it later; stopRecorder sets it
                                // back to null.
                                recorder = src;
                            }
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_CANCEL:
                        // Cancel is accepted in NEWED too, so a cancel with nothing running still
                        // clears ids and pending events.
                        if (state == EngineState.STATE_RUNNING
                                || state == EngineState.STATE_STOPPED
                                || state == EngineState.STATE_NEWED) {

                            if (cloudEngine != null) {
                                cloudEngine.cancel();
                            }
                            if (localEngine != null) {
                                localEngine.cancel();
                            }
                            // 清理定时任务
                            if (cloudTimer != null) {
                                cloudTimer.cancel();
                            }

                            // 清除request id
                            recordIds.clear();
                            // 停止录音并清空消息队列
                            stopRecorder();
                            // Drops queued events of this request, such as audio chunks or results
                            // already posted, so they cannot act on the next request; queued app
                            // commands stay.
                            clearPendingMessages();

                            // NEWED means the engines still exist and the next start can reuse
                            // them.
                            state = EngineState.STATE_NEWED;
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;

                    case MSG_STOP:
                        // With a recorder, only stopRecorder runs here, and the move to STOPPED
                        // comes from MSG_RECORDER_STOPPED. Without one (isFinished), this branch
                        // stops the engines itself.
                        if (state == EngineState.STATE_RUNNING) {
                            // 停止录音机
                            stopRecorder();
                            if (params.isFinished()) {
                                state = EngineState.STATE_STOPPED;
                                if (localEngine != null) {
                                    localEngine.stop();
                                }
                                if (cloudEngine != null) {
                                    cloudEngine.stop();
                                }
                                // As after MSG_RECORDER_STOPPED, the cloud gets cloudTimeout ms.
                                if (cloudEnabled) {
                                    startCloudTimer();
                                }
                            }
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_RELEASE:
                        // Release is accepted in every state but IDLE; the engines are destroyed,
                        // so a new init is needed afterwards.
                        if (state != EngineState.STATE_IDLE) {
                            if (state == EngineState.STATE_RUNNING) {
                                stopRecorder();
                            }
                            // 清理定时任务
                            if (noSpeechTimer != null) {
                                noSpeechTimer.cancel();
                            }
                            if (cloudEngine != null) {
                                cloudEngine.destroy();
                            }
                            if (localEngine != null) {
                                localEngine.destroy();
                            }
                            state = EngineState.STATE_IDLE;
                            // 释放Local线程
                            if (localConfig.isExtraFlag()) {
                                // getLooper() here is the Handler's own looper; quitting it ends
                                // the dedicated thread, so no later message to msgHandler is
                                // handled.
                                getLooper().quit();
                            }
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_RECORD_START:
                        // STOPPED is also accepted here, so a recording that starts after the
                        // state has left RUNNING still starts the engines.
                        if (state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED) {
                            // reset AIResult
                            localResult = null;
                            cloudResult = null;
                            // 在MSG_RECORE_START之后进行cloud与local引擎的启动操作
                            startEngine(params, localEngine);
                            startEngine(cloudParams, cloudEngine);

                            // 启动no speech定时器
                            if (params.isDeviceEnabled()) {
                                startNoSpeechTimer();
                            }
                            Message.obtain(callbackHandler, CallbackMessage.MSG_READY_FOR_SPEECH.getValue()).sendToTarget();
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_RECORD_RECEIVE_DATA:
                        // Chunks that arrive outside RUNNING are only logged and dropped.
                        if (state == EngineState.STATE_RUNNING) {
                            // Once the cloud has failed, only the local engine is fed; every chunk
                            // is also passed on to onBufferReceived.
                            if (!cloudFailed) {
                                FileLogger.info(TAG, "feed cloud:");
                                if (cloudEngine != null) {
                                    cloudEngine.feed((byte[]) msg.obj);
                                }
                            }
                            FileLogger.info(TAG, "feed local:");
                            if (localEngine != null) {
                                localEngine.feed((byte[]) msg.obj);
                            }
                            Message.obtain(callbackHandler, CallbackMessage.MSG_BUFFER_RECEIVED.getValue(), msg.obj).sendToTarget();
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_RECORDER_STOPPED:
                        // The engines are told to stop, and the cloud then has cloudTimeout ms to
                        // answer before it counts as failed.
                        if (state == EngineState.STATE_RUNNING) {
                            state = EngineState.STATE_STOPPED;
                            // 根据cloudFailed标志确定是否停止云端引擎
                            if (!cloudFailed) {
                                if (cloudEngine != null) {
                                    cloudEngine.stop();
                                }
                            }
                            if (localEngine != null) {
                                localEngine.stop();
                            }
                            // 启动云端等待定时器
                            if (cloudEnabled) {
                                startCloudTimer();
                            }
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_RECORDER_RELEASED:
                        // 清理定时任务
                        if (noSpeechTimer != null) {
                            noSpeechTimer.cancel();
                        }
                        // recorder complete
                        Message.obtain(callbackHandler, CallbackMessage.MSG_RECORED_RELEASED.getValue()).sendToTarget();
                        break;
                    case MSG_VAD_START:
                        if (state == EngineState.STATE_RUNNING) {
                            // 取消静音检测
                            if (noSpeechTimer != null) {
                                noSpeechTimer.cancel();
                            }
                            Message.obtain(callbackHandler, CallbackMessage.MSG_BEGINNING_OF_SPEECH.getValue()).sendToTarget();
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_VAD_END:
                        if (state == EngineState.STATE_RUNNING) {
                            // With stop-on-VAD, the end of speech ends the recording; stopRecorder
                            // blocks until the source reports completion or 4.5 s pass.
                            if (params.isStopOnVad()) {
                                stopRecorder();
                            }
                            Message.obtain(callbackHandler, CallbackMessage.MSG_END_OF_SPEECH.getValue()).sendToTarget();
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_VOLUME_CHANGED:
                        if (state == EngineState.STATE_RUNNING) {
                            Message.obtain(callbackHandler, CallbackMessage.MSG_RMS_CHANGED.getValue(), msg.obj).sendToTarget();
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_CLOUD_FAILED:
                        // obj is true when the cloud timer fired, in which case the cloud engine
                        // is cancelled. It is false when a cloud error arrived, in which case only
                        // the timer is cancelled.
                        if (state == EngineState.STATE_NEWED
                                || state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED) {

                            if ((boolean) msg.obj) {
                                FileLogger.debug("", "before cancel");
                                if (cloudEngine != null) {
                                    cloudEngine.cancel();
                                }
                                FileLogger.debug("", "after cancel");
                            } else {
                                // 停止云端等待定时器
                                if (cloudTimer != null) {
                                    cloudTimer.cancel();
                                }
                            }
                            // If no local result is cached yet, merging waits for
                            // MSG_LOCAL_RESULT, which will take the direct-merge branch because
                            // cloudFailed is now set.
                            cloudFailed = true;
                            if (localResult != null) {
                                Message.obtain(msgHandler, EngineMessage.MSG_MERGE_RESULT.getId()).sendToTarget();
                            }
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_LOCAL_RESULT:
                        if (state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED) {
                            // 停止录音机
                            stopRecorder();
                            // 本地结果处理
                            AIResult localResult = (AIResult) msg.obj;
                            SpeechEngine.this.localResult = localResult;
                            // 如果开启了云端同时是第一句结果，否则正常merge
                            if (cloudEnabled && !cloudFailed && cloudResult == null) {
                                // 如果EarlyMerge为true且结果可信度不小于minConfidence,提前结束
                                if (earlyMerge) {
                                    // 提前merge
                                    JSONResultParser parser = new JSONResultParser(localResult.getResultObject().toString());
                                    // Example: with minConfidence 0.3, a local conf of 0.45
                                    // cancels the cloud and merges now; a conf of 0.2 keeps
                                    // waiting for the cloud or its timeout.
                                    if (parser.getConf() >= minConfidence) {
                                        if (cloudTimer != null) {
                                            cloudTimer.cancel();
                                        }
                                        if (cloudEngine != null) {
                                            cloudEngine.cancel();
                                        }
                                        Message.obtain(msgHandler, EngineMessage.MSG_MERGE_RESULT.getId()).sendToTarget();
                                    }
                                }
                            } else {
                                // 直接Merge
                                Message.obtain(msgHandler, EngineMessage.MSG_MERGE_RESULT.getId()).sendToTarget();
                            }
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_CLOUD_RESULT:
                        if (state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED) {
                            // 更新状态机,直接更新为STATE_STOPPED
                            state = EngineState.STATE_STOPPED;

                            // 停止定时器
                            if (cloudTimer != null) {
                                cloudTimer.cancel();
                            }
                            AIResult cloudResult = (AIResult) msg.obj;
                            SpeechEngine.this.cloudResult = cloudResult;
                            // 如果本地结果已出，直接进行merge
                            if (localResult != null) {
                                Message.obtain(msgHandler, EngineMessage.MSG_MERGE_RESULT.getId()).sendToTarget();
                            }
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_MERGE_RESULT:
                        if (state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED) {
                            // 合并结果
                            AIResult mergeResult = buildMergedResult();
                            // 清空缓存结果
                            localResult = null;
                            cloudResult = null;
                            // 回调结果
                            if (mergeResult.isLast()) {
                                // Only a last result reaches the listener. A custom rule returning
                                // a non-last result delivers nothing, yet the state still returns
                                // to NEWED.
                                // 停止录音机并清空消息队列
                                stopRecorder();
                                clearPendingMessages();
                                // Handed on after the cleanup, which would remove what the app
                                // feeds from it.
                                Message.obtain(callbackHandler,
                                        CallbackMessage.MSG_RESULTS.getValue(),
                                        mergeResult).sendToTarget();
                            }
                            // Every merge ends the request, so the next start can follow.
                            state = EngineState.STATE_NEWED;
                        } else {
                            FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                        }
                        break;
                    case MSG_ERROR:
                        // Errors in IDLE are logged and otherwise ignored, so a failure posted
                        // during MSG_NEW reaches the listener only as the onInit code.
                        AIError error = (AIError) msg.obj;
                        FileLogger.warn(TAG, error.toString());
                        if (state != EngineState.STATE_IDLE) {
                            if (state == EngineState.STATE_RUNNING
                                    | state == EngineState.STATE_STOPPED) {
                                // 允许cloud failed
                                if (error.getErrId() == 70200 || error.getErrId() == 500 || error.getErrId() == 400) {
                                    // cloud引擎返回错误,使用local最后一句结果
                                    cloudFailed = true;
                                    Message.obtain(msgHandler, EngineMessage.MSG_CLOUD_FAILED.getId(), false).sendToTarget();
                                    break;
                                }
                                // Any other error ends the whole request: the listener is told,
                                // both engines are cancelled, ids and pending events are cleared,
                                // and the state returns to NEWED.
                                Message.obtain(callbackHandler, CallbackMessage.MSG_ERROR.getValue(), msg.obj).sendToTarget();
                                // 取消引擎
                                if (cloudEngine != null) {
                                    cloudEngine.cancel();
                                }
                                if (localEngine != null) {
                                    localEngine.cancel();
                                }
                                // 清除request id
                                recordIds.clear();
                                // 停止录音机并清空消息队列
                                stopRecorder();
                                clearPendingMessages();

                                state = EngineState.STATE_NEWED;
                            } else {
                                FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (message != EngineMessage.MSG_RECORD_RECEIVE_DATA && message != EngineMessage.MSG_VOLUME_CHANGED) {
                    FileLogger.debug(TAG, "Next:\t" + state.name());
                }
            }
        };

        // 回调线程
        boolean unitTesting = Util.isUnitTesting();
        Looper cMailLooper = context.getMainLooper();
        if (unitTesting) {
            HandlerThread callbackTh = new HandlerThread("handlerThread-SpeechEngine");
            callbackTh.start();
            cMailLooper = callbackTh.getLooper();
        }
        callbackHandler = new Handler(cMailLooper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (CallbackMessage.fromValue(msg.what)) {
                    case MSG_INIT:
                        // The Integer posted with MSG_INIT is the prepareEngines return: 0 on
                        // success, -1 on failure.
                        listener.onInit((int) msg.obj);
                        break;
                    case MSG_ERROR:
                        listener.onError((AIError) msg.obj);
                        break;
                    case MSG_BEGINNING_OF_SPEECH:
                        listener.onBeginningOfSpeech();
                        break;
                    case MSG_END_OF_SPEECH:
                        listener.onEndOfSpeech();
                        break;
                    case MSG_READY_FOR_SPEECH:
                        listener.onReadyForSpeech();
                        break;
                    case MSG_BUFFER_RECEIVED:
                        byte[] buffer = (byte[]) msg.obj;
                        listener.onBufferReceived(buffer);
                        break;
                    case MSG_RECORED_RELEASED:
                        listener.onRecordReleased();
                        break;
                    case MSG_RESULTS:
                        listener.onResults((AIResult) msg.obj);
                        break;
                    case MSG_RMS_CHANGED:
                        // Unboxes the Float that onVolumeChange posted.
                        float volume = (float) msg.obj;
                        listener.onRmsChanged(volume);
                        break;
                    default:
                        break;
                }
            }
        };
        // Posted last, so both handlers exist before MSG_NEW is handled.
        Message.obtain(msgHandler, EngineMessage.MSG_NEW.getId()).sendToTarget();
    }

    /**
     * 发送启动消息，由消息线程启动录音机或引擎
     */
    public final void start(SpeechRequest params, SpeechRequest cParams) {
        // Both requests are stored before the message is posted; MSG_START and the later handlers
        // read them on the message thread.
        this.params = params;
        this.cloudParams = cParams;
        Message.obtain(msgHandler, EngineMessage.MSG_START.getId()).sendToTarget();
    }

    public final void feedData(byte[] bs) {
        // Uses the same path as recorder audio but is only fed to the engines while RUNNING.
        // Unlike onAudioData, the caller's array is posted without a copy, so it must stay
        // unchanged until it has been handled.
        Message.obtain(msgHandler, EngineMessage.MSG_RECORD_RECEIVE_DATA.getId(), bs).sendToTarget();
    }

    public final void stop() {
        Message.obtain(msgHandler, EngineMessage.MSG_STOP.getId()).sendToTarget();
    }

    public final void cancel() {
        Message.obtain(msgHandler, EngineMessage.MSG_CANCEL.getId()).sendToTarget();
    }

    public final void release() {
        Message.obtain(msgHandler, EngineMessage.MSG_RELEASE.getId()).sendToTarget();
    }

    public final String getEngineParam(int key) {
        // Passes the key straight to the local engine; localEngine must already exist, which holds
        // from MSG_NEW on.
        return localEngine.getErrorMessage(key);
    }

    public final void feedText(final String text) {
        // Runs on the caller's thread, not the message thread; null or empty text is ignored.
        if (localEngine != null && !TextUtils.isEmpty(text)) {
            localEngine.feedText(text.getBytes());
        }
    }

    public final void setCloudEnabled(boolean enabled) {
        cloudEnabled = enabled;
    }

    @Override
    public final void onStart() {
        // The audio source has begun recording; the engines are started in response.
        Message.obtain(msgHandler, EngineMessage.MSG_RECORD_START.getId()).sendToTarget();
    }

    @Override
    public final void onAudioData(byte[] buffer, int size) {
        // Only the first size bytes are valid; the copy is what the message thread reads later.
        byte[] bs = new byte[size];
        System.arraycopy(buffer, 0, bs, 0, size);
        Message.obtain(msgHandler, EngineMessage.MSG_RECORD_RECEIVE_DATA.getId(), bs).sendToTarget();
    }

    @Override
    public final void onStop() {
        Message.obtain(msgHandler, EngineMessage.MSG_RECORDER_STOPPED.getId()).sendToTarget();
    }

    @Override
    public final void onComplete() {
        // 唤醒等待录音机释放的线程
        synchronized (msgHandler) {
            recorderReleased = true;
            msgHandler.notifyAll();
        }
        Message.obtain(msgHandler, EngineMessage.MSG_RECORDER_RELEASED.getId()).sendToTarget();
    }

    @Override
    public final void onError(AIError error) {
        // Recorder failures share the MSG_ERROR path with engine errors.
        Message.obtain(msgHandler, EngineMessage.MSG_ERROR.getId(), error).sendToTarget();
    }

    /**
     * 检测到语音开始
     */
    @Override
    public final void onSpeechStart() {
        Message.obtain(msgHandler, EngineMessage.MSG_VAD_START.getId()).sendToTarget();
    }

    /**
     * 检测到语音结束
     */
    @Override
    public final void onSpeechEnd() {
        Message.obtain(msgHandler, EngineMessage.MSG_VAD_END.getId()).sendToTarget();
    }

    @Override
    public final void onVolumeChange(float rms) {
        // rms is boxed into a Float and reaches onRmsChanged only while RUNNING.
        Message.obtain(msgHandler, EngineMessage.MSG_VOLUME_CHANGED.getId(), rms).sendToTarget();
    }

    /**
     * 准备创建引擎的资源：检查provision证书，获取或注册serial number
     */
    private boolean prepareEngine(EngineConfig config, AIEngine engine) {
        // Module text from the local engine decides whether a provision file is copied. A copy
        // result of -1 posts error 70913 and returns false; a result of 1 deletes the stored
        // serial so registration below runs again.
        String module = getEngineParam(2);
        FileLogger.info(TAG, "module:" + module);
        if (!TextUtils.isEmpty(module) && module.contains("provision")) {
            int ret = config.getProvisionFile().copyProvision(context);
            if (ret == -1) {
                Message.obtain(msgHandler, EngineMessage.MSG_ERROR.getId(),
                        new AIError(70913,
                        		"证书文件准备失败，请检查provision.file文件是否存放在assets目录下")).sendToTarget();
                return false;
            } else if (ret == 1) {
                DeviceRegistrar.deleteSerial(context);
            }
        }

        String serialNumber = null;
        // An empty stored serial means registration has to happen before this engine can be given
        // a serial number.
        serialNumber = DeviceRegistrar.readSerial(context);

        // sn异步注册，及本地无sn使用did注册
        if (TextUtils.isEmpty(serialNumber)) {
            final String did = Util.getDid(context);
            FileLogger.info(TAG, "deviceId = " + did);
            boolean allowNoSerial = false;
            // The provision path is copied into the buffer, and option 8 overwrites the buffer
            // with text that is then parsed as JSON.
            byte[] provisionBuf = new byte[2048];
            String provisionFile = config.getProvisionFile().getPath(context);
            if (new File(provisionFile).exists()) {
                String pathJsonStr = provisionFile;
                byte[] pathStrBytes = pathJsonStr.getBytes();
                System.arraycopy(pathStrBytes, 0, provisionBuf, 0, pathStrBytes.length);
                AIEngine.aiengine_opt(engine.getHandle(),
                        8, provisionBuf, provisionBuf.length);
                String res = new String(provisionBuf).trim();
                try {
                    JSONObject json = new JSONObject(res);
                    // Only allowNoSerialNumber equal to 0 makes registration run synchronously,
                    // with its serial used right away. A missing key (-1), any other value or
                    // unparsable text registers on a background thread, and this config gets no
                    // serial from it.
                    if (json.optInt("allowNoSerialNumber", -1) == 0) {
                        allowNoSerial = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (allowNoSerial) {
                serialNumber = DeviceRegistrar.register(context, config.getAppKey(), config.getSecretKey(), did, Util.getDid(context));
                FileLogger.info(TAG, "serial Number = " + serialNumber);
            } else {
                // This thread's result is not applied to config here; only a serial read on a
                // later call would be.
                Thread serialThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceRegistrar.register(context,
                                config.getAppKey(),
                                config.getSecretKey(),
                                did,
                                Util.getDid(context));
                        FileLogger.info(TAG, "register thread terminated.");
                    }
                });
                serialThread.start();
            }

        }
        // 给asr引擎设置serial number
        if (!TextUtils.isEmpty(serialNumber)) {
            // A config is left without a serial when none is stored and registration did not
            // return one synchronously.
            config.setSerialNumber(serialNumber);
        }
        // Returns false only for a failed provision copy; otherwise true.
        return true;
    }

    /**
     * 准备资源并创建引擎
     */
    private int prepareEngines(EngineConfig[] configs, AIEngine[] engines) {
        // Returns 0 without creating anything when the arrays differ in length or are empty.
        // Otherwise each non-null pair is prepared, has its keyword resources copied, its VAD
        // prepared and its engine created.
        int ret = 0;
        if (configs.length != engines.length || configs.length <= 0) {
            return ret;
        }
        for (int i = 0; i < configs.length; i++) {
            EngineConfig config = configs[i];
            AIEngine engine = engines[i];
            // A null config or engine, e.g. cloud disabled, is skipped before prepareEngine.
            if (config == null || engine == null) {
                continue;
            }
            // 准备creat资源
            prepareEngine(config, engine);

            // copy keyword资源
            String[] keywords = config.getKeywords();
            if (keywords != null && keywords.length > 0) {
                for (String keyword : keywords) {
                    Util.copyResource(context, keyword);
                }
            }
            // 准备VAD资源
            if (config.isVadEnabled() && config.getVadEngine().prepare(context) == -1) {
                // A VAD failure returns -1 at once, so engines later in the array are not created.
                Message.obtain(msgHandler, EngineMessage.MSG_ERROR.getId(),
                        new AIError(70912,
                        		"VAD资源准备失败，请检查是否存放在assets目录下")).sendToTarget();
                return -1;
            }
            String config_json = config == null ? null : config.toString();
            FileLogger.info(TAG, "config" + config_json);
            long id = engine.create(config_json, context);

            FileLogger.debug(TAG, "AIEngine create return " + id + ".");
            // A create that returns 0 sets -1 but the loop goes on. Example: the cloud engine
            // creates fine while the local one returns 0, so the result is -1 and the state stays
            // IDLE.
            if (id == 0) {
                ret = -1;
            }
        }
        return ret;
    }

    /**
     * 启动本地，云端引擎
     */
    private void startEngine(SpeechRequest params, AIEngine engine) {
        // Skips a disabled cloud, whose engine is null, or a missing request.
        if (params == null || engine == null) {
            return;
        }
        // A device id of "native" marks a local request; getDeviceId must not return null.
        boolean isDevice = params.getDeviceId().equals("native");
        // An empty app id makes the device id become the user id.
        if (params.getAppId().equals("")) {
            params.setUserId(Util.getDid(context));
        }
        if (!isDevice && params.isCloudEnabled()) {
            // The network quality is sent as the audio type only for non-native requests with the
            // cloud enabled.
            params.setAudioType(Util.getNetworkQuality(context));
        }
        String params_json = params.toString();
        FileLogger.info(TAG, "SpeechParams:\t" + params_json);
        // Holding the lock across start and put makes a callback that arrives during start wait in
        // run() until its id has been recorded.
        synchronized (recordIds) {
            String recordId = engine.start(params_json, this);
            if (recordId == null) {
                // A null id posts 70902, which the MSG_ERROR handler treats as fatal when in
                // RUNNING or STOPPED, cancelling both engines.
                Message.obtain(msgHandler, EngineMessage.MSG_ERROR.getId(),
                        new AIError(70902, "无法启动语音引擎!")).sendToTarget();
            } else {
                // Keyed by native handle, so each new start replaces the id of the previous
                // request on that engine.
                recordIds.put(engine.getHandle(), recordId);
            }
        }
    }

    /**
     * Acts only on a running recorder. The flag is cleared before stop so an earlier completion
     * does not count, and the message thread then blocks on msgHandler's monitor until onComplete
     * or 4500 ms.
     */
    private void stopRecorder() {
        if (recorder != null && recorder.isRunning()) {
            FileLogger.debug(TAG, "detect recording , stop recorder!");
            recorderReleased = false;
            recorder.stop();
            recorder = null;

            // 等待recorder释放
            synchronized (msgHandler) {
                long st = System.currentTimeMillis();
                synchronized (msgHandler) {
                    try {
                        if (!recorderReleased)
                            msgHandler.wait(4500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                long tc = System.currentTimeMillis();
                // A timeout is only logged; the recorder reference is already gone either way.
                if (tc - st >= 4500) {
                    FileLogger.warn(TAG, "wait recorder release timeout !");
                }
            }
        }
    }

    /**
     * 清除priority为-1的待处理消息
     */
    private void clearPendingMessages() {
        // Priority -1 marks event messages; the app commands NEW, START, CANCEL, STOP and RELEASE
        // have priority 1 and survive.
        for (EngineMessage message : EngineMessage.values()) {
            if (message.getPriority() == -1 && msgHandler.hasMessages(message.getId())) {
                msgHandler.removeMessages(message.getId());
                FileLogger.info(TAG, "clear message: " + message.name());
            }
        }
    }

    /**
     * IDLE before MSG_NEW and after release; NEWED means engines exist and no request is running;
     * RUNNING while audio flows; STOPPED while final results are awaited.
     */
    public enum EngineState {
        STATE_IDLE, STATE_NEWED, STATE_RUNNING, STATE_STOPPED, STATE_ERROR
    }

    /**
     * id is the Message.what value on msgHandler, and priority tells clearPendingMessages whether
     * a queued message is dropped.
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
        MSG_MERGE_RESULT(18, -1);

        private int id;
        private int priority;

        EngineMessage(int id, int priority) {
            this.id = id;
            this.priority = priority;
        }

        public final int getId() {
            return id;
        }

        public final int getPriority() {
            return priority;
        }

        /**
         * Linear lookup over all values; returns null for an unknown id.
         */
        public static EngineMessage fromId(int id) {
            for (EngineMessage message : values()) {
                if (id == message.id) {
                    return message;
                }
            }
            return null;
        }

    }

    /**
     * what values for callbackHandler only, so the numbers may overlap those of EngineMessage.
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
        MSG_RMS_CHANGED(9);

        private int value;

        CallbackMessage(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        public static CallbackMessage fromValue(int value) {
            for (CallbackMessage m : values()) {
                if (value == m.value) {
                    return m;
                }
            }
            return null;
        }

    }

    /**
     * Runs on the AITimer thread and only posts a message, so all handling stays on the message
     * thread.
     */
    final class NoSpeechTask extends TimerTask {
        private SpeechEngine engine = SpeechEngine.this;

        @Override
        public final void run() {
            Message.obtain(engine.msgHandler, EngineMessage.MSG_ERROR.getId(),
                    new AIError(70904, "没有检测到语音")).sendToTarget();
            FileLogger.warn(TAG, "no speech timeout!");
        }
    }

    /**
     * Posts true so MSG_CLOUD_FAILED cancels the cloud engine and merges with the local result if
     * one is cached.
     */
    final class CloudTimeoutTask extends TimerTask {
        private SpeechEngine engine = SpeechEngine.this;

        @Override
        public final void run() {
            Message.obtain(engine.msgHandler, EngineMessage.MSG_CLOUD_FAILED.getId(), true).sendToTarget();
            FileLogger.warn(TAG, "wait cloud result timeout!");
        }
    }

    /**
     * A new task is made every time, because a TimerTask cannot be scheduled twice. An interval of
     * 0 or less schedules nothing, and an IllegalStateException from the timer is only printed.
     */
    private void startNoSpeechTimer() {
        if (noSpeechTimer != null) {
            noSpeechTimer.cancel();
        }
        noSpeechTimer = new NoSpeechTask();
        try {
            if (params.getInterval() > 0) {
                AITimer.getInstance().schedule(noSpeechTimer, params.getInterval());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void startCloudTimer() {
        if (cloudTimer != null) {
            cloudTimer.cancel();
        }
        cloudTimer = new CloudTimeoutTask();
        try {
            // cloudTimeout is read when the timer is scheduled, so a setCloudTimeout call affects
            // the next timer only.
            AITimer.getInstance().schedule(cloudTimer, cloudTimeout);
        } catch (IllegalStateException e) {

            e.printStackTrace();
        }
    }

    /**
     * 生成Merge Result
     */
    final AIResult buildMergedResult() {
        // 如果设置了mergeRule，直接使用mergeRule合并结果
        if (mergeRule != null) {
            // The rule gets the cached local result and a cloud result that may be null; what it
            // returns goes straight to MSG_MERGE_RESULT.
            return mergeRule.mergeResult(localResult, cloudResult);
        }
        // 直接finish，构造合并结果
        byte[] tag = new byte[64];
        String tagStr = "";
        // Option 6 with handle 0 fills the 64-byte tag with a string that becomes the merged
        // record id.
        int ret = AIEngine.aiengine_opt(0, 6, tag, 64);
        tagStr = new String(tag).trim();
        FileLogger.debug(TAG, "recordId: " + tagStr + ",  ret: " + ret);
        JSONObject resultObject = new JSONObject();
        try {
            // Top level: source, userId, recordId, applicationId and time, then params (app and
            // request) and result (version, source, fuse).
            resultObject.put("source", "ADAPT_AIENGINE");
            resultObject.put("userId", params.getAppId());
            resultObject.put("recordId", tagStr);
            resultObject.put("applicationId", localConfig.getAppKey());
            resultObject.put("time", Util.getCurrentTimeStamp());
            JSONObject paramsObject = new JSONObject();
            JSONObject appObject = new JSONObject();
            appObject.put("userId", params.getAppId());
            appObject.put("applicationId", localConfig.getAppKey());
            JSONObject requestObject = new JSONObject();
            requestObject.put("recordId", tagStr);
            requestObject.put("coreType", "fuse.cover");
            JSONObject localRequestObject = new JSONObject(localResult.getResultObject().toString());
            requestObject.put("native", localRequestObject);
            // The full cloud result when one arrived. If the cloud is enabled but silent, only its
            // record id is given, which needs cloudEngine, created when cloudEnabled was true at
            // MSG_NEW. Otherwise an empty string.
            if (cloudResult != null) {
                JSONObject cloudRequestObject = new JSONObject(cloudResult.getResultObject().toString());
                requestObject.put("cloud", cloudRequestObject);
            } else if (cloudEnabled) {
                JSONObject cloudRequestObject = new JSONObject();
                cloudRequestObject.put("recordId", recordIds.get(cloudEngine.getHandle()));
                requestObject.put("cloud", cloudRequestObject);
            } else {
                requestObject.put("cloud", "");
            }
            paramsObject.put("app", appObject);
            paramsObject.put("request", requestObject);
            resultObject.put("params", paramsObject);
            // result块内容
            JSONObject resultJson = new JSONObject();
            resultJson.put("version", "0.0.2");
            String fuseSource = null;
            // "native+cloud" when a cloud result is included, "native-cloud" when the cloud was
            // enabled but gave none, and "native" when it is disabled.
            if (cloudEnabled) {
                // 开启了云端
                if (cloudResult == null) {
                    fuseSource = "native-cloud";
                } else {
                    fuseSource = "native+cloud";
                }
            } else {
                // 未开启云端
                fuseSource = "native";
            }
            resultJson.put("source", fuseSource);

            JSONResultParser parser = new JSONResultParser(localResult.getResultObject().toString());
            // get local asr result
            String rec = parser.getRec();
            double conf = parser.getConf();
            JSONObject sem = parser.getSem();
            String[] nbest = parser.getNBestRec();
            double[] nconf = parser.getNbestconf();
            JSONArray nbestSem = parser.getNbestSem();
            // 如果最后一句结果与第一句不同，手动插入
            if (nbest == null || (!TextUtils.equals(nbest[0], rec)
                    && !(Math.abs(nconf[0] - conf) < 0.01))) {
                if (!TextUtils.isEmpty(rec)) {
                    nbest = new String[]{rec};
                    nconf = new double[]{conf};
                    nbestSem = new JSONArray();
                    nbestSem.put(sem);
                }
            }

            // 处理最小分差NBest
            if (nbest.length > 2) {
                int end = nbest.length - 1;
                for (int i = end; i > 0; i--) {
                    if ((nconf[0] - nconf[i]) <= nbestGap || i == 1) {
                        // 当分差小于间隔或第二句不符合要求，舍去INBEST
                        if ((nconf[0] - nconf[1] > nbestGap)) {
                            i = 0;
                        }
                        // 根据tag重新赋NBest值
                        String[] localNBest = new String[i + 1];
                        System.arraycopy(nbest, 0, localNBest, 0, i + 1);
                        nbest = localNBest;
                        double[] localConf = new double[i + 1];
                        System.arraycopy(nconf, 0, localConf, 0, i + 1);
                        nconf = localConf;
                        break;
                    }
                }
            }
            JSONArray fuseArray = new JSONArray();
            // 如果local NBEST[0]可信度过低，则直接REJ_ALL
            if (nconf != null && nconf[0] < minConfidence) {
                // REJ_ALL
                nbest = null;
                nconf = null;
            }
            // 取local result
            if (nbest != null && nconf != null && nbestSem != null) {
                // nbestSem is not trimmed, so entries past the kept N-best length are left unused.
                for (int i = 0; i < nbest.length; i++) {
                    String eachRec = nbest[i];
                    double eachConf = nconf[i];
                    Object eachSem = nbestSem.get(i);
                    JSONObject fuseItem = new JSONObject();
                    fuseItem.put("input", eachRec);
                    fuseItem.put("semantics", eachSem);
                    fuseItem.put("conf", eachConf);
                    fuseItem.put("source", "native");
                    fuseArray.put(fuseItem);
                }
            }
            // 取cloud result
            if (cloudResult != null) {
                // Adds one cloud entry, built from the cloud result's input, semantics and conf.
                parser = new JSONResultParser(cloudResult.getResultObject().toString());
                JSONObject fuseItem = new JSONObject();
                fuseItem.put("input", parser.getInput());
                fuseItem.put("semantics", parser.getSemantics());
                fuseItem.put("conf", parser.getConf());
                fuseItem.put("source", "cloud");
                fuseArray.put(fuseItem);
            }
            // handle empty fuse array
            if (fuseArray.length() == 0 ) {
                // With no entries at all, fuse is an empty string rather than an empty array.
                resultJson.put("fuse", "");
            } else {
                resultJson.put("fuse", fuseArray);
            }
            resultObject.put("result", resultJson);
        } catch (JSONException e) {
            // A JSON error is only printed, and the partly built object is still returned.
            e.printStackTrace();
        }
        // upload final result
        byte[] data = resultObject.toString().getBytes();
        // Option 7 on the local handle receives the merged JSON; -1 is only logged and the result
        // is still delivered.
        int filter = AIEngine.aiengine_opt(localEngine.getHandle(), 7, data, data.length);
        if (filter == -1) {
            FileLogger.warn(TAG, "upload merge result failed");
        }
        AIResult mergeResult = new AIResult();
        // Always marked last, so a default merge always reaches onResults.
        mergeResult.setLast(true);
        mergeResult.setRecordId(tagStr);
        mergeResult.setTimestamp(System.currentTimeMillis());
        mergeResult.setResultObject(resultObject);
        mergeResult.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
        // 清空缓存结果
        localResult = null;
        cloudResult = null;
        return mergeResult;
    }

    /**
     * 设置等待云端结果超时时间，单位为毫秒，默认为1000毫秒
     */
    public final void setCloudTimeout(long cloudTimeout) {
        // Milliseconds; the next startCloudTimer call uses it.
        this.cloudTimeout = cloudTimeout;
    }

    /**
     * 设置YES Result最小可信度，默认为0.3，当最优local结果小于0.3时，直接REJ
     */
    public final void setMinConfidence(float minConfidence) {
        // Also the threshold for early merge, besides rejecting a weak top local result.
        this.minConfidence = minConfidence;
    }

    /**
     * 设置N-Best间的conf差值，默认为0.1
     */
    public final void setNbestGap(float nbestGap) {
        // Used only when the local N-best list has more than two entries.
        this.nbestGap = nbestGap;
    }

    /**
     * 设置用户自定义合并规则
     */
    public final void setMergeRule(IMergeRule rule) {
        // null restores the default fused JSON.
        this.mergeRule = rule;
    }

    /**
     * 是否提前结束等待Cloud结果，提前结束默认为false
     */
    public final void setEarlyMerge(boolean earlyMerge) {
        // Ignored unless the cloud is enabled and the local result arrives before the cloud's.
        this.earlyMerge = earlyMerge;
    }

}
