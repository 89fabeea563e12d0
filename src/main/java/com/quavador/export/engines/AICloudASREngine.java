/*
 * Wraps cloud speech recognition. Setters collect settings into an EngineConfig and a
 * CloudAsrParams, and init picks one of two back ends from them. If setUseService(true) ran before
 * init, an EngineSelector is built, and the app's listener receives its events through
 * AsrListenerAdapter. Otherwise SpeechEngine2 is initialised with a CloudAsrCallback that forwards
 * each core event to the listener. start, stopRecording, cancel and destroy go to the selector
 * when init created one, and to the core otherwise. setUseService and setDBable are read only
 * inside init, while params setters apply at the next start.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.client.EngineSelector;
import com.quavador.common.AIConstant;
import com.quavador.params.CloudAsrParams;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;
import com.quavador.speech.SpeechReadyInfo;

public class AICloudASREngine {
    public static final String TAG = AICloudASREngine.class.getName();
    /**
     * Created in the constructor and never set to null in this class, so its null checks always
     * pass; in service mode it is never initialised.
     */
    private SpeechEngine2 speechCore;
    /**
     * One object per engine: setters write into it, and init hands this same object to whichever
     * back end it builds.
     */
    private EngineConfig config = new EngineConfig(null, true);
    /**
     * Handed to the back end on every start, so setters called between recognitions apply to the
     * next start.
     */
    private CloudAsrParams params = new CloudAsrParams();
    /**
     * Created in the constructor so that setListener works even before init; in service mode the
     * adapter keeps the listener given to init instead, so setListener affects only the
     * SpeechEngine2 path.
     */
    private CloudAsrCallback callback;
    /**
     * Copied into the config as the partner key inside init, so setDBable has effect only when it
     * runs before init; otherwise the key is null.
     */
    private String dbPath;
    /**
     * The engine in the speech service, when setUseService(true) came before init.
     */
    EngineSelector cloudEngine;

    /**
     * Private: createInstance and the deprecated getInstance each return a new engine, not a
     * shared one.
     */
    private AICloudASREngine() {
        speechCore = new SpeechEngine2();
        callback = new CloudAsrCallback();
    }

    @Deprecated
    public static AICloudASREngine getInstance() {
        return new AICloudASREngine();
    }

    public static AICloudASREngine createInstance() {
        return new AICloudASREngine();
    }

    public void init(Context context, AIASRListener listener, String key,
                     String secret) {
        // Stored before speechCore.init receives this callback, so events raised during or after
        // init reach the listener.
        callback.listener = listener;

        config.setContext(context);
        config.setAppKey(key);
        config.setSecretKey(secret);
        config.setPartnerKey(dbPath);

        // A server already set through setServer is kept; only a null or empty server gets the
        // built-in default.
        if (TextUtils.isEmpty(config.getCloudServer())) {
            config.setCloudServer("https://s.api.quavador.com/api/v3.0/score");
        }
        // Service mode: the selector is built and the method returns before speechCore.init, so
        // cloudEngine becomes non-null and takes the control calls below.
        if (config.isActive()) {
            cloudEngine = new EngineSelector(new AsrListenerAdapter(listener), config);
            return;
        }
        speechCore.init(callback, config);

    }

    /**
     * params is read at this moment, so any settings changed since the last start are sent.
     */
    public void start() {
        // cloudEngine is set only by a service-mode init, so this check alone decides which back
        // end gets the call.
        if (cloudEngine != null) {
            cloudEngine.start(params);
        } else if (speechCore != null) {
            speechCore.start4(params);
        }
    }

    public void stopRecording() {
        if (cloudEngine != null) {
            cloudEngine.stopRecording();
        } else if (speechCore != null) {
            speechCore.stop();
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

    public void cancel() {
        if (cloudEngine != null) {
            cloudEngine.cancel();
        } else if (speechCore != null) {
            speechCore.cancel();
        }
    }

    /**
     * The selector receives onCancel while the core is released; no fields are cleared, so config
     * and params survive for a later init.
     */
    public void destroy() {
        if (cloudEngine != null) {
            cloudEngine.onCancel();
        } else if (speechCore != null) {
            speechCore.release();
        }
    }

    public void setListener(AIASRListener listener) {
        callback.listener = listener;
    }

    /**
     * Checked only in init; changing it after init does not switch the back end already chosen.
     */
    public void setUseService(boolean useService) {
        config.setActive(useService);
    }

    public void setServer(String server) {
        config.setCloudServer(server);
    }

    public void setHttpTransferTimeout(int timeout) {
        config.setServerTimeout(timeout);
    }

    public void setDBable(String yesorno) {
        dbPath = yesorno;
    }

    public void setNBest(int nbest) {
        params.setNbest(nbest);
    }

    public void setUseTxtPost(boolean txtpost) {
        params.setUseTxtPost(txtpost);
    }

    /**
     * saveAudio文件路径，path 参数未被使用
     *
     * @param path
     */
    public void setSaveAudioPath(String path) {
        params.ignoreSaveAudioPath();
    }

    public void setAttachAudioUrl(boolean attachAudioUrl) {
        params.setAttachAudioUrl(attachAudioUrl);
    }

    /**
     * Any value other than AIConstant.INCLUDE_ATTACH_URL turns attaching off.
     */
    public void setAttachAudioUrl(int attachAudioUrl) {
        params.setAttachAudioUrl(attachAudioUrl == AIConstant.INCLUDE_ATTACH_URL);
    }

    /**
     * 设置userKey
     *
     * @param userKey
     */
    public void setUserKey(String userKey) {
        params.setUserKey(userKey);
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
     * 设置vad resetart模式
     *
     * @param RTMode
     */
    public void setRTMode(int RTMode) {
        params.setVadRestartMode(RTMode);
    }

    /**
     * 设置是否使用情感标签
     *
     * @param useEmotion
     */
    public void setUseEmotion(boolean useEmotion) {
        params.setUseEmotion(useEmotion);
    }

    /**
     * 设置是否使用性别标签
     *
     * @param useSex
     */
    public void setUseSex(boolean useSex) {
        params.setUseSex(useSex);
    }

    /**
     * 设置是否支持VAD功能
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
        // The config's VAD engine and the request params get the same rate, so they never
        // disagree.
        config.getVadEngine().setSampleRate(rate);
        params.setSampleRate(rate);
    }

    /**
     * 设置自定义参数
     *
     * @param custom
     */
    public void setCustom(String custom) {
        params.setCustom(custom);
    }

    /**
     * 设置res参数
     *
     * @param res
     */
    public void setRes(String res) {
        params.setRes(res);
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

    public void setUseRecWrdSep(String useRecWrdSep) {
        params.setRecWordSep(useRecWrdSep);
    }

    /**
     * 设置vad配置文件
     *
     * @param config
     */
    public void setVadResource(String config) {
        // The parameter named config hides the field, hence the explicit this.config.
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

    public void setUseCustomFeed(boolean use) {
        params.setUseCustomFeed(use);
    }

    public void setUseIndividualThread(boolean setUseIndividualThread) {
        config.setExtraFlag(setUseIndividualThread);
    }

    /**
     * Always asks speechCore, even in service mode.
     */
    public String getInfo(int info) {
        return speechCore.getEngineInfo(info);
    }

    /**
     * Inner class whose listener field is package-visible so init and setListener can replace it;
     * every event is dropped while no listener is set.
     */
    final class CloudAsrCallback implements SpeechListener {

        AIASRListener listener = null;

        @Override
        public final void onInit(int wakeupWord) {
            if (listener != null) {
                listener.onInit(wakeupWord);
            }
        }

        @Override
        public final void onResults(AIResult result) {
            if (listener != null) {
                listener.onResults(result);
            }
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (listener != null) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onEndOfSpeech() {
            if (listener != null) {
                listener.onEndOfSpeech();
            }
        }

        @Override
        public final void onReadyForSpeech() {
            if (listener != null) {
                listener.onReadyForSpeech();
            }
        }

        @Override
        public final void onBufferReceived(byte[] buffer) {
            if (listener != null) {
                listener.onBufferReceived(buffer);
            }

        }

        @Override
        public final void onRmsChanged(float rmsdB) {
            if (listener != null) {
                listener.onRmsChanged(rmsdB);
            }
        }


        @Override
        public final void onRecordReleased() {
            if (listener != null) {
                listener.onRecordReleased();
            }
        }
    }

    /**
     * The callbacks of a recognition in the speech service, handed to the app's listener.
     */
    static final class AsrListenerAdapter implements SpeechContext {
        /**
         * Fixed at construction; the class is static so AILocalASREngine can build one for its own
         * service mode.
         */
        private AIASRListener listener;

        public AsrListenerAdapter(AIASRListener listener) {
            this.listener = listener;
        }

        @Override
        public void onStatusChanged(int type) {
            if (listener != null) {
                listener.onInit(type);
            }
        }

        @Override
        public void onSpeechBegin() {
            if (listener != null) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public void onAudioData(byte[] buffer, long length) {

        }

        @Override
        public void onSpeechEnd() {
            if (listener != null) {
                listener.onEndOfSpeech();
            }
        }

        @Override
        public void onResult(AIResult resultStr) {
            if (listener != null) {
                listener.onResults(resultStr);
            }
        }

        @Override
        public void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public void onReady(SpeechReadyInfo status) {
            if (listener != null) {
                listener.onReadyForSpeech(status);
            }
        }

        @Override
        public void onRmsChanged(float rmsdb) {
            if (listener != null) {
                listener.onRmsChanged(rmsdb);
            }
        }
    }
}
