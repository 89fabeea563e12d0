package com.quavador.speech;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.audio.PcmRecorder;
import com.quavador.common.Logger;
import com.quavador.common.PcmFileWriter;
import com.quavador.common.Util;
import com.quavador.speech.SignalProcessingEngine.CallbackEvent;
import com.quavador.speech.SignalProcessingEngine.EngineMessage;
import com.quavador.speech.SignalProcessingEngine.EngineState;

import java.io.File;
import java.util.Map;

/**
 * State machine on the work looper. MSG_NEW moves IDLE to NEWED, MSG_START moves NEWED to RUNNING,
 * STOP and ERROR return to NEWED, and RELEASE returns any non-IDLE state to IDLE. A message
 * arriving in a state it does not accept is logged and dropped.
 */
final class EngineHandler extends Handler {

    private SignalProcessingEngine outer;

    EngineHandler(SignalProcessingEngine outer, Looper looper) {
        super(looper);
        this.outer = outer;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);

        EngineMessage msgCode = null;
        // Per-buffer data and volume messages are not logged. Every other message logs its name
        // and the state before handling.
        if ((msgCode = EngineMessage.fromCode(msg.what)) != EngineMessage.MSG_RECORDER_RECEIVE_DATA &&
                msgCode != EngineMessage.MSG_VOLUME_CHANGED) {
            Logger.debug("SignalProcessingEngine", ">>>>>>Event: " + msgCode.name());
            Logger.debug("SignalProcessingEngine", "[Current]:" + outer.state.name());
        }

