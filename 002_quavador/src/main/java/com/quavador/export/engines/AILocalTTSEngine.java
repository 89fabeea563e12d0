package com.quavador.export.engines;

import a.a.a.a.b.c;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.SpeechCore;
import com.quavador.audio.RecordListener;
import com.quavador.config.TtsModelConfig;
import com.quavador.params.TtsRequest;
import com.quavador.common.FileLogger;
import com.quavador.common.HashUtil;
import com.quavador.common.Initializer;
import com.quavador.common.Util;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.factory.AudioTrackPlayer;
import com.quavador.factory.RefTextCallback;
import com.quavador.factory.RefTextSegment;
import com.quavador.factory.SpeechSynthesizer;
import com.quavador.factory.SynthesizedBlockQueue;
import com.quavador.factory.SynthesizerListener;
import com.quavador.factory.TtsChunk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * 离线合成引擎类.
 */
@TargetApi(8)
public class AILocalTTSEngine {

    final static String TAG = AILocalTTSEngine.class.getName();

    private SpeechCore core;
    private SpeechSynthesizer synthesizer;
    private TtsRequest request;
    private TtsModelConfig modelConfig;
    private String modelPath;
    private String zipName;
    String utteranceId;
    AITTSListener listener;
    private String dbable;

    /**
     * Caching is on only when setUseCahce enabled it with a positive size before init.
     */
    private boolean useCache = false;
    private RefTextCallback streamPlayer;
    private SynthesizedBlockQueue queue;
    /**
     * Maps a request key to the file that holds its synthesized audio, under ttsCache in the
     * external cache directory. destory saves it in prefs under "lrc_map".
     */
    private c<String, String> cache;
    private SharedPreferences prefs;
    private int cacheSize;
    /**
     * True only while the last speak is playing a cached file through streamPlayer. stop, pause,
     * resume and setupVolume use it to choose the player over the synthesizer.
     */
    private boolean streaming = false;


    private AILocalTTSEngine() {
        this.core = new SpeechCore(null, false);
        core.setTag("AILocalTTSEngine");
        this.modelConfig = new TtsModelConfig();
        this.request = new TtsRequest();
    }

    /**
     * 获取离线合成引擎实例.
     *
     * @return 离线合成引擎实例
     */
    @Deprecated
    public static AILocalTTSEngine getInstance() {
        return new AILocalTTSEngine();
    }

    public static AILocalTTSEngine createInstance() {
        return new AILocalTTSEngine();
    }

    /**
     * 初始化.
     *
     * @param context    上下文环境
     * @param productId  产品ID
     * @param productKey 产品Key
     * @param listener   初始化结果监听器
     */
    public void init(Context context, AITTSListener listener, String productId, String productKey) {
        // The resource, model path, cache and dbable setters must run before init, which reads
        // them only once.
        this.listener = listener;
        TtsCallback callback = new TtsCallback();
        this.core.setContext(context);
        this.core.setProductId(productId);
        this.core.setProductKey(productKey);
        this.core.setDBable(this.dbable);
        // 解析模型文件
        String modelPath = null;
        // A model path with a parent directory is used as given, but only if the file exists;
        // otherwise the model path passed on is null. A bare file name is resolved in the app
        // resource directory, and the zip name is registered. this.modelPath must be set first,
        // because new File(null) throws NullPointerException.
        if (new File(this.modelPath).getParent() != null) {
            if (new File(this.modelPath).exists()) {
                modelPath = this.modelPath;
            } else {
                FileLogger.error(TAG, "Model file :" + this.modelPath + " not found !!");
            }
        } else {
            if (TextUtils.isEmpty(zipName))
                FileLogger.error("QuavaDor Error", "tts zip file name not set!");
            this.core.setResFileNames(new String[]{zipName});
            modelPath = Util.getResourceDir(context) + File.separator + this.modelPath;
        }
        this.modelConfig.setModelPath(modelPath);

        this.core.setEngineConfig(this.modelConfig);
        this.synthesizer = new SpeechSynthesizer(callback, this.core);


        // 初始化cache
        prefs = context.getSharedPreferences("lruCache", Context.MODE_PRIVATE);
        // A size of zero or less turns the cache off, even if it was enabled.
        if (cacheSize <= 0) {
            useCache = false;
        }
        if (useCache) {
            streamPlayer = new AudioTrackPlayer();
            queue = new SynthesizedBlockQueue();
            // Cached audio is played back as mono at 16 kHz.
            streamPlayer.init(context, 1, AISampleRate.SAMPLE_RATE_16K.getValue());
            streamPlayer.setSplitConfig(queue);
            streamPlayer.setEngineConfig(callback);
            // restoreCache runs after the player is set up and needs cacheSize to be set already.
            restoreCache();
        }
    }

