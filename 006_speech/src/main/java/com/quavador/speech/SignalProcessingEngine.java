package com.quavador.speech;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AIEngine;
import com.quavador.EngineConfig;
import com.quavador.WakeupResultParser;
import com.quavador.audio.AudioListener;
import com.quavador.audio.AudioRecorder;
import com.quavador.audio.PcmRecorder;
import com.quavador.common.Logger;
import com.quavador.common.PcmFileWriter;
import com.quavador.common.Util;
import com.quavador.common.WorkerThreadHolder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide singleton for the signal engine. Public calls only post EngineMessages to the
 * shared work looper, where EngineHandler runs them in order. Results go out through
 * callbackHandler, on the main looper or, under unit tests, on a dedicated HandlerThread.
 */
public final class SignalProcessingEngine
        implements AIEngine.circle_beamformingcb, AIEngine.circle_wakeupcb, AudioListener,
        WakeupResultParser.ResultListener {

    // 回调event定义
    public enum CallbackEvent {
        // 初始化结束
        MSG_INIT(0x1),

        // 检测到人说话
        MSG_BEGINNING_OF_SPEECH(0x2),

        // 检测到人说话结束
        MSG_END_OF_SPEECH(0x3),

        // 接收到BUFFER
        MSG_BUFFER_RECEIVED(0x4),

        // 录音机已释放
        MSG_RECORED_RELEASED(0x5),

        // 发生错误
        MSG_ERROR(0x6),

        // 录音机打开成功
        MSG_READY_FOR_SPEECH(0x7),

        // 唤醒结果
        MSG_RESULTS(0x8),

        // 音量变化回调
        MSG_RMS_CHANGED(0x9),

        // 录音机已停止
        MSG_RECORED_STOPPED(0x0a),

        // 算法处理过的数据
        MSG_BEAMFORMING_DATA_RECEIVED(0x0b);

        private int value;

        private CallbackEvent(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /*
         * only for value -> name
         */
        public static CallbackEvent fromValue(int value) {
            // Linear scan over the enum; returns null when no constant has this value.
            for (CallbackEvent e : CallbackEvent.values()) {
                if (value == e.value) {
                    return e;
                }
            }
            return null;
        }
    }

    // engine的状态定义
    public enum EngineState {
        STATE_IDLE, STATE_NEWED, STATE_RUNNING, STATE_STOPPED, STATE_ERROR
    }

    // engine的消息定义
    public enum EngineMessage {
        // 做初始化的操作
        MSG_NEW(0x1, 1),

        // 启动引擎，打开录音机
        MSG_START(0x2, 1),

        MSG_CANCEL(0x3, 1),

        // 停止录音
        MSG_STOP(0x4, 1),

        // 释放全部资源
        MSG_RELEASE(0x5, 1),

        // 录音机已经关闭
        MSG_RECORDER_STOPPED(0x6, -1),

        // 录音机资源已经释放
        MSG_RECORDER_RELEASED(0x7, -1),

        // VAD前端点
        MSG_VAD_START(0x9, -1),

        // VAD后端点
        MSG_VAD_END(0x0a, -1),

        // 音量变化
        MSG_VOLUME_CHANGED(0x0b, -1),

        // 出现错误
        MSG_ERROR(0x0c, -1),

        // SDK识别结果回调
        MSG_AIENGINE_RESULT(0x0d, -1),

        // 录音机打开成功
        MSG_RECORDER_START(0x0e, -1),

        // 接收到录音机录音数据
        MSG_RECORDER_RECEIVE_DATA(0x0f, -1),

        // 唤醒结果回调
        MSG_WAKEUP_RESULT(0x10, -1),

        // 唤醒检测到VAD前端点
        MSG_WAKEUP_VAD_START(0x11, -1),

        // 唤醒检测到VAD后端点
        MSG_WAKEUP_VAD_END(0x12, -1),

        // 网络切换
        MSG_SET_NETWORK(0x13, -1),

        MSG_WAKEUP_DOA_RESULT(0x14, -1),

        /**
         * Mode 1, like NEW/START/STOP/RELEASE, so a queued gain change survives the purge of mode
         * -1 messages that MSG_ERROR performs.
         */
        MSG_SET_SPI_CHANNEL_GAIN(0x15, 1);

        private int code;
        private int mode;

        private EngineMessage(int code, int mode) {
            this.code = code;
            this.mode = mode;
        }

        public int getCode() {
            return this.code;
        }

        // -1 表示出错时会被清除的消息
        public int getMode() {
            return this.mode;
        }

        /*
         * only for code -> name
         */
        public static EngineMessage fromCode(int code) {
            // Returns null for a code that matches no constant.
            for (EngineMessage e : EngineMessage.values()) {
                if (code == e.code) {
                    return e;
                }
            }
            return null;
        }

    }

    // Engine实例
    private static SignalProcessingEngine instance;

    // 系统相关组件
    Context context;
    EngineConfig config;
    EngineCallback callback;
    StartParams startParams;
    private WakeupResultParser wakeupResultParser;
    private Handler callbackHandler; // runs on Main Thread
    Handler workHandler; // run on Work Thread
    private Looper workLooper;
    AIEngine engine;
    /**
     * Written only by EngineHandler on the work looper; isRunning() reads it from other threads.
     */
    EngineState state = EngineState.STATE_IDLE;

    /**
     * Copy-on-write, so the beamforming callback can iterate while other threads add or remove
     * listeners.
     */
    private CopyOnWriteArrayList<AudioListener> listeners = new CopyOnWriteArrayList<AudioListener>();
    AudioRecorder recorder;
    PcmFileWriter inputWriter;
    PcmFileWriter outputWriter;

    private SignalProcessingEngine() {
    }

    public synchronized static SignalProcessingEngine getInstance() {
        if (instance == null) {
            instance = new SignalProcessingEngine();
        }
        return instance;
    }

    /**
     * Both handlers must exist before MSG_NEW is posted, because postEngineMessage drops messages
     * while workLooper is null. A second init posts another MSG_NEW, which the handler ignores
     * unless the state is IDLE.
     */
    public void init(EngineCallback callback, EngineConfig config) {
        this.callback = callback;
        this.config = config;
        context = config.getContext();
        if (context == null) {
            Logger.error("QuavaDor Error", "context equaling null is not allowed !!!!");
        }
        wakeupResultParser = new WakeupResultParser(this);
        workLooper = WorkerThreadHolder.getThread().getLooper();
        workHandler = new EngineHandler(this, workLooper);
        boolean unitTesting = Util.isUnitTesting();
        Looper callbackLooper = context.getMainLooper();
        // Under unit tests, callbacks go to a new HandlerThread instead of the context's main
        // looper.
        if (unitTesting) {
            callbackLooper = getThreadLooper("handlerThread-SpeechEngine");
        }
        callbackHandler = new CallbackHandler(this, callbackLooper);
        postEngineMessage(EngineMessage.MSG_NEW, null);
    }

    public void start2(StartParams params) {
        if (workHandler != null) {
            try {
                // The clone is queued, so later changes to the caller's object do not affect this
                // start. If cloning fails, only the stack trace is printed and nothing is posted.
                StartParams startParams = (StartParams) params.clone();
                postEngineMessage(EngineMessage.MSG_START, startParams);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        } else {
            Logger.error("SignalProcessingEngine", "must init engine before call start!");
        }
    }

    /**
     * The caller's array is queued as is, with timestamp 0. Unlike onRecordData, it is not copied
     * first.
     */
    public void feed(byte[] data) {
        writeInput(data);
        if (workHandler != null) {
            long now = 0;
            postEngineMessage(EngineMessage.MSG_RECORDER_RECEIVE_DATA, new Object[]{now, data});
        } else {
            Logger.error("SignalProcessingEngine", "must init engine before call feed!");
        }
    }

    public void stop() {
        if (workHandler != null) {
            postEngineMessage(EngineMessage.MSG_STOP, null);
        } else {
            Logger.error("SignalProcessingEngine", "must init engine before call stop!");
        }
    }

    public void release() {
        if (workHandler != null) {
            postEngineMessage(EngineMessage.MSG_RELEASE, null);
        } else {
            Logger.error("SignalProcessingEngine", "must init engine before call release!");
        }
    }

    @Override
    public void onRecorderStart(long ts) {
        postEngineMessage(EngineMessage.MSG_RECORDER_START, ts);
        // READY_FOR_SPEECH is dispatched right away; the signal module is started later, when the
        // work thread handles MSG_RECORDER_START.
        dispatchCallback(CallbackEvent.MSG_READY_FOR_SPEECH, null);
    }

    @Override
    public void onRecordData(long ts, byte[] data, int length) {
        // Copies only the first length bytes, so the queued message holds its own array of exactly
        // that size.
        byte[] segment = new byte[length];
        System.arraycopy(data, 0, segment, 0, length);
        postEngineMessage(EngineMessage.MSG_RECORDER_RECEIVE_DATA, new Object[]{ts, segment});
    }

    @Override
    public void onError(AIError error) {
        postEngineMessage(EngineMessage.MSG_ERROR, error);
    }

    @Override
    public void onWakeupResult(AIResult result) {
        postEngineMessage(EngineMessage.MSG_WAKEUP_RESULT, result);
    }

    public final boolean hasListener(AudioListener listener) {
        if (listener == null || !listeners.contains(listener)) {
            return false;
        }
        return true;
    }

    public final void addListener(AudioListener listener) {
        Logger.debug("SignalProcessingEngine", "registerListener " + listener.toString());

        // A listener added while recording or custom feed is active gets onRecorderStart(0) at
        // once. This happens before the duplicate check, so re-adding an existing listener
        // triggers it again.
        if (isRecording() || isAsrEngineRunning()) {
            listener.onRecorderStart(0L);
        }

        if (listener != null && !listeners.contains(listener)) {
            Logger.debug("SignalProcessingEngine", "add listener " + listener.toString());
            listeners.add(listener);
        }
    }

    public final void removeListener(AudioListener listener) {
        if (listener != null && listeners.contains(listener)) {
            Logger.debug("SignalProcessingEngine", "remove listener " + listener.toString());
            listeners.remove(listener);
        }
    }

    public final boolean isRunning() {
        return state == EngineState.STATE_RUNNING;
    }

    @Override
    public int run_circle_beamforming_cb(byte[] birf, int nbirf) {
        byte[] beamforming_data = new byte[nbirf];
        System.arraycopy(birf, 0, beamforming_data, 0, beamforming_data.length);

        if (outputWriter != null) {
            outputWriter.write(beamforming_data);
        }

        for (AudioListener listener : listeners) {
            listener.onRecordData(0L, beamforming_data, beamforming_data.length);
        }

        dispatchCallback(CallbackEvent.MSG_BEAMFORMING_DATA_RECEIVED, beamforming_data);

        return 0;
    }

    @Override
    public int run_circle_wakeup_cb(byte[] char_wakeup_word, int length) {
        byte[] wakeWord = new byte[length];
        System.arraycopy(char_wakeup_word, 0, wakeWord, 0, wakeWord.length);
        String wakeWordStr = Util.newUTF8String(wakeWord);
        Logger.debug("SignalProcessingEngine", "run_circle_wakeup_cb return : " + wakeWordStr);
        wakeupResultParser.parse(wakeWordStr);
        return 0;
    }

    public final boolean isRecording() {
        if (recorder != null) {
            return recorder.isRecording(this);
        }
        return false;
    }

    /**
     * True only after MSG_START has stored params that use custom feed. Before any start it logs
     * an error and returns false.
     */
    public final boolean isAsrEngineRunning() {
        if (startParams != null) {
            return startParams.isUseCustomFeed();
        } else {
            Logger.error("SignalProcessingEngine", "must start asr engine after signal engine!!!");
            return false;
        }
    }

    /**
     * The clone is queued. It is applied only if the engine is RUNNING when the work thread
     * handles it.
     */
    public void setSpiChannelGain(byte[] gain) {
        if (workHandler != null)
            postEngineMessage(EngineMessage.MSG_SET_SPI_CHANNEL_GAIN, gain.clone());
    }

    public void setRecorderGain(byte[] spiChannelGainArray) {
        // Takes effect only while the active recorder is a PcmRecorder that is recording;
        // otherwise the gain is ignored.
        if (isRecording() && recorder instanceof PcmRecorder) {
            PcmRecorder.setSpiChannelGain(spiChannelGainArray);
        }
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Silently drops the message before init.
     */
    void postEngineMessage(EngineMessage what, Object obj) {
        if (workLooper != null) {
            Message.obtain(workHandler, what.getCode(), obj).sendToTarget();
        }
    }

    void dispatchCallback(CallbackEvent what, Object obj) {
        if (callbackHandler != null) {
            Message.obtain(callbackHandler, what.getValue(), obj).sendToTarget();
        }
    }

    final void writeInput(byte[] data) {
        if (inputWriter != null) {
            inputWriter.write(data);
        }
    }

    /**
     * 设置serialNum路径并准备证书文件，失败时会触发error回调
     *
     * @param config
     * @return 失败返回 false，成功返回 true
     */
    boolean checkProvisionFile(EngineConfig config) {

        // 默认为 resource dir
        String serialNumPath = Util.getResourceDir(context) + File.separator + ".serialNum";

        // With external storage mounted, the path becomes a comma-separated list: resource dir
        // first, then the storage root, e.g. "<res>/.serialNum,<ext>/.serialNum". If the canonical
        // path throws, only the resource-dir entry is kept.
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {// 如果sdcard存在
            try {
                serialNumPath = serialNumPath + "," + Environment.getExternalStorageDirectory().getCanonicalPath()
                        + File.separator + ".serialNum";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        config.setSerialNumPath(serialNumPath);
        // A prepare result of -1 posts MSG_ERROR 70913 and returns false.
        if (config.getProvisionConfig().prepare(context) == -1) {
            AIError err = new AIError(70913,
                    "证书文件准备失败，请检查provision.file文件是否存放在assets目录下");
            postEngineMessage(EngineMessage.MSG_ERROR, err);
            return false;
        }

        return true;
    }

    private static Looper getThreadLooper(String name) {
        final HandlerThread ht = new HandlerThread(name);
        // Started before getLooper(), which blocks until the thread's looper exists.
        ht.start();
        return ht.getLooper();
    }
}
