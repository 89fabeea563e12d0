/*
 * Wraps a native microphone-array engine as a process-wide singleton whose lifecycle runs as a
 * state machine on its own HandlerThread. Public calls (init, start3, stop, release,
 * setSpiChannelGain) and native callbacks (DOA angles, and wakeup JSON routed through a
 * ResultDispatcher) post EngineEvent messages to signalHandler. That handler, holding stateLock,
 * moves the state IDLE→NEWED→RUNNING and back, and drives the native engine, the recorder and the
 * PCM dump files. Audio comes from the recorder via onAudioData or from the caller via feedData,
 * is dumped and fed to the native engine, and returns processed in run_circle_beamforming_cb. From
 * there it fans out to the registered AudioDataListeners, the output dump and a
 * BeamformingListener. SpeechListener callbacks are posted as ListenerEvent messages to
 * listenerHandler; init must precede start3, and release drops the singleton.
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
import com.quavador.AISampleRate;
import com.quavador.EngineOptions;
import com.quavador.ResultDispatcher;
import com.quavador.circle_beamformingcb;
import com.quavador.audio.AudioDataListener;
import com.quavador.audio.RecorderSource;
import com.quavador.audio.SignalRecorder;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.PcmFileWriter;
import com.quavador.common.Util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 麦克风阵列算法引擎
 */
