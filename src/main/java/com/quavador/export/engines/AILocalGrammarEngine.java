/*
 * Compiles an EBNF grammar offline into a model file through a SpeechEngine2 and reports where the
 * output was written. Setters store the resource file name, dbable, user and device ids, EBNF text
 * and output path, either in fields or in a reusable request. init builds the engine config from
 * these, registers a GrammarCallback and, when no output path is set, defaults it to local.net.bin
 * in the resource directory. update sends the request to the engine. The callback forwards only
 * init, error and result events, turning a JSON result into an onUpdateCompleted call with the
 * record id and output path.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineConfig;
import com.quavador.resource.GramConfig;
import com.quavador.params.LocalGrammarParams;
import com.quavador.common.AIConstant;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalGrammarListener;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线语法引擎类.
 */

public class AILocalGrammarEngine {

    public static final String TAG = AILocalGrammarEngine.class.getName();

    /**
     * File name used for the default output path when none is set before init.
     */
    public static final String OUTPUT_NAME = "local.net.bin";

    private EngineConfig core;
    private SpeechEngine2 speechService;
    private GramConfig grammarEngine;
    private LocalGrammarParams grammarRequest;
    private String resFileName;
    private String dbable;

    private AILocalGrammarEngine() {
        this.core = new EngineConfig(null, false);
        core.setTag("localgram");
        this.grammarEngine = new GramConfig();
        this.grammarRequest = new LocalGrammarParams();
        this.speechService = new SpeechEngine2();
    }

    /**
     * 获取语法引擎的实例.
     */
    @Deprecated
    public static AILocalGrammarEngine getInstance() {
        return new AILocalGrammarEngine();
    }

    public static AILocalGrammarEngine createInstance() {
        return new AILocalGrammarEngine();
    }

    /**
     * 初始化.
     *
     * @param context    上下文环境
     * @param productId  产品ID
     * @param productKey 产品Key
     * @param listener   初始化结果结果监听器
     */
    public void init(Context context, AILocalGrammarListener listener, String productId, String productKey) {
        GrammarCallback gramcallback = new GrammarCallback(listener);
        this.core.setContext(context);
        this.core.setProductId(productId);
        this.core.setProductKey(productKey);
        this.core.setDBable(this.dbable);
        // Stays null when no file name was set, so the config gets a null array instead of one
        // holding an empty name.
        String[] zipNames = null;
        if (!TextUtils.isEmpty(resFileName)) {
            zipNames = new String[]{resFileName};
        } else {
            FileLogger.error("QuavaDor Error", "ebnfc file name not set!");
        }
        this.core.setResFileNames(zipNames);
        // The binary path is built even when the name is unset; with dir /d and name g.bin it
        // becomes /d/g.bin, and a null name becomes the text null in the path.
        this.grammarEngine.setResBinPath(Util.getResourceDir(context) + File.separator + resFileName);
        this.core.setEngineConfig(this.grammarEngine);
        this.speechService.initEngine(gramcallback, this.core);
        // An output path set before init is kept; the default only fills an empty one.
        if (TextUtils.isEmpty(this.grammarRequest.getOutputPath())) {
            this.grammarRequest.setOutputPath(Util.getResourceDir(context) + File.separator + OUTPUT_NAME);
        }
    }

    /**
     * 启动语法引擎更新ebnf.
     */
    public void update() {
        // Sends whatever EBNF, output path and ids the request holds at this moment.
        if (speechService != null)
            speechService.start4(grammarRequest);
    }

    /**
     * 取消.
     */
    public void cancel() {
        if (speechService != null)
            speechService.cancel();
    }

    /**
     * 释放语法引擎资源.
     */
    public void destroy() {
        if (speechService != null)
            speechService.release();
    }

    /**
     * Same as destroy, under the other spelling.
     */
    public void destory() {
        destroy();
    }

    /**
     * 设置引擎配置脚本.
     *
     * @param resName 引擎配置资源名称
     */
    public void setLuaResName(String resName) {
        this.core.setLuaResName(resName);
    }

    /**
     * 设置ebnf文件的名称.
     *
     * @param resFileName ebnf文件的名称
     */
    public void setResFileName(String resFileName) {
        this.resFileName = resFileName;
    }

    /**
     * 设置语法更新后的model资源路径.
     *
     * @param outputPath 语法更新后model资源路径
     */

    public void setOutputPath(String outputPath) {
        // Writes into the request directly, so calling it after init still overrides the default.
        this.grammarRequest.setOutputPath(outputPath);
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
        grammarRequest.setUserId(userId);
    }

    /**
     * 设置deviceId.
     *
     * @param deviceId deviceId设备号
     */
    public void setDeviceId(String deviceId) {
        grammarRequest.setDeviceId(deviceId);
    }

    /**
     * 设置ebnf规则.
     *
     * @param ebnf ebnf 规则
     */
    public void setEbnf(String ebnf) {
        grammarRequest.setEbnf(ebnf);
    }

    /**
     * 获取更新后的文件路径
     *
     * @return 更新后文件的路径
     */
    public String getOutPutFilePath() {
        // Returns the requested path, not the outputPath reported back in the result JSON.
        return grammarRequest.getOutputPath();
    }

    /**
     * 是否使用自定义线程运行识别引擎
     *
     * @param enable true or false
     */
    public void setUseIndividualThread(boolean enable) {
        core.setUseIndividualThread(enable);
    }

    final class GrammarCallback implements SpeechListener {
        private AILocalGrammarListener listener;

        public GrammarCallback(AILocalGrammarListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onBeginningOfSpeech() {
        }

        @Override
        public final void onBufferReceived(byte[] buffer) {
        }

        @Override
        public final void onEndOfSpeech() {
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
        public final void onResults(AIResult result) {
            if (result != null) {
                // Results that are not JSON are ignored, and the listener gets nothing for them.
                if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                    JSONObject jsonset;
                    try {
                        // For {"recordId":"r1","result":{"outputPath":"/d/local.net.bin"}} the
                        // listener receives ("r1", "/d/local.net.bin"); a missing key read with
                        // optString gives an empty string.
                        jsonset = new JSONObject(result.getResultObject().toString());
                        String recordId = jsonset.optString("recordId");
                        // getJSONObject throws when "result" is missing or is not an object, so
                        // control goes to the catch and no completion is reported.
                        JSONObject getObj = jsonset.getJSONObject("result");
                        if (getObj != null) {
                            String outPutPath = getObj.optString("outputPath");
                            if (listener != null)
                                listener.onUpdateCompleted(recordId, outPutPath);
                        }
                    } catch (JSONException e) {
                        // Parse failures are only printed; the listener's onError is not called.
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
        }

        @Override
        public final void onRecordReleased() {
        }
    }

}
