package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.common.Logger;
import com.quavador.common.TaskExecutor;
import com.quavador.common.Util;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.params.LocalTTSParams;
import com.quavador.tts.TtsController;
import com.quavador.tts.TtsListener;
import com.quavador.wakeup.TTSHelper;

import java.io.File;

/**
 * 用于本地语音合成。
 * 
 * {@link #init(Context, AITTSListener, String, String)}
 * {@link #speak(String)}
 * {@link #stop()}
 * {@link #pause()}
 * {@link #resume()}
 * {@link #destory()}
 *
 * <p>
 * 本次开发者主要使用到的方法有以下几个：
 * <ul>
 *     <li>{@link #init(Context, AITTSListener, String, String)}：用于初始化本地TTS引擎；</li>
 *     <li>{@link #speak(String)}：朗读一段文本，此时只会将其推至私有线程池进行提交；</li>
 *     <li>{@link #pause()}：暂停当前朗读，同样是推至内部线程池的一个任务；</li>
 *     <li>{@link #resume()}：恢复当前暂停的朗读，和{@link #pause()}的功能相对应；</li>
 *     <li>{@link #destory()}：用于释放{@link TtsController}及内部线程池；</li>
 * </ul>
 * </p>
 */
public class AILocalTTSEngine {

    private static String TAG = AILocalTTSEngine.class.getName();
    //合成引擎，朗读相关的提交都由其调度
    TtsController synthesizer;
    //引擎配置参数
    static AIEngineConfig engineConfig;
    //本地合成资源路径及类型配置
    static TTSHelper ttsHelper;
    //封装相关朗读的数据，正常情况下开发者不需要关心
    static LocalTTSParams paramHelper;
    //本地合成引擎需要内部提供一个私有线程池用于提交合成相关的任务
    private TaskExecutor executor;
    //开发者本地资源名
    private String zipName;
    //实际合成相关的资源名
    String resBin;
    //开发者dbable配置
    String dbable;
    //合成音频的保存路径
    String savePath;
    //本地合成引擎以单例形式被外部访问
    private static AILocalTTSEngine instance = new AILocalTTSEngine();

    private AILocalTTSEngine() {
    }

    /*
    初始化相关配置，开发者正常使用无需关注
     */
    public static AILocalTTSEngine getInstance() {
        // Every call replaces the shared config, resource helper and synthesis params. Settings
        // such as setLanguage or setSpeechRate made before a later getInstance call are lost.
        engineConfig = new AIEngineConfig(false);
        ttsHelper = new TTSHelper();
        paramHelper = new LocalTTSParams();
        return instance;
    }


