/*
 * Runs an offline dialog-result engine through a SpeechEngine2 and hands the caller one complete
 * JSON result per session. The constructor builds the engine config, the resource config and a
 * reusable request. The setters for resName, resDir and dbable only store values, and init reads
 * them, so they must be called before init. init fills the config and registers a
 * DialogResCallback, which shares the outer listener field. start attaches the given JSON to the
 * request and starts the engine. The callback collects byte chunks from non-final results and
 * turns them into one JSON string when the final result arrives.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineConfig;
import com.quavador.resource.DlgResConfig;
import com.quavador.params.LocalDialogResParams;
import com.quavador.common.AIConstant;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 离线对话结果类引擎类.
 */

public class AILocalDialogResEngine {

    private static String TAG = AILocalDialogResEngine.class.getName();
    private EngineConfig core;
    private SpeechEngine2 speechService;
    private DlgResConfig resEngine;
    private LocalDialogResParams resRequest;
    private String resName;
    private String resDir;
    /**
     * Read by DialogResCallback on every event; when it is null, events are dropped and results
     * are not buffered.
     */
    AIDialogListener listener;
    private String dbable;

    private AILocalDialogResEngine() {
        this.core = new EngineConfig(null, false);
        core.setTag("dlgres");
        this.resEngine = new DlgResConfig();
        this.resRequest = new LocalDialogResParams();
        this.speechService = new SpeechEngine2();
    }

    /**
     * 获取对话结果引擎的实例.
     *
     * @return 对话结果引擎的实例.
     */
    @Deprecated
    public static AILocalDialogResEngine getInstance() {
        return new AILocalDialogResEngine();
    }

    public static AILocalDialogResEngine createInstance() {
        return new AILocalDialogResEngine();
    }

    /**
     * 初始化.
     *
     * @param context    上下文环境
     * @param productId  产品ID
     * @param productKey 产品Key
     * @param listener   初始化结果回调
     */
    public void init(Context context, AIDialogListener listener, String productId, String productKey) {
        this.listener = listener;
        DialogResCallback callback = new DialogResCallback();
        this.core.setContext(context);
        this.core.setProductId(productId);
        this.core.setProductKey(productKey);
        // dbable is copied into the config only here, so a later setDBable call has no effect
        // until init runs again.
        this.core.setDBable(this.dbable);
        // An empty name is only logged; init still goes on and passes it to the config as a
        // one-element array.
        if (TextUtils.isEmpty(resName))
            FileLogger.error("QuavaDor Error", "dlg res resource file name not set!");
        this.core.setResFileNames(new String[]{resName});
        // The default directory is written back into the field, so it stays in use on a later init
        // until destroy clears it.
        if (TextUtils.isEmpty(resDir)) {
            FileLogger.warn(TAG, "dialog res dir path not set, use default value.");
            resDir = Util.getResourceDir(context);
        }
        this.resEngine.setResDirPath(resDir);
        this.core.setEngineConfig(this.resEngine);
        // The callback is created fresh on each init, so its byte buffer never carries over from
        // an earlier init.
        this.speechService.initEngine(callback, this.core);
    }

    final class DialogResCallback implements SpeechListener {
        /**
         * Holds the chunks of the current session; it is null between sessions.
         */
        private ByteArrayOutputStream buffer;

        public DialogResCallback() {
            this.buffer = null;
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (listener != null)
                listener.onBeginningOfSpeech();
        }

        @Override
        public final void onBufferReceived(byte[] buffer) {
        }

        @Override
        public final void onEndOfSpeech() {
            if (listener != null)
                listener.onEndOfSpeech();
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
            if (listener != null)
                listener.onReadyForSpeech();
        }

        @Override
        public final void onResults(AIResult results) {
            if (listener != null) {
                // Created lazily and reset to null after the final result, so each session starts
                // with an empty buffer.
                if (buffer == null)
                    buffer = new ByteArrayOutputStream();
                if (results.isLast()) {
                    // Only the bytes gathered from earlier chunks are used, decoded with the
                    // platform default charset; for example, chunks {"a" and :1} give {"a":1}. The
                    // final result's own object is replaced, not appended.
                    String jsonStr = buffer.toString();
                    results.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
                    results.setResultObject(jsonStr);
                    listener.onResults(results);
                    buffer = null;
                } else {
                    Object resultObject = results.getResultObject();
                    // Non-final results whose object is not a byte array add nothing to the
                    // buffer.
                    if (resultObject != null && resultObject instanceof byte[]) {
                        try {
                            buffer.write((byte[]) resultObject);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
            if (listener != null)
                listener.onRmsChanged(rmsdB);
        }

        @Override
        public final void onRecordReleased() {
        }

    }

    /**
     * 开启离线对话结果引擎.
     *
     * @param params 配置参数
     */
    public void start(JSONObject params) {
        // The same request object is reused, so each start replaces the address book set by the
        // previous start.
        resRequest.setAddressBook(params);
        if (speechService != null)
            speechService.start4(resRequest);
    }

    /**
     * 取消.
     */

    public void cancel() {
        if (speechService != null)
            speechService.cancel();
    }

    /**
     * 释放对话引擎资源.
     */
    public void destroy() {
        if (speechService != null)
            speechService.release();
        // Clearing resDir means a later init falls back to the default directory unless setResDir
        // is called again.
        this.resDir = null;
    }

    /**
     * 设置引擎配置脚本.
     *
     * @param resName 引擎配置资源名称
     */
    public void setLuaResName(String resName) {
        // Goes straight into the config, unlike resName, which waits for init.
        this.core.setLuaResName(resName);
    }

    /**
     * 设置对话结果资源文件名称
     *
     * @param resName 资源文件名称
     */
    public void setResName(String resName) {
        this.resName = resName;
    }

    /**
     * 设置资源目录，未设置时使用默认资源目录.
     *
     * @param resDir 资源目录
     */
    public void setResDir(String resDir) {
        this.resDir = resDir;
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
        resRequest.setUserId(userId);
    }

    /**
     * 设置deviceId.
     *
     * @param deviceId deviceId设备号
     */
    public void setDeviceId(String deviceId) {
        resRequest.setDeviceId(deviceId);
    }

    /**
     * 是否使用自定义线程运行识别引擎
     *
     * @param enable true or false
     */
    public void setUseIndividualThread(boolean enable) {
        core.setUseIndividualThread(enable);
    }
}
