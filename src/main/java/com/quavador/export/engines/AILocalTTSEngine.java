/*
 * Wraps local text-to-speech so an app can speak sentences either through a speech service or
 * through an in-process TTSPlayer, with an optional on-disk cache of synthesized audio. Setters
 * store resource names, auth data and synthesis parameters, and init copies them into the
 * EngineConfig and picks one path once. On the in-process path, speak looks up a key built from
 * the sentence and settings; a hit plays the stored file through AudioPlayer, and a miss tells the
 * synthesizer to save its output under a digest-named file and records it. destory writes the
 * key-to-file map to SharedPreferences, and the next init with caching enabled reads it back.
 */
package com.quavador.export.engines;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.common.DigestUtil;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.params.LocalTtsParams;
import com.quavador.playback.AudioPlayer;
import com.quavador.playback.PlayerListener;
import com.quavador.resource.SentSynConfig;
import com.quavador.tts.TTSPlayer;
import com.quavador.tts.TtsController;
import com.quavador.tts.TtsListener;
import com.quavador.tts.TTSPlayerListener;

import a.a.a.a.b.c;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

@TargetApi(Build.VERSION_CODES.FROYO)
public class AILocalTTSEngine {

    static final String TAG = AILocalTTSEngine.class.getName();

    /**
     * Created only by init on the in-process path, so it stays null before init and in service
     * mode; every call that uses it checks for null.
     */
    private TTSPlayer synthesizer;
    /**
     * The synthesis in the speech service, when setUseService(true) came before init.
     */
    TtsController serviceSynthesizer;
    /**
     * Plays cached files; it exists from construction, but its listener is attached only on the
     * in-process path of init.
     */
    private AudioPlayer audioPlayer;

    /**
     * Carries context, auth, partner key, keywords and the native voice config; its active flag,
     * set by setUseService, decides which path init builds.
     */
    private EngineConfig core;
    private SentSynConfig voice;
    private LocalTtsParams params;

    /**
     * Either a bare file name resolved against the resource directory or, from setModelPath, a
     * path with a parent used as given; it is also part of every cache key.
     */
    private String resFileName;
    private String zipName;
    private String dbable;
    /**
     * Maps cache key to audio file path; it is built or restored only when caching is on at init,
     * and serialized again in destory.
     */
    private c<String, String> lruCache;
    // 是否启用缓存的 tts文件
    private boolean cacheEnabled = false;
    /**
     * Capped by setUseCahce from free external storage; a value of zero or less turns caching off
     * at init.
     */
    private int cacheSize;// cache tts 文件数量，

    /**
     * Both are read by TtsCallback when an event arrives, not when speak is called.
     */
    AITTSListener listener;
    String utteranceId;
    /**
     * True only while the last speak plays a cached file; resume and pause then act on the cache
     * player, which is idle otherwise.
     */
    private boolean streaming = false;
    /**
     * Opened only on the in-process path of init; holds the serialized cache map under the key
     * "lrc_map".
     */
    private SharedPreferences preferences;

    /**
     * 获取实例，弃用，请使用createInstance
     * @return
     */
    @Deprecated
    public static AILocalTTSEngine getInstance() {
        return new AILocalTTSEngine();
    }


    public static AILocalTTSEngine createInstance(){
        return new AILocalTTSEngine();
    }
    /**
     * 构造方法，设置引擎的类型，实例化引擎
     *
     */
    private AILocalTTSEngine() {
        core = new EngineConfig(null, false);
        core.setExtra("AILocalTTSEngine");
        // runtime params
        voice = new SentSynConfig();
        // init params
        params = new LocalTtsParams();
        audioPlayer = new AudioPlayer();
    }

