package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineOptions;
import com.quavador.config.CnGramConfig;
import com.quavador.params.GrammarParams;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalGrammarListener;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地语法引擎。提供了本地命令词的更新功能。
 * <p>
 * 使用 {@link AILocalGrammarListener} 来接收命令词引擎运行状态数据
 * <p>
 */
public class AILocalGrammarEngine {

    private EngineOptions config;
    private CnGramConfig resource;
    private GrammarParams grammarParams;
    /**
     * Default file name for the built grammar when no output path is set before init.
     */
    public static final String OUTPUT_NAME = "local.net.bin";
    public static final String TAG = AILocalGrammarEngine.class.getName();
    private SpeechEngine engine;
    private String resFileName;
    private String dbAble;

    private AILocalGrammarEngine() {
        this.config = new EngineOptions(null, false);
        this.resource = new CnGramConfig();
        this.grammarParams = new GrammarParams();
        this.engine = new SpeechEngine();
    }

    public static AILocalGrammarEngine createInstance() {
        return new AILocalGrammarEngine();
    }

    public void init(Context mContext, AILocalGrammarListener listener, String appKey, String secretKey) {
        this.config.setContext(mContext);
        this.config.setAppKey(appKey);
        this.config.setSecretKey(secretKey);
        // dbAble is read only here, so setDBable must come before init.
        this.config.setLicense(this.dbAble);

        // An empty provision dir means the resource lives in the app's resource directory, and the
        // resource file name is registered as the keyword list. With no name set, the list is null
        // and only a log line records it.
        if (this.config.getProvisionDir().equals("")) {
            String[] bins = null;
            if (!TextUtils.isEmpty(this.resFileName)) {
                bins = new String[]{this.resFileName};
            } else {
                Logger.d("QuavaDor Error", "ebnfc file name not set!");
            }

            this.config.setKeywords(bins);
            // resFileName is read only during init, so setResFileName must come before init.
            this.resource.setResourcePath(Util.getResourceDir(mContext) + File.separator + this.resFileName);

        } else {
            this.resource.setResourcePath((this.config.getProvisionDir() + File.separator + this.resFileName));
        }

        this.config.setNativeConfig(this.resource);
        // The engine is initialized before the output path default is filled in. This order works
        // because grammarParams is only handed over in update.
        this.engine.init(new GrammarListenerBridge(listener), this.config);

        // A path set with setOutputPath before init is kept. Otherwise the path defaults next to
        // the resource, e.g. provision dir /sdcard/res gives /sdcard/res/local.net.bin. A later
        // setOutputPath still overrides it for the next update.
        if (TextUtils.isEmpty(this.grammarParams.getOutputPath())) {
            if (this.config.getProvisionDir().equals("")) {
                this.grammarParams.setOutputPath(Util.getResourceDir(mContext) + File.separator + OUTPUT_NAME);
            } else {
                this.grammarParams.setOutputPath((this.config.getProvisionDir() + File.separator + OUTPUT_NAME));
            }

        }

    }

    /**
     * 更新资源
     */
    public void update() {

        if (this.engine != null) {
            // Each update passes the current grammarParams, so the ebnf, ids and output path set
            // at that moment are used.
            this.engine.start(this.grammarParams);
        }
    }

    /**
     * 停止更新资源
     */

    public void cancel() {
        if (this.engine != null) {
            this.engine.cancel();
        }
    }


    /**
     * 释放本地命令词引擎
     */

    public void destroy() {
        if (this.engine != null) {
            this.engine.release();
        }
    }

    // grammar settings =====================
    public void setLuaResName(String resName) {
        this.config.setLuaFile(resName);
    }

    /**
     * 资源文件的名称
     */
    public void setResFileName(String resFileName) {
        this.resFileName = resFileName;
    }

    /**
     * 命令词引擎更新完毕后保存的本地存储路径
     */
    public void setOutputPath(String path) {
        this.grammarParams.setOutputPath(path);
    }

    /**
     * 设置是否打印调试信息
     *
     * @param dubug
     */
    public void setDBable(String dubug) {
        this.dbAble = dubug;
    }

    /**
     * 设置userId
     *
     * @param userId
     */
    public void setUserId(String userId) {
        this.grammarParams.setUserId(userId);
    }

    public void setDeviceId(String deviceId) {
        this.grammarParams.setDeviceId(deviceId);
    }

    public void setEbnf(String content) {
        this.grammarParams.setEbnf(content);
    }

    /**
     * 获取资源文件保存的路径
     *
     * @return 保存路径
     */
    public String getOutPutFilePath() {
        return this.grammarParams.getOutputPath();
    }


    final class GrammarListenerBridge implements SpeechListener {

        private AILocalGrammarListener listener;


        /**
         * A null listener leaves the field null, and every forwarded callback is skipped.
         */
        public GrammarListenerBridge(AILocalGrammarListener l) {
            if (l != null) {
                this.listener = l;
            }
        }

        /**
         * Audio callbacks are left empty; this bridge forwards only init, errors and update
         * results.
         */
        @Override
        public final void onBeginningOfSpeech() {
        }

        @Override
        public final void onBufferReceived(byte[] pcm, int state) {

        }

        @Override
        public final void onEndOfSpeech() {
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
        }

        @Override
        public final void onReadyForSpeech() {
        }

        /**
         * 引擎初始化回调
         */
        @Override
        public final void onInit(int status) {
            if (this.listener != null) {
                this.listener.onInit(status);
            }
        }

        /**
         * 引擎错误回调
         */

        @Override
        public final void onError(AIError error) {
            if (this.listener != null) {
                this.listener.onError(error);
            }
        }

        @Override
        public final void onResults(AIResult results) {
            // Only JSON results are handled; any other result type is dropped without notice.
            if (results != null && results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                try {
                    JSONObject jsonObject = new JSONObject(results.getResultObject().toString());
                    // optString yields an empty string when recordId or outputPath is missing. A
                    // missing result object throws instead, so onUpdateCompleted is skipped.
                    String recordId = jsonObject.optString("recordId");
                    JSONObject resultObject = jsonObject.getJSONObject("result");
                    if (resultObject!=null){
                        String outputPath =resultObject.optString("outputPath");
                        if (this.listener!=null){
                            this.listener.onUpdateCompleted(recordId,outputPath);
                        }
                    }

                } catch (JSONException e) {
                    // A parse failure is only printed; the listener gets neither a completion nor
                    // an error.
                    e.printStackTrace();
                }

            }
        }
    }
}
