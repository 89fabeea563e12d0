package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.SpeechCore;
import com.quavador.config.DialogEngine;
import com.quavador.params.DialogRequest;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONObject;

/**
 * 离线对话引擎类.
 */

public class AILocalDialogEngine{

    /**
     * Each instance owns its own core, engine config, request and service. createInstance and the
     * deprecated getInstance both return a new object, never a shared one.
     */
    private SpeechCore core;
    private SpeechEngine2 speechService;
    private DialogEngine dialogEngine;
    private DialogRequest dialogRequest;
    private String modelFileName;
    private String zipName;
    AIDialogListener listener;
    private String dbable;

    private AILocalDialogEngine() {
        this.core = new SpeechCore(null, false);
        core.setTag("localdlg");
        this.dialogEngine = new DialogEngine();
        this.dialogRequest = new DialogRequest();
        this.speechService = new SpeechEngine2();
    }

    /**
     * 获取对话引擎的实例.
     *
     * @return 对话引擎的实例.
     */
    @Deprecated
    public static AILocalDialogEngine getInstance() {
        return new AILocalDialogEngine();
    }

    public static AILocalDialogEngine createInstance() {
        return new AILocalDialogEngine();
    }

    /**
     * 初始化.
     *
     * @param context    上下文环境
     * @param productId  产品ID
     * @param productKey 产品Key
     * @param listener   初始化引擎结果监听器
     */
    public void init(Context context, AIDialogListener listener, String productId, String productKey) {
        // Call setResource, setDBable and setLuaResName before init, because init reads zipName,
        // modelFileName and dbable only once, here. An empty zip name is only logged, and init
        // still goes on with it.
        this.listener = listener;
        DialogCallback callback = new DialogCallback();
        this.core.setContext(context);
        this.core.setProductId(productId);
        this.core.setProductKey(productKey);
        this.core.setDBable(this.dbable);
        if (TextUtils.isEmpty(zipName))
            FileLogger.error("QuavaDor Error", "sds zip file name not set!");
        this.core.setResFileNames(new String[]{zipName});
        // The model is looked up in the app resource directory by its file name, so modelFileName
        // is a name, not a full path.
        this.dialogEngine.setResPath(Util.getResourceDir(context) + File.separator + this.modelFileName);
        this.core.setEngineConfig(this.dialogEngine);
        this.speechService.initEngine(callback, this.core);
    }

    /**
     * 开启离线对话.
     */
    public void start() {
        // start and reset send the same request object and differ only in the reset flag.
        dialogRequest.setReset(false);
        if (speechService != null)
            speechService.start4(dialogRequest);
        // After each send the field is replaced by a clone. Later calls to setMsgId, setMsgData
        // and the id setters act on the new object, not on the one already passed to start4.
        // Values carry over only as far as clone copies them.
        this.dialogRequest = (DialogRequest) dialogRequest.clone();
    }

    /**
     * 重置对话引擎会话.
     */
    public void reset() {
        // Sends the current request with reset set to true. The next start sets the flag back to
        // false.
        dialogRequest.setReset(true);
        if (speechService != null)
            speechService.start4(dialogRequest);
        this.dialogRequest = (DialogRequest) dialogRequest.clone();
    }

    /**
     * 取消对话.
     */

    public void cancel() {
        if (speechService != null)
            speechService.cancel();
    }

    /**
     * 释放对话引擎资源.
     */
    public void destory() {
        if (speechService != null)
            speechService.release();
        // The names are cleared, so a later init needs setResource again.
        modelFileName = null;
        zipName = null;
    }

    /**
     * Reads the outer listener field on every event, so events that arrive before init, or while
     * the listener is null, are dropped. Binary data and notify events are ignored.
     */
    final class DialogCallback implements SpeechListener {

        public DialogCallback() {
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (listener != null)
                listener.onBeginningOfSpeech();
        }

        @Override
        public final void onBinaryReceived(byte[] data) {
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
            if (listener != null)
                listener.onResults(results);
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
            if (listener != null)
                listener.onRmsChanged(rmsdB);
        }

        @Override
        public final void onNotifyResults() {
        }

    }

    /**
     * 设置引擎配置脚本.
     *
     * @param resourceName 引擎配置资源名称
     */
    public void setLuaResName(String resourceName) {
        this.core.setLuaResName(resourceName);
    }

    /**
     * 设置资源.
     *
     * @param resourceName 资源zip包的名称
     * @param modelPath    模型文件的名称
     */
    public void setResource(String resourceName, String modelPath) {
        this.zipName = resourceName;
        this.modelFileName = modelPath;
    }

    /**
     * 设置isBin参数.
     *
     * @param bin isBin参数
     */
    public void setIsBin(boolean bin) {
        dialogEngine.setIsBin(bin);
    }

    /**
     * 设置文本消息ID，用于文本语义库
     *
     * @param msgId 文本消息ID
     */
    public void setMsgId(int msgId) {
        dialogRequest.setMsgId(msgId);
    }

    /**
     * 设置自定义的上下文信息.
     *
     * @param msgData 自定义的上下文信息
     */
    public void setMsgData(JSONObject msgData) {
        dialogRequest.setMsgData(msgData);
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
        dialogRequest.setUserId(userId);
    }

    /**
     * 设置deviceId.
     *
     * @param deviceId deviceId设备号
     */
    public void setDeviceId(String deviceId) {
        dialogRequest.setDeviceId(deviceId);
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