    /**
     * 本地语音合成引擎初始化，如果内部线程池不存在则会进行重建，并设置语音合成资源文件路径等和引擎相关的配置。
     *
     * @param context  应用上下文
     * @param listener 对外回调接口
     * @param appKey   产品key
     * @param secret   产品对应密钥
     */
    public void init(final Context context,
                     final AITTSListener listener,
                     final String appKey,
                     final String secret) {
        if (executor == null) {
            executor = new TaskExecutor(TAG);
        }
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A repeated init releases the existing controller first, so only one
                    // TtsController is kept.
                    if (synthesizer != null) {
                        synthesizer.release();
                        synthesizer = null;
                    }
                    if (synthesizer == null) {
                        //如果设定的本地资源名不为空
                        if (!TextUtils.isEmpty(zipName)) {
                            // If no zip name is set, the copy is skipped with only a log; the
                            // controller is still created.
                            Util.copyResource(context, zipName, true);
                        } else {
                            Logger.d("QuavaDor Error", "tts zip file name not set!");
                        }

                        engineConfig.setContext(context);
                        engineConfig.setAppKey(appKey);
                        engineConfig.setSecretKey(secret);
                        engineConfig.enablePartnerMode(dbable);
                        // The resource path uses resBin, not zipName. The zip is only copied, and
                        // the engine loads the named bin from the resource directory.
                        ttsHelper.setResPath(Util.getResourceDir(context) + File.separator + resBin);
                        engineConfig.setNativeOptions(ttsHelper);
                        //根据内部配置初始化本地合成引擎
                        synthesizer = new TtsController(context, engineConfig);
                        //设置合成音频保存地址
                        synthesizer.setSavePath(savePath);
                        synthesizer.setListener(new TTSCallback(listener));

                    }
                }
            });
        }
    }

    /**
     * 提交待合成的文本。
     *
     * @param text 待合成的文本
     */
    public void speak(final String text) {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The text is stored in the shared params even when no controller exists yet.
                    // The text is only spoken when the controller is present.
                    paramHelper.setText(text);
                    if (synthesizer != null) {
                        synthesizer.start(paramHelper);
                    }
                }
            });
        }
    }

    /**
     * 停止当前朗读内容
     */
    public void stop() {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (synthesizer != null) {
                        synthesizer.stop();
                    }
                }
            });
        }
    }

    /**
     * 恢复当前暂停内容的合成朗读
     */
    public void resume() {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (synthesizer != null) {
                        synthesizer.resume();
                    }
                }
            });
        }
    }

    /**
     * 暂停当前朗读内容的合成朗读
     */
    public void pause() {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (synthesizer != null) {
                        synthesizer.pause();
                    }
                }
            });
        }
    }

    /**
     * 本地语音合成引擎销毁操作，会将内部线程池终止；
     * 如果引擎未初始化这不进行任何操作，否则将其释放并清空；
     * 所有配置项（本地资源、本地数据、识别配置项）对象均会设置为{@code null}。
     */
    public void destory() {
        // The executor is shut down before the controller is released. All static config objects
        // stay null until getInstance is called again.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (synthesizer != null) {
            synthesizer.release();
            synthesizer = null;
        }
        engineConfig = null;
        paramHelper = null;
        ttsHelper = null;
    }

    /**
     * 用于设置本地合成资源文件。
     * @param path 本地资源名
     * @param resBin 合成资源名
     */
    public void setResource(String path, String resBin) {
        zipName = path;
        this.resBin = resBin;
    }

    /**
     * 用于设置是否使用服务
     *
     * @param isUseService 是否设置服务
     */
    public void setUseService(boolean isUseService) {
        // This changes the shared engine config, which init hands to the controller, so it should
        // be set before init.
        engineConfig.setActive(isUseService);
    }


    /**
     * 私有化配置
     *
     * @param dbable 私有化配置ID
     */
    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    /**
     * 设置待生成请求的用户信息
     *
     * @param userId 用户信息
     */
    public void setUserId(String userId) {
        paramHelper.setUserId(userId);
    }

    /**
     * 语速控制
     *
     * @param speechRate 语速大小
     */
    public void setSpeechRate(float speechRate) {
        paramHelper.setSpeechRate(speechRate);
    }

    /**
     * 设置音频保存路径
     *
     * @param path 文件保存路径
     */
    public void setSavePath(String path) {
        this.savePath = path;
        // This runs on the caller's thread, not the executor, so it can race with an init task
        // that is still building the controller.
        if (synthesizer != null) {
            synthesizer.setSavePath(path);
        }
    }

    /**
     * 设置合成语言，0为中文，1为英文，其余值按中文处理
     *
     * @param language 合成语言属性
     */
    public void setLanguage(int language) {
        // Any value other than 0 or 1 selects the Chinese core type, but the raw value is still
        // passed to the params. For example, 5 gives "cn.sent.syn" with language 5.
        switch (language) {
            case 0:
                ttsHelper.setCoreType("cn.sent.syn");
                break;
            case 1:
                ttsHelper.setCoreType("en.syn");
                break;
            default:
                ttsHelper.setCoreType("cn.sent.syn");
                break;
        }
        paramHelper.setLanguage(language);
    }

    /**
     * 合成回调，转发给{@link AITTSListener}
     */
    final class TTSCallback implements TtsListener {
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
            // Progress status is reported to the listener as onInit.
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
