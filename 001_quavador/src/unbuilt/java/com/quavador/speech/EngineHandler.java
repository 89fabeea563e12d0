/*
 * Runs the recognition state machine on the engine looper. Every command from the public API and
 * every event from the native engine, recorder, VAD and timers arrives here as a Message and is
 * checked against SpeechEngine.state before anything happens. The usual path is IDLE to NEWED on
 * MSG_NEW, NEWED to RUNNING on a cloud MSG_START, and RUNNING to STOPPED on stop or VAD end. A
 * last result, cancel or error brings it back to NEWED, and MSG_RELEASE returns it to IDLE.
 * Outcomes reach the listener as CallbackMessages posted to the callback handler, and state and
 * params are assigned only here.
 */
package com.quavador.speech;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineOptions;
import com.quavador.audio.AudioRecorderManager;
import com.quavador.common.AITimer;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.speech.SpeechEngine.CallbackMessage;
import com.quavador.speech.SpeechEngine.EngineMessage;
import com.quavador.speech.SpeechEngine.EngineState;

import java.io.File;
import java.util.Map;

/**
 * 识别引擎消息处理
 */
final class EngineHandler extends Handler {

    /**
     * Back-reference whose package-private fields hold all the engine state; this handler keeps
     * none of its own.
     */
    private SpeechEngine speechEngine;

