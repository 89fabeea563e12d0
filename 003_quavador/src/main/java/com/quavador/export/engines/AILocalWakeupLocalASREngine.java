package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.client.EngineSelector;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.common.WorkerThread;
import com.quavador.export.listeners.AILocalWakeupASRListener;
import com.quavador.params.LocalAsrParams;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechReadyInfo;
import com.quavador.wakeup.AsrConfig;
import com.quavador.wakeup.CloudWakeupConfig;
import com.quavador.wakeup.WakeupConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 【支持能力】本地识别+本地唤醒
 *
 */
public class AILocalWakeupLocalASREngine {

    private static String TAG = AILocalWakeupLocalASREngine.class.getName();

    /**
     * These static configs are replaced on every getInstance() call, so any setter applied before
     * a later getInstance() is lost. Call setters after the last getInstance() and before init()
     * or start().
     */
    static AIEngineConfig engineConfig;
    static CloudWakeupConfig pipeline;
    static WakeupConfig wakeupConfig;
    static AsrConfig asrConfig;
    static LocalAsrParams asrParams;

    /**
     * Worker thread that runs init, start and stop in call order. Only init() creates it, so
     * start() or stop() before init() is silently ignored.
     */
    private WorkerThread threadHandler;
    private static AILocalWakeupLocalASREngine instance = new AILocalWakeupLocalASREngine();
    EngineSelector engineClient;

    /**
     * File names only, for both wake-up and recognition models. They live on the shared instance
     * and survive getInstance().
     */
    String wakeupNetBin;
    String wakeupResBin;
    String asrNetBin;
    String asrResBin;
    String dbAble;

    private AILocalWakeupLocalASREngine() {
    }

    /**
     * Forwards engine callbacks to the listener. Every callback tolerates a null listener.
     */
    final class LocalAsrCallback implements SpeechContext {
        private AILocalWakeupASRListener listener;

        public LocalAsrCallback(AILocalWakeupASRListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onError(AIError err) {
            if (listener != null) {
                listener.onError(err);
            }
        }

        @Override
        public final void onStatusChanged(int status) {
            if (listener != null) {
                listener.onInit(status);
            }
        }

        @Override
        public final void onResult(AIResult result) {
            // A result that is not last is a wake-up hit, and the last one is the recognition
            // result. Results whose type is not JSON are dropped in both branches.
            if (!result.isLast()) {
                // 中间结果（唤醒）
                if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                    JSONObject json;
                    try {
                        json = new JSONObject(result.getResultObject().toString());
                        int wakeupValue = json.optJSONObject("result").optInt("wakeupValue");
                        String wakeupWord = json.optJSONObject("result").optString("wakeupWord");

                        if (listener != null) {
                            listener.onWakeup(wakeupValue, wakeupWord);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // 最终结果（ASR）
                if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                    if (listener != null) {
                        listener.onAsrResult(result);
                    }
                }
            }
        }

        @Override
        public final void onReady(SpeechReadyInfo info) {
        }

        @Override
        public final void onSpeechBegin() {
            if (listener != null) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onAudioData(byte[] data, long audioDuration) {
        }

        @Override
        public final void onSpeechEnd() {
            if (listener != null) {
                listener.onEndOfSpeech();
            }
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
            if (listener != null) {
                listener.onRmsChanged(rmsdB);
            }
        }
    }

    /**
     * Always returns the same instance, but discards all earlier config and parameter state,
     * including asrParams.
     */
    public static AILocalWakeupLocalASREngine getInstance() {
        engineConfig = new AIEngineConfig(false);
        pipeline = new CloudWakeupConfig();
        wakeupConfig = new WakeupConfig();
        asrConfig = new AsrConfig();
        asrParams = new LocalAsrParams();

        return instance;
    }

    /**
     * The work runs later on the worker thread, so the four file names, dbAble and configs are
     * read at that time, not at this call.
     */
    public void init(final Context context, final AILocalWakeupASRListener listener, final String appKey,
            final String secretKey) {
        if (threadHandler == null) {
            threadHandler = new WorkerThread(new String[]{TAG});
        }
        if (threadHandler != null) {
            threadHandler.post((new Runnable() {
                public final void run() {
                    // Re-initialising cancels and replaces the existing client, so at most one is
                    // held.
                    if (engineClient != null) {
                        engineClient.onCancel();
                        engineClient = null;
                    }
                    if (engineClient == null) {
                        // Each of the four missing names is only logged and does not stop init.
                        // The paths below are still built from the fields as they stand.
                        if (!TextUtils.isEmpty(wakeupNetBin)) {
                            Util.copyResource(context, wakeupNetBin);
                        } else {
                            Logger.d("QuavaDor Error", "wakeup net bin file name not set!");
                        }
                        if (!TextUtils.isEmpty(wakeupResBin)) {
                            Util.copyResource(context, wakeupResBin);
                        } else {
                            Logger.d("QuavaDor Error", "wakeup res bin file name not set!");
                        }
                        if (!TextUtils.isEmpty(asrNetBin)) {
                            Util.copyResource(context, asrNetBin);
                        } else {
                            Logger.d("QuavaDor Error", "asr net bin file name not set!");
                        }
                        if (!TextUtils.isEmpty(asrResBin)) {
                            Util.copyResource(context, asrResBin);
                        } else {
                            Logger.d("QuavaDor Error", "asr res bin file name not set!");
                        }
                        engineConfig.setContext(context);
                        engineConfig.setAppKey(appKey);
                        engineConfig.setSecretKey(secretKey);
                        engineConfig.enablePartnerMode(dbAble);
                        // Each path points into the resource directory the files were copied to
                        // above, for example resourceDir + "/" + asrNetBin.
                        wakeupConfig.setResBinPath(Util.getResourceDir(context) + File.separator + wakeupResBin);
                        wakeupConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + wakeupNetBin);
                        asrConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + asrNetBin);
                        asrConfig.setResBinPath(Util.getResourceDir(context) + File.separator + asrResBin);
                        // The recognition config is attached to engineConfig, the wake-up config
                        // goes into pipeline, and pipeline is linked both ways with engineConfig.
                        // All of this happens before the client is built.
                        engineConfig.setAsrConfig(asrConfig);
                        pipeline.setWakeupConfig(wakeupConfig);
                        pipeline.setAsrConfig(engineConfig);
                        engineConfig.setCloudWakeupConfig(pipeline);
                        engineClient = new EngineSelector(new LocalAsrCallback(listener), engineConfig);
                    }
                }
            }));
        }
    }