    /**
     * 开始合成.
     *
     * @param utterance 合成文本内容
     * @param id        合成文本ID，在对应的监听中，用于区分具体的合成项
     */
    public void speak(String utterance, String id) {
        this.request.setRefText(utterance);
        this.utteranceId = id;

        Initializer.init();


        // The key joins the text, the model path as the caller set it, rate, volume and language
        // with no separator. For text "hi" and model "m.bin" it begins "him.bin". onError builds
        // the same key and must stay in step with this.
        String key = utterance + modelPath + request.getSpeechRate() + request.getSpeechVolume() + request.getLanguage();
        if (useCache && cache != null && streamPlayer != null) {
            if (cache.containsKey(key)) {
                String path = cache.get(key);
                File sound = new File(path);
                // A key whose file is gone falls through to synthesis and is put again with a new
                // path.
                if (sound.exists()) {// 如果缓存文件可以找到

                    streamPlayer.setStreamType(request.getStreamType());
                    utterance.length();
                    queue.enqueue(new TtsChunk(new RefTextSegment(utterance), sound));
                    // The empty chunk marks the end of the queued audio.
                    queue.enqueue(new TtsChunk(null, null));
                    streamPlayer.setEnabled(true);
                    streamPlayer.start();// 开始播放

                    streaming = true;
                    FileLogger.debug(TAG, "use cache file: " + sound.getAbsolutePath());
                    // A cache hit plays the stored file and skips synthesis.
                    return;
                }
            }
            //检查缓存是否已满
            if (cache.h()) {
                FileLogger.warn(TAG, "cache is full , cache size is :" + cache.size() + ", cache max size is :" + cache
                        .i());
                // When the cache is full, one entry is evicted and its file is deleted before the
                // new key is added.
                String keyToRemove = cache.g();
                String fileToRemove = cache.remove(keyToRemove);
                File removeFile = new File(fileToRemove);
                if (removeFile.exists()) {
                    removeFile.delete();
                    FileLogger.info(TAG, "delete cache file: " + removeFile.getAbsolutePath());
                }
            }
            String fileName = HashUtil.hash(key, "");
            String filePath = core.getContext().getExternalCacheDir() + File.separator + "ttsCache" + File.separator +
                    fileName;
            setSavePath(filePath);
            // The entry is recorded before synthesis starts, so a key can exist before its file
            // does. speak checks exists() before playing.
            cache.put(key, filePath);

        }

        if (this.synthesizer != null) {
            this.synthesizer.start2(this.request);
            streaming = false;
        }
    }

    /**
     * 停止合成.
     */
    public void stop() {
        if (this.synthesizer != null)
            this.synthesizer.stop();
        if (this.streaming && streamPlayer != null) {
            streamPlayer.stop();
        }
    }

    /**
     * 恢复合成或播放.
     */
    public void resume() {
        if (this.synthesizer != null)
            this.synthesizer.resume();
        if (this.streaming && streamPlayer != null) {
            streamPlayer.pause();
        }
    }

    /**
     * 暂停合成或播放.
     */
    public void pause() {
        if (this.synthesizer != null)
            this.synthesizer.pause();
        if (this.streaming && streamPlayer != null) {
            streamPlayer.resume();
        }
    }

