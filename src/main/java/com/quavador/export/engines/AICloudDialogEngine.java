/*
 * Drives cloud dialog turns through a single SpeechEngine2. init fills an EngineConfig with the
 * context, keys and server, then hands it with a CloudDialogCallback to the core, which reports
 * events to the app's AIDialogListener. A turn starts either from recorded audio
 * (startWithRecording) or from text (startWithText). Both stamp the shared CloudDialogParams with
 * a dialog type and pass it to start4, so values from setters and earlier turns carry over.
 * stopRecording, cancel and destroy act on the same core, and setNetWorkState feeds a text string
 * straight into it.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.params.CloudDialogParams;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

public class AICloudDialogEngine {
    private static final String TAG = AICloudDialogEngine.class.getName();
    private SpeechEngine2 speechCore;
    private EngineConfig config = new EngineConfig(null, true);
    private CloudDialogParams params = new CloudDialogParams();

    /**
     * Read only in init, where it becomes the partner key; null unless setDBable ran before init.
     */
    private String dbPath;

    /**
     * Private: both factory methods return a fresh engine with its own core, config and params.
     */
    private AICloudDialogEngine() {
        speechCore = new SpeechEngine2();
    }

    @Deprecated
    public static AICloudDialogEngine getInstance() {
        return new AICloudDialogEngine();
    }

    public static AICloudDialogEngine createInstance() {
        return new AICloudDialogEngine();
    }

    public void init(Context context, AIDialogListener listener, String key,
                     String secret) {

        config.setContext(context);
        config.setAppKey(key);
        config.setSecretKey(secret);
        config.setPartnerKey(dbPath);

        // A server that is empty, or still equal to the default that AICloudASREngine.init
        // applies, is replaced with the dialog server; any other custom server is kept.
        if (TextUtils.isEmpty(config.getCloudServer()) ||
                TextUtils.equals(config.getCloudServer(), "https://s.api.quavador.com/api/v3.0/score")) {
            setServer("https://s.api.quavador.com/bayes");
        }

        // A new callback is built on each init with the listener fixed inside it; no setter
        // changes it later.
        speechCore.init(new CloudDialogCallback(listener), config);

    }

    public void startWithRecording() {
        if (speechCore != null) {
            // Dialog type 1 with enabled true marks an audio turn, against type 3 with enabled
            // false in startWithText.
            params.setDlgType(1);
            params.setEnabled(true);
            speechCore.start4(params);
        }
    }

    public void startWithText(String text) {
        if (speechCore != null) {
            params.setDlgType(3);
            // refText is written only here and never cleared, so a later startWithRecording still
            // carries the last text.
            params.setRefText(text);
            // Left false until the next startWithRecording sets it back to true.
            params.setEnabled(false);
            speechCore.start4(params);
        }
    }

    /**
     * Raw audio goes straight to the core; nothing is buffered here.
     */
    public void feedData(byte[] data) {
        if (speechCore != null) {
            speechCore.feed(data);
        }
    }

    public void stopRecording() {
        if (speechCore != null) {
            speechCore.stop();
        }
    }

    public void cancel() {
        if (speechCore != null) {
            speechCore.cancel();
        }
    }

    /**
     * Releases the core but keeps config and params.
     */
    public void destroy() {
        if (speechCore != null) {
            speechCore.release();
        }
    }

    /**
     * Alias that just calls destroy.
     */
    public void destory() {
        destroy();
    }

    public void setServer(String server) {
        config.setCloudServer(server);
    }

    public void setDBable(String yesorno) {
        dbPath = yesorno;
    }

    // path 参数未被使用
    public void setSaveAudioPath(String path) {
        params.ignoreSaveAudioPath();
    }

    public void setRes(String res) {
        params.setRes(res);
    }

    /**
     * 设置用户id
     *
     * @param useridValue
     */
    public void setUserId(String useridValue) {
        params.setUserId(useridValue);
    }

    /**
     * 设置机器id
     *
     * @param useridValue
     */
    public void setDeviceId(String useridValue) {
        params.setDeviceId(useridValue);
    }

    /**
     * 设置环境参数
     *
     * @param speed
     * @param tempo
     * @param pitch
     * @param energy
     */
    public void setEnv(String speed, String tempo, float pitch, float energy) {
        // The four values go to setLocation in the same order.
        params.setLocation(speed, tempo, pitch, energy);
    }

    /**
     * 设置多候选参数
     *
     * @param nbest
     */
    public void setNbest(int nbest) {
        params.setNbest(nbest);
    }

    /**
     * 设置是否支持VAD功能
     *
     * @param vadEnable
     */
    public void setVadEnable(boolean vadEnable) {
        // Both config and params carry the flag, so init-time setup and each turn see the same
        // value.
        config.setVadEnabled(vadEnable);
        params.setVadEnable(vadEnable);
    }

    /**
     * The parameter named config hides the field, hence the explicit this.config.
     */
    public void setVadResource(String config) {
        this.config.setVadConfig(config);
    }

    /**
     * 设置是否开启音量变化回调
     *
     * @param isReportVol
     */
    public void setVolEnable(boolean isReportVol) {
        params.setVolEnable(isReportVol);
    }

    /**
     * 设置vad检测数据的超时时间
     *
     * @param timeout
     */
    public void setNoSpeechTimeOut(int timeout) {
        params.setNoSpeechTimeOut(timeout);
    }

    /**
     * 设置允许最长录音时间
     *
     * @param msec
     */
    public void setMaxSpeechTimeS(int msec) {
        params.setMaxSpeechTimeS(msec);
    }

    /**
     * 设置音频采样率。
     *
     * @param rate {@link AISampleRate}
     */
    public void setSampleRate(AISampleRate rate) {
        // Only params get the rate here; unlike the ASR engines, no VAD engine in the config is
        // updated.
        params.setSampleRate(rate);

    }

    /**
     * Read from params, so the result reflects setters called so far.
     */
    public String getAudioType() {
        return params.getAudioType();
    }

    /**
     * 设置是否使用mock引擎，true为使用mock引擎返回假数据，false为正常使用引擎。
     *
     * @param isUseMock
     */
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

    public void setTmpDir(String dir) {
        config.setTmpDir(dir);
    }

    public void setTmpDirMaxSize(int size) {
        config.setTmpDirMaxSize(size);
    }

    public void setUploadEnable(boolean enable) {
        config.setUploadEnabled(enable);
    }

    public void setUploadServer(String server) {
        config.setUploadServer(server);
    }

    public void setNetWorkState(String state) {
        // The state string is handed to the core through feedText; speechCore exists from
        // construction, so this runs even before init.
        if (speechCore != null) {
            speechCore.feedText(state);
        }
    }

    public void setUseCustomFeed(boolean use) {
        params.setUseCustomFeed(use);
    }

    public void setUseIndividualThread(boolean setUseIndividualThread) {
        config.setExtraFlag(setUseIndividualThread);
    }

    /**
     * Forwards each core event to the listener when one is set; onBufferReceived forwards nothing.
     */
    final class CloudDialogCallback implements SpeechListener {

        private AIDialogListener listener;

        public CloudDialogCallback(AIDialogListener listener) {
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