    /**
     * 初始化传入上下文和授权信息
     *
     * @param context  应用的运行环境，用getApplicationContext()获得
     * @param listener 回调界面
     * @param authId   授权id
     * @param apiKey   apiKey
     */
    public void init(Context context, AITTSListener listener,
                         String authId, String apiKey) {
        // Every value init reads (resource names, partner key, service flag, cache settings) has
        // to be set beforehand, because it is copied into the engine config and synthesizer only
        // here.
        this.listener = listener;
        TtsCallback callback = new TtsCallback();
        core.setContext(context);
        core.setAuthId(authId);
        core.setApiKey(apiKey);
        core.setPartnerKey(this.dbable);
        // A missing zip name is only logged; init goes on and passes it as the keyword anyway.
        if (TextUtils.isEmpty(zipName)) {
            FileLogger.error("QuavaDor Error","tts zip file name not set!");
        }
        core.setKeywords(new String[] { zipName });

        // Example: resource directory "/data/res" and resFileName "a.bin" give "/data/res/a.bin";
        // a value with a parent directory replaces this just below.
        voice.setResBinPath(Util.getResourceDir(context) + File.separator
                + this.resFileName);
        // A model path with a parent directory, from setModelPath, is used as given.
        if (this.resFileName != null && new File(this.resFileName).getParent() != null) {
            voice.setResBinPath(this.resFileName);
        }
        core.setNativeConfig(this.voice);
        // Service mode returns before the synthesizer, the player listener, preferences and cache
        // are set up, so caching never applies there.
        if (core.isActive()) {
            // The service loads the resources from where this app keeps them.
            core.prepare();
            serviceSynthesizer = new TtsController(context, core);
            serviceSynthesizer.setListener(new TTSCallback(listener));
            return;
        }
        // One callback object serves both the synthesizer and the cache player, so events from
        // either reach the same listener with the same utteranceId.
        synthesizer = new TTSPlayer(context, callback, core);
        audioPlayer.setListener(callback);

        preferences = context.getSharedPreferences("lruCache", Context.MODE_PRIVATE);

        if (this.cacheSize <= 0)
            this.cacheEnabled = false;

        if (cacheEnabled) {
            restoreCache();
        }

    }

    /**
     * 开始合成传入的句子
     *
     * @param sentence
     */
    public void speak(String sentence) {
        // Service mode skips the cache and hands the text straight to the service.
        if (serviceSynthesizer != null) {
            params.setText(sentence);
            serviceSynthesizer.start(params);
            return;
        }

        // The key joins sentence, resource file name, speech rate and both margins as strings, and
        // changing any of them misses the cache. Example: "hi", "a.bin", rate 1.0 and margins 0
        // and 0 give "hia.bin1.0,0,0".
        String cachekey = sentence + resFileName
                + params.getSpeechRate() + "," + params.getLeftMargin() + ","
                + params.getRightMargin();

        // 启用缓存且 lrucache已生成
        if (cacheEnabled && lruCache != null && audioPlayer != null) {
            String cacheFileName = null;

            // 如果该缓存存在，直接播放
            if (lruCache.containsKey(cachekey)) {
                cacheFileName = lruCache.get(cachekey);

                File cachefile = new File(cacheFileName);
                // An entry whose file no longer exists falls through to synthesis, which records
                // the same key and path again.
                if (cachefile.exists()) {

                    audioPlayer.setStreamType(params.getStreamType());
                    audioPlayer.playFile(cachefile);
                    // Returning here skips the synthesizer, so this sentence's events can come
                    // only from audioPlayer via the shared callback.
                    streaming = true;

                    FileLogger.debug(
                            TAG,
                            "use cache file: "
                                    + cachefile.getAbsolutePath());

                    return;
                }
            }

            // 该缓存不存在，触发合成

            // 该缓存不存在的话，可能需要先删除老的缓存，再保存新的播放缓存
            if (lruCache.h()) {
                // When h() reports true, the entry under the key returned by g() is removed and
                // the file path it held is deleted, before the new key is added below.
                FileLogger.warn(TAG,
                        "cache is full , cache size is :"
                                + lruCache.size()
                                + ", cache max size is :"
                                + lruCache.i());

                // 删除缓存文件, 对应文件如果存在，就删除
                String file = lruCache.remove(lruCache.g());
                File cachefile = new File(file);
                if (cachefile.exists()) {
                    cachefile.delete();
                    FileLogger.info(
                            TAG,
                            "delete cache file: "
                                    + cachefile.getAbsolutePath());
                }
            }

            // A digest of the key names the file under the external cache directory's "ttsCache"
            // folder, so the same key always maps to the same path.
            String md5 = DigestUtil.digest(cachekey, "");
            cacheFileName = core.getContext().getExternalCacheDir() + File.separator
                    + "ttsCache" + File.separator + md5;

            // The synthesizer writes this sentence's audio to that path; that file is what a later
            // hit on the same key plays.
            synthesizer.setSavePath(cacheFileName);

            // The entry is recorded before synthesis runs; if no file gets written, the exists
            // check above sends the next call back to synthesis.
            lruCache.put(cachekey, cacheFileName);

        }

        params.setText(sentence);

        if (synthesizer != null) {
            // Runs on every cache miss and whenever caching is off; streaming is cleared so pause
            // and resume leave the cache player alone.
            synthesizer.start(params);
            streaming = false;
        }

    }

