/*
 * Wraps one native engine that posts JSON data and network state. A lazily created singleton
 * builds its EngineConfig at construction, and the setters only change that config. init prepares
 * the config, passes its string form to a new AIEngine, then feeds "WIFI" or "NULL" by the current
 * Wi-Fi state, so config setters belong before init. postJSON and setNetWorkState return silently
 * until init has created the engine.
 */
package com.quavador.speech;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.EngineConfig;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;

import org.json.JSONObject;

/**
 * 上传引擎接口
 */
public class AIUploadEngine {
    public static final String TAG = AIUploadEngine.class.getSimpleName();
    private static AIUploadEngine instance = null;
    private EngineConfig config;
    private AIEngine engine;

    private AIUploadEngine(Context context) {
        config = new EngineConfig(context, false);
    }

    public static AIUploadEngine getInstance(Context context) {
        // Only the first caller's context is used; later calls return the same instance whatever
        // context they pass.
        if (instance == null) {
            instance = new AIUploadEngine(context);
        }
        return instance;
    }

    /**
     * 上传自定义数据
     *
     * @param jsonData json数据
     */
    public void postJSON(JSONObject jsonData) {
        if (engine == null) {
            return;
        }
        if (jsonData == null) {
            return;
        }
        FileLogger.debug(TAG, "post:" + jsonData.toString());
        String data = jsonData.toString();
        // Bytes come from the platform default charset, and their count, not the string length,
        // goes to the native call.
        byte[] bytes = data.getBytes();
        // 7: 上传数据的引擎选项
        int upload = AIEngine.aiengine_opt(engine.getHandle(), 7, bytes, bytes.length);
        // Only -1 is treated as failure, and it is logged rather than thrown.
        if (upload == -1) {
            FileLogger.warn(TAG, "upload result failed");
        }
    }

    /**
     * 设置上传日志存储路径
     *
     * @param tmpDirectory 存储路径
     */
    public void setTmpDir(String tmpDirectory) {
        config.setTmpDir(tmpDirectory);
    }

    /**
     * 上传日志缓存空间上限
     *
     * @param value 缓存空间上限
     */
    public void setTmpDirMaxSize(int value) {
        config.setTmpDirMaxSize(value);
    }

    /**
     * 是否打开上传数据功能开关
     *
     * @param value 是否开启
     */
    public void setUploadEnable(boolean value) {
        config.setUploadEnabled(value);
    }

    /**
     * 日志上传服务器地址
     *
     * @param value 服务器地址
     */
    public void setUploadServer(String value) {
        config.setUploadServer(value);
    }

    /**
     * 日志上传时间间隔
     *
     * @param value 时间间隔
     */
    public void setUploadInterval(int value) {
        config.setUploadInterval(value);
    }

    /**
     * 设置网络状态
     *
     * @param state 如:"WIFI" "NULL"
     */
    public void setNetWorkState(String state) {
        // An empty or null state, or no engine yet, makes this a no-op.
        if (engine == null || TextUtils.isEmpty(state)) {
            return;
        }
        byte[] bytes = state.getBytes();
        engine.feedText(bytes);
    }

    /**
     * 引擎初始化
     */
    public void init() {
        config.prepare();
        engine = new AIEngine();
        engine.init(config.toString(), config.getContext());
        // The state is checked once here; later network changes reach the engine only through
        // setNetWorkState.
        if (Util.isWifiConnected(config.getContext())) {
            setNetWorkState("WIFI");
        } else {
            setNetWorkState("NULL");
        }
    }

    /**
     * 销毁引擎
     */
    public void destroy() {
        if (engine != null) {
            engine.destroy();
        }
    }
}
