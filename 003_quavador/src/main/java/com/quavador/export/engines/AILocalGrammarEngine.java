package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.client.EngineSelector;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.TaskExecutor;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalGrammarListener;
import com.quavador.params.GrammarParams;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechReadyInfo;
import com.quavador.wakeup.ResourceHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于本地语法编译和加载。
 * {@link #init(Context, AILocalGrammarListener, String, String)}
 * {@link #update()}
 * {@link #cancel()}
 * {@link #destory()}
 * <p>
 * 本次开发者主要使用到的方法有以下几个：
 * <ul>
 *     <li>{@link #init(Context, AILocalGrammarListener, String, String)}：用于初始化本地语法引擎，内部实现了本地资源文件的拷贝等操作；</li>
 *     <li>{@link #update()}：用于加载本地语法并输出命令码bin文件；</li>
 *     <li>{@link #cancel()}：取消当前操作；</li>
 *     <li>{@link #destory()}：释放其内部线程池资源及引擎；</li>
 * </ul>
 * </p>
 */
public class AILocalGrammarEngine {
    public static final String TAG = AILocalGrammarEngine.class.getName();
    //实际负责会话相关交互的核心组件
    EngineSelector client;
    //标识资源文件名
    String resFileName;
    //命令码库输出文件名
    public static final String OUTPUT_NAME = "local.net.bin";
    //引擎配置参数
    static AIEngineConfig engineConfig;
    //本地资源路径配置
    static ResourceHelper resourceHelper;
    //开发者配置的dbable
    String dbable;
    //封装相关语法的数据，正常情况下开发者不需要关心
    static GrammarParams dataHelper;
    //本地语法引擎以单例形式被外部访问
    private static AILocalGrammarEngine instance = new AILocalGrammarEngine();
    private TaskExecutor executor;

    private AILocalGrammarEngine() {
    }

    /*
    初始化相关配置，开发者正常使用无需关注
     */
    public static AILocalGrammarEngine getInstance() {
        // Every call to getInstance replaces the shared config, resource and grammar params
        // objects, so values set through setUserId or setEbnf before a later getInstance call are
        // dropped. This is also the only way to rebuild them after destory.
        engineConfig = new AIEngineConfig(false);
        resourceHelper = new ResourceHelper();
        dataHelper = new GrammarParams();
        return instance;
    }

    /**
     * 本地语法引擎初始化，如果内部线程池不存在则会进行重建，并设置本地资源文件路径等和引擎相关的配置。
     *
     * @param context  应用上下文
     * @param listener 对外回调接口
     * @param appKey   产品key
     * @param secret   产品对应密钥
     */
    public void init(final Context context, AILocalGrammarListener listener, final String appKey, final String secret) {
        if (executor == null) {
            executor = new TaskExecutor(TAG);
        }

        if (executor != null)
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A second init cancels and drops the existing client first, so at most one
                    // EngineSelector is held at a time.
                    if (client != null) {
                        client.onCancel();
                        client = null;
                    }
                    if (client == null) {
                        // With no resource name set, the copy is skipped and only a log is
                        // written. Setup still continues with a resource path ending in the unset
                        // name.
                        if (!TextUtils.isEmpty(resFileName)) {
                            Util.copyResource(context, resFileName);
                        } else {
                            Logger.d("QuavaDor Error", "ebnfc file name not set!");
                        }
                        // Context, keys and dbable are read when this task runs, so setDBable and
                        // setResFileName must be called before init.
                        engineConfig.setContext(context);
                        engineConfig.setAppKey(appKey);
                        engineConfig.setSecretKey(secret);
                        engineConfig.enablePartnerMode(dbable);
                        /*
                        拼接出本地资源路径
                         */
                        resourceHelper.setResPath(Util.getResourceDir(context) + File.separator + resFileName);
                        /*
                        全局配置中的本地资源路径
                         */
                        engineConfig.setNativeOptions(resourceHelper);
                        client = new EngineSelector(new GrammarCallback(listener), engineConfig);
                        /*
                        设置本地语法加载输出的命令码库路径
                         */
                        dataHelper.setOutputPath(Util.getResourceDir(context) + File.separator + OUTPUT_NAME);
                    }
                }
            });
    }

    /**
     * 本地语法引擎加载调用，如果引擎未初始化不做任何动作，否则提交加载本地语法任务。
     */
    public void update() {
        // This is queued on the same executor as init. If it is called before init or after
        // destory it does nothing.
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (client != null)
                        client.onResult2(dataHelper);
                }
            });
        }
    }

    /**
     * 本地语法引擎取消操作，如果引擎未初始化或已销毁则不做任何处理，否则发出取消指令。
     */
    public void cancel() {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (client != null)
                        client.onStop();
                }
            });
        }
    }

    /**
     * 本地语法引擎销毁操作，会将内部线程池终止；
     * 如果引擎未初始化这不进行任何操作，否则将其停止并清空；
     * 所有配置项（本地资源、本地数据、识别配置项）对象均会设置为{@code null}。
     */
    public void destory() {
        // The executor is shut down before the client is cancelled, so no queued task can start
        // work on a client that is being released.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (client != null) {
            client.onCancel();
            client = null;
        }
        // After this, setUserId, setEbnf and getOutPutFilePath dereference null until getInstance
        // is called again.
        engineConfig = null;
        resourceHelper = null;
        dataHelper = null;
    }

    /**
     * 设置本地资源文件名
     * @param resName 资源文件名
     */
    public void setResFileName(String resName) {
        this.resFileName = resName;
    }

    /**
     * 设置dbable配置。
     * @param privateKey dbable配置
     */
    public void setDBable(String privateKey) {
        this.dbable = privateKey;
    }

    /**
     * 设置引擎的userId 有助于区分用户
     * @param userId 用户id
     */
    public void setUserId(String userId) {
        dataHelper.setUserId(userId);
    }

    /**
     * 设置本地语法输入的ebnf格式
     * @param ebnf ebnf格式语法
     */
    public void setEbnf(String ebnf) {
        dataHelper.setEbnf(ebnf);
    }

    /**
     * 获取加载本地语法后命令码输出文件的路径名，不创建任何文件
     *
     * @return 获取加载本地语法后命令码库文件的路径名
     */
    public String getOutPutFilePath() {
        return dataHelper.getOutputPath();
    }

    /*
    引擎回调
     */
    final class GrammarCallback implements SpeechContext {
        private AILocalGrammarListener listener;

        public GrammarCallback(AILocalGrammarListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onSpeechBegin() {

        }

        @Override
        public final void onReady(SpeechReadyInfo roInfo) {

        }

        @Override
        public final void onRmsChanged(float rmsdB) {

        }

        @Override
        public final void onSpeechEnd() {

        }

        @Override
        public final void onAudioData(byte[] buffer, long data) {
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null)
                listener.onError(error);
        }

        /**
         * Status changes are reported to the listener as onInit.
         */
        @Override
        public final void onStatusChanged(int status) {
            if (listener != null)
                listener.onInit(status);
        }

        @Override
        public final void onResult(AIResult result) {
            // Only JSON results are handled. Null or other result types are ignored.
            if (result != null && result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                try {
                    JSONObject root = new JSONObject(result.getResultObject()
                            .toString());
                    JSONObject resultObj = null;
                    // getJSONObject throws when "result" is missing rather than returning null, so
                    // a missing key ends in the catch below and the listener is not called.
                    if ((resultObj = root.getJSONObject("result")) != null) {
                        // optString yields an empty string when "outputPath" is absent, so
                        // onUpdateCompleted can receive "".
                        String outputPath = resultObj.optString("outputPath");
                        if (listener != null) {
                            listener.onUpdateCompleted(outputPath);
                        }
                    }
                } catch (JSONException e) {
                    // Parse failures are only printed; the listener gets no error for them.
                    e.printStackTrace();
                }
            }
        }
    }
}
