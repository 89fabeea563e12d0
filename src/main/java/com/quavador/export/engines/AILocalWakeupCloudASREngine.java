/*
 * Couples a local wakeup model with cloud speech recognition behind one engine. Setters store
 * resource file names, partner key and recognition parameters; init resolves the resource paths,
 * nests the wakeup config and the engine config into one native config, and starts SpeechEngine2
 * with a callback. start and stop drive the engine with the stored recognition params, and destory
 * releases it. The callback sorts each result: the last one goes to the listener as the
 * recognition result, earlier ones are parsed into wakeup events.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalWakeupASRListener;
import com.quavador.params.LocalWakeupCloudAsrParams;
import com.quavador.resource.WakeupConfig;
import com.quavador.resource.WakeupRecConfig;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地唤醒云端识别引擎
 *
 */
public class AILocalWakeupCloudASREngine {

    /**
     * Created in the constructor and set to null by destory, after which start and stop do
     * nothing.
     */
    private SpeechEngine2 engine;
    private EngineConfig core;
    private WakeupRecConfig wakeupParams;
    private WakeupConfig wakeupModel;
    private LocalWakeupCloudAsrParams asrParams;

    /**
     * Bare file names resolved against the resource directory in init and also passed as keywords.
     */
    private String wakeupNetBin;
    private String wakeupResBin;
    private String dbable;

    /**
     * 获取实例，弃用，请使用createInstance
     */
    @Deprecated
    public static AILocalWakeupCloudASREngine getInstance() {
        return new AILocalWakeupCloudASREngine();
    }

    /**
     * 创建实例
     */
    public static AILocalWakeupCloudASREngine createInstance() {
        return new AILocalWakeupCloudASREngine();
    }

    /**
     * 构造方法，创建核心引擎
     */
    private AILocalWakeupCloudASREngine() {
        core = new EngineConfig(null, false);
        core.setExtra("AILocalWakeupCloudASREngine");
        // runtime params
        wakeupParams = new WakeupRecConfig();
        // init params
        wakeupModel = new WakeupConfig();
        asrParams = new LocalWakeupCloudAsrParams();
        engine = new SpeechEngine2();
    }

    /**
     * 初始化引擎的设置
     *
     * @param context  应用的上下文，请使用getApplicationContext()获得
     * @param listener 录音提供的callback，用于处理相关的录音事件
     * @param authId   授权id
     * @param apiKey   apiKey
     */
    public void init(Context context, AILocalWakeupASRListener listener,
                         String authId, String apiKey) {

        // The resource names and partner key must be set before this call, since they are copied
        // here only once.
        core.setContext(context);
        core.setAuthId(authId);
        core.setApiKey(apiKey);
        core.setPartnerKey(this.dbable);

        // A missing name is only logged; init continues and passes the empty value on.
        if (TextUtils.isEmpty(wakeupNetBin) || TextUtils.isEmpty(wakeupResBin)) {
            FileLogger.error("QuavaDor Error","res file name not set!");
        }
        core.setKeywords(new String[] { wakeupNetBin, wakeupResBin });

        // Example: resource directory "/data/res" and net name "w.bin" give "/data/res/w.bin"; the
        // res file is resolved the same way.
        wakeupModel.setNetBinPath(Util.getResourceDir(context)
                + File.separator + this.wakeupNetBin);
        wakeupModel.setResBinPath(Util.getResourceDir(context)
                + File.separator + this.wakeupResBin);

        // The wakeup model sits inside the runtime config, which is itself set as the native
        // config of core, so the engine receives both through one object.
        wakeupParams.setWakeupConfig(wakeupModel);
        wakeupParams.setAsrConfig(core);

        core.setNativeConfig(wakeupParams);
        engine.init(new WakeupCallback(listener), core);
    }

    /**
     * 开始录音识别
     */
    public void start() {
        // Recognition parameters are read at each start, so their setters can change between runs
        // without a new init.
        if (engine != null)
            engine.start4(asrParams);
    }

    /**
     * 停止录音
     */
    public void stop() {
        if (engine != null) {
            // Stopping cancels the engine rather than waiting for a final result.
            engine.cancel();
        }
    }

    /**
     * 释放方法，将相关变量置为null
     */
    public void destory() {
        if (engine != null) {
            engine.release();
            // Clearing the names means a later init needs both resource setters called again.
            engine = null;
        }
        wakeupNetBin = null;
        wakeupResBin = null;
    }

