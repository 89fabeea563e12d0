/*
 * Wraps cloud text-to-speech around a TTSPlayer that init builds from the context, a
 * CloudTtsCallback and the EngineConfig. speak puts the text into the shared CloudTtsParams and
 * starts the player, while stop, pause and resume act on it. destroy releases the player and drops
 * it, so later calls do nothing until init runs again. The utterance id from the two-argument
 * speak is stored on the engine and read by the callback at each event, so listener events report
 * the latest id. setDBable has effect only before init; savePath can be set before or after it.
 */
package com.quavador.export.engines;

import android.content.Context;

import com.quavador.AIError;
import com.quavador.EngineConfig;
import com.quavador.params.CloudTtsParams;
import com.quavador.tts.TTSPlayer;
import com.quavador.tts.TTSPlayerListener;
import com.quavador.export.listeners.AITTSListener;

public class AICloudTTSEngine {
    private static final String TAG = AICloudTTSEngine.class.getName();
    private TTSPlayer ttsCore;
    private EngineConfig config = new EngineConfig(null, false);
    private CloudTtsParams params;
    private String dbPath;
    /**
     * Kept so init can apply it to a player built later; setSavePath also pushes it to a live
     * player.
     */
    private String savePath;
    /**
     * Read by CloudTtsCallback; the one-argument speak leaves it unchanged, so an id from an
     * earlier two-argument call keeps being reported.
     */
    String utteranceId;

    private AICloudTTSEngine() {
        config.setExtra("AICloudTTSEngine");
        params = new CloudTtsParams();
    }

    @Deprecated
    public static AICloudTTSEngine getInstance() {
        return new AICloudTTSEngine();
    }

    public static AICloudTTSEngine createInstance() {
        return new AICloudTTSEngine();
    }

    public void init(Context context, AITTSListener listener, String key,
                     String secret) {

        config.setContext(context);
        config.setAppKey(key);
        config.setSecretKey(secret);
        config.setPartnerKey(dbPath);

        // A new player and callback on each init; the listener is fixed inside the callback.
        ttsCore = new TTSPlayer(context, new CloudTtsCallback(listener), config);
        // Applies a save path set before init, or null when none was set.
        ttsCore.setSavePath(savePath);
    }

    /**
     * The text is stored even when no player exists, so a speak before init only changes params.
     */
    public void speak(String text) {
        params.setText(text);
        if (ttsCore != null) {
            ttsCore.start(params);
        }
    }

    public void speak(String refText, String utteranceId) {
        // Stored before speaking, so onReady for this text already reports the new id.
        this.utteranceId = utteranceId;
        speak(refText);
    }

    public void stop() {
        if (ttsCore != null) {
            ttsCore.stop();
        }
    }

    public void resume() {
        if (ttsCore != null) {
            ttsCore.resume();
        }
    }

    public void pause() {
        if (ttsCore != null) {
            ttsCore.pause();
        }
    }

    /**
     * Nulling the player makes every later control call a no-op, and clearing savePath means the
     * next init starts without one.
     */
    public void destory() {
        if (ttsCore != null) {
            ttsCore.release();
            ttsCore = null;
        }
        savePath = null;
    }

    public void destroy() {
        destory();
    }

    public void setHttpTransferTimeout(int transferTimeout) {
        this.config.setServerTimeout(transferTimeout);
    }

    public void setLuaResName(String resName) {
        this.config.setLuaResName(resName);
    }

    public void setServer(String serverUrl) {
        this.config.setCloudServer(serverUrl);
    }

    public void setVersion(String version) {
        this.params.setVersion(version);
    }

    /**
     * Each inner array is passed unchanged to the config.
     */
    public void setDefaultIp(String[][] ipAndPortNames) {
        this.config.setDefaultIps(ipAndPortNames);
    }

    /**
     * The app's device id; the request's own device id names the cloud engine.
     */
    public void setDeviceId(String deviceId) {
        this.params.setAppName(deviceId);
    }

    public void setRealBack(boolean isRealBack) {
        // true sends 0 and false sends 1, as the local engine does.
        this.params.setRealBack(isRealBack ? 0 : 1);
    }

    public void setLeftMargin(int leftMargin) {
        this.params.setLeftMargin(leftMargin);
    }

    public void setRightMargin(int rightMargin) {
        this.params.setRightMargin(rightMargin);
    }

    public void setSpeechVolume(int speechVolume) {
        this.params.setSpeechVolume(speechVolume);
    }

    public void setDBable(String dstPath) {
        dbPath = dstPath;
    }

    /**
     * 设置用户id
     *
     * @param useridValue
     */
    public void setUserId(String useridValue) {
        params.setUserId(useridValue);
    }

    public void setSpeechRate(float speechRate) {
        params.setSpeechRate(speechRate);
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
     * 设置发音缺省语言
     *
     * @param language
     */
    public void setLanguage(int language) {
        params.setLanguage(language);
    }

    /**
     * Stored for a future init and also applied to the current player when one exists.
     */
    public void setSavePath(String savePath) {
        this.savePath = savePath;
        if (ttsCore != null) {
            this.ttsCore.setSavePath(savePath);
        }
    }

    /**
     * 配置 TTS 播放音频通道（AudioManager 中的声音类型）
     *
     * @param streamType
     */
    public void setStreamType(int streamType) {
        params.setStreamType(streamType);
    }

    /**
     * Reads utteranceId from the engine when each event fires, not when speak was called.
     */
    final class CloudTtsCallback implements TTSPlayerListener {
        private AITTSListener listener;

        public CloudTtsCallback(AITTSListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onInit(int wakeupWord) {
            if (this.listener != null) {
                listener.onInit(wakeupWord);
            }
        }

        @Override
        public final void onPrepared() {
            if (listener != null) {
                listener.onReady(utteranceId);
            }
        }

        @Override
        public final void onCompleted() {
            if (listener != null) {
                listener.onCompletion(utteranceId);
            }
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null) {
                listener.onError(utteranceId, error);
            }
        }

        @Override
        public final void onProgress(int currentTime, int totalTime, boolean isRefTextTTSFinished) {
            if (listener != null) {
                listener.onProgress(currentTime, totalTime, isRefTextTTSFinished);
            }
        }
    }
}