    /**
     * 停止当前的合成与播放进程
     */
    /**
     * 开始合成.
     *
     * @param utterance 合成文本内容
     * @param id        合成文本ID，在对应的监听中，用于区分具体的合成项
     */
    public void speak(String utterance, String id) {
        // The id stays set until the next call with an id, so a later speak(String) reports events
        // under this same id.
        this.utteranceId = id;
        speak(utterance);
    }

    /**
     * Stops whichever synthesis path init built, then the cache player only if it is playing.
     */
    public void stop() {
        if (serviceSynthesizer != null) {
            serviceSynthesizer.stop();
        } else if (synthesizer != null) {
            synthesizer.stop();
        }

        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
        }
    }

    /**
     * 继续之前暂停的流程
     */
    public void resume() {
        // Resumes the active synthesizer; the cache player is restarted only when the last speak
        // played a cached file.
        if (serviceSynthesizer != null) {
            serviceSynthesizer.resume();
        } else if (synthesizer != null) {
            synthesizer.resume();
        }

        if (streaming && audioPlayer != null) {
            audioPlayer.start();
        }
    }

    /**
     * 暂停当前的合成与播放进程
     */
    public void pause() {
        // Mirrors resume: the cache player is paused only when streaming is set.
        if (serviceSynthesizer != null) {
            serviceSynthesizer.pause();
        } else if (synthesizer != null) {
            synthesizer.pause();
        }

        if (streaming && audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    /**
     * 释放所有的资源
     */
    public void destory() {
        // Releases the active synthesizer and the player, then persists the cache map so the next
        // init can restore it.
        if (serviceSynthesizer != null) {
            serviceSynthesizer.release();
        } else if (synthesizer != null) {
            synthesizer.release();
        }

        if (audioPlayer != null) {
            audioPlayer.release();
        }

        if (cacheEnabled) {
            FileLogger.debug(TAG, "write lru map to sp");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                        byteArrayOutputStream);

                // The map is serialized with Java serialization and stored Base64-encoded under
                // "lrc_map", the key restoreCache reads.
                objectOutputStream.writeObject(lruCache);
                String lruMap = new String(Base64.encode(
                        byteArrayOutputStream.toByteArray(), Base64.DEFAULT));

                preferences.edit().putString("lrc_map", lruMap).commit();

            } catch (IOException e) {
                // A write failure is only printed; the stored map then keeps its previous
                // contents.
                e.printStackTrace();
            }

        }
        // After this, a new init sees no zip or model name unless setResource or setModelPath is
        // called again.
        resFileName = null;
        zipName = null;
    }

    /**
     * Restores the map saved by destory; a missing or empty string, any read failure, a null
     * object or a capacity that differs from cacheSize all end in a new empty map of cacheSize.
     */
    private void restoreCache() {

        FileLogger.debug(TAG, "read from sharedPerference");

        String lruMap = preferences.getString("lrc_map", null);
        if (!TextUtils.isEmpty(lruMap)) {
            // base 64 decode
            byte[] lruMapBytes = Base64.decode(lruMap, Base64.DEFAULT);

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    lruMapBytes);

            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(
                        byteArrayInputStream);
                Object readObject = objectInputStream.readObject();

                lruCache = (c<String, String>) readObject;

                // cache size 变动，原有的缓存不可用
                // or cache不存在
                if (lruCache == null
                        || lruCache.i() != this.cacheSize) {
                    // A restored capacity i() that differs from cacheSize discards the old map, so
                    // every file in "ttsCache" is deleted along with it.
                    File cacheFile = new File( core.getContext().getExternalCacheDir()
                            + File.separator + "ttsCache");
                    if (cacheFile.exists() && cacheFile.isDirectory()) {

                        File[] listFiles = cacheFile
                                .listFiles();
                        for (File tmp : listFiles) {
                            tmp.delete();
                        }
                    }
                } else {
                    // Capacity matches, so the restored map and its files are kept as they are.
                    return;
                }
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }

        FileLogger.debug(TAG, "not found in sp, create new lrc cache");

        lruCache = new c<String, String>(
                this.cacheSize);

    }


    /**
     * 设置合成时需要的资源文件
     */
    public void setResource(String zipName, String resFileName) {
        // zipName becomes the single keyword in init; resFileName names the voice resource file
        // and joins the cache key.
        this.zipName = zipName;
        this.resFileName = resFileName;
    }

    /**
     * 设置 date base label
     *
     * @param dbable
     */
    /**
     * 设置模型文件路径.
     *
     * @param modelPath 模型文件路径
     */
    public void setModelPath(String modelPath) {
        // Overwrites the name from setResource; a path with a parent directory is used as the
        // resource path without the resource directory prefix.
        this.resFileName = modelPath;
    }

    public String getModelName() {
        return this.resFileName;
    }

    public void setLuaResName(String resName) {
        this.core.setLuaResName(resName);
    }

    /**
     * 设置deviceId；引擎类型仍由参数本身的deviceId决定.
     *
     * @param deviceId deviceId设备号
     */
    public void setDeviceId(String deviceId) {
        // The device id is stored as the params' app name.
        params.setAppName(deviceId);
    }

    /**
     * 设置合成音频的音量.
     *
     * @param volume 音量
     */
    public void setSpeechVolume(int volume) {
        this.params.setSpeechVolume(volume);
    }

    /**
     * 设置合成音频的拼接方式.
     *
     * @param realBatch 拼接方式
     */
    public void setRealBack(boolean realBatch) {
        // The flag is inverted: true sends 0 and false sends 1.
        this.params.setRealBack(realBatch ? 0 : 1);
    }

    /**
     * 设置合成音频的采样率.
     *
     * @param sampleRate 音频采样率，参见{@link AISampleRate}
     */
    public void setSampleRate(AISampleRate sampleRate) {
        this.params.setSampleRate(sampleRate);
    }

    /**
     * 设置合成的音量.
     *
     * @param left  左声道音量
     * @param right 右声道音量
     */
    public void setupVolume(float left, float right) {
        // Before init the synthesizer is null, so only the cache player gets the volume then.
        if (synthesizer != null) {
            synthesizer.setVolume(left, right);
        }
        audioPlayer.setVolume(left, right);
    }

    public void setUseService(boolean isUseService) {
        // Read once by init, so it must be called before init to take effect.
        core.setActive(isUseService);
    }

    public void setDBable(String dbable) {
        // Copied into the engine config as its partner key during init.
        this.dbable = dbable;
    }

    /**
     * 设置userId
     *
     * @param userId
     */
    public void setUserId(String userId) {
        params.setUserId(userId);
    }

    /**
     * 设置语速
     *
     * @param speechRate
     */
    public void setSpeechRate(float speechRate) {
        // The speech rate and both margins are part of the cache key, so changing any of them
        // makes later sentences miss existing cache entries.
        params.setSpeechRate(speechRate);
    }

    /**
     * 设置左边界
     *
     * @param gan
     */
    public void setLeftMargin(int gan) {
        params.setLeftMargin(gan);
    }

    /**
     * 设置右边界
     *
     * @param gan
     */
    public void setRightMargin(int gan) {
        params.setRightMargin(gan);
    }

    /**
     * 设置合成音频的保存路径
     *
     * @param filePath
     */
    public void setSavePath(String filePath) {
        // Has no effect before init or in service mode; with caching on, every cache miss in speak
        // replaces this path with the cache file path.
        if (synthesizer != null) {
            synthesizer.setSavePath(filePath);
        }
    }

    /**
     * 设置合成的语种，0 为中文，1 为英文
     *
     * @param language
     */
    public void setLanguage(int language) {

        // Only 1 picks "en.syn"; 0 and every other value pick "cn.sent.syn", while params still
        // receive the raw number.
        switch (language) {
            case 0:
                voice.setTypeName("cn.sent.syn");
                break;
            case 1:
                voice.setTypeName("en.syn");
                break;
            default:
                voice.setTypeName("cn.sent.syn");
                break;
        }

        params.setLanguage(language);

    }

    /**
     * 设置是否启用缓存，以及最大缓存个数
     *
     * @param cacheEnable
     * @param cacheSize
     */
    public void setUseCahce(boolean cacheEnable, int cacheSize) {

        // Example: with 256,000,000 bytes of free external storage the limit is 256,000,000 /
        // 2,560,000 = 100, so a requested size of 500 becomes 100.
        this.cacheEnabled = cacheEnable;
        this.cacheSize = cacheSize;

        // 缓存个数不超过外部存储可用空间所能容纳的数量
        int m = (int) (Util.getAvailableExternalMemorySize() / (16 * 16 * 100 * 100));

        if (this.cacheSize > m) {
            this.cacheSize = m;
        }

        FileLogger.debug(TAG, "current available size is: " + m
                + " , set: " + this.cacheSize);

    }

    /**
     * 设置是否在单独线程中执行
     *
     * @param useIndividualThread
     */
    public void setUseIndividualThread(boolean useIndividualThread) {
        core.setExtraFlag(useIndividualThread);
    }

    /**
     * 设置 audio track stream type
     *
     * @param streamType
     */
    public void setStreamType(int streamType) {

        // Applied to params for synthesis and to the cache player before it plays a cached file.
        this.params.setStreamType(streamType);
    }

    /**
     * Forwards in-process synthesis and cache player events to the app listener, tagging each with
     * the utteranceId current at that moment.
     */
    final class TtsCallback implements PlayerListener, TTSPlayerListener {
        private AILocalTTSEngine owner = AILocalTTSEngine.this;

        @Override
        public final void onInit(int status) {
            FileLogger.info(TAG, "onInit in AILocalTTSEngine before" + status);
            if (owner.listener != null) {
                owner.listener.onInit(status);
                FileLogger.info(TAG, "onInit in AILocalTTSEngine after");
            }
        }

        @Override
        public final void onError(AIError error) {
            // Each forward checks for a null listener, so an engine initialised without one drops
            // events silently.
            if (owner.listener != null)
                owner.listener.onError(owner.utteranceId, error);
        }

        @Override
        public final void onPrepared() {
            if (owner.listener != null)
                owner.listener.onReady(owner.utteranceId);
        }


        @Override
        public final void onCompleted() {
            if (owner.listener != null)
                owner.listener.onCompletion(owner.utteranceId);
        }

        @Override
        public final void onProgress(int currentTime, int totalTime, boolean playing) {
            if (owner.listener != null)
                owner.listener.onProgress(currentTime, totalTime, playing);
        }
    }



    /**
     * The callbacks of the synthesis in the speech service, handed to the app's listener.
     */
    final class TTSCallback implements TtsListener {
        /**
         * Service events carry no utteranceId; the service's onProgress status is forwarded as the
         * listener's onInit.
         */
        private AITTSListener listener;

        public TTSCallback(AITTSListener listener) {
            this.listener = listener;
        }

        /**
         * 合成引擎初始化回调
         *
         * @param status 结果状态码
         */
        @Override
        public void onProgress(int status) {
            if (listener != null)
                listener.onInit(status);
        }

        /**
         * 合成错误回调
         *
         * @param error 错误信息
         */
        @Override
        public void onError(AIError error) {
            if (listener != null)
                listener.onError(error);
        }

        /**
         * 开始合成回调
         */
        @Override
        public void onStart() {
            if (listener != null)
                listener.onReady();
        }

        /**
         * 合成完成回调
         */
        @Override
        public void onComplete() {
            if (listener != null)
                listener.onCompletion();
        }
    }
}