        switch (msgCode) {
            case MSG_NEW:
                if (outer.state != EngineState.STATE_IDLE) {
                    Logger.warn("SignalProcessingEngine",
                            "Invalid State：" + outer.state.name() + " when MSG: " + msgCode.name());
                    break;
                }

                // Stored on outer before init so the native callbacks and later messages use this
                // instance.
                AIEngine engine = new AIEngine();
                outer.engine = engine;
                int ret = initSignalModule(outer, outer.config, engine);
                if (ret == 0) {
                    // Dumps open only after a successful init with a non-empty dump path. Both
                    // files share one millisecond stamp, e.g. in_<ms>.pcm and out_<ms>.pcm. They
                    // are reopened only here, so after STOP or ERROR closes them, dumping stops
                    // until release and a new init.
                    if (!TextUtils.isEmpty(outer.config.getDumpPath())) {
                        long nowTs = System.currentTimeMillis();
                        outer.inputWriter = new PcmFileWriter();
                        outer.inputWriter.open(outer.config.getDumpPath() + "/in_" + nowTs + ".pcm");

                        outer.outputWriter = new PcmFileWriter();
                        outer.outputWriter.open(outer.config.getDumpPath() + "/out_" + nowTs + ".pcm");
                    }

                    outer.state = EngineState.STATE_NEWED;
                }
                // Always dispatched, with 0 on success and -1 on failure. On failure the state
                // stays IDLE, so another MSG_NEW can retry.
                outer.dispatchCallback(CallbackEvent.MSG_INIT, ret);
                break;
            case MSG_START:
                StartParams startParams = (StartParams) msg.obj;
                if (outer.state != EngineState.STATE_NEWED) {
                    Logger.warn("SignalProcessingEngine",
                            "Invalid State：" + outer.state.name() + " when MSG: " + msgCode.name());
                    break;
                }
                outer.startParams = startParams;
                // Set to RUNNING before the start attempt. A failed startSignal posts MSG_ERROR,
                // which resets the state to NEWED.
                outer.state = EngineState.STATE_RUNNING;

                // Custom feed starts the signal module now. Default mode starts the recorder, and
                // the module starts only when MSG_RECORDER_START arrives.
                if (outer.startParams.isUseCustomFeed()) {
                    //自定义喂数据，直接启动引擎
                    Logger.debug("SignalProcessingEngine", "UseCustomFeed");
                    Logger.debug("SignalProcessingEngine", "param : " + outer.startParams.toString());
                    if (outer.engine.startSignal(outer.startParams.toString()) < 0) {
                        Logger.error("SignalProcessingEngine", "start signal module failed");
                        outer.postEngineMessage(EngineMessage.MSG_ERROR,
                                new AIError(70902, "无法启动引擎!"));
                    }
                } else {
                    //默认模式
                    if (outer.recorder == null) {
                        // Created once at 16000 Hz and reused across STOP/START. ERROR and RELEASE
                        // clear the reference.
                        outer.recorder = PcmRecorder.create(AISampleRate.toAISampleRate(16000));
                    }
                    if (outer.recorder != null)
                        outer.recorder.start(outer);
                }
                break;

            case MSG_SET_SPI_CHANNEL_GAIN:
                if (outer.state != EngineState.STATE_RUNNING) {
                    Logger.warn("SignalProcessingEngine",
                            "Invalid State：" + outer.state.name() + " when MSG: " + msgCode.name());
                    break;
                }
                byte[] spiChannelGainArray = (byte[]) msg.obj;
                outer.setRecorderGain(spiChannelGainArray);
                break;

            case MSG_ERROR:
                // In IDLE, such as a provisioning error posted during MSG_NEW, no cleanup runs but
                // the error is still dispatched. In NEWED the error is logged and never reaches
                // the callback.
                if (outer.state != EngineState.STATE_IDLE) {
                    if (outer.state != EngineState.STATE_RUNNING &&
                            outer.state != EngineState.STATE_STOPPED) {
                        Logger.warn("SignalProcessingEngine",
                                "Invalid State：" + outer.state.name() + " when MSG: " + msgCode.name());
                        break;
                    }

                    if (outer.engine != null) {
                        outer.engine.stopSignal();
                    }

                    if (outer.recorder != null && outer.recorder.isRecording(outer)) {
                        Logger.debug("SignalProcessingEngine", "detect recording , stop recorder!");
                        outer.recorder.stop(outer);
                    }

                    if (outer.inputWriter != null) {
                        outer.inputWriter.close();
                        outer.inputWriter = null;
                    }

                    if (outer.outputWriter != null) {
                        outer.outputWriter.close();
                        outer.outputWriter = null;
                    }

                    outer.recorder = null;

                    // Purges queued mode -1 messages (data, results, recorder events) left from
                    // the failed session. Mode 1 control messages stay queued.
                    for (EngineMessage e : EngineMessage.values()) {
                        if (e.getMode() == -1 && outer.workHandler.hasMessages(e.getCode())) {
                            outer.workHandler.removeMessages(e.getCode());
                            Logger.debug("SignalProcessingEngine", "clear message: " + e.name());
                        }
                    }

                    // Back to NEWED so a new MSG_START is accepted.
                    outer.state = EngineState.STATE_NEWED;
                }
                outer.dispatchCallback(CallbackEvent.MSG_ERROR, msg.obj);
                break;

            case MSG_STOP:
                if (outer.state != EngineState.STATE_RUNNING) {
                    Logger.warn("SignalProcessingEngine",
                            "Invalid State：" + outer.state.name() + " when MSG: " + msgCode.name());
                    break;
                }
                // Stops the recorder before closing the dumps. The recorder instance is kept for
                // the next MSG_START.
                if (outer.recorder != null && outer.recorder.isRecording(outer)) {
                    Logger.debug("SignalProcessingEngine", "detect recording , stop recorder!");
                    outer.recorder.stop(outer);
                }

                if (outer.inputWriter != null) {
                    outer.inputWriter.close();
                    outer.inputWriter = null;
                }

                if (outer.outputWriter != null) {
                    outer.outputWriter.close();
                    outer.outputWriter = null;
                }

                outer.state = EngineState.STATE_NEWED;

                if (outer.engine != null) {
                    outer.engine.stopSignal();
                }
                break;
            case MSG_RELEASE:
                if (outer.state == EngineState.STATE_IDLE) {
                    Logger.warn("SignalProcessingEngine",
                            "Invalid State：" + outer.state.name() + " when MSG: " + msgCode.name());
                    break;
                }

                // The recorder is stopped only when RUNNING, but released in any non-IDLE state.
                // IDLE afterwards lets a later MSG_NEW run again.
                if (outer.state == EngineState.STATE_RUNNING) {
                    if (outer.recorder != null && outer.recorder.isRecording(outer)) {
                        Logger.debug("SignalProcessingEngine", "detect recording , stop recorder!");
                        outer.recorder.stop(outer);
                    }
                }

                if (outer.inputWriter != null) {
                    outer.inputWriter.close();
                    outer.inputWriter = null;
                }
                if (outer.outputWriter != null) {
                    outer.outputWriter.close();
                    outer.outputWriter = null;
                }
                if (outer.recorder != null) {
                    outer.recorder.release();
                    outer.recorder = null;
                }
                if (outer.engine != null) {
                    outer.engine.destroySignal();
                }

                outer.state = EngineState.STATE_IDLE;
                break;

            case MSG_RECORDER_START:
                if (outer.state != EngineState.STATE_RUNNING && outer.state != EngineState.STATE_STOPPED) {
                    Logger.warn("SignalProcessingEngine",
                            "Invalid State：" + outer.state.name() + " when MSG: " + msgCode.name());
                    break;
                }

                Logger.debug("SignalProcessingEngine", "param : " + outer.startParams.toString());
                // Default mode starts the signal module here, with the same params string as the
                // custom-feed path.
                if (outer.engine.startSignal(outer.startParams.toString()) < 0) {
                    Logger.error("SignalProcessingEngine", "start signal module failed");
                    outer.postEngineMessage(EngineMessage.MSG_ERROR,
                            new AIError(70902, "无法启动引擎!"));
                    break;
                }
                break;

            case MSG_RECORDER_RECEIVE_DATA:
                // obj is {timestamp, pcm}; only the PCM at index 1 is used.
                byte[] data = (byte[]) ((Object[]) msg.obj)[1];
                if (outer.state != EngineState.STATE_RUNNING) {
                    Logger.warn("SignalProcessingEngine",
                            "Invalid State：" + outer.state.name() + " when MSG: " + msgCode.name());
                    break;
                }
                // Dumped, fed to the native module, then forwarded as MSG_BUFFER_RECEIVED.
                // Processed audio and wakeups return through the native callbacks.
                outer.writeInput(data);

                if (outer.engine != null) {
                    outer.engine.feedSignal(data);
                }

                outer.dispatchCallback(CallbackEvent.MSG_BUFFER_RECEIVED, data);
                break;

            case MSG_WAKEUP_RESULT:

                if (outer.state != EngineState.STATE_RUNNING && outer.state != EngineState.STATE_STOPPED) {
                    Logger.warn("SignalProcessingEngine",
                            "Invalid State：" + outer.state.name() + " when MSG: " + msgCode.name());
                    break;
                }

                AIResult aiResult = (AIResult) msg.obj;
                outer.dispatchCallback(CallbackEvent.MSG_RESULTS, aiResult);
                break;
        }

