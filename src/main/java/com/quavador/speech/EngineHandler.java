/*
 * Runs the recognition state machine on the SDK work looper. Public calls, recorder and VAD
 * events, native engine callbacks and timer firings all arrive as EngineMessages, and each case
 * first checks owner.engineState, which is assigned only here. MSG_NEW moves IDLE to NEWED,
 * MSG_START moves NEWED to RUNNING, and stop or VAD end moves RUNNING to STOPPED. A final result,
 * a cancel or an ending error returns to NEWED, and MSG_RELEASE goes back to IDLE. Audio from the
 * ring buffer feeds the local engine and, unless cloud is off or failed, the cloud engine; their
 * results wait on the owner until MSG_MERGE_RESULT chooses one and posts it to the callback
 * handler.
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
import com.quavador.common.JSONResultParser;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.common.WavFileWriter;

import java.io.File;

/**
 * 引擎消息处理handler，驱动识别引擎状态变更
 */
final class EngineHandler extends Handler {
    /**
     * The engine whose fields this handler reads and changes; every engineState transition happens
     * through this reference.
     */
    private HybridSpeechEngine owner;

    EngineHandler(HybridSpeechEngine owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {

        super.handleMessage(msg);

        HybridSpeechEngine.EngineMessage eMsg;

        // Linear search of the enum for msg.what; every code posted through owner.sendMessage
        // comes from an EngineMessage.
        eMsg = HybridSpeechEngine.EngineMessage.fromCode(msg.what);

        //录音数据和音量消息过于频繁，不打印
        if (eMsg != HybridSpeechEngine.EngineMessage.MSG_RECORD_RECEIVE_DATA
                && eMsg != HybridSpeechEngine.EngineMessage.MSG_VOLUME_CHANGED) {
            Logger.debug("QuavaDorEngine", "***Event: " + eMsg.name());
            Logger.debug("QuavaDorEngine", "Current:" + owner.engineState.name());
        }
        switch (eMsg) {
            case MSG_NEW: {

                // MSG_NEW only acts in IDLE, so a repeated initialize while engines exist is
                // logged and ignored.
                if (owner.engineState == HybridSpeechEngine.EngineState.STATE_IDLE) {

                    // Reported to the listener's onInit: 0 when every configured engine was
                    // created, -1 on the first failure.
                    int errReason = 0;
                    // The cloud AIEngine object exists only if cloud was enabled when MSG_NEW
                    // runs; a later MSG_SET_CLOUD_ENABLE cannot create it, and the null checks
                    // elsewhere then skip every cloud step.
                    if (owner.cloudEnabled) {
                        owner.cloudEngine = new AIEngine();
                    }
                    owner.localEngine = new AIEngine();
                    // Slot 0 pairs the local config with the local engine, slot 1 the cloud ones;
                    // a null config or engine in a slot skips that engine's creation.
                    EngineOptions[] configs = new EngineOptions[2];
                    configs[0] = owner.localConfig;
                    configs[1] = owner.cloudConfig;

                    AIEngine[] aies = new AIEngine[2];
                    aies[0] = owner.localEngine;
                    aies[1] = owner.cloudEngine;
                    for (int i = 0; i < 2; i++) {

                        EngineOptions conf = configs[i];
                        AIEngine aiengine = aies[i];

                        //准备序列号文件
                        if (conf != null) {
                            // Runs for any non-null config, even one whose engine is null.
                            owner.prepareSerialFile(conf);
                        }


                        // An empty provision dir means resources ship in assets and are copied
                        // into the app resource dir first; otherwise they are expected inside the
                        // provision dir. For example provision dir /data/p and Lua file a.lua give
                        // the Lua path /data/p/a.lua.
                        if (conf != null && aiengine != null) {

                            //如果设置了provisionDir变量,则不写asset
                            if (conf.getProvisionDir().equals("")) {
                                String[] kws = conf.getKeywords();
                                if (kws != null && kws.length > 0) {
                                    for (String kw : kws) {
                                        Util.copyResource(owner.context, kw);
                                    }
                                }
                                Util.copyResource(owner.context, conf.getLuaFile());
                                //设置配置文件路径
                                conf.setLuaPath(Util.getResourceDir(owner.context) + File.separator + conf.getLuaFile());

                            } else {
                                //设置配置文件路径
                                conf.setLuaPath(conf.getProvisionDir() + File.separator + conf.getLuaFile());
                            }

                            if (conf.isVadEnabled()) {
                                if (conf.getProvisionDir().equals("")) {

                                    // A failed VAD preparation sets -1 and the break leaves the
                                    // for loop, so a failing local slot also skips the cloud slot.
                                    // The state is still IDLE, so the MSG_ERROR case only logs the
                                    // posted error; the app learns of the failure through
                                    // onInit(-1).
                                    if (conf.getVadConfig().prepare(owner.context) == -1) {
                                        errReason = -1;
                                        Message.obtain(owner.workHandler, HybridSpeechEngine.EngineMessage.MSG_ERROR.getCode(), new AIError(70912, "VAD资源准备失败，请检查是否存放在assets目录下")).sendToTarget();
                                        break;
                                    }
                                } else {
                                    //设置配置文件路径
                                    conf.getVadConfig().setResourcePath(conf.getProvisionDir() + File.separator + conf.getVadConfig().getResourceName());
                                }
                            }

                            String configStr = null;
                            if (conf != null) {
                                configStr = conf.toString();
                            }

                            Logger.info("QuavaDorEngine", "config" + configStr);
                            // configStr carries the Lua and VAD paths set above, so they have to
                            // be filled in before this call.
                            long pHandle = aiengine.createEngine(configStr, owner.context);

                            Logger.debug("QuavaDorEngine", "AIEngine create return " + pHandle + ".");
                            // A handle of 0 means creation failed, and a failed engine fails the
                            // init: the next one does not undo it.
                            errReason = pHandle == 0 ? -1 : 0;
                            if (errReason == -1) {
                                break;
                            }
                        }
                    }
                    // On failure the state stays IDLE, so start, cancel and release are all
                    // refused until a MSG_NEW succeeds.
                    if (errReason == 0) {
                        owner.engineState = HybridSpeechEngine.EngineState.STATE_NEWED;
                    }


                    // Posted whether or not creation succeeded; errReason is boxed to Integer,
                    // which CallbackHandler casts back.
                    Message.obtain(owner.callbackHandler, HybridSpeechEngine.CallbackMessage.MSG_INIT.getCode(), errReason).sendToTarget();
                } else {
                    // A message the current state does not accept is logged and dropped; the same
                    // pattern ends most cases below.
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                }

                break;
            }
            case MSG_START: {
                // Only NEWED accepts a start: a session that is RUNNING or STOPPED must first end
                // through a final result, a cancel or an error.
                if (owner.engineState == HybridSpeechEngine.EngineState.STATE_NEWED) {
                    owner.engineState = HybridSpeechEngine.EngineState.STATE_RUNNING;
                    // Cleared so a cloud failure in the previous session does not keep the cloud
                    // engine out of this one.
                    owner.cloudFailed = false;
                    //外部送入音频时不使用内部录音机，直接启动识别
                    if (owner.speechParams.isCustomFeed()) {

                        {

                            // With custom feed no recorder session start will come, so both
                            // recognitions start here at once. The no-speech timer and the
                            // READY_FOR_SPEECH callback are set up only in MSG_RECORD_START, which
                            // this path does not go through; audio then arrives through
                            // feedAudioData.
                            SpeechRequest params = owner.speechParams;
                            AIEngine aiEngine = owner.localEngine;

                            if (params != null && aiEngine != null) {

                                // Network quality is attached only to requests that are not in
                                // "native" mode and use VAD.
                                boolean uActive = params.getMode().equals("native");

                                // The device id is written into the request object itself, so a
                                // reused request keeps it for later sessions.
                                if (params.getDeviceId().equals("")) {
                                    params.setDeviceId(Util.getDid(owner.context));
                                }

                                if (!uActive && params.isVadEnabled()) {
                                    params.setNetworkQuality(Util.getNetworkQuality(owner.context));
                                }

                                String speechParam = params.toString();

                                Logger.debug("QuavaDorEngine", "SpeechRequest:\t" + speechParam);

                                // startRecognition runs inside the lock so that a native callback
                                // for the new record id, which run() checks under the same lock,
                                // cannot be looked up before its id is stored.
                                synchronized (owner.queryTypes) {
                                    String rid = aiEngine.startRecognition(speechParam, owner);
                                    if (rid == null) {
                                        // The engine is RUNNING by now, so this error goes through
                                        // the MSG_ERROR case like an engine-reported one.
                                        owner.sendMessage(HybridSpeechEngine.EngineMessage.MSG_ERROR, new AIError(70902, "无法启动引擎!"));
                                    } else {
                                        // Keyed by engine handle; run() routes each callback to
                                        // MSG_LOCAL_RESULT or MSG_CLOUD_RESULT by comparing its
                                        // record id with these entries.
                                        owner.queryTypes.put(aiEngine.getEngineHandle(), rid);
                                    }
                                }
                            }
                        }

                        if (owner.cloudEnabled) {

                            SpeechRequest params = owner.cloudSpeechParams;
                            AIEngine aiEngine = owner.cloudEngine;

                            if (params != null && aiEngine != null) {

                                boolean uActive = params.getMode().equals("native");

                                if (params.getDeviceId().equals("")) {
                                    params.setDeviceId(Util.getDid(owner.context));
                                }

                                if (!uActive && params.isVadEnabled()) {
                                    params.setNetworkQuality(Util.getNetworkQuality(owner.context));
                                }

                                String speechParam = params.toString();

                                Logger.debug("QuavaDorEngine", "SpeechRequest:\t" + speechParam);
                                synchronized (owner.queryTypes) {
                                    String rid = aiEngine.startRecognition(speechParam, owner);
                                    if (rid == null) {
                                        owner.sendMessage(HybridSpeechEngine.EngineMessage.MSG_ERROR, new AIError(70902, "无法启动引擎!"));
                                    } else {
                                        owner.queryTypes.put(aiEngine.getEngineHandle(), rid);
                                    }
                                }
                            }
                        }
                        // Leaves the switch: the custom-feed path creates no recorder and no wav
                        // writer.
                        break;
                    }

                    // Created on the first start and kept across sessions until MSG_RELEASE
                    // releases it.
                    if (owner.recorder == null)
                        owner.recorder = AudioRecorderManager.SpeechRecorderSource.create();

                    // Without a recorder the session ends through MSG_ERROR while already RUNNING.
                    // Otherwise owner is passed as the recorder's listener; its onSessionStart and
                    // onAudioData post MSG_RECORD_START and MSG_RECORD_RECEIVE_DATA, which start
                    // recognition and feed audio.
                    if (owner.recorder == null) {
                        owner.sendMessage(HybridSpeechEngine.EngineMessage.MSG_ERROR, new AIError(70920, "信号处理引擎还没有启动，请先启动信号处理引擎，再启动识别引擎"));
                        break;
                    }

                    //只有一个engine和recorder进行绑定
                    owner.recorder.start(owner);

                    // The writer is tied to the recorder; stop, VAD end, cancel and an ending
                    // error each close it.
                    if (!TextUtils.isEmpty(owner.speechParams.getSaveAudioPath())) {
                        owner.wavWriter = WavFileWriter.createWavFileWriter(new File(owner.speechParams.getSaveAudioPath()), owner.recorder);
                    }

                } else {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                }

                break;
            }

            case MSG_CANCEL: {
                // Cancel is accepted in NEWED as well, so it can also clear timers and queued
                // events left between sessions.
                if (owner.engineState == HybridSpeechEngine.EngineState.STATE_RUNNING
                        || owner.engineState == HybridSpeechEngine.EngineState.STATE_STOPPED
                        || owner.engineState == HybridSpeechEngine.EngineState.STATE_NEWED) {
                    if (owner.cloudEnabled && owner.cloudEngine != null) {
                        // Here the cloud engine is cancelled only when cloud is enabled, whereas
                        // the error paths cancel it whenever it exists.
                        owner.cloudEngine.cancelEngine();
                    }
                    if (owner.localEngine != null) {
                        owner.localEngine.cancelEngine();
                    }
                    if (owner.cloudWaitTimer != null) {
                        owner.cloudWaitTimer.cancel();
                    }
                    // Emptying the map makes run() discard any late callback from the cancelled
                    // recognitions, since their record ids are no longer found.
                    owner.queryTypes.clear();
                    if (owner.maxSpeechTimer != null) {
                        owner.maxSpeechTimer.cancel();
                    }
                    //录音机正在使用时需要注销，以免录音机持续回调
                    if (owner.recorder != null && owner.recorder.canRecord(owner)) {
                        Logger.debug("QuavaDorEngine", "detect recording , unRegister recorder!");
                        owner.recorder.stop(owner);
                        owner.cancelNoSpeechTimer();
                    }
                    // Drops queued event messages such as audio, VAD and results, but keeps
                    // control messages, so a start posted after the cancel still runs.
                    owner.clearPendingMessages();
                    owner.closeWavWriter();

                    // NEWED lets the app call start() directly for the next session.
                    owner.engineState = HybridSpeechEngine.EngineState.STATE_NEWED;
                } else {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                }

                break;
            }

            case MSG_ERROR: {

                // Every sender of MSG_ERROR attaches an AIError, so the cast holds.
                AIError errObj = (AIError) msg.obj;
                Logger.warn("QuavaDorEngine", errObj.toString());
                // In IDLE an error is only logged, and in NEWED it is logged as invalid; it ends a
                // session only while RUNNING or STOPPED.
                if (owner.engineState != HybridSpeechEngine.EngineState.STATE_IDLE) {
                    if (false | (owner.engineState == HybridSpeechEngine.EngineState.STATE_RUNNING)
                            | (owner.engineState == HybridSpeechEngine.EngineState.STATE_STOPPED)) {
                        // Network errors and error ids 500 and 400 count as cloud-side failures:
                        // the session goes on with the local engine, cloudFailed stops cloud
                        // feeding, and stop or VAD end no longer stop or wait for the cloud.
                        if (false || errObj.isNetWorkError() || (errObj.getErrId() == 500) || (errObj.getErrId() == 400)) {
                            owner.cloudFailed = true;
                            if (owner.cloudEngine != null) {
                                owner.cloudEngine.cancelEngine();
                            }
                            // A non-network cloud failure goes on to MSG_CLOUD_FAILED, which
                            // returns a good enough local result or ends with the error. A network
                            // error only marks the failure; a later local result is then merged at
                            // once, because MSG_LOCAL_RESULT stops waiting once cloudFailed is
                            // set.
                            if (!errObj.isNetWorkError()) {
                                owner.sendMessage(HybridSpeechEngine.EngineMessage.MSG_CLOUD_FAILED, msg.obj);
                            }

                            break;
                        }

                        // Any other error ends the session: the app is told first, then both
                        // engines are cancelled, record ids forgotten, timers and recorder
                        // stopped, queued events dropped and the wav file closed, leaving NEWED.
                        Message.obtain(owner.callbackHandler, HybridSpeechEngine.CallbackMessage.MSG_ERROR.getCode(), msg.obj).sendToTarget();

                        if (owner.cloudEngine != null) {
                            owner.cloudEngine.cancelEngine();
                        }
                        if (owner.localEngine != null) {
                            owner.localEngine.cancelEngine();
                        }
                        owner.queryTypes.clear();
                        if (owner.maxSpeechTimer != null) {
                            owner.maxSpeechTimer.cancel();
                        }
                        //录音机正在使用时需要注销，以免录音机持续回调
                        if (owner.recorder != null && owner.recorder.canRecord(owner)) {
                            Logger.debug("QuavaDorEngine", "detect recording , unRegister recorder!");
                            owner.recorder.stop(owner);
                            owner.cancelNoSpeechTimer();
                        }
                        if (owner.cloudWaitTimer != null) {
                            owner.cloudWaitTimer.cancel();
                        }
                        owner.clearPendingMessages();
                        owner.closeWavWriter();

                        owner.engineState = HybridSpeechEngine.EngineState.STATE_NEWED;
                    } else {
                        if (owner.engineState != null)
                            Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                    + " when MSG: " + eMsg.name());
                    }
                }
                break;
            }
            case MSG_STOP: {
                // Stop only acts while RUNNING; a second stop in STOPPED is logged and ignored.
                if (owner.engineState == HybridSpeechEngine.EngineState.STATE_RUNNING) {

                    // The max speech timer is cancelled first so it cannot raise an error while
                    // results are awaited.
                    if (owner.maxSpeechTimer != null) {
                        owner.maxSpeechTimer.cancel();
                    }
                    //录音机正在使用时需要注销，以免录音机持续回调
                    if (owner.recorder != null && owner.recorder.canRecord(owner)) {
                        Logger.debug("QuavaDorEngine", "detect recording , unRegister recorder!");
                        owner.recorder.stop(owner);
                        owner.cancelNoSpeechTimer();
                    }

                    // Once STOPPED, MSG_RECORD_RECEIVE_DATA skips audio messages still queued, so
                    // no audio reaches an engine after stopEngine.
                    owner.engineState = HybridSpeechEngine.EngineState.STATE_STOPPED;
                    if (owner.localEngine != null) {
                        owner.localEngine.stopEngine();
                    }
                    // The cloud is stopped and waited for only if it is in use and has not failed.
                    // The wait is bounded: after owner.cloudTimeout, 1000 by default,
                    // CloudResultTimeoutTask posts MSG_CLOUD_FAILED with id 70910.
                    if (owner.cloudEnabled && !owner.cloudFailed) {
                        if (owner.cloudEngine != null) {
                            owner.cloudEngine.stopEngine();
                        }

                        if (owner.cloudWaitTimer != null) {
                            owner.cloudWaitTimer.cancel();
                        }
                        // A new task each time, since a TimerTask that was scheduled or cancelled
                        // cannot be scheduled again; the old one is cancelled just above.
                        owner.cloudWaitTimer = owner.new CloudResultTimeoutTask();
                        try {
                            AITimer.getInstance().schedule(owner.cloudWaitTimer, owner.cloudTimeout);
                        } catch (IllegalStateException ise) {
                            ise.printStackTrace();
                        }
                    }
                    //外部送入音频时没有创建wav文件，不需要关闭
                    if (!owner.speechParams.isCustomFeed()) {
                        if (!TextUtils.isEmpty(owner.speechParams.getSaveAudioPath())) {
                            owner.closeWavWriter();
                        }
                    }
                } else {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                }

                break;
            }
            case MSG_RELEASE: {
                // Release is accepted in every state but IDLE; the max speech timer and the
                // recorder session are stopped first only when a session is RUNNING.
                if (owner.engineState != HybridSpeechEngine.EngineState.STATE_IDLE) {
                    if (owner.engineState == HybridSpeechEngine.EngineState.STATE_RUNNING) {
                        if (owner.maxSpeechTimer != null) {
                            owner.maxSpeechTimer.cancel();
                        }

                        //录音机正在使用时需要注销，以免录音机持续回调
                        if (owner.recorder != null && owner.recorder.canRecord(owner)) {
                            Logger.debug("QuavaDorEngine", "detect recording , unRegister recorder!");
                            owner.recorder.stop(owner);
                            owner.cancelNoSpeechTimer();
                        }
                    }

                    // The recorder is released and dropped, so a later start would create a new
                    // one.
                    if (owner.recorder != null) {
                        owner.recorder.release();
                        owner.recorder = null;
                    }
                    owner.cancelNoSpeechTimer();
                    if (owner.cloudEngine != null) {
                        owner.cloudEngine.deleteEngine();
                    }
                    // With audioBuffers null, onAudioData and feedAudioData stop storing chunks
                    // and the receive-data case reads nothing.
                    if (owner.audioBuffers != null) {
                        owner.audioBuffers = null;
                    }

                    if (owner.localEngine != null) {
                        owner.localEngine.deleteEngine();
                    }
                    if (owner.audioBuffers != null) {
                        owner.audioBuffers = null;
                    }

                    // IDLE makes start, stop, cancel and another release be refused from now on.
                    // releaseResources then drops context, configs, requests, listener, queryTypes
                    // and both engine references.
                    owner.engineState = HybridSpeechEngine.EngineState.STATE_IDLE;


                    //释放资源
                    owner.releaseResources();

                } else {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                }

                break;
            }

            case MSG_SET_NETWORK: {
                // The option string goes to the local engine only, as bytes in the platform
                // default charset; a null or empty string is ignored.
                if (owner.engineState != HybridSpeechEngine.EngineState.STATE_IDLE) {
                    String network = (String) msg.obj;
                    if (owner.localEngine != null && !TextUtils.isEmpty(network)) {
                        owner.localEngine.setOptions(network.getBytes());
                    }
                } else {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                }

                break;
            }

            case MSG_SET_CLOUD_ENABLE: {
                // Only flips the flag read by later checks and neither creates nor deletes the
                // cloud engine; msg.obj is the Boolean boxed by setCloudEnabled.
                if (owner.engineState != HybridSpeechEngine.EngineState.STATE_IDLE) {
                    owner.cloudEnabled = (boolean) msg.obj;
                    Logger.info("QuavaDorEngine", "cloud enable:" + owner.cloudEnabled);

                } else {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                }

                break;
            }


            // Unlike the other cases this one has no state check.
            case MSG_RECORDER_RELEASED: {
                //recorder已经释放完了
                owner.cancelNoSpeechTimer();
                break;
            }
            case MSG_RECORD_START: {
                // Accepted while RUNNING or STOPPED; for recorder-driven sessions this is where
                // recognition starts on both engines.
                if (owner.engineState != HybridSpeechEngine.EngineState.STATE_RUNNING && owner.engineState != HybridSpeechEngine.EngineState.STATE_STOPPED) {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                    break;
                }
                //清除上一次的识别结果
                owner.localResult = null;
                owner.localParser = null;
                owner.cloudResult = null;
                owner.cloudParser = null;
                // Here the cloud recognition starts before the local one; each gets its own record
                // id in queryTypes.
                if (owner.cloudEnabled) {

                    {

                        SpeechRequest params = owner.cloudSpeechParams;
                        AIEngine aiEngine = owner.cloudEngine;

                        if (params != null && aiEngine != null) {

                            boolean uActive = params.getMode().equals("native");

                            if (params.getDeviceId().equals("")) {
                                params.setDeviceId(Util.getDid(owner.context));
                            }

                            if (!uActive && params.isVadEnabled()) {
                                params.setNetworkQuality(Util.getNetworkQuality(owner.context));
                            }

                            String speechParam = params.toString();

                            Logger.debug("QuavaDorEngine", "SpeechRequest:\t" + speechParam);

                            synchronized (owner.queryTypes) {
                                String rid = aiEngine.startRecognition(speechParam, owner);
                                if (rid == null) {
                                    owner.sendMessage(HybridSpeechEngine.EngineMessage.MSG_ERROR, new AIError(70902, "无法启动引擎!"));
                                } else {
                                    owner.queryTypes.put(aiEngine.getEngineHandle(), rid);
                                }

                            }
                        }

                    }

                }
                {

                    SpeechRequest params = owner.speechParams;
                    AIEngine aiEngine = owner.localEngine;

                    if (params != null && aiEngine != null) {

                        boolean uActive = params.getMode().equals("native");

                        if (params.getDeviceId().equals("")) {
                            params.setDeviceId(Util.getDid(owner.context));
                        }

                        if (!uActive && params.isVadEnabled()) {
                            params.setNetworkQuality(Util.getNetworkQuality(owner.context));
                        }

                        String speechParam = params.toString();

                        Logger.debug("QuavaDorEngine", "SpeechRequest:\t" + speechParam);

                        synchronized (owner.queryTypes) {
                            String rid = aiEngine.startRecognition(speechParam, owner);
                            if (rid == null) {
                                owner.sendMessage(HybridSpeechEngine.EngineMessage.MSG_ERROR, new AIError(70902, "无法启动引擎!"));
                            } else {
                                owner.queryTypes.put(aiEngine.getEngineHandle(), rid);
                            }
                        }
                    }

                }


                // The no-speech timer is armed only for a positive timeout, which is passed to
                // AITimer as is, whereas the max speech time is multiplied by 1000. VAD start or
                // cancel disarms it; if it fires it posts error 70904 through MSG_ERROR.
                if (owner.speechParams.isNoSpeechTimeoutEnabled()) {
                    if (owner.noSpeechTimer != null) {
                        owner.noSpeechTimer.cancel();
                    }
                    owner.noSpeechTimer = owner.new NoSpeechTimeoutTask();
                    try {
                        if (owner.speechParams.getNoSpeechTimeout() > 0) {
                            AITimer.getInstance().schedule(owner.noSpeechTimer, owner.speechParams.getNoSpeechTimeout());
                        }
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                }

                // READY_FOR_SPEECH reaches the app 50 ms after recognition started, through the
                // callback handler.
                owner.callbackHandler.sendEmptyMessageDelayed(HybridSpeechEngine.CallbackMessage.MSG_READY_FOR_SPEECH.getCode(), 50);

                break;
            }

            case MSG_RECORD_RECEIVE_DATA: {
                // Each chunk in the 40-slot ring is matched by one message: writers fill
                // owner.writeIndex under writeLock and post, and this case reads the slot at
                // readIndex under readLock and advances it. readIndex thus trails writeIndex by
                // the number of messages not yet handled; for example after three chunks
                // writeIndex is 3, and the three messages read slots 0, 1 and 2.
                if (owner.engineState == HybridSpeechEngine.EngineState.STATE_RUNNING) {
                    synchronized (owner.readLock) {
                        if (owner.audioBuffers != null&& owner.audioBuffers[owner.readIndex]!=null) {
                            byte[] data = owner.audioBuffers[owner.readIndex];
                            int size = owner.audioBuffers[owner.readIndex].length;

                            // The cloud engine is fed only while cloud is enabled and has not
                            // failed in this session.
                            if (!owner.cloudFailed && owner.cloudEnabled) {
                                if (owner.cloudEngine != null) {
                                    owner.cloudEngine.feedAudio(data, size);
                                }
                            }

                            if (owner.localEngine != null) {
                                owner.localEngine.feedAudio(data, size);
                            }

                            // The listener is called here on the work thread, not through the
                            // callback handler, so the cancel check in CallbackHandler does not
                            // apply to these buffers.
                            if (owner.listener != null) {
                                owner.listener.onBufferReceived(data,size);
                            }
                            // Only the recorder path has a writer; fed audio is not saved.
                            if (owner.wavWriter != null) {
                                owner.wavWriter.writeWavData(data, size);
                            }

                            owner.readIndex++;
                            // Wraps at 40, the slot count allocated in initialize: after slot 39,
                            // reading resumes at 0.
                            if (owner.readIndex == 40) {
                                owner.readIndex = 0;
                            }

                        }
                    }


                } else {
                    // The dropped message's slot is passed over, so each later message reads its own.
                    if (owner.audioBuffers != null) {
                        owner.readIndex = (owner.readIndex + 1) % 40;
                    }
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                }

                break;
            }

            case MSG_VAD_START: {

                // Speech start is only handled while RUNNING; it replaces the no-speech limit with
                // the max speech limit.
                if (owner.engineState == HybridSpeechEngine.EngineState.STATE_RUNNING) {
                    //VAD启动，录音成功了，取消nospeechtimer
                    owner.cancelNoSpeechTimer();
                    if (owner.maxSpeechTimer != null) {
                        owner.maxSpeechTimer.cancel();
                    }
                    // The max speech time is counted from speech start and multiplied by 1000, so
                    // 10 gives 10000; zero or less arms no timer. When it fires it posts error
                    // 70905 through MSG_ERROR.
                    if (owner.speechParams.getMaxSpeechTime() > 0) {
                        owner.maxSpeechTimer = owner.new MaxSpeechTimeoutTask();
                        try {
                            AITimer.getInstance().schedule(owner.maxSpeechTimer, owner.speechParams.getMaxSpeechTime() * 1000);
                        } catch (IllegalStateException ise) {
                            ise.printStackTrace();
                        }

                    }

                    // BEGINNING_OF_SPEECH is posted after the timers are set up.
                    Message.obtain(owner.callbackHandler, HybridSpeechEngine.CallbackMessage.MSG_BEGINNING_OF_SPEECH.getCode(), null).sendToTarget();

                } else {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                }

                break;
            }

            case MSG_VOLUME_CHANGED: {

                // Volume changes reach the app only while RUNNING; msg.obj is the boxed float from
                // onVolumeChanged.
                if (owner.engineState == HybridSpeechEngine.EngineState.STATE_RUNNING) {
                    Message.obtain(owner.callbackHandler, HybridSpeechEngine.CallbackMessage.MSG_RMS_CHANGED.getCode(), msg.obj).sendToTarget();

                } else {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                }

                break;
            }

            case MSG_VAD_END: {
                // VAD end moves RUNNING to STOPPED as MSG_STOP does, and also tells the app
                // END_OF_SPEECH.
                if (owner.engineState == HybridSpeechEngine.EngineState.STATE_RUNNING) {

                    // The recorder is stopped only if the request asks for it; otherwise it keeps
                    // delivering chunks, which the receive-data case skips in STOPPED.
                    if (owner.speechParams.isStopRecorderOnVadEnd()) {
                        if (owner.maxSpeechTimer != null) {
                            owner.maxSpeechTimer.cancel();
                        }

                        //录音机正在使用时需要注销，以免录音机持续回调
                        if (owner.recorder != null && owner.recorder.canRecord(owner)) {
                            Logger.debug("QuavaDorEngine", "detect recording , unRegister recorder!");
                            owner.recorder.stop(owner);
                            owner.cancelNoSpeechTimer();
                        }
                    }


                    owner.engineState = HybridSpeechEngine.EngineState.STATE_STOPPED;
                    if (owner.localEngine != null) {
                        owner.localEngine.stopEngine();
                    }
                    // Same cloud stop and bounded wait as in MSG_STOP.
                    if (owner.cloudEnabled && !owner.cloudFailed) {
                        if (owner.cloudEngine != null) {
                            owner.cloudEngine.stopEngine();
                        }

                        if (owner.cloudWaitTimer != null) {
                            owner.cloudWaitTimer.cancel();
                        }
                        owner.cloudWaitTimer = owner.new CloudResultTimeoutTask();
                        try {
                            AITimer.getInstance().schedule(owner.cloudWaitTimer, owner.cloudTimeout);
                        } catch (IllegalStateException ise) {
                            ise.printStackTrace();
                        }
                    }
                    //外部送入音频时没有创建wav文件，不需要关闭
                    if (!owner.speechParams.isCustomFeed()) {
                        if (!TextUtils.isEmpty(owner.speechParams.getSaveAudioPath())) {
                            owner.closeWavWriter();
                        }
                    }
                    Message.obtain(owner.callbackHandler, HybridSpeechEngine.CallbackMessage.MSG_END_OF_SPEECH.getCode(), null).sendToTarget();

                } else {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                }

                break;
            }

            case MSG_LOCAL_RESULT: {
                // Local results are taken while RUNNING or STOPPED; each one replaces the stored
                // local result.
                if (owner.engineState != HybridSpeechEngine.EngineState.STATE_RUNNING && owner.engineState != HybridSpeechEngine.EngineState.STATE_STOPPED) {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                    break;
                }
                AIResult recObj = (AIResult) msg.obj;
                owner.localResult = recObj;
                // The parser backs getLocalConfidence, getLocalThreshold and getLocalDomain, used
                // below and in the merge.
                owner.localParser = new JSONResultParser(owner.localResult.getResultObject().toString());
                Logger.debug("QuavaDorEngine", "MSG_LOCAL_RESULT" + owner.cloudEnabled + " " + owner.cloudFailed + " " + (owner.cloudResult == null));

                // Waits for the cloud while it is in use and has not answered, unless local
                // preference lets the local result out early. That needs localPrefer, a confidence
                // at or above the result's threshold and a domain in localDomains. For example
                // confidence 0.7 against the default 0.6 with an allowed domain cancels the cloud
                // wait and the cloud engine, and the merge then returns the local result because
                // no cloud result is stored.
                if (owner.cloudEnabled && !owner.cloudFailed && owner.cloudResult == null) {
                    if (owner.localPrefer && owner.getLocalConfidence() >= owner.getLocalThreshold() && owner.isLocalDomainAllowed()) {
                        if (owner.cloudWaitTimer != null) {
                            //prefer过了，不再等待远程结果
                            owner.cloudWaitTimer.cancel();
                        }
                        if (owner.cloudEngine != null) {
                            owner.cloudEngine.cancelEngine();
                        }
                        owner.sendMessage(HybridSpeechEngine.EngineMessage.MSG_MERGE_RESULT, null);
                        Logger.info("QuavaDorEngine", "local prefer out.");
                    } else {
                        Logger.debug("QuavaDorEngine", "waiting for cloud result.");
                    }
                } else {
                    // Cloud off, failed or already answered: merge at once.
                    owner.sendMessage(HybridSpeechEngine.EngineMessage.MSG_MERGE_RESULT, null);
                }

                break;
            }
            case MSG_CLOUD_RESULT: {
                if (owner.engineState != HybridSpeechEngine.EngineState.STATE_RUNNING && owner.engineState != HybridSpeechEngine.EngineState.STATE_STOPPED) {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                    break;
                }
                AIResult recObj = (AIResult) msg.obj;

                // Partial cloud results go straight to the app; only the last one is stored and
                // counted in the merge.
                if (recObj.isLast()) {
                    //取消云端result timeout 等待
                    if (owner.cloudWaitTimer != null) {
                        owner.cloudWaitTimer.cancel();
                    }
                    owner.cloudResult = recObj;
                    owner.cloudParser = new JSONResultParser(owner.cloudResult.getResultObject().toString());
                    // Both results present: merge now.
                    if (owner.localResult != null) {
                        owner.sendMessage(HybridSpeechEngine.EngineMessage.MSG_MERGE_RESULT, null);
                    } else {
                        // With cloudPrefer, isDiff is true when the cloud domain is not in
                        // cloudDomains; an empty list makes every domain count, so a cloud result
                        // arriving before the local one goes out at once. With cloudDomains
                        // {"music"} and cloud domain "music", isDiff stays false and the local
                        // result is awaited.
                        boolean isDiff = false;
                        if (owner.cloudPrefer) {
                            isDiff = true;
                            for (String domain : owner.cloudDomains) {
                                if (TextUtils.equals(owner.getCloudDomain(), domain)) {
                                    isDiff = false;
                                }
                            }
                        }
                        if (owner.cloudPrefer && isDiff) {
                            // The local engine is cancelled, and the merge, finding no local
                            // result, returns the cloud one.
                            if (owner.localEngine != null) {
                                owner.localEngine.cancelEngine();
                            }
                            owner.sendMessage(HybridSpeechEngine.EngineMessage.MSG_MERGE_RESULT, null);
                            Logger.info("QuavaDorEngine", "cloud prefer out.");
                        } else {
                            Logger.debug("QuavaDorEngine", "waiting for local result.");
                        }
                    }
                } else {
                    //cloud中间结果，每次拿到结果，就送到client端
                    Message.obtain(owner.callbackHandler, HybridSpeechEngine.CallbackMessage.MSG_RESULTS.getCode(), recObj).sendToTarget();
                }

                break;
            }

            case MSG_MERGE_RESULT: {
                if (owner.engineState != HybridSpeechEngine.EngineState.STATE_RUNNING && owner.engineState != HybridSpeechEngine.EngineState.STATE_STOPPED) {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                    break;
                }
                AIResult finalObj = null;
                // A merge rule set by the app replaces the whole built-in choice and may receive
                // null for either result.
                if (owner.mergeRule != null) {
                    finalObj = owner.mergeRule.mergeResult(owner.localResult, owner.cloudResult);
                } else {
                    // Both present: local wins outright with confidence at or above its threshold
                    // and an allowed domain. Otherwise, when domainMap maps the cloud domain to
                    // the local domain, an allowed local domain needs only cloudThreshold, 0.4 by
                    // default, so local confidence 0.5 under a threshold of 0.6 still wins. Any
                    // other case returns the cloud result.
                    if (owner.cloudResult != null && owner.localResult != null) {
                        if (owner.getLocalConfidence() >= owner.getLocalThreshold() && owner.isLocalDomainAllowed()) {
                            finalObj = owner.localResult;
                        } else {
                            String cloudDomain = owner.getCloudDomain();
                            String localDomain = owner.getLocalDomain();

                            if (TextUtils.equals(owner.domainMap.get(cloudDomain),
                                    localDomain)) {
                                //云端domain对应的本地domain
                                if (owner.isLocalDomainAllowed() && owner.getLocalConfidence() >= owner.cloudThreshold) {
                                    Logger.info("QuavaDorEngine", "cloud.domain=local.domain,local is strong & conf >= lth, return local.");
                                    finalObj = owner.localResult;
                                } else {
                                    Logger.info("QuavaDorEngine", "cloud.domain=local.domain,local is weak, return cloud.");
                                    finalObj = owner.cloudResult;
                                }
                            } else {
                                Logger.info("QuavaDorEngine", "cloud.domain!=local.domain, return cloud.");
                                finalObj = owner.cloudResult;
                            }
                        }
                    } else {
                        // Only one present: a cloud result is taken as is, while a lone local
                        // result must reach its threshold but needs no allowed domain; if neither
                        // qualifies finalObj stays null.
                        Logger.debug("QuavaDorEngine", "mCloudResult or mLocalResult is null");
                        if (owner.cloudResult != null) {
                            finalObj = owner.cloudResult;
                        } else {
                            if (owner.localResult != null && owner.getLocalConfidence() >= owner.getLocalThreshold()) {
                                finalObj = owner.localResult;
                            }
                        }
                    }
                }
                // Both stored results are cleared before acting on finalObj, so the next session
                // starts empty whatever the outcome.
                owner.localResult = null;
                owner.localParser = null;

                owner.cloudResult = null;
                owner.cloudParser = null;

                // A final merged result ends the session: timers and recorder stop, queued events
                // are dropped, the app gets the result and the state returns to NEWED.
                if (finalObj != null && finalObj.isLast()) {
                    if (owner.maxSpeechTimer != null) {
                        owner.maxSpeechTimer.cancel();
                    }
                    // A cloud wait that a network error left running ends with the session.
                    if (owner.cloudWaitTimer != null) {
                        owner.cloudWaitTimer.cancel();
                    }
                    //录音机正在使用时需要注销，以免录音机持续回调
                    if (owner.recorder != null && owner.recorder.canRecord(owner)) {
                        Logger.debug("QuavaDorEngine", "detect recording , unRegister recorder!");
                        owner.recorder.stop(owner);
                        owner.cancelNoSpeechTimer();
                    }
                    owner.clearPendingMessages();
                    // Handed on after the cleanup, which would remove what the app feeds from it.
                    Message.obtain(owner.callbackHandler, HybridSpeechEngine.CallbackMessage.MSG_RESULTS.getCode(), finalObj).sendToTarget();

                    owner.engineState = HybridSpeechEngine.EngineState.STATE_NEWED;
                } else {
                    // No usable result: the session ends as on an error, and the app receives
                    // error 70910, the same id the cloud timeout uses.
                    if (finalObj == null) {
                        if (owner.cloudWaitTimer != null) {
                            owner.cloudWaitTimer.cancel();
                        }
                        Logger.debug("QuavaDorEngine", "return error");

                        if (owner.cloudEngine != null) {
                            owner.cloudEngine.cancelEngine();
                        }
                        if (owner.localEngine != null) {
                            owner.localEngine.cancelEngine();
                        }
                        owner.queryTypes.clear();
                        if (owner.maxSpeechTimer != null) {
                            owner.maxSpeechTimer.cancel();
                        }
                        //录音机正在使用时需要注销，以免录音机持续回调
                        if (owner.recorder != null && owner.recorder.canRecord(owner)) {
                            Logger.debug("QuavaDorEngine", "detect recording , unRegister recorder!");
                            owner.recorder.stop(owner);
                            owner.cancelNoSpeechTimer();
                        }
                        owner.clearPendingMessages();

                        owner.engineState = HybridSpeechEngine.EngineState.STATE_NEWED;

                        Message.obtain(owner.callbackHandler, HybridSpeechEngine.CallbackMessage.MSG_ERROR.getCode(), new AIError(70910, "等待云端结果超时")).sendToTarget();
                    }
                }
                break;
            }

            case MSG_CLOUD_FAILED: {
                // Accepted in NEWED as well as RUNNING and STOPPED.
                if (owner.engineState != HybridSpeechEngine.EngineState.STATE_NEWED && owner.engineState != HybridSpeechEngine.EngineState.STATE_RUNNING && owner.engineState != HybridSpeechEngine.EngineState.STATE_STOPPED) {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                    break;
                }
                AIError recObj = (AIError) msg.obj;
                // Id 70910 comes from CloudResultTimeoutTask while the cloud is still running, so
                // it is cancelled here; other ids come from MSG_ERROR, which has already cancelled
                // the cloud engine, so only the wait timer is stopped.
                if (recObj.getErrId() == 70910) {
                    Logger.debug("QuavaDorEngine", "before cancel");

                    if (owner.cloudEngine != null) {
                        owner.cloudEngine.cancelEngine();
                    }
                    Logger.debug("QuavaDorEngine", "after cancel");
                } else {
                    if (owner.cloudWaitTimer != null) {
                        owner.cloudWaitTimer.cancel();
                    }
                }
                owner.cloudFailed = true;

                // A stored local result at or above its threshold is merged, and with no cloud
                // result stored the merge returns it alone. A local result that has not arrived
                // yet is not waited for: the session ends with this error.
                if (owner.localResult != null && owner.getLocalConfidence() >= owner.getLocalThreshold()) {
                    Logger.debug("QuavaDorEngine", "return local result");
                    owner.sendMessage(HybridSpeechEngine.EngineMessage.MSG_MERGE_RESULT, null);
                } else {
                    Logger.debug("QuavaDorEngine", "return error");

                    if (owner.cloudEngine != null) {
                        owner.cloudEngine.cancelEngine();
                    }
                    if (owner.localEngine != null) {
                        owner.localEngine.cancelEngine();
                    }
                    owner.queryTypes.clear();
                    if (owner.maxSpeechTimer != null) {
                        owner.maxSpeechTimer.cancel();
                    }
                    //录音机正在使用时需要注销，以免录音机持续回调
                    if (owner.recorder != null && owner.recorder.canRecord(owner)) {
                        Logger.debug("QuavaDorEngine", "detect recording , unRegister recorder!");
                        owner.recorder.stop(owner);
                        owner.cancelNoSpeechTimer();
                    }
                    owner.clearPendingMessages();

                    owner.engineState = HybridSpeechEngine.EngineState.STATE_NEWED;

                    // The app receives the error that was passed in, not a new one.
                    Message.obtain(owner.callbackHandler, HybridSpeechEngine.CallbackMessage.MSG_ERROR.getCode(), recObj).sendToTarget();

                }
                break;
            }

            case MSG_UCA_ANGLE:
                // Angle results skip the merge and go to the app as results, and only while
                // RUNNING.
                if (owner.engineState != HybridSpeechEngine.EngineState.STATE_RUNNING) {
                    if (owner.engineState != null)
                        Logger.debug("QuavaDorEngine", "Invalid State：" + owner.engineState.name()
                                + " when MSG: " + eMsg.name());
                    break;
                }
                AIResult angleObj = (AIResult) msg.obj;
                Message.obtain(owner.callbackHandler, HybridSpeechEngine.CallbackMessage.MSG_RESULTS.getCode(), angleObj).sendToTarget();
                break;
            default:
                break;
        }


        if (eMsg != HybridSpeechEngine.EngineMessage.MSG_RECORD_RECEIVE_DATA
                && eMsg != HybridSpeechEngine.EngineMessage.MSG_VOLUME_CHANGED) {
            if (owner.engineState != null)
                Logger.debug("QuavaDorEngine", "Next:\t" + owner.engineState.name());
        }
    }
}