    /**
     * 释放本地合成资源.
     */
    public void destory() {
        if (this.synthesizer != null)
            this.synthesizer.release();
        if (streamPlayer != null) {
            streamPlayer.release();
        }
        // The cache map is serialized and stored in prefs as Base64; commit writes synchronously.
        // An IOException leaves the previously stored map in place.
        if (useCache) {
            FileLogger.debug(TAG, "write lru map to sp");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try {
                ObjectOutputStream oos = new ObjectOutputStream(bo);
                oos.writeObject(cache);
                byte[] bytes = bo.toByteArray();
                byte[] base64Bytes = Base64.encode(bytes, Base64.DEFAULT);
                String lrcMapStr = new String(base64Bytes);
                prefs.edit().putString("lrc_map", lrcMapStr).commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // These are cleared, so a later init needs setResource or setModelPath again.
        this.zipName = null;
        this.modelPath = null;
    }

    /**
     * 设置引擎配置脚本.
     *
     * @param resName 引擎配置文件名称
     */
    public void setLuaResName(String resName) {
        this.core.setLuaResName(resName);
    }

    /**
     * One object serves both the synthesizer and the cache player, so both paths report through
     * the same listener calls. onStart maps to onReady, onStop to onCompletion, and
     * onParamsChanged to onProgress.
     */
    final class TtsCallback implements RecordListener, SynthesizerListener {

        @Override
        public final void onReady() {
            if (listener != null)
                listener.onReady(utteranceId);

        }

        @Override
        public final void onCompletion() {
            if (listener != null)
                listener.onCompletion(utteranceId);
        }

        @Override
        public final void onError(AIError error) {
            // For this error id, and only when the cache holds a path for the current request, the
            // file is deleted and the same text is synthesized again to the same path. For this id
            // the listener's onError is never called; only a log line is written.
            if (error.getErrId() == 72204) {// 删除缓存内容，尝试重新合成
                String key = request.getRefText() + modelPath + request.getSpeechRate() + request.getSpeechVolume() + request.getLanguage();
                if (useCache && cache != null) {
                    String path = cache.get(key);
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                            FileLogger.info(TAG, "delete invalid cache file: " + file.getAbsolutePath());
                        }
                        String fileName = HashUtil.hash(key, "");
                        String filePath = core.getContext().getExternalCacheDir() + File.separator + "ttsCache" +
                                File.separator + fileName;
                        setSavePath(filePath);
                        cache.put(key, filePath);
                        request.setRefText(request.getRefText());
                        if (synthesizer != null) {
                            synthesizer.start2(request);
                            streaming = false;
                        }
                    }
                }
                FileLogger.warn(TAG, error.getError());
                return;
            }
            if (listener != null)
                listener.onError(utteranceId, error);
        }

        @Override
        public final void onInit(int status) {
            if (listener != null)
                listener.onInit(status);
        }

        @Override
        public final void onProgress(int currentTime, int totalTime, boolean isLast) {
            if (listener != null)
                listener.onProgress(currentTime, totalTime, isLast);
        }

        @Override
        public final void onStart() {
            if (listener != null)
                listener.onReady(utteranceId);
        }

        @Override
        public final void onStop() {
            if (listener != null)
                listener.onCompletion(utteranceId);
        }


        @Override
        public void onParamsChanged(int currentTime, int totalTime, boolean isLast) {
            if (listener != null)
                listener.onProgress(currentTime, totalTime, isLast);
        }
    }

    /**
     * 设置资源.
     *
     * @param resourceName 资源文件名称
     * @param modelPath    模型名称
     **/
    public void setResource(String resourceName, String modelPath) {
        this.zipName = resourceName;
        this.modelPath = modelPath;
    }

    /**
     * 设置模型文件路径.
     *
     * @param modelPath 模型文件路径
     */
    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    /**
     * 是否使用数据库
     *
     * @param dbable true or false
     */

    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    /**
     * 设置 userId.
     *
     * @param userId userId
     */
    public void setUserId(String userId) {
        request.setUserId(userId);
    }

    /**
     * 设置deviceId.
     *
     * @param deviceId deviceId设备号
     */
    public void setDeviceId(String deviceId) {
        request.setDeviceId(deviceId);
    }

    /**
     * 设置离线合成语速.
     *
     * @param speechRate 语速
     */
    public void setSpeechRate(float speechRate) {
        this.request.setSpeechRate(speechRate);
    }

    /**
     * 设置离线左侧的预留时间，单位：毫秒.
     *
     * @param margin 左侧的预留时间
     */

    public void setLeftMargin(int margin) {
        this.request.setLeftMargin(margin);
    }

