package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.params.LocalDialogResParams;
import com.quavador.resource.DlgResConfig;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Thin wrapper around SpeechEngine2 for the "dlgres" engine type. init reads the resource name,
 * directory and dbable, so their setters must be called before init.
 */
public class AILocalDialogResEngine {

    private static String TAG = AILocalDialogResEngine.class.getName();

    private  EngineConfig core;
    private  DlgResConfig resource;
    private  LocalDialogResParams params;
    private  SpeechEngine2 engine;

    private  String resName;
    private  String resDir;
    private  String dbable;

    AIDialogListener listener;

    /**
     * 获取默认实例，弃用，请使用createInstance
     */
    @Deprecated
    public static AILocalDialogResEngine getInstance() {
        return new AILocalDialogResEngine();
    }

    /**
     * 创建实例
     */
    public static AILocalDialogResEngine createInstance() {
        return new AILocalDialogResEngine();
    }

    /**
     * 构造函数，设置引擎类型，创建引擎对象，创建核心引擎的参数对象
     */
    private AILocalDialogResEngine() {
        core = new EngineConfig(null, false);
        // The "dlgres" extra selects this engine type. The grammar, TTS and wakeup wrappers each
        // set their own value here.
        core.setExtra("dlgres");
        // runtime params
        resource = new DlgResConfig();
        // init params
        params = new LocalDialogResParams();
        engine = new SpeechEngine2();
    }

    /**
     * 初始化引擎，配置引擎的初始化参数
     *
     * @param context  应用程序的Context，请使用getApplicationContext()获得
     * @param listener 回调接口
     * @param authId   授权id
     * @param apiKey   apiKey
     */
    public void init(Context context, AIDialogListener listener,
                         String authId, String apiKey) {
        this.listener = listener;
        core.setContext(context);
        core.setAuthId(authId);
        core.setApiKey(apiKey);
        core.setPartnerKey(this.dbable);
        // A missing name is only logged. init still goes on and passes it as the single keyword.
        if (TextUtils.isEmpty(resName)) {
            FileLogger.error("QuavaDor Error","dlg res resource file name not set!");
        }
        core.setKeywords(new String[] { this.resName});
        // An empty directory falls back to the app resource dir. The chosen path is written back
        // to resDir, so later inits reuse it until destroy clears it.
        if(TextUtils.isEmpty(this.resDir)) {
            FileLogger.warn(TAG, "dialog res dir path not set, use default value.");
            this.resDir = Util.getResourceDir(context);
        }
        resource.setResDirPath(this.resDir);
        core.setNativeConfig(resource);
        // init
        engine.init(new DialogResCallback(), core);
    }

    /**
     * 开始对话，传入user信息等
     */
    public void start(JSONObject userContext) {
        // The user context is sent as the address-book parameter. It is stored even when engine is
        // null.
        params.setAddressBook(userContext);
        if (engine != null) {
            engine.start(params);
        }
    }

    /**
     * 取消请求
     */
    public void cancel() {
        if (engine != null) {
            engine.cancel();
        }
    }

    /**
     * 释放资源
     */
    public void destroy() {
        if (engine != null) {
            engine.release();
        }
        // Clearing resDir makes a later init on this instance fall back to the default dir unless
        // setResDir is called again.
        resDir = null;
    }

    /**
     * 设置资源文件
     * @param ebnfc  资源文件的名字,包含后缀名
     */
    public void setResName(String ebnfc) {
        this.resName = ebnfc;
    }

    /**
     * 设置资源目录
     * @param dir  资源目录路径，不设置则使用默认目录
     */
    public void setResDir(String dir) {
        this.resDir = dir;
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
     * 设置是否在单独线程中执行
     *
     * @param useIndividualThread
     */
    public void setUseIndividualThread(boolean useIndividualThread) {
        core.setExtraFlag(useIndividualThread);
    }

    /**
     * Reads the outer listener at each event, so a listener replaced by a later init is the one
     * called.
     */
    final class DialogResCallback implements SpeechListener {

        private AILocalDialogResEngine owner = AILocalDialogResEngine.this;
        /**
         * Collects the byte[] segments of one result. It is null between results.
         */
        private ByteArrayOutputStream buffer = null;

        public DialogResCallback() {
        }

        @Override
        public final void onError(AIError error) {
            if (owner.listener != null)
                owner.listener.onError(error);
        }

        @Override
        public final void onInit(int status) {
            if (owner.listener != null)
                owner.listener.onInit(status);
        }

        @Override
        public final void onReadyForSpeech() {
            if (owner.listener != null)
                owner.listener.onReadyForSpeech();
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (owner.listener != null)
                owner.listener.onBeginningOfSpeech();
        }

        @Override
        public final void onRmsChanged(float rms) {

            if (owner.listener != null)
                owner.listener.onRmsChanged(rms);
        }

        /**
         * Raw audio buffers are not forwarded to the listener.
         */
        @Override
        public final void onBufferReceived(byte[] arg0) {
        }

        @Override
        public final void onEndOfSpeech() {
            if (owner.listener != null)
                owner.listener.onEndOfSpeech();

        }

        @Override
        public final void onResult(AIResult result) {
            // With no listener, segments are neither buffered nor delivered.
            if (owner.listener == null)
                return;
            if (buffer == null) {
                buffer = new ByteArrayOutputStream();
            }

            // 收集分段的二进制结果，最后一段到达时作为 json 一次回调
            if (result.isLast()) {
                // Bytes are decoded with the platform default charset. The last segment's own
                // object is replaced, not appended: segments {"a" and :1} followed by the last one
                // give {"a":1}.
                String json = buffer.toString();
                result.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
                result.setResultObject(json);
                owner.listener.onResults(result);
                // Reset so the next request starts from an empty buffer.
                buffer = null;
            } else {
                Object obj = result.getResultObject();
                // Segment payloads that are not byte[] are skipped.
                if (obj != null && obj instanceof byte[]) {
                    try {
                        buffer.write((byte[]) obj);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public final void onIdle() {

        }

    }
}
