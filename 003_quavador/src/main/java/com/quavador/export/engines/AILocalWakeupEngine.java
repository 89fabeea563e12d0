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
import com.quavador.export.listeners.AILocalWakeupListener;
import com.quavador.params.WakeupParams;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechReadyInfo;
import com.quavador.wakeup.WakeupConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 【支持能力】本地唤醒
 *
 */
public class AILocalWakeupEngine {

    private static String TAG = AILocalWakeupEngine.class.getName();

    /**
     * These static configs are replaced on every getInstance() call, so any setter applied before
     * a later getInstance() is lost. Set options after the last getInstance().
     */
    static AIEngineConfig engineConfig;
    static WakeupConfig wakeupConfig;
    static WakeupParams wakeupParams;

    /**
     * Worker thread that runs init, start and stop in call order. Only init() creates it, so
     * earlier start() or stop() calls do nothing.
     */
    private WorkerThread threadHandler;
    private static AILocalWakeupEngine instance = new AILocalWakeupEngine();
    EngineSelector engineClient;

    /**
     * File names kept on the shared instance. They survive getInstance(), unlike the static
     * configs.
     */
    String netBin;
    String resBin;
    String dbAble;

    private AILocalWakeupEngine() {
    }

    /**
     * Forwards engine callbacks to the listener, tolerating a null listener. Every JSON result is
     * treated as a wake-up.
     */
    final class WakeupCallback implements SpeechContext {
        private AILocalWakeupListener listener;

        public WakeupCallback(AILocalWakeupListener listener) {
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
     * Always returns the same instance, but discards all earlier config and parameter state.
     */
    public static AILocalWakeupEngine getInstance() {
        engineConfig = new AIEngineConfig(false);
        wakeupConfig = new WakeupConfig();
        wakeupParams = new WakeupParams();

        return instance;
    }

    /**
     * Runs later on the worker thread, so the names and configs are read then, not at this call.
     */
    public void init(final Context context, final AILocalWakeupListener listener, final String appKey, final String secretKey) {
        if (threadHandler == null) {
            threadHandler = new WorkerThread(new String[]{TAG});
        }
        if (threadHandler != null) {
            threadHandler.post((new Runnable() {
                public final void run() {
                    // Re-initialising cancels and replaces the existing client.
                    if (engineClient != null) {
                        engineClient.onCancel();
                        engineClient = null;
                    }
                    if (engineClient == null) {
                        // A missing name is only logged. The paths below are still built from the
                        // field as it stands.
                        if (!TextUtils.isEmpty(netBin)) {
                            Util.copyResource(context, netBin);
                        } else {
                            Logger.d("QuavaDor Error", "wakeup net bin file name not set!");
                        }
                        if (!TextUtils.isEmpty(resBin)) {
                            Util.copyResource(context, resBin);
                        } else {
                            Logger.d("QuavaDor Error", "wakeup res bin file name not set!");
                        }
                        engineConfig.setContext(context);
                        engineConfig.setAppKey(appKey);
                        engineConfig.setSecretKey(secretKey);
                        engineConfig.enablePartnerMode(dbAble);
                        // Overwrites the bare name that setNetBin/setResBin stored with
                        // resourceDir + "/" + name.
                        wakeupConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + netBin);
                        wakeupConfig.setResBinPath(Util.getResourceDir(context) + File.separator + resBin);
                        engineConfig.setWakeupConfig(wakeupConfig);
                        engineClient = new EngineSelector(new WakeupCallback(listener), engineConfig);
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
                        engineClient.start(wakeupParams);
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
     * Cancels the client on the calling thread. Afterwards the static configs are null, so
     * getInstance() must run again before any config setter or init().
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
        wakeupConfig = null;
        wakeupParams = null;
    }

    /**
     * The path set here is replaced in init(). What init() keeps is the name, which it uses to
     * copy and locate the file.
     */
    public void setNetBin(String netBin) {
        this.netBin = netBin;
        wakeupConfig.setNetBinPath(netBin);
    }

    public void setResBin(String resBin) {
        this.resBin = resBin;
        wakeupConfig.setResBinPath(resBin);
    }

    public void setStopOnWakeupSuccess(boolean stopOnWakeupSuccess) {
        wakeupParams.setStopOnWakeupSuccess(stopOnWakeupSuccess);
    }

    public void setWakeupRetMode(int wakeupRetMode) {
        wakeupConfig.setWakeupRetMode(wakeupRetMode);
    }

    /**
     * Sets the rate in two places: the wake-up config, which init() reads, and the start params,
     * which start() reads.
     */
    public void setSampleRate(AISampleRate sampleRate) {
        wakeupConfig.setSampleRate(sampleRate);
        wakeupParams.setSampleRate(sampleRate);
    }

    public void setUseService(boolean isUseService) {
        engineConfig.setActive(isUseService);
    }

    public void setDBable(String dbAble) {
        this.dbAble = dbAble;
    }

    public void setUserId(String userId) {
        wakeupParams.setUserId(userId);
    }

    public void setVolEnable(boolean enable) {
        wakeupParams.setVolEnable(enable);
    }

    public void setUseMock(boolean isMock) {
    }

    public void setData(byte[] allData) {
    }

    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
    }

}