    /**
     * 设置离线右侧的预留时间，单位：毫秒.
     *
     * @param margin 右侧的预留时间
     */
    public void setRightMargin(int margin) {
        this.request.setRightMargin(margin);
    }

    /**
     * 设置合成音频临时存储路径.
     *
     * @param path 临时存储路径
     */
    public void setSavePath(String path) {
        this.request.setSavePath(path);
    }

    /**
     * 设置合成音频的音量.
     *
     * @param volume 音量
     */
    public void setSpeechVolume(int volume) {
        this.request.setSpeechVolume(volume);
    }

    /**
     * 设置合成音频的拼接方式.
     *
     * @param realBatch 拼接方式
     */
    public void setRealBack(boolean realBatch) {
        // true sends 0 and false sends 1.
        this.request.setRealBack(realBatch ? 0 : 1);
    }


    /**
     * 设置合成语言.
     *
     * @param value 合成语言，0为中文，1为英文
     */
    public void setLanguage(int value) {

        switch (value) {
            case 0:
                modelConfig.setResName("cn.sent.syn");
                break;
            case 1:
                modelConfig.setResName("en.syn");
                break;
            // Any other value selects the Chinese resource, but the raw value is still stored in
            // the request and used in the cache key.
            default:
                modelConfig.setResName("cn.sent.syn");
                break;
        }
        request.setLanguage(value);
    }

    /**
     * 设置是否使用缓存.
     *
     * @param enabled true or false
     * @param size    缓存大小，单位：条
     */
    public void setUseCahce(boolean enabled, int size) {
        useCache = enabled;
        cacheSize = size;
        // 计算剩余空间
        int remainSize = (int) (Util.getAvailableExternalMemorySize() / 640000);
        if (cacheSize > remainSize) {
            cacheSize = remainSize;
        }
        FileLogger.debug(TAG, "current available size is: " + remainSize + " , set: " + cacheSize);
    }

    /**
     * 是否使用自定义线程运行识别引擎.
     *
     * @param enable true or false
     */
    public void setUseIndividualThread(boolean enable) {
        core.setUseIndividualThread(enable);
    }

    /**
     * 设置音频流类型
     *
     * @param streamType stream type
     */
    public void setStreamType(int streamType) {
        request.setStreamType(streamType);
    }

    private void restoreCache() {
        FileLogger.debug(TAG, "read from sharedPerference");
        String lruCacheMapStr = prefs.getString("lrc_map", null);
        if (!TextUtils.isEmpty(lruCacheMapStr)) {
            byte[] base64Bytes = Base64.decode(lruCacheMapStr, Base64.DEFAULT);
            ByteArrayInputStream bi = new ByteArrayInputStream(base64Bytes);
            try {
                ObjectInputStream ois = new ObjectInputStream(bi);
                cache = (c<String, String>) ois.readObject();
                // The restored map is kept only when cache.i() does not exceed cacheSize.
                // Otherwise, or when decoding fails, every file in ttsCache is deleted and an
                // empty cache of cacheSize replaces it, so no file outlives its map entry.
                if (cache != null && cache.i() <= cacheSize)
                    return;
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        File cacheDir = new File(core.getContext().getExternalCacheDir() + File.separator + "ttsCache");
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            // 清空缓存目录
            String fileNameList[] = cacheDir.list();
            for (String fileName :
                    fileNameList) {
                new File(cacheDir, fileName).delete();
            }
        }
        // 创建新的cache
        FileLogger.debug(TAG, "not found in sp, create new lrc cache");
        cache = new c<>(cacheSize);
    }

    /**
     * 设置合成的音量.
     *
     * @param left  左声道音量
     * @param right 右声道音量
     */
    public void setupVolume(float left, float right) {
        // synthesizer is null before init, so outside cached playback this call needs init first.
        if (streaming && streamPlayer != null) {
            streamPlayer.setGain(left, right);
        } else {
            this.synthesizer.setVolume(left, right);
        }
    }

    /**
     * 设置合成音频的采样率.
     *
     * @param sampleRate 音频采样率，参见{@link AISampleRate}
     */
    public void setSampleRate(AISampleRate sampleRate) {
        this.request.setSampleRate(sampleRate);
    }

    public String getModelName() {
        return modelConfig.getModelName();
    }
}
