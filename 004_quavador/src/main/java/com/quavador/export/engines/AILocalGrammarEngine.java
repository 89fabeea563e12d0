package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalGrammarListener;
import com.quavador.params.LocalGrammarParams;
import com.quavador.resource.GramConfig;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compiles EBNF, from a resource file or from text set with setEbnf, into a .net.bin file through
 * SpeechEngine2 using the "localgram" type. init reads resFileName and dbable, so set them first.
 */
public class AILocalGrammarEngine {

    public static final String TAG = AILocalGrammarEngine.class.getName();
    /**
     * Default output file name, placed under the app resource directory when no output path has
     * been set.
     */
    public static final String OUTPUT_NAME = "local.net.bin";

    private EngineConfig core;
    private GramConfig resource;
    private LocalGrammarParams params;
    private SpeechEngine2 engine;

    private String resFileName;
    private String dbable;

    /**
     * 获取实例，弃用，请使用createInstance
     */
    @Deprecated
    public static AILocalGrammarEngine getInstance() {
        return new AILocalGrammarEngine();
    }

    /**
     * 创建实例
     */
    public static AILocalGrammarEngine createInstance() {
        return new AILocalGrammarEngine();
    }

    /**
     * 构造方法，设置引擎类型，创建引擎对象，创建核心引擎的参数
     *
     */
    private AILocalGrammarEngine() {
        core = new EngineConfig(null, false);
        core.setExtra("localgram");
        // runtime params
        resource = new GramConfig();
        // init params
        params = new LocalGrammarParams();
        engine = new SpeechEngine2();
    }

    /**
     * 初始化引擎的设置
     *
     * @param context  应用的上下文，请使用getApplicationContext()获得
     * @param listener 回调接口
     * @param authId   授权id
     * @param apiKey   apiKey
     */
    public void init(Context context, AILocalGrammarListener listener,
                         String authId, String apiKey) {
        core.setContext(context);
        core.setAuthId(authId);
        core.setApiKey(apiKey);
        core.setPartnerKey(this.dbable);

        String[] keywords = null;
        // With an empty name the keywords stay null and the error is only logged.
        if (!TextUtils.isEmpty(this.resFileName)) {
            keywords = new String[] { this.resFileName };

        } else {
            FileLogger.error("QuavaDor Error","ebnfc file name not set!");
        }
        core.setKeywords(keywords);

        // The source file is expected directly under Util.getResourceDir(context).
        resource.setResBinPath(Util.getResourceDir(context) + File.separator
                + this.resFileName);
        core.setNativeConfig(resource);
        engine.init(new GrammarCallback(listener), core);
        // The default only fills an empty path, so setOutputPath works before or after init.
        // params are read only when update runs.
        if (TextUtils.isEmpty(params.getOutputPath())) {
            params.setOutputPath(Util.getResourceDir(context)
                    + File.separator + OUTPUT_NAME);
        }
    }

    /**
     * 更新本地语法，将文件或手动输入的ebnf文本转化为.net.bin格式
     */
    public void update() {
        // Each call starts a new compile with the current params. The outcome arrives through
        // onUpdateCompleted or onError.
        if (engine != null) {
            engine.start(params);
        }
    }

    /**
     * 取消update请求
     */
    public void cancel() {
        if (engine != null) {
            engine.cancel();
        }
    }

    /**
     * 释放
     */
    public void destroy() {
        if (engine != null) {
            engine.release();
        }
    }

    /**
     * 设置相应的ebnfc（包括语法资源以及词典资源）的名字
     * @param ebnfc  本地语法文件的名字,包含后缀名
     */
    public void setResFileName(String ebnfc) {
        this.resFileName = ebnfc;
    }

    /**
     * 设置update之后的相关资源的保存路径
     *
     * @param path
     */
    public void setOutputPath(String path) {
        params.setOutputPath(path);
    }

    /**
     * 设置 date base label
     * 
     * @param dbable
     */
    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    /**
     * 设置用户id
     *
     * @param userId
     */
    public void setUserId(String userId) {
        params.setUserId(userId);
    }

    /**
     * 设置ebnf
     *
     * @param ebnf
     */
    public void setEbnf(String ebnf) {
        params.setEbnf(ebnf);
    }

    /**
     * 获取update完成之后输出文件的保存路径
     * @return
     */
    public String getOutPutFilePath() {
        // Before init this holds only what setOutputPath set. The default path is filled in by
        // init.
        return params.getOutputPath();
    }

    /**
     * 设置是否在单独线程中执行
     *
     * @param useIndividualThread 是否在单独运行
     */
    public void setUseIndividualThread(boolean useIndividualThread) {
        core.setExtraFlag(useIndividualThread);
    }

    /**
     * Only init, error and result events matter for a grammar compile. The audio callbacks are
     * left empty.
     */
    final class GrammarCallback implements SpeechListener {

        private AILocalGrammarListener listener;

        public GrammarCallback(AILocalGrammarListener l) {
            listener = l;
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null)
                listener.onError(error);
        }

        @Override
        public final void onInit(int status) {
            if (listener != null)
                listener.onInit(status);
        }

        @Override
        public final void onReadyForSpeech() {
        }

        @Override
        public final void onRmsChanged(float rms) {
        }

        @Override
        public final void onBufferReceived(byte[] arg0) {
        }

        @Override
        public final void onEndOfSpeech() {
        }

        @Override
        public final void onIdle() {
        }

        @Override
        public final void onBeginningOfSpeech() {

        }

        @Override
        public final void onResult(AIResult result) {

            JSONObject jsonobj;
            String recordId;

            // Only JSON results are handled. Other result types are dropped without notice.
            if (result != null
                    && result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                try {
                    jsonobj = new JSONObject(result.getResultObject().toString());

                    recordId = jsonobj.optString("recordId");

                    // getJSONObject throws when "result" is missing, so control goes to the catch
                    // and no completion is reported.
                    jsonobj = jsonobj.getJSONObject("result");

                    if (jsonobj != null) {
                        // outputPath and recordId become "" when the engine omits them.
                        String outputPath = jsonobj.optString("outputPath");
                        if (listener != null) {
                            listener.onUpdateCompleted(recordId, outputPath);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }
}