    EngineHandler(SpeechEngine speechEngine, Looper looper) {
        super(looper);
        this.speechEngine = speechEngine;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        EngineMessage message = EngineMessage.fromValue(msg.what);

        // Audio-data and volume messages arrive for every recorded chunk, so they are left out of
        // the per-event trace logging.
        if (message != EngineMessage.MSG_RECORDER_RECEIVE_DATA && message != EngineMessage.MSG_VOLUME_CHANGED) {
            Logger.debug("SpeechEngine", ">>>>>>Event: " + message.name());
            Logger.debug("SpeechEngine", "[Current]:" + speechEngine.state.name());
        }

        switch (message) {
            case MSG_NEW: {
                // Only an idle engine may be created. A second MSG_NEW after success is logged and
                // ignored, and onInit is not called again.
                if (speechEngine.state == EngineState.STATE_IDLE) {
                    speechEngine.engine = new AIEngine();

                    // Stays -1 unless native creation succeeds. A null config, a VAD preparation
                    // failure and a failed create therefore all report -1 through onInit.
                    int status = -1;

                    EngineOptions config = speechEngine.config;
                    AIEngine engine = speechEngine.engine;
                    if (config != null) {
                        boolean vadReady = true;
                        // An empty provision directory means resources come from the app package.
                        // Each keyword resource is copied together with the model name stored
                        // under that keyword in the extra params (or null), the Lua file is copied
                        // too, and the Lua path points into the resource directory. Otherwise
                        // everything is read in place from the provision directory.
                        if (config.getProvisionDir().equals("")) {
                            // copy keyword resources
                            String[] wordses = config.getKeywords();
                            String[] words = wordses;
                            Map<?, ?> keywordModels = config.getExtraParams();
                            int wordsLength = 0;

                            if (words != null) {
                                wordsLength = words.length;
                            }

                            if (words != null && wordsLength > 0) {
                                for (int i = 0; i < wordsLength; i++) {
                                    String key = words[i];
                                    String model = null;
                                    if (keywordModels != null) {
                                        model = (String) keywordModels
                                                .get(key);
                                    }
                                    Util.copyResource(speechEngine.context, key,
                                            model);
                                }
                            }

                            Util.copyResource(speechEngine.context,
                                    config.getLuaFile());

                            // set lua dir
                            String luapath = Util
                                    .getResourceDir(speechEngine.context)
                                    + File.separator
                                    + config.getLuaFile();
                            config.setLuaPath(luapath);
                        } else {
                            // set lua dir
                            String luapath = config.getProvisionDir()
                                    + File.separator + config.getLuaFile();
                            config.setLuaPath(luapath);

                        }

                        // VAD resources follow the same split: they are prepared from the package
                        // when no provision directory is set, and otherwise located in that
                        // directory by resource name.
                        if (config.isVadEnabled()) {

                            if (config.getProvisionDir().equals("")) {
                                if (config.getVadConfig().prepare(speechEngine.context) == -1) {
                                    // The error is queued rather than handled inline. Because the
                                    // state is still IDLE when it runs, MSG_ERROR skips all
                                    // cleanup and only forwards it to onError, and onInit still
                                    // receives -1 from this pass.
                                    Message err_msg = Message.obtain(
                                                    speechEngine.engineHandler,
                                                    EngineMessage.MSG_ERROR
                                                            .getValue(),
                                                    new AIError(
                                                            70912,
                                                            "VAD资源准备失败，请检查是否存放在assets目录下"));
                                    err_msg.sendToTarget();
                                    vadReady = false;
                                }
                            } else {
                                config.getVadConfig().setResourcePath(
                                        config.getProvisionDir() + File.separator
                                                + config.getVadConfig().getResourceName());
                            }
                        }

                        if (vadReady) {
                            // Sets the serial-number path on config before config.toString()
                            // below, so the create string carries it. A certificate failure is
                            // reported through its own queued MSG_ERROR.
                            speechEngine.prepareCertificate(config);

                            String configValue = null;
                            if (config != null) {
                                configValue = config.toString();
                            }
                            Logger.debug("SpeechEngine", "config" + configValue);

                            long rst = engine.createEngine(
                                    configValue, speechEngine.context);
                            Logger.debug("SpeechEngine", "AIEngine create return " + rst + ".");

                            // A zero return from createEngine counts as failure. For example, rst
                            // 0 gives status -1, and any non-zero rst gives 0 and moves the state
                            // to NEWED.
                            status = rst == 0 ? -1 : 0;
                        }
                    }
                    if (status == 0)
                        speechEngine.state = EngineState.STATE_NEWED;
                    // onInit is called on both outcomes, with 0 for success and -1 for failure;
                    // the state advances only on success.
                    speechEngine.sendCallbackMessage(CallbackMessage.MSG_INIT,
                            status);
                } else {
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                                    + " when MSG: " + message.name());
                }
            }
            break;
            case MSG_START: {
                // This is the clone made by start4, so the device-id and network-quality edits
                // below never reach the caller's object.
                SpeechParams params = (SpeechParams) msg.obj;
                if (speechEngine.state == EngineState.STATE_NEWED) {
                    speechEngine.params = params;
                    // Only cloud sessions enter RUNNING here. Local sessions stay NEWED through
                    // the block below and end in STOPPED.
                    if (speechEngine.params.isCloudEnabled()) {
                        speechEngine.state = EngineState.STATE_RUNNING;
                    }

                    // Local sessions, and cloud sessions flagged as direct, start recognition
                    // right away without a recorder. Other cloud sessions open the recorder and
                    // leave recognition to MSG_RECORDER_START.
                    if (!speechEngine.params.isCloudEnabled() || speechEngine.params
                            .isDirectEngine()) {// 引擎直接调用
                        SpeechParams speechParams = speechEngine.params;
                        boolean isNativeEngine = speechParams
                                .getCoreType().equals("native");

                        // An empty device id is filled in from Util.getDid. Network quality is
                        // attached only for a non-native core with cloud enabled.
                        if (speechParams.getDid().equals("")) {
                            speechParams.setDid(Util.getDid(speechEngine.context));
                        }

                        if (!isNativeEngine
                                && speechParams.isCloudEnabled()) {
                            speechParams.setNetworkQuality(Util
                                    .getNetworkQuality(speechEngine.context));
                        }

                        String startParamStr = speechParams.toString();
                        Logger.debug("SpeechEngine", "SpeechParams:" + "\t" + startParamStr);

                        if (speechEngine.recordIdTypes != null) {
                            // run() looks record ids up in this map under the same monitor. A
                            // result arriving on another thread while startRecognition runs
                            // therefore waits until its id has been recorded below.
                            synchronized (speechEngine.recordIdTypes) {
                                String recordId = speechEngine.engine
                                        .startRecognition(
                                                startParamStr, speechEngine);

                                Logger.debug("SpeechEngine", "recordId:" + recordId);
                                // A null record id means the native start failed. The queued error
                                // resets a cloud session from RUNNING, and a local session after
                                // the code below has moved it to STOPPED.
                                if (recordId == null) {

                                    speechEngine.sendEngineMessage(EngineMessage.MSG_ERROR,
                                            new AIError(70902,
                                                    "无法启动引擎!"));
                                } else {
                                    // Each successful start maps its record id to the params type,
                                    // and that entry is what lets run() accept the session's
                                    // results.
                                    speechEngine.recordIdTypes.put(recordId,
                                            speechParams.getType());
                                }
                            }
                        }
                        // A local session is stopped straight after it starts and moves to
                        // STOPPED. Its results still arrive through MSG_AIENGINE_RESULT, which
                        // accepts STOPPED, and a last result moves it back to NEWED.
                        if (speechEngine.state != EngineState.STATE_RUNNING) {
                            if (speechEngine.engine != null)
                                speechEngine.engine.stopEngine();
                            speechEngine.state = EngineState.STATE_STOPPED;
                        }
                    } else {

                        // check recorder
                        if (speechEngine.recorder == null) {
                            // The recorder is created once and reused across sessions. MSG_ERROR
                            // drops the reference, and MSG_RELEASE releases it.
                            speechEngine.recorder = AudioRecorderManager.SpeechRecorderSource.create();
                        }

                        if (speechEngine.recorder == null) {
                            speechEngine.sendEngineMessage(
                                    EngineMessage.MSG_ERROR,
                                    new AIError(
                                            70920,
                                            "信号处理引擎还没有启动，请先启动信号处理引擎，再启动识别引擎"));
                            // The state is already RUNNING, so the queued MSG_ERROR performs the
                            // full reset back to NEWED before onError is called.
                            break;
                        }

                        if (speechEngine.recorder != null) {
                            // Recording starts with this engine as its listener. Recognition
                            // itself begins when MSG_RECORDER_START, posted from onSessionStart,
                            // is handled.
                            speechEngine.recorder.start(speechEngine);
                        }
                    }
                } else if (speechEngine.state == EngineState.STATE_STOPPED
                        && !params.isCloudEnabled()) {
                    // A local start that arrives while the previous local session is still STOPPED
                    // is parked as a copy, because the handled msg is recycled by the looper.
                    // flushPending re-posts it after a result or error; after release the queue is
                    // null and the start is dropped.
                    Message newMsg = Message.obtain();
                    newMsg.what = msg.what;
                    newMsg.obj = msg.obj;
                    if (speechEngine.pendingMessages != null) {
                        speechEngine.pendingMessages.add(newMsg);
                    }
                } else {
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                                    + " when MSG: " + message.name());
                }
            }
            break;
            case MSG_CANCEL: {
                // Cancel is accepted from NEWED, RUNNING or STOPPED and always ends in NEWED with
                // the native engine still created. From IDLE it is only logged.
                if (speechEngine.state == EngineState.STATE_RUNNING
                        || speechEngine.state == EngineState.STATE_STOPPED
                        || speechEngine.state == EngineState.STATE_NEWED) {
                    if (speechEngine.engine != null)
                        speechEngine.engine.cancelEngine();

                    // reset stream index needed
                    speechEngine.writeIndex = speechEngine.readIndex = 0;
                    if (speechEngine.recordIdTypes != null) {
                        speechEngine.recordIdTypes.clear();
                    }

                    if (speechEngine.maxSpeechTask != null) {
                        speechEngine.maxSpeechTask.cancel();
                    }

                    if (speechEngine.recorder != null) {
                        // stop is sent only when canRecord reports true for this engine, and the
                        // no-speech timer is cancelled on that path; cancel() has already
                        // cancelled that timer on the caller's thread.
                        if (speechEngine.recorder.canRecord(speechEngine)) {
                            Logger.debug("SpeechEngine", "detect recording , stop recorder!");
                            speechEngine.recorder.stop(speechEngine);

                            // 停止无语音超时定时器
                            speechEngine.cancelNoSpeechTimer();
                        }
                    }

                    // 清除队列中所有和识别引擎有关的消息
                    for (EngineMessage msgType : EngineMessage.values()) {
                        // Only mode -1 entries are purged. Queued audio, VAD, volume, result and
                        // error events from the dropped session are removed, while mode 1 commands
                        // such as a START or RELEASE queued behind this cancel are kept.
                        if (msgType.getMode() == -1
                                && speechEngine.engineHandler
                                .hasMessages(msgType.getValue())) {
                            speechEngine.engineHandler
                                    .removeMessages(msgType
                                            .getValue());
                            Logger.debug("SpeechEngine", "clear message: " + msgType.name());
                        }
                    }
                    speechEngine.state = EngineState.STATE_NEWED;
                    // A start parked before the cancel is cancelled with it.
                    if (speechEngine.pendingMessages != null) {
                        speechEngine.pendingMessages.clear();
                    }
                } else {
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                                    + " when MSG: " + message.name());
                }
            }
            break;
            case MSG_ERROR: {
                // In IDLE nothing is torn down, but control still reaches the onError call at the
                // end of this case. This is how failures during MSG_NEW reach the listener.
                if (speechEngine.state == EngineState.STATE_IDLE) {
                    // do nothing
                } else if (speechEngine.state == EngineState.STATE_RUNNING
                        || speechEngine.state == EngineState.STATE_STOPPED) {
                    // The cleanup matches MSG_CANCEL with two differences: the recorder reference
                    // is cleared, so the next cloud start creates a new recorder, and parked
                    // starts are re-posted instead of cleared.
                    if (speechEngine.engine != null)
                        speechEngine.engine.cancelEngine();

                    // reset stream index needed
                    speechEngine.writeIndex = speechEngine.readIndex = 0;
                    if (speechEngine.recordIdTypes != null) {
                        speechEngine.recordIdTypes.clear();
                    }

                    if (speechEngine.maxSpeechTask != null) {
                        speechEngine.maxSpeechTask.cancel();
                    }

                    if (speechEngine.recorder != null) {
                        if (speechEngine.recorder.canRecord(speechEngine)) {
                            Logger.debug("SpeechEngine", "detect recording , stop recorder!");
                            speechEngine.recorder.stop(speechEngine);

                            // 停止无语音超时定时器
                            speechEngine.cancelNoSpeechTimer();
                        }
                    }
                    speechEngine.recorder = null;

                    // 清除队列中所有和识别引擎有关的消息
                    for (EngineMessage msgType : EngineMessage.values()) {
                        if (msgType.getMode() == -1
                                && speechEngine.engineHandler
                                .hasMessages(msgType.getValue())) {
                            speechEngine.engineHandler
                                    .removeMessages(msgType
                                            .getValue());
                            Logger.debug("SpeechEngine", "clear message: " + msgType.name());
                        }
                    }

                    speechEngine.state = EngineState.STATE_NEWED;
                    // Re-posting the parked starts lets a local start that waited on the failed
                    // session run now that the state is NEWED.
                    speechEngine.flushPending();
                } else {
                    // Errors in NEWED or any other state are logged and swallowed; the break skips
                    // the onError call below.
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                                    + " when MSG: " + message.name());
                    break;
                }

                // msg.obj is the AIError supplied by whoever posted the error, and it goes to the
                // listener unchanged.
                speechEngine.sendCallbackMessage(CallbackMessage.MSG_ERROR,
                        msg.obj);
            }
            break;
            case MSG_STOP: {
                // Stop applies only while RUNNING. The session then stays STOPPED until a last
                // result, an error or a cancel brings it back to NEWED.
                if (speechEngine.state == EngineState.STATE_RUNNING) {

                    if (speechEngine.maxSpeechTask != null) {
                        speechEngine.maxSpeechTask.cancel();
                    }

                    if (speechEngine.recorder != null) {
                        if (speechEngine.recorder.canRecord(speechEngine)) {
                            Logger.debug("SpeechEngine", "detect recording , stop recorder!");
                            speechEngine.recorder.stop(speechEngine);

                            // 停止无语音超时定时器
                            speechEngine.cancelNoSpeechTimer();
                        }

                    }
                    speechEngine.state = EngineState.STATE_STOPPED;
                    if(speechEngine.engine != null){
                        speechEngine.engine.stopEngine();
                    }
                } else {
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                                    + " when MSG: " + message.name());
                }
            }
            break;
            case MSG_RELEASE: {
                // Release works from any state except IDLE. The recorder is stopped only when a
                // session is RUNNING, but it is released and dropped in every case.
                if (speechEngine.state != EngineState.STATE_IDLE) {
                    if (speechEngine.state == EngineState.STATE_RUNNING) {

                        if (speechEngine.maxSpeechTask != null) {
                            speechEngine.maxSpeechTask.cancel();
                        }

                        if (speechEngine.recorder != null) {
                            if (speechEngine.recorder.canRecord(speechEngine)) {
                                Logger.debug("SpeechEngine", "detect recording , stop recorder!");
                                speechEngine.recorder.stop(speechEngine);

                                // 停止无语音超时定时器
                                speechEngine.cancelNoSpeechTimer();
                            }
                        }
                    }

                    if (speechEngine.recorder != null) {
                        speechEngine.recorder.release();
                        speechEngine.recorder = null;
                    }

                    // 停止无语音超时定时器
                    speechEngine.cancelNoSpeechTimer();

                    // deleteEngine frees the native engine. Afterwards the engine fields, the
                    // pending queue and the record-id map are all nulled, and the null checks
                    // throughout skip them from then on.
                    if (speechEngine.engine != null)
                        speechEngine.engine.deleteEngine();

                    if (speechEngine.audioBuffers != null) {
                        speechEngine.audioBuffers = null;
                    }

                    speechEngine.writeIndex = speechEngine.readIndex = 0;
                    // The engine is IDLE again, so a later MSG_NEW can create a new engine once
                    // init has set context and config again.
                    speechEngine.state = EngineState.STATE_IDLE;

                    // release pointer
                    if (speechEngine.context != null)
                        speechEngine.context = null;
                    if (speechEngine.config != null)
                        speechEngine.config = null;
                    speechEngine.params = null;
                    if (speechEngine.pendingMessages != null) {
                        speechEngine.pendingMessages.clear();
                        speechEngine.pendingMessages = null;
                    }
                    if (speechEngine.recordIdTypes != null) {
                        speechEngine.recordIdTypes.clear();
                        speechEngine.recordIdTypes = null;
                    }

                    speechEngine.engine = null;

                } else {
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                                    + " when MSG: " + message.name());
                }
            }
            break;
            case MSG_SET_NETWORK: {
                // Accepted in any created state. The options string is passed as bytes in the
                // platform default charset, and a null or empty string is ignored.
                if (speechEngine.state == EngineState.STATE_IDLE) {
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                                    + " when MSG: " + message.name());
                } else {
                    String options = (String) msg.obj;
                    if (speechEngine.engine != null && !TextUtils.isEmpty(options)) {
                        speechEngine.engine.setOptions(options.getBytes());
                    }
                }
            }
            break;
            case MSG_RECORDER_START: {
                // Posted from onSessionStart once the recorder session begins. It starts native
                // recognition with the same device-id, network-quality and record-id steps as the
                // direct path in MSG_START.
                if (speechEngine.state == EngineState.STATE_RUNNING
                        || speechEngine.state == EngineState.STATE_STOPPED) {
                    SpeechParams speechParams = speechEngine.params;
                    boolean isNativeEngine = speechParams.getCoreType()
                            .equals("native");

                    if (speechParams.getDid().equals("")) {
                        speechParams.setDid(Util.getDid(speechEngine.context));
                    }

                    if (!isNativeEngine && speechParams.isCloudEnabled()) {
                        speechParams.setNetworkQuality(Util
                                .getNetworkQuality(speechEngine.context));
                    }

                    String startParamStr = speechParams.toString();
                    Logger.debug("SpeechEngine", "SpeechParams:" + "\t" + startParamStr);

                    if (speechEngine.recordIdTypes != null) {
                        synchronized (speechEngine.recordIdTypes) {
                            String recordId = speechEngine.engine
                                    .startRecognition(startParamStr, speechEngine);
                            Logger.debug("SpeechEngine", "recordId:" + recordId);

                            if (recordId == null) {
                                speechEngine.sendEngineMessage(
                                        EngineMessage.MSG_ERROR,
                                        new AIError(70902,
                                                "无法启动引擎!"));
                            } else {
                                speechEngine.recordIdTypes.put(recordId,
                                        speechParams.getType());
                            }
                        }
                    }

                    // start no speech timer
                    if (speechEngine.params.isNoSpeechTimerEnabled()) {
                        if (speechEngine.noSpeechTask != null) {
                            speechEngine.noSpeechTask.cancel();
                        }
                        speechEngine.noSpeechTask = speechEngine.new NoSpeechTimeoutTask();
                        try {
                            if (speechEngine.params.getNoSpeechTimeout() > 0) {
                                Logger.warn("SpeechEngine", "no Speech timeout:" + speechEngine.params.getNoSpeechTimeout());
                                AITimer.getInstance().schedule(
                                        speechEngine.noSpeechTask,
                                        speechEngine.params.getNoSpeechTimeout());
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                                    + " when MSG: " + message.name());
                }
            }
            break;
            case MSG_RECORDER_RECEIVE_DATA: {
                // Each data message consumes at most one ring slot. The chunk at readIndex is fed
                // to the native engine and also handed to onBufferReceived directly on this
                // thread, not through the callback handler.
                if (speechEngine.state == EngineState.STATE_RUNNING
                        && speechEngine.params != null) {
                    synchronized (speechEngine.readLock) {
                        if (speechEngine.audioBuffers != null) {

                            // An empty slot leaves readIndex unchanged, so that message consumes
                            // nothing.
                            if (speechEngine.audioBuffers[speechEngine.readIndex] != null) {
                                if (speechEngine.engine != null)
                                    speechEngine.engine
                                            .feedAudio(
                                                    speechEngine.audioBuffers[speechEngine.readIndex],
                                                    speechEngine.audioBuffers[speechEngine.readIndex].length);

                                // 向上抛音频
                                if (speechEngine.listener != null) {
                                    speechEngine.listener
                                            .onBufferReceived(
                                                    speechEngine.audioBuffers[speechEngine.readIndex],
                                                    speechEngine.audioBuffers[speechEngine.readIndex].length);
                                }

                                // Wraps at the ring size: after slot 39, readIndex becomes 40 and
                                // is reset to 0.
                                speechEngine.readIndex += 1;

                                if (speechEngine.readIndex == 40)
                                    speechEngine.readIndex = 0;
                            }
                        }
                    }
                } else {
                    // Data arriving outside RUNNING, for example after stop has moved the session
                    // to STOPPED, is not fed, and its slot is left unread.
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                                    + " when MSG: " + EngineMessage.MSG_ERROR.name());
                }
            }
            break;
            case MSG_WAKEUP_VAD_START:
            case MSG_VAD_START: {
                // Speech onset ends the no-speech wait and arms a fresh max-speech timer. Normal
                // VAD and wakeup VAD share this path.
                if (speechEngine.state == EngineState.STATE_RUNNING) {
                    // stop no speech timer
                    speechEngine.cancelNoSpeechTimer();

                    if (speechEngine.maxSpeechTask != null) {
                        speechEngine.maxSpeechTask.cancel();
                    }
                    // getMaxSpeechTimeout is multiplied by 1000 before scheduling, unlike the
                    // no-speech value; for example, 10 becomes 10000.
                    if (speechEngine.params.getMaxSpeechTimeout() > 0) {
                        speechEngine.maxSpeechTask = speechEngine.new MaxSpeechTimeoutTask();
                        try {
                            AITimer.getInstance().schedule(
                                    speechEngine.maxSpeechTask,
                                    speechEngine.params.getMaxSpeechTimeout() * 1000);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    speechEngine.sendCallbackMessage(CallbackMessage.MSG_BEGINNING_OF_SPEECH,
                            null);
                } else {
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                                    + " when MSG: " + message.name());
                }
            }
            break;
            case MSG_VAD_END: {
                if (speechEngine.state == EngineState.STATE_RUNNING) {
                    // With stop-on-VAD-end, the engine, timer and recorder are stopped as MSG_STOP
                    // would and the state becomes STOPPED. Without it, only onEndOfSpeech is sent
                    // and the session stays RUNNING.
                    if (speechEngine.params.isStopOnVadEnd()) {
                        if (speechEngine.engine != null)
                            speechEngine.engine.stopEngine();

                        if (speechEngine.maxSpeechTask != null) {
                            speechEngine.maxSpeechTask.cancel();
                        }

                        if (speechEngine.recorder != null) {
                            if (speechEngine.recorder.canRecord(speechEngine)) {
                                Logger.debug("SpeechEngine", "detect recording , stop recorder!");
                                speechEngine.recorder.stop(speechEngine);

                                // 停止无语音超时定时器
                                speechEngine.cancelNoSpeechTimer();
                            }
                        }
                        speechEngine.state = EngineState.STATE_STOPPED;
                    }
                    speechEngine.sendCallbackMessage(CallbackMessage.MSG_END_OF_SPEECH, null);
                } else {
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                                    + " when MSG: " + message.name());
                }
            }
            break;
            case MSG_WAKEUP_VAD_END: {
                // Wakeup VAD end only reports end of speech and never stops the session.
                if (speechEngine.state == EngineState.STATE_RUNNING) {
                    speechEngine.sendCallbackMessage(CallbackMessage.MSG_END_OF_SPEECH, null);
                } else {
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                                    + " when MSG: " + message.name());
                }
            }
            break;
            case MSG_VOLUME_CHANGED: {
                if (speechEngine.state == EngineState.STATE_RUNNING) {
                    // msg.obj is the Float boxed by onVolumeChanged, and it is forwarded unchanged
                    // to onRmsChanged.
                    speechEngine.sendCallbackMessage(CallbackMessage.MSG_RMS_CHANGED,
                            msg.obj);
                } else {
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                                    + " when MSG: " + message.name());
                }
            }
            break;
            case MSG_AIENGINE_RESULT: {
                // Results are accepted in RUNNING and in STOPPED, because a stopped session still
                // receives its remaining results.
                if (speechEngine.state == EngineState.STATE_RUNNING
                        || speechEngine.state == EngineState.STATE_STOPPED) {
                    AIResult results = (AIResult) msg.obj;

                    // Every result, last or not, goes to onResults before any teardown.
                    speechEngine.sendCallbackMessage(CallbackMessage.MSG_RESULTS, results);

                    // 引擎自动结束需要进行的操作
                    if (results.isLast()) {
                        Logger.error("xxx", "isEnd");
                        if (speechEngine.state == EngineState.STATE_RUNNING) {

                            if (speechEngine.engine != null)
                                speechEngine.engine.stopEngine();
                        }

                        if (speechEngine.maxSpeechTask != null) {
                            speechEngine.maxSpeechTask.cancel();
                        }

                        if (speechEngine.recorder != null) {
                            if (speechEngine.recorder.canRecord(speechEngine)) {
                                Logger.debug("SpeechEngine", "detect recording , stop recorder!");
                                speechEngine.recorder.stop(speechEngine);

                                // 停止无语音超时定时器
                                speechEngine.cancelNoSpeechTimer();
                            }
                        }

                        // 清除队列中所有和识别引擎有关的消息
                        for (EngineMessage t : EngineMessage.values()) {
                            if (t.getMode() == -1
                                    && speechEngine.engineHandler
                                    .hasMessages(t.getValue())) {
                                speechEngine.engineHandler
                                        .removeMessages(t
                                                .getValue());
                                Logger.debug("SpeechEngine", "clear message: " + t.name());
                            }
                        }
                        speechEngine.state = EngineState.STATE_NEWED;
                    }
                    // Runs for every result. With a parked local start and a non-last result, the
                    // state is still STOPPED, so the start is parked again; once a last result
                    // sets NEWED, the start actually runs.
                    speechEngine.flushPending();
                } else {
                    Logger.warn("SpeechEngine", "Invalid State：" + speechEngine.state.name()
                            + " when MSG: " + message.name());
                }

            }
            break;
            default:
                break;
        }

        // Logs the state after handling, with the same high-rate messages excluded.
        if (message != EngineMessage.MSG_RECORDER_RECEIVE_DATA && message != EngineMessage.MSG_VOLUME_CHANGED
                && speechEngine.state != null) {
            Logger.debug("SpeechEngine", "[Next]:\t" + speechEngine.state.name());
        }
    }

}