    public void start() {
        if (threadHandler != null) {
            threadHandler.post((new Runnable() {
                public final void run() {
                    if (engineClient != null) {
                        // Recognition params drive this start, so userId, volume, sample rate and
                        // stop-on-wakeup must be set on asrParams before it runs.
                        engineClient.start(asrParams);
                    }
                }
            }));
        }
    }

    public void stop() {
        if (threadHandler != null) {
            threadHandler.post((new Runnable() {
                public final void run() {
                    if (engineClient != null) {
                        engineClient.onStop();
                    }
                }
            }));
        }
    }

    /**
     * The client is cancelled on the calling thread, not the worker. Afterwards all static configs
     * are null, so getInstance() must run again before any config setter or init().
     */
    public void destory() {
        if (threadHandler != null) {
            threadHandler.quit();
            threadHandler = null;
        }

        if (engineClient != null) {
            engineClient.onCancel();
            engineClient = null;
        }

        engineConfig = null;
        pipeline = null;
        wakeupConfig = null;
        asrConfig = null;
        asrParams = null;
    }

    public void setWakeupNetBin(String wakeupNetBin) {
        this.wakeupNetBin = wakeupNetBin;
    }

    public void setWakeupResBin(String wakeupResBin) {
        this.wakeupResBin = wakeupResBin;
    }

    public void setASRNetBin(String asrNetBin) {
        this.asrNetBin = asrNetBin;
    }

    public void setASRResBin(String asrResBin) {
        this.asrResBin = asrResBin;
    }

    /**
     * Sets the rate in two places: the wake-up config, which init() reads, and the start params,
     * which start() reads.
     */
    public void setSampleRate(AISampleRate sampleRate) {
        wakeupConfig.setSampleRate(sampleRate);
        asrParams.setSampleRate(sampleRate);
    }

    public void setDBable(String dbAble) {
        this.dbAble = dbAble;
    }

    public void setUserId(String userId) {
        asrParams.setUserId(userId);
    }

    public void setVolEnable(boolean enable) {
        asrParams.setVolEnable(enable);
    }

    public void setUseMock(boolean isMock) {
    }

    public void setData(byte[] allData) {
    }

    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
    }

    public void setStopOnWakeupSuccess(boolean stopOnWakeupSuccess) {
        asrParams.setStopOnWakeupSuccess(stopOnWakeupSuccess);
    }

}
