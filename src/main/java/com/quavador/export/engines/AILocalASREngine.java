/*
 * Runs on-device speech recognition from two resource files. setNetBin and setResBin name them,
 * and init turns the names into a keyword list and into paths under the app's resource directory,
 * stored in an AsrRecConfig inside the EngineConfig. As in AICloudASREngine, init then picks a
 * back end. With setUseService(true) the config is prepared and an EngineSelector reports through
 * AICloudASREngine.AsrListenerAdapter; otherwise SpeechEngine2 gets a LocalAsrCallback. start sets
 * the restart interval from the VAD restart mode and sends LocalAsrParams to the chosen back end.
 * destroy clears the file names, so they must be set again before the next init.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.client.EngineSelector;
import com.quavador.params.LocalAsrParams;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.resource.AsrRecConfig;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONObject;

public class AILocalASREngine {

    public static final String TAG = AILocalASREngine.class.getName();
    /**
     * Created in the constructor and never set to null here; in service mode it stays
     * uninitialised.
     */
    private SpeechEngine2 speechCore;
    /**
     * The engine in the speech service, when setUseService(true) came before init.
     */
    EngineSelector engine;
    private EngineConfig config = new EngineConfig(null, true);
    /**
     * Receives both bin paths in init and is then placed in the config as its native config.
     */
    private AsrRecConfig resources;
    private LocalAsrParams params;
    private String dbPath;
    private String netBinName;
    private String resBinName;
    /**
     * When true, only netBinName goes into the keyword list; reset to false by destroy and by the
     * one-argument setNetBin.
     */
    private boolean netBinOnly;

    private AILocalASREngine() {
        config.setExtra("localasr");
        resources = new AsrRecConfig();
        params = new LocalAsrParams();
        speechCore = new SpeechEngine2();
    }

    @Deprecated
    public static AILocalASREngine getInstance() {
        return new AILocalASREngine();
    }

    public static AILocalASREngine createInstance() {
        return new AILocalASREngine();
    }

    public void init(Context context, AIASRListener listener, String key,
                     String secret) {

        config.setContext(context);
        config.setAppKey(key);
        config.setSecretKey(secret);
        // null unless setDBable ran before init.
        config.setPartnerKey(dbPath);

        String[] keywords;
        // A missing name is only logged: init goes on, and string concatenation turns a null name
        // into a path ending in "null", e.g. the resource directory plus separator plus "null".
        if (TextUtils.isEmpty(netBinName) || TextUtils.isEmpty(resBinName)) {
            keywords = null;
            FileLogger.error("QuavaDor Error", "asr res/net bin file name not set!");
        } else {
            // With netBinOnly, the keyword list holds netBinName alone; otherwise it holds net
            // then res.
            keywords = netBinOnly ? new String[]{netBinName} : new String[]{netBinName, resBinName};
        }
        config.setKeywords(keywords);

        // Both paths are built even when netBinOnly is set, so resources always holds a res path.
        resources.setNetBinPath(Util.getResourceDir(context) + File.separator + netBinName);
        resources.setResBinPath(Util.getResourceDir(context) + File.separator + resBinName);
        config.setNativeConfig(resources);

        // Service mode returns before speechCore.init, so engine becomes non-null and takes start,
        // stop, cancel and destroy.
        if (config.isActive()) {
            // The service loads the resources from where this app keeps them.
            config.prepare();
            engine = new EngineSelector(new AICloudASREngine.AsrListenerAdapter(listener), config);
            return;
        }
        speechCore.init(new LocalAsrCallback(listener), config);
    }

    public void start() {
        // Mode 0 gives an interval of 100 and any other mode 200, e.g. setRTMode(2) followed by
        // start sends 200; this overrides any interval already in params.
        if (params.getVadRestartMode() == 0) {
            params.setRestartInterval(100);
        } else {
            params.setRestartInterval(200);
        }
        if (engine != null) {
            engine.start(params);
        } else if (speechCore != null) {
            speechCore.start4(params);
        }
    }

    /**
     * Audio always goes to speechCore, whichever back end init chose.
     */
    public void feedData(byte[] data) {
        if (speechCore != null) {
            speechCore.feed(data);
        }
    }

    public void stopRecording() {
        if (engine != null) {
            engine.stopRecording();
        } else if (speechCore != null) {
            speechCore.stop();
        }
    }

    public void cancel() {
        if (engine != null) {
            engine.cancel();
        } else if (speechCore != null) {
            speechCore.cancel();
        }
    }

    /**
     * The names are cleared after the back end is released, so a later init without setNetBin and
     * setResBin logs the missing-name error.
     */
    public void destroy() {
        if (engine != null) {
            engine.onCancel();
        } else if (speechCore != null) {
            speechCore.release();
        }
        netBinName = null;
        resBinName = null;
        netBinOnly = false;
    }

    /**
     * Alias that just calls destroy.
     */
    public void destory() {
        destroy();
    }

    public void setNetBin(String bin) {
        // The one-argument form also resets netBinOnly to false.
        setNetBin(bin, false);
    }

    public void setNetBin(String bin, boolean isOnlyNetBin) {
        this.netBinName = bin;
        this.netBinOnly = isOnlyNetBin;
    }

    public void setResBin(String bin) {
        this.resBinName = bin;

    }

    /**
     * 设置音频采样率。
     *
     * @param rate {@link AISampleRate}
     */
    public void setSampleRate(AISampleRate rate) {
        // The config's VAD engine and the request params get the same rate, so they never
        // disagree.
        config.getVadEngine().setSampleRate(rate);
        params.setSampleRate(rate);
    }

    public void setDBable(String yesorno) {
        dbPath = yesorno;
    }

    /**
     * saveAudio文件路径，path 参数未被使用
     *
     * @param path
     */
    public void setSaveAudioPath(String path) {
        params.ignoreSaveAudioPath();
    }

    /**
     * 设置userId
     *
     * @param userID
     */
    public void setUserId(String userID) {
        params.setUserId(userID);
    }

    /**
     * 是否支持VAD功能
     *
     * @param vadEnable
     */
    public void setVadEnable(boolean vadEnable) {
        // Both config and params carry the flag, so init-time setup and each start see the same
        // value.
        config.setVadEnabled(vadEnable);
        params.setVadEnable(vadEnable);
    }

    /**
     * 是否开启音量变化回调
     *
     * @param isReportVol
     */
    public void setVolEnable(boolean isReportVol) {
        params.setVolEnable(isReportVol);
    }

    /**
     * vad检测数据的超时时间
     *
     * @param timeout
     */
    public void setNoSpeechTimeOut(int timeout) {
        params.setNoSpeechTimeOut(timeout);
    }

    /**
     * 允许最长录音时间
     *
     * @param msec
     */
    public void setMaxSpeechTimeS(int msec) {
        params.setMaxSpeechTimeS(msec);
    }

    /**
     *
     * @param isUseXbnfRec
     * true:使用xbnf语法的rec结果 false:使用普通识别结果
     */

    public void setUseXbnfRec(boolean isUseXbnfRec) {
        params.setUseXbnfRec(isUseXbnfRec);
    }

    /**
     * vad resetart模式
     *
     * @param RTMode
     */
    public void setRTMode(int RTMode) {
        params.setVadRestartMode(RTMode);
    }

    public void setUseConf(boolean isUseconf) {
        params.setUseConfDnn(isUseconf);
    }

    public void setNetWorkState(String state) {
        // The state string is handed to the core through feedText, whatever back end init chose.
        if (speechCore != null) {
            speechCore.feedText(state);
        }
    }

    /**
     * The parameter named config hides the field, hence the explicit this.config.
     */
    public void setVadResource(String config) {
        this.config.setVadConfig(config);
    }

    /**
     * 设置Vad 模式（该参数对VAD引擎生效）
     *
     * @param pauseTime
     */
    public void setPauseTime(int pauseTime) {
        config.setVadMode(pauseTime);
    }

    /**
     * 设置Nbest参数
     *
     * @param Nbest
     */
    public void setNBest(int Nbest) {
        params.setNbest(Nbest);
    }

    /**
     * 设置hyps参数
     *
     * @param h
     */
    public void setHyps(int h) {
        params.setHyps(h);
    }

    /**
     * 设置beam参数
     *
     * @param b
     */
    public void setBeam(int b) {
        params.setBeam(b);
    }

    public void setTmpDir(String tmpDir) {
        config.setTmpDir(tmpDir);
    }

    public void setTmpDirMaxSize(int size) {
        config.setTmpDirMaxSize(size);
    }

    public void setUploadEnable(boolean enable) {
        config.setUploadEnabled(enable);
    }

    public void setUploadServer(String iotServer) {
        config.setUploadServer(iotServer);
    }

    public void setUploadInterval(int interval) {
        config.setUploadInterval(interval);
    }

    public void setUseMock(boolean isUseMock) {
        params.setUseMock(isUseMock);
    }

    /**
     * 设置mock引擎需要模拟的数据。
     *
     * @param data
     */
    public void setData(byte[] data) {
        params.setData(data);
    }

    /**
     * 设置是否模拟语音速率，true为模拟，false为不模拟。
     *
     * @param isSimulateSpeed
     */
    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
        params.setIsSimulateSpeed(isSimulateSpeed);
    }


    public void setUseIndividualThread(boolean individualThread) {
        config.setExtraFlag(individualThread);
    }

    public void setUseCustomFeed(boolean use) {
        params.setUseCustomFeed(use);
    }

    public void setGrammarId(String grammarId) {
        params.setGrammarRecordId(grammarId);
    }

    public void setContextId(String contextId) {
        params.setContextId(contextId);
    }

    public void setDeviceInfo(JSONObject deviceInfo) {
        params.setAppExtra(deviceInfo);
    }

    /**
     * 设置deviceId
     *
     * @param deviceId
     */
    public void setDeviceId(String deviceId) {
        params.setDeviceId(deviceId);
    }


    /**
     * 设置是否使用service模式
     *
     * @param onService
     *            boolean
     */
    public void setUseService(boolean onService) {
        // Checked only in init; calling it afterwards does not switch the back end.
        config.setActive(onService);
    }

    /**
     * Forwards each core event to the listener fixed at construction; events are dropped when it
     * is null.
     */
    final class LocalAsrCallback implements SpeechListener {
        private AIASRListener listener;

        public LocalAsrCallback(AIASRListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onInit(int wakeupWord) {
            if (listener != null) {
                this.listener.onInit(wakeupWord);
            }
        }

        @Override
        public final void onResults(AIResult result) {
            if (listener != null) {
                this.listener.onResults(result);
            }
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null) {
                this.listener.onError(error);
            }
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (listener != null) {
                this.listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onEndOfSpeech() {
            if (listener != null) {
                this.listener.onEndOfSpeech();
            }
        }

        @Override
        public final void onReadyForSpeech() {
            if (listener != null) {
                this.listener.onReadyForSpeech();
            }
        }

        @Override
        public final void onBufferReceived(byte[] buffer) {
            if (listener != null) {
                this.listener.onBufferReceived(buffer);
            }
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
            if (listener != null) {
                this.listener.onRmsChanged(rmsdB);
            }
        }

        @Override
        public final void onRecordReleased() {
            if (listener != null) {
                this.listener.onRecordReleased();
            }
        }
    }
}