    /**
     * 设置唤醒引擎的资源
     * @param wakeupNetBin  唤醒的语法文件的名字
     */
    public void setWakeupNetBin(String wakeupNetBin) {
        this.wakeupNetBin = wakeupNetBin;
    }

    /**
     * 设置唤醒引擎的资源
     * @param wakeupResBin  唤醒的字典文件的名字
     */
    public void setWakeupResBin(String wakeupResBin) {
        this.wakeupResBin = wakeupResBin;
    }

    /**
     * 设置采样率
     *
     * @param sampleRate
     * @see AISampleRate
     */
    public void setSampleRate(AISampleRate sampleRate) {
        // The same rate goes to the wakeup model, read at init, and to the recognition params,
        // read at each start.
        wakeupModel.setSampleRate(sampleRate);
        asrParams.setSampleRate(sampleRate);
    }

    /**
     * 设置 date base label
     * @param dbable
     */
    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    /**
     * 设置用户id
     *
     * @param userId
     */
    public void setUserId(String userId) {
        asrParams.setUserId(userId);
    }

    /**
     * 设置是否获取音频的音量
     *
     * @param volEnable
     */
    public void setVolEnable(boolean volEnable) {
        asrParams.setVolEnable(volEnable);
    }

    /**
     * 设置是使用离线录音，还是使用内录
     *
     * @param useMock
     */
    public void setUseMock(boolean useMock) {
        // When set, recognition reads the bytes given to setData instead of the recorder.
        asrParams.setUseMock(useMock);
    }

    /**
     * 设置自定义的离线录音的pcm数据源
     *
     * @param data
     */
    public void setData(byte[] data) {
        asrParams.setData(data);
    }

    /**
     * 设置是否模拟录音的速度
     *
     * @param isSimulateSpeed
     */
    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
        asrParams.setIsSimulateSpeed(isSimulateSpeed);
    }

    /**
     * 唤醒成功后是否停止引擎
     *
     * @param stopOnWakeupSuccess
     */
    public void setStopOnWakeupSuccess(boolean stopOnWakeupSuccess) {
        asrParams.setStopOnWakeupSuccess(stopOnWakeupSuccess);
    }

    /**
     * Passes engine events to the app listener, skipping each one when no listener was given.
     */
    final class WakeupCallback implements SpeechListener {
        AILocalWakeupASRListener listener;

        public WakeupCallback(AILocalWakeupASRListener l) {
            listener = l;
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null)
                listener.onError(error);
        }

        @Override
        public final void onInit(int status) {
            if (listener != null)
                listener.onInit(status);
        }

        @Override
        public final void onReadyForSpeech() {
            if (listener != null)
                listener.onReadyForSpeech();
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (listener != null)
                listener.onBeginningOfSpeech();
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
            if (listener != null)
                listener.onRmsChanged(rmsdB);
        }

        @Override
        public final void onBufferReceived(byte[] buffer) {
            if (listener != null)
                listener.onBufferReceived(buffer);
        }

        @Override
        public final void onEndOfSpeech() {
            if (listener != null)
                listener.onEndOfSpeech();
        }

        /**
         * Record release is not forwarded to the app listener.
         */
        @Override
        public final void onRecordReleased() {
        }

        @Override
        public final void onResults(AIResult result) {
            // 最后一个结果为识别结果，其余为唤醒结果
            if (result.isLast()) {
                // Only JSON results are forwarded; a last result of any other type is dropped.
                if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                    if (listener != null)
                        listener.onAsrResult(result);
                }
            } else {
                // Every result before the last is treated as a wakeup, and again only JSON ones
                // are handled.
                if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                    JSONObject jsonobj;
                    try {
                        String recordId;
                        jsonobj = new JSONObject(result.getResultObject()
                            .toString());
                        // optString gives an empty string and optInt gives 0 when a field is
                        // absent, so the listener can receive a wakeup with those defaults.
                        recordId = jsonobj.optString("recordId");

                        int wakeupValue = jsonobj
                                .optJSONObject("result")
                                .optInt("wakeupValue");
                        String wakeupWord = jsonobj
                                .optJSONObject("result")
                                .optString("wakeupWord");
                        if (listener != null) {
                            listener.onWakeup(recordId, wakeupValue,
                                    wakeupWord);
                        }

                    } catch (JSONException e) {
                        // Text that does not parse as JSON produces no wakeup event; the exception
                        // is only printed.
                        e.printStackTrace();
                    }
                }
            }
        }

    }
}