        if (msgCode != EngineMessage.MSG_RECORDER_RECEIVE_DATA &&
                msgCode != EngineMessage.MSG_VOLUME_CHANGED && outer.state != null) {
            Logger.debug("SignalProcessingEngine", "[Next]:\t" + outer.state.name());
        }

    }

    /**
     * Returns 0 only when createSignal gives a non-zero handle and both callbacks register;
     * otherwise -1, including when config is null. Each extra resource is copied under its alias
     * when one is mapped.
     */
    private static int initSignalModule(SignalProcessingEngine outer, EngineConfig config, AIEngine engine) {
        int ret = -1;
        if (config != null) {
            // 拷贝资源
            String[] resources = config.getResources();
            Map<String, String> alias = config.getResourceAliases();
            if (resources != null && resources.length > 0) {
                for (String resource : resources) {
                    String aliasResource = null;
                    if (alias != null) {
                        aliasResource = alias.get(resource);
                    }
                    Util.copyResource(outer.context, resource, aliasResource);
                }
            }

            // 拷贝资源并设置资源路径
            Util.copyResource(outer.context, config.getResourceName());
            config.setResourcePath(Util.getResourceDir(outer.context) + File.separator + config.getResourceName());
            outer.checkProvisionFile(config);

            // create
            String configString = null;
            if (config == null) {
                configString = null;
            } else {
                configString = config.toString();
            }
            Logger.debug("SignalProcessingEngine", "config" + configString);
            long engineHandle = engine.createSignal(configString, outer.context);
            Logger.debug("SignalProcessingEngine", "SignalModule create return " + engineHandle + ".");
            if (engineHandle == 0) {
                ret = -1;
            } else {
                ret = 0;
            }

            // Registration runs even when the handle is 0; the result then stays -1.
            if (engine.setWakeupCallback((AIEngine.circle_wakeupcb) outer) < 0) {
                Logger.error("SignalProcessingEngine", "setWakeupcb failed");
                return -1;
            }

            if (engine.setBeamformingCallback((AIEngine.circle_beamformingcb) outer) < 0) {
                Logger.error("SignalProcessingEngine", "setBeamformingcb failed");
                return -1;
            }
        }
        return ret;
    }

}
