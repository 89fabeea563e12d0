/*
 * Collects engine settings through setters and turns them into one JSON config when toString() is
 * called. buildJson() builds the top-level object and hands the cloud, profiling and env sections
 * to buildCloudJson(), buildProfJson() and buildEnv(). Optional keys are written only when they
 * are set. Building the config reads the device's audio parameters through the stored Context, so
 * a context must be present before toString(). A native resource config switches the cloud section
 * off, and it stays off for later builds.
 */
package com.quavador;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.resource.ResourceConfig;
import com.quavador.common.FileLogger;
import com.quavador.vad.VadConfig;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EngineOptions {
    private ProvisionFile provisionHelper;

    private Context context;
    private String appKey = "";
    private String secretKey = "";
    private String serialNumber = "";
    private String luaPath = "";
    private String luaFile = "aiengine.lub";
    private String aecCfg = "";
    private String beamformingCfg = "";

    /**
     * Null unless the constructor was asked for VAD and the VAD resource path was non-empty; the
     * VAD setters below depend on it.
     */
    private VadConfig vadConfig;  // vad config

    private String wakeupCfg = "";
    private String wakeupResBin = "";

    /**
     * When non-null, buildJson writes it under "native" and leaves out the cloud section.
     */
    private ResourceConfig nativeConfig = null;  // native config

    private String decodePlatform = "";
    private int rollBack = 0;
    private int[] majorIds;
    private float[] thresholds;
    private String[] words;

    public final void setThresholds(float[] thresholds) {
        this.thresholds = thresholds;
    }

    public final void setWords(String[] words) {
        this.words = words;
    }

    public final void setMajorIds(int[] majorIds) {
        this.majorIds = majorIds;
    }

    /**
     * Joins each non-empty array with commas into a "key=list;" segment, in the fixed order words,
     * thresh, major. Example: words {"a","b"}, thresholds {0.5f} and majorIds {1,2} give
     * "words=a,b;thresh=0.5;major=1,2;". Null or empty arrays add nothing, so with none set the
     * result is an empty string.
     */
    private String buildEnv() {
        StringBuilder envStr = new StringBuilder();
        if (this.words != null && this.words.length > 0) {
            StringBuilder wordsEnv = new StringBuilder();
            for (int i = 0; i < this.words.length; i++) {
                wordsEnv.append(this.words[i]);
                // Adds a comma only between elements, so the list has no trailing separator.
                if (i != this.words.length - 1)
                    wordsEnv.append(",");
            }
            envStr.append("words=" + wordsEnv.toString() + ";");
        }

        if (this.thresholds != null && this.thresholds.length > 0) {
            StringBuilder threshEnv = new StringBuilder();
            for (int i = 0; i < this.thresholds.length; i++) {
                threshEnv.append("" + this.thresholds[i]);
                if (i != this.thresholds.length - 1)
                    threshEnv.append(",");
            }

            envStr.append("thresh=" + threshEnv + ";");
        }

        if (this.majorIds != null && this.majorIds.length > 0) {
            StringBuilder majorEnv = new StringBuilder();
            for (int i = 0; i < this.majorIds.length; i++) {
                majorEnv.append("" + this.majorIds[i]);
                if (i != this.majorIds.length - 1)
                    majorEnv.append(",");
            }
            envStr.append("major=" + majorEnv + ";");
        }

        return envStr.toString();
    }

    public final void setRollBack(int rollBack) {
        this.rollBack = rollBack;
    }


    /**
     * Defaults for the four timeouts written into the cloud section; only connect and server
     * timeouts have setters.
     */
    private int connectTimeout = 5;  // 连接超时
    private int serverTimeout = 60;  // 服务超时
    private int sendTimeout = 20;
    private int recvTimeout = 20;

    private String[] keywords;
    private String provisionDir = "";
    private Map<String, String> extraParams;
    /**
     * Comma-separated list of server endpoints, sent unchanged under cloud.server.
     */
    private String serverUrl =
            "ws://cloud.example:1028,ws://cloud.example:80";
    /**
     * Rows of key and value pairs for cloud.defaultIp; null or empty leaves that key out.
     */
    private String[][] defaultIps = null;
    private String workDir;

    public final String getWorkDir() {
        return workDir;
    }

    /**
     * Creates the directory and any missing parents before storing the path.
     */
    public final void setWorkDir(String workDir) {
        File file = new File(workDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        this.workDir = workDir;
    }


    /**
     * Starts from the global file-log flag; setLicense may later switch it on and fill profOutput.
     */
    private boolean profEnabled = SdkFlags.logToFile;
    private String profOutput = "";
    private boolean cloudEnabled = true;

    /**
     * 构建EngineOptions实例
     *
     * @param context 上下文对象
     * @param isVad   是否启用vad
     */
    public EngineOptions(Context context, boolean isVad) {
        this(context, isVad, (byte) 0);
    }


    public EngineOptions(Context context, boolean isVad, byte flag) {
        this.context = context;
        if (isVad) {
            VadConfig vad = new VadConfig();
            String vadRes = vad.getResourcePath();
            // The config is kept only when it has a resource path; otherwise vadConfig stays null,
            // so getVadConfig() returns null and isVadEnabled() reports false.
            if (!TextUtils.isEmpty(vadRes)) {
                vadConfig = vad;
                vadConfig.setEnable(1);
            } else {
                vad.setEnable(0);
            }
        }
        // A null license never matches, so this only resets profEnabled to SdkFlags.logToFile.
        setLicense(null);
        this.provisionHelper = new ProvisionFile();
    }


    /**
     * Profiling section: enable as 1 or 0, plus the output path, which stays empty unless
     * setLicense filled it.
     */
    private JSONObject buildProfJson() {
        JSONObject prof = new JSONObject();
        JsonUtil.putJson(prof, "enable", profEnabled ? 1 : 0);
        JsonUtil.putJson(prof, "output", profOutput);
        return prof;
    }

    /**
     * Cloud 对象对应json串
     */
    private JSONObject buildCloudJson() {
        JSONObject cloud = new JSONObject();
        JsonUtil.putJson(cloud, "server", serverUrl);
        // Each row gives element 0 as key and element 1 as value; a JSONException on one row is
        // printed and the remaining rows still go in.
        if (defaultIps != null && defaultIps.length > 0) {
            JSONObject defaultServerDns = new JSONObject();
            for (String[] ipTmp : defaultIps) {
                try {
                    defaultServerDns.put(ipTmp[0], ipTmp[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            JsonUtil.putJson(cloud, "defaultIp", defaultServerDns);
        }
        JsonUtil.putJson(cloud, "serverTimeout", serverTimeout);
        JsonUtil.putJson(cloud, "connectTimeout", connectTimeout);
        JsonUtil.putJson(cloud, "sendTimeout", sendTimeout);
        JsonUtil.putJson(cloud, "recvTimeout", recvTimeout);
        return cloud;
    }

    /**
     * EngineOptions 类对应json串
     */
    private JSONObject buildJson() {
        JSONObject global = new JSONObject();
        JsonUtil.putJson(global, "appKey", appKey);
        JsonUtil.putJson(global, "secretKey", secretKey);
        // With no provision directory, the helper supplies the full path from the context;
        // otherwise the helper's file name is appended to the directory.
        if (provisionDir.equals("")) {
            JsonUtil.putJson(global, "provision", provisionHelper.getProvisionPath(context));
        } else {
            JsonUtil.putJson(global, "provision", provisionDir + File.separator
                    + provisionHelper.getProvisionFileName());
        }
        JsonUtil.putJson(global, "serialNumber", serialNumber);

        JsonUtil.putJson(global, "luaPath", luaPath);
        if (!TextUtils.isEmpty(aecCfg))
            JsonUtil.putJson(global, "aecCfg", aecCfg);

        // Queries the audio system for the decoder version; this needs a non-null context.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String paramValue = "quavador_decode_version";
        String par = audioManager.getParameters(paramValue);
        String decodeVersion = "";
        // The value starts one character past the key, which skips '='; for example, the key
        // followed by "=201711.dui" yields "201711.dui". A null or non-matching reply leaves the
        // version empty.
        if (par != null && par.startsWith(paramValue)) {
            // 返回格式为 "key=value"
            decodeVersion = par.substring(paramValue.length() + 1);
        }

        // Two known versions map to platform names, "201711.home" to "aiengine" and "201711.dui"
        // to "dui"; any other value, including empty, passes through unchanged.
        if (TextUtils.equals(decodeVersion, "201711.home")) {
            decodePlatform = "aiengine";
        } else if(TextUtils.equals(decodeVersion, "201711.dui")) {
            decodePlatform = "dui";
        } else {
            decodePlatform = decodeVersion;
        }

        JsonUtil.putJson(global, "decodePlatform", decodePlatform);

        if (!TextUtils.isEmpty(beamformingCfg))
            JsonUtil.putJson(global, "beamformingCfg", beamformingCfg);

        if (!TextUtils.isEmpty(wakeupCfg))
            JsonUtil.putJson(global, "wakeupCfg", wakeupCfg);

        if (!TextUtils.isEmpty(wakeupResBin))
            JsonUtil.putJson(global, "wakeupResBin", wakeupResBin);

        // Zero means unset, so the key is left out.
        if (rollBack != 0)
            JsonUtil.putJson(global, "rollBack", rollBack);

        // This assignment stays on the instance, so once a native config has been set, this build
        // and every later one leave out the cloud section, even if the native config is later set
        // back to null.
        if (nativeConfig != null)
            cloudEnabled = false;

        if (nativeConfig != null) {
            JsonUtil.putJson(global, "native", nativeConfig.toJson());
        }

        if (vadConfig != null) {
            JsonUtil.putJson(global, "vad", vadConfig.toJson());
        }

        if (cloudEnabled) {
            JsonUtil.putJson(global, "cloud", buildCloudJson());
        }

        if (profEnabled) {
            JsonUtil.putJson(global, "prof", buildProfJson());
        }

        // env is always written, as an empty string when no words, thresholds or major ids are
        // set.
        JsonUtil.putJson(global, "env", buildEnv());

        return global;
    }

    @Override
    public final String toString() {
        // Rebuilds the whole config on each call, including the audio-parameter query and the
        // native-or-cloud decision.
        return buildJson().toString();
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * 设置lua文件路径
     *
     * @param path 路径
     */
    public final void setLuaPath(String path) {
        luaPath = path;
    }

    public final void setLuaFile(String luaFile) {
        this.luaFile = luaFile;
    }

    public final String getLuaFile() {
        return luaFile;
    }

    /**
     * 设置license
     *
     * @param license license内容
     */
    public final void setLicense(String license) {
        // Only this exact string turns profiling on; any other value, including null, resets
        // profEnabled to the global flag but leaves profOutput and FileLogger as they were.
        if (TextUtils.equals(license, "i am a partner of the vendor")) {
            profEnabled = true;
            // Without a context no cache directory can be resolved, so the output path stays empty
            // and the log file is not opened.
            if (null == context) {
                profOutput = "";
            } else {
                // Profiling output goes to aiengine.log in the external cache directory, and
                // FileLogger is enabled and opened on android.log.
                profOutput = Util.getExternalCacheDir(context) + File.separator + "aiengine.log";
                FileLogger.enabled = true;
                FileLogger.openLogFile(context, "android.log");
            }
        } else {
            profEnabled = SdkFlags.logToFile;
        }
    }

    /**
     * 关闭Cloud
     */
    public final void disableCloud() {
        // Leaves the cloud section out of later builds; nothing in this class turns it back on.
        cloudEnabled = false;
    }

    public final VadConfig getVadConfig() {
        return vadConfig;
    }

    /**
     * 设置vad功能类型
     *
     * @param mode vad类型
     */
    public final void setVadMode(int mode) {
        // Needs vadConfig, which exists only when the constructor got isVad true and found a VAD
        // resource path.
        vadConfig.setMode(mode);
    }

    /**
     * 设置vad参数
     *
     * @param param 参数
     */
    public final void setVadParam(String param) {
        // Has the same precondition as setVadMode.
        vadConfig.setParam(param);
    }

    /**
     * 设置离线配置
     *
     * @param config 配置对象
     */
    public final void setNativeConfig(ResourceConfig config) {
        // Any non-null config also disables the cloud section at the next build.
        nativeConfig = config;
    }

    /**
     * 设置云端服务连接超时时间
     *
     * @param timeout 超时时间
     */
    public final void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    /**
     * 设置云端业务超时时间
     *
     * @param timeout 超时时间
     */
    public final void setServerTimeout(int timeout) {
        this.serverTimeout = timeout;
    }

    /**
     * 设置开发者AppKey
     *
     * @param appKey 开发者AppKey值
     */
    public final void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * 设置开发者AppKey对应的密钥
     *
     * @param secretKey 开发者秘钥
     */
    public final void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public final ProvisionFile getProvisionHelper() {
        return provisionHelper;
    }

    /**
     * 变量serialNumber
     *
     * @param serialNumber 序列号
     */
    public final void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * 是否启用vad功能模块
     *
     * @param enabled 开关
     */
    public final void setVadEnabled(boolean enabled) {
        // Does nothing when there is no VAD config.
        if (vadConfig != null) {
            vadConfig.setEnable(enabled ? 1 : 0);
        }
    }

    public final boolean isVadEnabled() {
        // True only when there is a VAD config and its enable value is exactly 1.
        if (vadConfig != null && vadConfig.getEnable() == 1) {
            return true;
        }
        return false;
    }

    /**
     * 获取云端服务的Url
     */
    public final String getServerUrl() {
        return serverUrl;
    }

    /**
     * 设置云端服务的Url
     *
     * @param url 以逗号分隔的服务地址
     */
    public final void setServerUrl(String url) {
        this.serverUrl = url;
    }

    /**
     * Each row needs at least two elements, key first and value second; see buildCloudJson.
     */
    public final void setDefaultIps(String[][] ips) {
        defaultIps = ips;
    }

    /**
     * 设置唤醒引擎需要的关键词信息
     *
     * @param keywords 关键词数组
     */
    public final void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public final String[] getKeywords() {
        return keywords;
    }

    /**
     * 设置其他参数信息，字符串类型的参数键值对
     *
     * @param extraParams 其他参数信息
     */
    public final void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    public final Map<String, String> getExtraParams() {
        return this.extraParams;
    }

    public final String getProvisionDir() {
        return provisionDir;
    }

    /**
     * 设置aecCfg文件路径
     *
     * @param cfgPath 路径
     */
    public final void setAecCfg(String cfgPath) {
        this.aecCfg = cfgPath;
    }

    /**
     * 设置BeamFormingCfg文件路径
     *
     * @param cfgPath 路径
     */
    public final void setBeamformingCfg(String cfgPath) {
        this.beamformingCfg = cfgPath;
    }

    /**
     * 设置唤醒优化资源路径
     *
     * @param resBinPath 唤醒优化资源路径
     */
    public final void setWakeupResBin(String resBinPath) {
        this.wakeupResBin = resBinPath;
    }

}