public final class SignalProcessingEngine
        extends circle_beamformingcb
        implements AIEngine.circle_doacb, AIEngine.circle_wakeupcb, AudioDataListener, ResultDispatcher.ResultListener {

    /**
     * Created fresh in each accepted MSG_NEW. It is driven from the signal thread, but feedEngine
     * also touches it from the recorder thread or the caller's thread while the state is RUNNING.
     */
    AIEngine engine;
    // 用户配置参数
    EngineOptions config;
    // 引擎结果分发器
    private ResultDispatcher resultDispatcher;
    // 逻辑线程
    private Looper signalLooper;
    /**
     * Non-null once init has run on this instance; start3, stop, release and setSpiChannelGain use
     * it as their "was init called" guard.
     */
    Handler signalHandler;
    // 消息回调线程
    private Handler listenerHandler;
    // 用户监听器
    SpeechListener listener;
    /**
     * Copy-on-write, so run_circle_beamforming_cb can iterate on the native callback thread while
     * addListener or removeListener change the list from other threads.
     */
    private CopyOnWriteArrayList<AudioDataListener> listeners = new CopyOnWriteArrayList<AudioDataListener>();
    // 音频输入/输出流记录器
    PcmFileWriter inputDumper;
    /**
     * Both dumpers stay null unless setupDumpers found a work directory, so every write site
     * checks for null first.
     */
    PcmFileWriter outputDumper;
    // START参数
    SignalStartParams startParams;
    // 录音机
    RecorderSource recorder;
    // Context
    Context context;
    // 引擎状态锁，用于同步
    Object stateLock = new Object();
    // 当前引擎状态
    EngineState state = EngineState.STATE_IDLE;

    /**
     * 引擎事件枚举
     * 
     * @see {@link #SignalProcessingEngine}
     * @see {@link #signalLooper}
     */
    public enum EngineEvent {
        /**
         * The second argument is the clearable flag. clearPendingMessages removes queued messages
         * only for -1, so the commands flagged 1 (NEW, START, CANCEL, STOP, RELEASE,
         * SET_SPI_CHANNEL_GAIN) survive an error reset.
         */
        MSG_NEW(0x01, 1),
        MSG_START(0x02, 1),
        MSG_CANCEL(0x03, 1),
        MSG_STOP(0x04, 1),
        MSG_RELEASE(0x05, 1),

        /**
         * Events flagged -1 belong to a running session, such as results, DOA angles and recorder
         * start; they are dropped when MSG_ERROR tears a session down.
         */
        MSG_RECORDER_STOPPED(0x06, -1),
        MSG_RECORDER_RELEASED(0x07, -1),

        MSG_VAD_START(0x09, -1),
        MSG_VAD_END(0x0A, -1),

        MSG_VOLUME_CHANGED(0x0B, -1),

        MSG_ERROR(0x0C, -1),

        MSG_AIENGINE_RESULT(0x0D, -1),

        MSG_RECORDER_START(0x0E, -1),
        MSG_RECORDER_RECEIVE_DATA(0x0F, -1),

        MSG_WAKEUP_RESULT(0x10, -1),

        MSG_WAKEUP_VAD_START(0x11, -1),
        MSG_WAKEUP_VAD_END(0x12, -1),

        MSG_SET_NETWORK(0x13, -1),
        MSG_WAKEUP_DOA_RESULT(0x14, -1),
        MSG_SET_SPI_CHANNEL_GAIN(0x15, 1),

        MSG_DOA_UPDATE(0x16, -1);
        ;

        private int code;
        private int clearable;

        /**
         * The code becomes Message.what in sendMessage and clearPendingMessages, so codes must
         * stay unique for fromCode to find the right constant.
         */
        EngineEvent(int code, int clearable) {
            this.code = code;
            this.clearable = clearable;
        }

        public int getCode() {
            return code;
        }

        public int getClearable() {
            return clearable;
        }

        /**
         * Linear scan over the 21 constants. Code 0x08 is not assigned, so fromCode(8) returns
         * null, and switching on a null type in handleMessage would throw NullPointerException.
         */
        public static EngineEvent fromCode(int code) {
            for (EngineEvent me : EngineEvent.values()) {
                if (code == me.code)
                    return me;
            }
            return null;
        }
    }

    /**
     * 监听器事件枚举
     * 
     * @see {@link #SpeechListener}
     * @see {@link #listenerHandler}
     */
    public enum ListenerEvent {
        // 引擎初始化完成
        MSG_INIT(0x01),
        // 语音起点
        MSG_BEGINNING_OF_SPEECH(0x02),
        // 语音结束点
        MSG_END_OF_SPEECH(0x03),
        // 音频数据回调
        MSG_BUFFER_RECEIVED(0x04),
        // 录音机释放
        MSG_RECORED_RELEASED(0x05),
        // 引擎出错
        MSG_ERROR(0x06),
        // 录音开始，可以说话
        MSG_READY_FOR_SPEECH(0x07),
        // 引擎结果返回
        MSG_RESULTS(0x08),
        // 能量值变化
        MSG_RMS_CHANGED(0x09),
        // 音频记录停止
        MSG_RECORED_STOPPED(0x0A),
        // 波束形成音频数据回调
        MSG_BEAMFORMING_DATA_RECEIVED(0x0B),
        // 唤醒DOA结果返回
        MSG_DOA_RESULT(0x0C);

        private int code;

        ListenerEvent(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Same lookup for the 12 listener events; an unknown code returns null, which the listener
         * handler's switch would not survive.
         */
        public static ListenerEvent fromCode(int code) {
            for (ListenerEvent me : ListenerEvent.values()) {
                if (code == me.code)
                    return me;
            }
            return null;
        }
    }

    /**
     * 引擎状态枚举
     * 
     * @see {@link #state}
     */
    public enum EngineState {
        // 引擎处于初始状态
        STATE_IDLE,
        // 引擎已经创建
        STATE_NEWED,
        // 引擎处于工作状态
        STATE_RUNNING,
        // 引擎被调用停止，但未被释放
        STATE_STOPPED,
        // 引擎处于错误状态(尚未实现)
        STATE_ERROR
    }

    /**
     * 引擎波束形成数据回调
     * @param buffer 音频帧
     * @param bytesRead 音频帧长度
     * @param wakeupNum 唤醒词的个数
     */
    @Override
    public final int run_circle_beamforming_cb(byte[] buffer, int bytesRead, int wakeupNum) {
        // This runs directly on the thread that invokes the callback, not through
        // listenerHandler. Registered AudioDataListeners (the recognition engines) and the output
        // dump receive every frame.
        for (AudioDataListener it: listeners) {
            // Each listener gets the same array reference the native callback passed in; no copy
            // is made here.
            it.onAudioData(buffer, bytesRead);
        }

        // 数据输出dump
        if (outputDumper != null) {
            // The output dump receives processed frames, while writeInputPcm records the raw
            // frames fed in.
            outputDumper.write(buffer, bytesRead);
        }
        /*
         * 监听器为BeamformingListener时，把数据回调给用户
         */
        if(listener != null && listener instanceof BeamformingListener)
        {
            ((BeamformingListener) listener).onBeamformingData(buffer, bytesRead, wakeupNum);
        }
        // Each of the three native callbacks in this class returns 0 unconditionally.
        return 0;
    }
    /**
     * 引擎唤醒回调，交给结果分发器处理
     * @param buffer 唤醒回调数据包
     * @param bytes 数据包长度
     */
    @Override
    public final int run_circle_wakeup_cb(byte[] buffer, int bytes) {
        // Only the first bytes bytes of buffer are decoded, so a reused, longer native buffer does
        // not leak stale bytes into the JSON.
        String result = Util.newUTF8String(buffer, bytes);
        Logger.debug("SignalProcessingEngine", "run_circle_wakeup_cb return : " + result);
        // The dispatcher was built in init with this engine as its listener; onResult below posts
        // MSG_WAKEUP_RESULT, so results still pass the state check on the signal thread.
        resultDispatcher.dispatchJson(result);
        return 0;
    }
    /**
     * 引擎回调，触发消息到{@link #signalLooper}
     * @param doaAngle 声源角度
     */
    @Override
    public final int run_circle_doa_cb(int doaAngle) {
        Logger.debug("SignalProcessingEngine", "run_circle_doa_cb return: " + doaAngle);
        // The angle is boxed into an Integer, and the MSG_WAKEUP_DOA_RESULT handler forwards it
        // only while RUNNING or STOPPED.
        sendMessage(EngineEvent.MSG_WAKEUP_DOA_RESULT, doaAngle);
        return 0;
    }

    /**
     * 打印当前状态下无法处理的消息
     * @param msg 引擎消息
     */
    private void reportInvalidState(EngineEvent msg) {
        Logger.warn("SignalProcessingEngine", "Invalid State：" + state.name() + " when MSG: " + msg.name());
    }

    /**
     * 分发消息到引擎线程
     *
     * @param msg
     * @param obj
     */
    private void sendMessage(EngineEvent msg, Object obj) {
        if (signalLooper != null) {
            // The message's what is the event code and obj the payload. Before the first init
            // signalLooper is null and the message is silently dropped.
            Message.obtain(signalHandler, msg.getCode(), obj).sendToTarget();
        }
    }

    /**
     * 分发消息到回调线程
     *
     * @param msg
     * @param obj
     */
    private void sendListenerMessage(ListenerEvent msg, Object obj) {
        // Dropped silently if init has not yet created listenerHandler.
        if (listenerHandler != null) {
            Message.obtain(listenerHandler, msg.getCode(), obj).sendToTarget();
        }
    }

    /**
     * 音频数据输入dump，如果配置了workDir
     * @param buffer
     * @param len
     */
    private void writeInputPcm(byte[] buffer, int len) {
        // The input dump sees frames from both onAudioData and feedData, before they reach the
        // native engine.
        if (inputDumper != null) {
            inputDumper.write(buffer, len);
        }
    }

    /**
     * 检查授权
     * 
     * @param engineConfig 引擎配置
     * @return 证书文件是否准备成功
     */
    private boolean checkProvision(EngineOptions engineConfig) {
        // 添加证书存储路径
        String serialNum = Util.getResourceDir(context) + File.separator + ".serialNum";
        // sd卡可用添加证书存储路径
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                // With external storage mounted the value becomes a comma-separated pair,
                // "<resourceDir>/.serialNum,<externalDir>/.serialNum"; otherwise only the internal
                // path is set.
                serialNum += "," + Environment.getExternalStorageDirectory().getCanonicalPath()
                        + File.separator + ".serialNum";
            } catch (IOException e) {
                // If canonicalizing fails, only the append is skipped and the internal path alone
                // is used.
                e.printStackTrace();
            }
        }

        // Written into the options before initSignalEngine builds the config string from them.
        engineConfig.setSerialNumber(serialNum);
        /** 准备证书文件 **/
        if (engineConfig.getProvisionHelper().prepare(context) == -1) {
            // Posted rather than delivered, because checkProvision runs inside the MSG_NEW
            // handler; the error is processed only after that handler returns and releases
            // stateLock.
            sendMessage(EngineEvent.MSG_ERROR,
                    new AIError(70913,
                            "证书文件准备失败，请检查provision.file文件是否存放在assets目录下"));
            return false;
        }
        return true;
    }

    /**
     * 投递数据到engine
     * @param engine 算法引擎
     * @param buffer 数据包
     * @param len 数据包长度
     */
    private static void feedEngine(AIEngine engine, byte[] buffer, int len) {
        // A null engine, as before MSG_NEW has run, makes feeding a no-op.
        if (engine != null) {
            engine.feedCircle(buffer, len);
        }
    }

    /**
     * 构造函数
     */
    private SignalProcessingEngine() {
        new LinkedList<>();
    }

    /**
     * 维护一份单例，这样所有的接口都可以从这儿走
     */
    private static SignalProcessingEngine instance;

    /**
     * Synchronized lazy creation. After release() clears instance, the next call builds a new
     * engine with its own handler threads.
     */
    public static synchronized SignalProcessingEngine getInstance() {
        if (instance == null)
            instance = new SignalProcessingEngine();
        return instance;
    }

    /**
     * 创建引擎资源
     *
     * @param listener 外部回调接口，结果返回
     * @param options  引擎配置
     */
    public final void init(final SpeechListener listener, EngineOptions options) {
        // Replaced on every init, and read without locking from the native callback thread and the
        // listener thread.
        this.listener = listener;
        this.config = options;
        this.context = config.getContext();
        // A null context is only logged here; execution continues.
        if (context == null) {
            Logger.error("QuavaDor Error", "context equaling null is not allowed !!!!");
        }
        // A new dispatcher is made on each init, so wakeup JSON arriving later goes to the latest
        // one.
        resultDispatcher = new ResultDispatcher(this);
        // The signal thread is created once per instance. A repeated init reuses it and only
        // re-posts MSG_NEW, which is accepted only in IDLE.
        if (this.signalHandler == null) {
            final SignalProcessingEngine self = this;
            HandlerThread handlerthread = new HandlerThread("SDK SIGNAL Thread");
            handlerthread.start();
            // HandlerThread.getLooper blocks until the thread has prepared its looper, so start()
            // must come first.
            this.signalLooper = handlerthread.getLooper();
            this.signalHandler = new Handler(signalLooper) {
                private final SignalProcessingEngine owner = self;

                public final void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    EngineEvent type = EngineEvent.fromCode(msg.what);
                    // Keeps the two noisy data and volume events out of the debug log.
                    if (isTrackedEvent(type)) {
                        Logger.debug("SignalProcessingEngine", ">>>>>>Event: " + type.name());
                        Logger.debug("SignalProcessingEngine", "[Current]:" + owner.state.name());
                    }
                    // Events with no case here, such as MSG_CANCEL, fall through with only the
                    // logging above.
                    switch (type) {
                        case MSG_NEW:
                            synchronized (owner.stateLock) {
                                // MSG_NEW is accepted only in IDLE, so calling init twice on a
                                // live instance just logs an invalid state.
                                if (owner.state == EngineState.STATE_IDLE) {
                                    owner.engine = new AIEngine();
                                    // init engine
                                    int result = owner.initSignalEngine(owner.config, owner.engine);
                                    // Example: if createCircle returns id 0, result is -1. The
                                    // state stays IDLE, no dump files are opened, and the listener
                                    // later receives onInit(-1).
                                    if (result == 0) {
                                        owner.setupDumpers();
                                        owner.state = EngineState.STATE_NEWED;
                                    }
                                    // The status code is reported whether or not creation
                                    // succeeded; it is boxed as Integer and unboxed by the
                                    // listener handler.
                                    owner.sendListenerMessage(ListenerEvent.MSG_INIT, result);
                                } else {
                                    owner.reportInvalidState(type);
                                }
                            }
                            break;

                        case MSG_START:
                            synchronized (owner.stateLock) {
                                // This is the clone made in start3, so the caller may keep
                                // changing its own params object.
                                SignalStartParams param = (SignalStartParams) msg.obj;
                                // 仅在NEWED状态下启动
                                if (owner.state == EngineState.STATE_NEWED) {
                                    owner.startParams = param;
                                    // In custom-feed mode the native module starts at once. In
                                    // recorder mode it starts later, when onSessionStart posts
                                    // MSG_RECORDER_START.
                                    if (owner.startParams.isUseCustomFeed()) {
                                        Logger.debug("SignalProcessingEngine", "UseCustomFeed");
                                        // custom feed
                                        owner.startSignalModule(owner.engine, owner.startParams);
                                    } else {
                                        // MSG_STOP keeps the recorder object, so a stop and a
                                        // start reuse it; only MSG_ERROR and MSG_RELEASE release
                                        // it.
                                        if (null == owner.recorder) {
                                            owner.recorder = createRecorder();
                                        }
                                        owner.startRecorder();
                                    }
                                    // Set even if startSignalModule failed. In that case the
                                    // failure has queued MSG_ERROR, which arrives with state
                                    // RUNNING and goes down the teardown branch, back to NEWED
                                    // with onError.
                                    owner.state = EngineState.STATE_RUNNING;
                                } else {
                                    owner.reportInvalidState(type);
                                }
                            }
                            break;

                        case MSG_SET_SPI_CHANNEL_GAIN:
                            synchronized (owner.stateLock) {
                                if (owner.state == EngineState.STATE_RUNNING) {
                                    // This is the copy made in setSpiChannelGain.
                                    byte[] gain = (byte[]) msg.obj;
                                    // Reaches the hardware only while recording with a
                                    // SignalRecorder, and does nothing in custom-feed mode.
                                    owner.writeRecorderData(gain);
                                } else {
                                    owner.reportInvalidState(type);
                                }
                            }
                            break;

                        case MSG_ERROR:
                            synchronized (owner.stateLock) {
                                // Errors that arrive before any successful MSG_NEW have nothing to
                                // tear down, so they go straight to the listener.
                                if (owner.state == EngineState.STATE_IDLE) {
                                    // 空闲状态下直接回调错误
                                    owner.sendListenerMessage(ListenerEvent.MSG_ERROR, msg.obj);
                                } else if (owner.state == EngineState.STATE_RUNNING
                                        || owner.state == EngineState.STATE_STOPPED) {
                                    // Stops the native module, then the recorder, then closes the
                                    // dumps. It then releases the recorder and purges queued
                                    // session events, so stale results or angles are not delivered
                                    // after the error.
                                    stopSignalModule(owner.engine);

                                    owner.stopRecorder();
                                    owner.releaseDumpers();

                                    owner.releaseRecorder();
                                    owner.recorder = null;
                                    owner.clearPendingMessages();
                                    // NEWED keeps the native engine alive, so start3 can be called
                                    // again without another init.
                                    owner.state = EngineState.STATE_NEWED;
                                    // Sent after the purge: clearPendingMessages only empties the
                                    // signal queue, never the listener queue.
                                    owner.sendListenerMessage(ListenerEvent.MSG_ERROR, msg.obj);
                                } else {
                                    owner.reportInvalidState(type);
                                }
                            }
                            break;

                        case MSG_STOP:
                            synchronized (owner.stateLock) {
                                // Stop is honoured only while RUNNING; a second stop just logs an
                                // invalid state.
                                if (owner.state == EngineState.STATE_RUNNING) {
                                    // stop recorder
                                    owner.stopRecorder();
                                    // setupDumpers runs only in MSG_NEW, so after this a later
                                    // start on the same instance writes no dump files.
                                    owner.releaseDumpers();

                                    // Set before stopCircle, so frames still arriving through
                                    // onAudioData or feedData are rejected by their RUNNING check
                                    // instead of being fed.
                                    owner.state = EngineState.STATE_NEWED;

                                    stopSignalModule(owner.engine);
                                } else {
                                    owner.reportInvalidState(type);
                                }
                            }
                            break;

                        case MSG_RELEASE:
                            synchronized (owner.stateLock) {
                                if (owner.state != EngineState.STATE_IDLE) {
                                    // Only a RUNNING engine can have an active recorder to stop;
                                    // in NEWED the recorder was already stopped by MSG_STOP or
                                    // MSG_ERROR.
                                    if (owner.state == EngineState.STATE_RUNNING) {
                                        // stop recorder
                                        owner.stopRecorder();
                                    }
                                    owner.releaseDumpers();
                                    owner.releaseRecorder();
                                    // The native engine is deleted last, after the audio sources
                                    // feeding it are gone.
                                    deleteSignalModule(owner.engine);
                                    owner.state = EngineState.STATE_IDLE;
                                    // release() has dropped this instance, so its thread ends.
                                    owner.signalLooper.quit();
                                } else {
                                    owner.reportInvalidState(type);
                                }
                            }
                            break;

                        case MSG_RECORDER_START:
                            synchronized (owner.stateLock) {
                                // Accepted in RUNNING, the state MSG_START set just before
                                // starting the recorder; the recorder's session start therefore
                                // finds the engine already RUNNING.
                                if (owner.state == EngineState.STATE_RUNNING
                                        || owner.state == EngineState.STATE_STOPPED) {
                                    // Uses the params stored by the MSG_START handler, so the
                                    // recorder path starts the module with the same settings as
                                    // custom feed.
                                    startSignalModule(owner.engine, owner.startParams);
                                } else {
                                    owner.reportInvalidState(type);
                                }
                            }
                            break;
                        case MSG_WAKEUP_DOA_RESULT:
                            synchronized (owner.stateLock) {
                                if (owner.state == EngineState.STATE_RUNNING
                                        || owner.state == EngineState.STATE_STOPPED) {
                                    // Unboxes the Integer that run_circle_doa_cb posted.
                                    int doaResult = ((Integer) msg.obj).intValue();
                                    owner.sendListenerMessage(ListenerEvent.MSG_DOA_RESULT, doaResult);
                                } else {
                                    owner.reportInvalidState(type);
                                }
                            }
                            break;
                        case MSG_WAKEUP_RESULT:
                            synchronized (owner.stateLock) {
                                if (owner.state == EngineState.STATE_RUNNING
                                        || owner.state == EngineState.STATE_STOPPED) {
                                    // Results arriving in NEWED or IDLE, such as after a stop, are
                                    // logged as invalid and not passed on.
                                    AIResult result = (AIResult)msg.obj;
                                    owner.sendListenerMessage(ListenerEvent.MSG_RESULTS, result);
                                } else {
                                    owner.reportInvalidState(type);
                                }
                            }
                            break;
                    }
                    if (isTrackedEvent(type) && owner.state != null) {
                        Logger.debug("SignalProcessingEngine", "[Next]:\t" + owner.state.name() );
                    }
                }
            };
        }

        if (this.listenerHandler == null) {
            final SignalProcessingEngine self = this;
            // SpeechListener callbacks run on the app's main thread, except in unit tests, where a
            // separate thread stands in for it.
            Looper looper = context.getMainLooper();
            if (Util.isUnitTesting()) {
                HandlerThread handlerthread = new HandlerThread("handlerThread-SpeechEngine");
                handlerthread.start();
                looper = handlerthread.getLooper();
            }
            this.listenerHandler = new Handler(looper) {
                private final SignalProcessingEngine owner = self;

                public final void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    ListenerEvent event = ListenerEvent.fromCode(msg.what);
                    switch (event) {
                        case MSG_INIT:
                            if (owner.listener != null) {
                                // The status is the int result posted by the MSG_NEW handler.
                                owner.listener.onInit((Integer) msg.obj);
                            }
                            break;
                        case MSG_BEGINNING_OF_SPEECH:
                            if (owner.listener != null) {
                                owner.listener.onBeginningOfSpeech();
                            }
                            break;
                        case MSG_BUFFER_RECEIVED:
                            byte[] buffer = (byte[]) msg.obj;
                            if (owner.listener != null) {
                                // The two-argument form is used; SpeechListener's default copies
                                // the first size bytes and calls the one-argument overload.
                                owner.listener.onBufferReceived(buffer,buffer.length);
                            }
                            break;
                        case MSG_RECORED_STOPPED:
                            // Neither of these two events triggers any listener callback.
                            if (owner.listener != null) {}
                            break;
                        case MSG_RECORED_RELEASED:
                            if (owner.listener != null) {}
                            break;
                        case MSG_END_OF_SPEECH:
                            if (owner.listener != null) {
                                owner.listener.onEndOfSpeech();
                            }
                            break;
                        case MSG_ERROR:
                            if (owner.listener != null) {
                                // The payload is the AIError posted through MSG_ERROR, either from
                                // onError, checkProvision or startSignalModule.
                                owner.listener.onError((AIError) msg.obj);
                            }
                            break;
                        case MSG_READY_FOR_SPEECH:
                            if (owner.listener != null) {
                                owner.listener.onReadyForSpeech();
                            }
                            break;
                        case MSG_RESULTS:
                            if (owner.listener != null) {
                                owner.listener.onResults((AIResult) msg.obj);
                            }
                            break;
                        case MSG_RMS_CHANGED:
                            if (owner.listener != null) {
                                // The payload must be a boxed Float, or the cast throws
                                // ClassCastException.
                                owner.listener.onRmsChanged((Float) msg.obj);
                            }
                            break;
                        case MSG_BEAMFORMING_DATA_RECEIVED:
                            // Beamformed frames are delivered directly in
                            // run_circle_beamforming_cb, so this event has no work here.
                            break;
                        case MSG_DOA_RESULT:
                            // Plain SpeechListeners never receive DOA angles; only a
                            // BeamformingListener gets onDoaResult.
                            if(owner.listener != null && owner.listener instanceof BeamformingListener){
                                ((BeamformingListener)owner.listener).onDoaResult((Integer)msg.obj);
                            }
                            break;
                    }
                }
            };
        }
        // Posted last, so both handlers exist before the MSG_INIT status is posted back.
        sendMessage(EngineEvent.MSG_NEW, null);
    }

    /**
     * 引擎开始，传入启动参数
     * @param param
     *            信号处理引擎的启动参数
     */
    public final void start3(SignalStartParams param) {
        if (signalHandler != null) {
            try {
                // Cloned so that later changes by the caller do not affect the queued start. If
                // cloning fails, the exception is only printed and no start is sent.
                sendMessage(EngineEvent.MSG_START, param.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        } else {
            Logger.error("SignalProcessingEngine", "must init engine before call start!");
        }
    }

    /**
     * Other public names of start3, feedData and isCustomFeed.
     */
    public final void start2(SignalStartParams param) {
        // Both names lead to the same MSG_START post.
        start3(param);
    }

    public final void feed(byte[] buffer) {
        // Feeds the whole array; use feedData for a partly filled buffer.
        feedData(buffer, buffer.length);
    }

    public final boolean isAsrEngineRunning() {
        // Returns the custom-feed flag of the last accepted start params, not the running state.
        return isCustomFeed();
    }

    /**
     * 向引擎供数据，仅在引擎运行状态下有效
     */
    public final void feedData(byte[] buffer, int bytesRead) {
        // Holding stateLock keeps the signal thread from changing the state, or from stopping or
        // deleting the engine, while this frame is being fed.
        synchronized (stateLock) {
            // 仅在运行状态下处理外部喂入的数据
            if ((state == EngineState.STATE_RUNNING) ){
                // custom feed 模式下，输入dump
                writeInputPcm(buffer, bytesRead);
                if (state == EngineState.STATE_RUNNING) {
                    feedEngine(engine, buffer, bytesRead);
                    if (listener != null) {
                        // Called synchronously on the caller's thread, not through
                        // listenerHandler.
                        listener.onBufferReceived(buffer, bytesRead);
                    }
                }
            } else {
                // Outside RUNNING the frame is discarded; the MSG_ERROR name only labels the log
                // line, and no error reaches the listener.
                reportInvalidState(EngineEvent.MSG_ERROR);
            }
        }
    }

    /**
     * 结束引擎
     */
    public final void stop() {
        if (signalHandler != null) {
            // Returns at once; the stop itself happens later on the signal thread.
            sendMessage(EngineEvent.MSG_STOP, null);
        } else {
            Logger.error("SignalProcessingEngine", "must init engine before call stop!");
        }

    }

    /**
     * 引擎不再使用，释放掉所有引擎资源
     */
    public final void release() {
        if (signalHandler != null) {
            // The release itself runs later on the signal thread, while this instance stays usable
            // until then.
            sendMessage(EngineEvent.MSG_RELEASE, null);
        } else {
            Logger.error("SignalProcessingEngine", "must init engine before call release!");
        }
        // Cleared immediately, even while MSG_RELEASE is still queued, so a getInstance right
        // after this returns a brand-new engine.
        instance = null;
    }

    @Override
    public final void onSessionStart(long param) {
        // The boxed param is not read by the MSG_RECORDER_START handler. Ready-for-speech goes
        // straight to the listener queue without a state check.
        sendMessage(EngineEvent.MSG_RECORDER_START, param);
        sendListenerMessage(ListenerEvent.MSG_READY_FOR_SPEECH, null);
    }

    /**
     * 当前录音数据回调
     */
    @Override
    public final void onAudioData(byte[] buffer, int len) {
        // 当且仅当开启了信号处理流程后，才对数据回调
        if (state == EngineState.STATE_RUNNING) {
            // write input dump pcm
            writeInputPcm(buffer, len);
            // Unlike feedData, this path reads state without holding stateLock.
            if (state == EngineState.STATE_RUNNING) {
                feedEngine(engine, buffer, len);
                if (listener != null) {
                    // Runs on whatever thread delivered the audio, not on listenerHandler.
                    listener.onBufferReceived(buffer, len);
                }
            }
        } else {
            reportInvalidState(EngineEvent.MSG_ERROR);
        }
    }

    @Override
    public final void onError(AIError error) {
        // The error's effect depends on the state when the signal thread handles it: delivered
        // directly in IDLE, full teardown in RUNNING or STOPPED, ignored in NEWED.
        sendMessage(EngineEvent.MSG_ERROR, error);
    }

    @Override
    public final void onResult(AIResult result) {
        // Routes the result through the signal thread so it passes the RUNNING-or-STOPPED check
        // before becoming onResults.
        sendMessage(EngineEvent.MSG_WAKEUP_RESULT, result);
    }

    public final boolean hasListener(AudioDataListener aListener) {
        return aListener != null && listeners.contains(aListener);
    }

    public final void addListener(AudioDataListener aListener) {
        // addListener dereferences aListener here and at the session check, before the null check
        // further down.
        Logger.debug("SignalProcessingEngine", "registerListener " + aListener.toString());
        // A listener that joins a session already under way gets onSessionStart(0L) at once.
        // isCustomFeed logs an error if no start params exist yet.
        if (isRecording() || isCustomFeed()) {
            aListener.onSessionStart(0L);
        }

        // Duplicates are ignored, so each listener receives each beamformed frame once.
        if (aListener != null && !listeners.contains(aListener)) {
            Logger.debug("SignalProcessingEngine", "add listener " + aListener.toString());
            listeners.add(aListener);
        }
    }

    public final void removeListener(AudioDataListener aListener) {
        // Removing a listener that is not registered does nothing.
        if (aListener != null && listeners.contains(aListener)) {
            Logger.debug("SignalProcessingEngine", "remove listener " + aListener.toString());
            listeners.remove(aListener);
        }
    }

    /**
     * 引擎是否正在工作
     * <br/>
     * {@link #state}处于{@link EngineState#STATE_RUNNING}
     * @return 是否工作
     */
    public final boolean isRunning() {
        boolean ret = (state == EngineState.STATE_RUNNING);
        return ret;
    }

    /**
     * 当前是否在录音
     *
     * 如果此处为null，那么很有可能没有start
     *
     * @return
     */
    public final boolean isRecording() {
        if (recorder != null) {
            // Asks the recorder whether it is recording for this engine as its client.
            return recorder.canRecord(this);
        }
        return false;
    }

    /**
     * 是否引擎处于自定义模式
     * @return 是不是引擎在自定义模式
     */
    public final boolean isCustomFeed() {
        // Before the first accepted MSG_START there are no params; this logs an error and reports
        // false.
        if (startParams != null) {
            return startParams.isUseCustomFeed();
        }

        Logger.error("SignalProcessingEngine", "must start asr engine after signal engine!!!");
        return false;
    }

    /**
     * 向引擎设置SPI通道增益
     * @param buffer 设置数据包
     */
    public final void setSpiChannelGain(byte[] buffer) {
        if (signalHandler != null) {
            // Cloned so the caller may reuse its buffer before the signal thread handles the
            // message.
            sendMessage(EngineEvent.MSG_SET_SPI_CHANNEL_GAIN, buffer.clone());
        }
    }

    /**
     * 录音机存在，且正在录音，投递数据到录音机
     * @param buffer 设置数据包
     */
    public final void writeRecorderData(byte[] buffer) {
        if (isRecording()) {
            // The gain is set through a static SignalRecorder method; the instance check only
            // confirms the active recorder is of that type.
            if (recorder instanceof SignalRecorder) {
                SignalRecorder.setChannelGain(buffer);
            }
        }
    }

    /**
     * 获取Context
     * @return Context
     */
    public final Context getContext() {
        return context;
    }

    /*
     * 为了不打印繁杂的日志，将较为无用的消息做一层过滤
     */
    private static boolean isTrackedEvent(EngineEvent event) {
        return !(event == EngineEvent.MSG_RECORDER_RECEIVE_DATA || event == EngineEvent.MSG_VOLUME_CHANGED);
    }

    /**
     * 初始化信号处理引擎
     * @param engineConfig
     * @param engine
     * @return 0:成功 -1：失败
     */
    private int initSignalEngine(EngineOptions engineConfig, AIEngine engine) {
        // Stays -1 when engineConfig is null, so init reports failure without touching the native
        // engine.
        int ret = -1;
        if (engineConfig != null) {
            // 将assets目录中的资源文件复制到内置存储目录
            String[] wakeupDict = engineConfig.getKeywords();
            Map<String, String> extraParams = engineConfig.getExtraParams();
            if (wakeupDict != null && wakeupDict.length > 0) {
                // Each keyword's resource is copied into internal storage. A keyword with an
                // extraParams entry uses that entry as the file name; otherwise fileName is null.
                for (String wakeupWord : wakeupDict) {
                    String fileName = null;
                    if (extraParams != null) {
                        fileName = extraParams.get(wakeupWord);
                    }
                    Util.copyResource(context, wakeupWord, fileName);
                }
            }
            Util.copyResource(context, engineConfig.getLuaFile());

            // The Lua path points at the copy just made, under the same resource directory as the
            // serial number file.
            engineConfig.setLuaPath(Util.getResourceDir(context) + File.separator + engineConfig.getLuaFile());

            // 设置授权
            checkProvision(engineConfig);
            // 生成信号引擎配置字符串
            String engineConfigStr = engineConfig == null ? null : engineConfig.toString();
            Logger.debug("SignalProcessingEngine", "config" + engineConfigStr);
            long id = engine.createCircle(engineConfigStr, context);
            Logger.debug("SignalProcessingEngine", "SignalModule create return " + id + ".");
            // A zero id counts as failure: id 0 gives -1, any other id gives 0.
            ret = id != 0 ? 0 : -1;

            // Callbacks are registered even when creation failed. A failed registration returns -1
            // at once and skips the remaining ones.
            if (engine.setWakeupCallback((AIEngine.circle_wakeupcb) this) < 0) {
                Logger.error("SignalProcessingEngine", "setWakeupcb failed");
                return -1;
            }

            if (engine.setBeamformingCallback((circle_beamformingcb) this) < 0) {
                Logger.error("SignalProcessingEngine", "setBeamformingcb failed");
                return -1;
            }

            if (engine.setDoaCallback((AIEngine.circle_doacb) this) < 0) {
                Logger.error("SignalProcessingEngine", "setDoacb failed");
                return -1;
            }
        }
        return ret;
    }

    /**
     * 创建音频输入/输出dump文件
     */
    private void setupDumpers() {
        // Dumping is opt-in: an empty or null work directory leaves both dumpers null.
        if (!TextUtils.isEmpty(config.getWorkDir())) {
            // One timestamp names both files, so in_<t>.pcm and out_<t>.pcm from the same session
            // pair up.
            long timestamp = System.currentTimeMillis();
            inputDumper = new PcmFileWriter();
            inputDumper.open(config.getWorkDir() + "/in_" + timestamp + ".pcm");

            outputDumper = new PcmFileWriter();
            outputDumper.open(config.getWorkDir() + "/out_" + timestamp + ".pcm");
        }
    }

    /**
     * 启动引擎处理
     * @param engine 算法引擎
     * @param param 启动参数
     */
    private void startSignalModule(AIEngine engine, SignalStartParams param) {
        Logger.debug("SignalProcessingEngine", "param : " + param.toString());
        // The params' string form is the native start configuration, and a negative return is
        // treated as failure.
        int result = engine.startCircle(param.toString());
        if (result < 0) {
            Logger.error("SignalProcessingEngine", "start signal module failed");
            // Queued rather than handled inline, so the teardown runs after the current handler
            // (MSG_START or MSG_RECORDER_START) finishes and state is RUNNING.
            sendMessage(EngineEvent.MSG_ERROR,
                    new AIError(70902, "无法启动引擎!"));
        }
    }

    /**
     * 创建录音机
     * @return
     */
    private static RecorderSource createRecorder() {
        // A 16000 Hz recorder using the shared interval constant.
        return SignalRecorder.create(AISampleRate.toAISampleRate(16000), AIConstant.intervalTime);
    }

    /**
     * 启动录音机
     */
    private void startRecorder() {
        if (recorder != null) {
            // Starts recording with this engine as the audio client.
            recorder.start(this);
        }
    }

    /**
     * 停止当前算法引擎
     * @param engine 算法引擎
     */
    private static void stopSignalModule(AIEngine engine) {
        if (engine != null) {
            // A null engine, such as after a failed MSG_NEW, is skipped.
            engine.stopCircle();
        }
    }

    /**
     * 停止录音机，录音机处于录音状态时有效
     */
    private void stopRecorder() {
        // Only an active recording is stopped, so calling this twice or on an idle recorder does
        // nothing.
        if (recorder != null && recorder.canRecord(this)) {
            Logger.debug("SignalProcessingEngine", "detect recording , stop recorder!");
            recorder.stop(this);
        }
    }

    /**
     * 关闭录音机文件dump
     */
    private void releaseDumpers() {
        if (inputDumper != null) {
            inputDumper.close();
            // Nulled after closing, so later writes skip the dump and a second release does not
            // close it again.
            inputDumper = null;
        }

        if (outputDumper != null) {
            outputDumper.close();
            outputDumper = null;
        }
    }

    /**
     * 清除所有可以清除的消息
     */
    private void clearPendingMessages() {
        for (EngineEvent msg : EngineEvent.values()) {
            // Only events flagged -1 are removed; the lifecycle commands flagged 1 stay queued.
            if (msg.getClearable() == -1 && signalHandler.hasMessages(msg.getCode())) {
                signalHandler.removeMessages(msg.getCode());
                Logger.debug("SignalProcessingEngine", "clear message: " + msg.name());
            }
        }
    }

    /**
     * 释放录音机
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            // Nulled so the next MSG_START creates a new recorder and isRecording reports false.
            recorder = null;
        }
    }

    /**
     * 删除信号处理引擎
     * @param engine 算法底层JNI引擎
     */
    private static void deleteSignalModule(AIEngine engine) {
        if (engine != null) {
            Logger.debug("SignalProcessingEngine", "delete before");
            // Frees the native engine; this runs only in MSG_RELEASE, after which a new init is
            // needed.
            engine.deleteCircle();
            Logger.debug("SignalProcessingEngine", "delete end");
        }
    }

}
