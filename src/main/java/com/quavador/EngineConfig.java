/*
 * Collects the speech engine's settings and turns them into the JSON the engine is given. Setters
 * fill the fields, many of them under alias names, and toJson assembles the top-level keys plus
 * optional native, vad, cloud, prof, upload and extra sections built by the build helpers. The
 * Context must be set, through the constructor or setContext, before toJson, prepare or any step
 * that resolves the resource directory, and before setPartnerKey if its log output should be
 * opened. The ProvisionFile held here supplies the provision path that toJson writes.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.config.BaseConfig;
import com.quavador.resource.ResourceConfig;
import com.quavador.common.Util;
import com.quavador.common.FileLogger;
import com.quavador.vad.VadConfig;

import java.io.File;

import org.json.JSONObject;

/**
 * 语音引擎配置类
 *
 */

public final class EngineConfig {

  /**
   * When set, the native section is written from it and the cloud section is left out of toJson.
   */
  private ResourceConfig nativeConfig = null;
  private BaseConfig baseConfig = null;
  private Context context;

  private String appKey = "";
  private String secretKey = "";
  private ProvisionFile provisionFile;
  private String serialNumber = "";
  private VadConfig vadEngine;
  private boolean uploadEnabled = false;
  private String tmpDir = "";
  private String uploadServer = "http://log.vendor.example/bus";
  /**
   * 100 * 1024 * 1024 = 104857600, well inside int range.
   */
  private int tmpDirMaxSize = 100 * 1024 * 1024;
  private int uploadInterval = 1000;
  //  prof
  private boolean profEnabled = false;
  private String profOutput = "";
  //  cloudEngine
  private boolean cloudEnabled = true;
  private String cloudServer = "https://s.api.quavador.com/api/v3.0/score";
  private int connectTimeout = 20;
  private int serverTimeout = 60;
  /**
   * Resource names copied by prepare; null means nothing to copy.
   */
  private String[] keywords;
  private String extra;
  private String luaResName;
  /**
   * An explicit script path; when set it wins over luaResName in toJson.
   */
  private String luaPath;
  /**
   * Pairs of host and address for buildCloudJson; each inner array needs at least two elements.
   */
  private String[][] defaultIps;
  private boolean extraFlag = false;
  private boolean active = false;
  private String pkgName;

  /**
   * With vadEnabled, a fresh VadConfig is kept only if its resource name is non-empty; otherwise
   * vadEngine stays null and the VAD setters below do nothing. setPartnerKey(null) runs here so
   * prof output starts off.
   */
  public EngineConfig(Context context, boolean vadEnabled) {
    this.context = context;
    if (vadEnabled) {
      VadConfig vadConfig = new VadConfig();
      if (!TextUtils.isEmpty(vadConfig.getResourceName())) {
        this.vadEngine = vadConfig;
        vadConfig.setEnabled(1);
      } else {
        vadConfig.setEnabled(0);
      }
    }
    setPartnerKey(null);

    // Created last; toJson and getProvisionFile rely on it being non-null.
    provisionFile = new ProvisionFile();
  }

  /**
   * The context comes later, through setContext.
   */
  public EngineConfig(boolean vadEnabled) {
    this(null, vadEnabled);
  }

  private JSONObject buildProfJson() {
    JSONObject prof = new JSONObject();
    // Flags are written as 1 or 0, not as JSON booleans.
    JsonUtils.putSafely(prof, "enable", profEnabled ? 1 : 0);
    JsonUtils.putSafely(prof, "output", profOutput);
    return prof;
  }

  private JSONObject buildUploadJson() {
    JSONObject upload = new JSONObject();
    JsonUtils.putSafely(upload, "enable", uploadEnabled ? 1 : 0);
    JsonUtils.putSafely(upload, "tmpdir", tmpDir);
    JsonUtils.putSafely(upload, "tmpdirMaxSize", tmpDirMaxSize);
    JsonUtils.putSafely(upload, "server", uploadServer);
    JsonUtils.putSafely(upload, "interval", uploadInterval);
    return upload;
  }

  private JSONObject buildCloudJson() {
    JSONObject cloud = new JSONObject();
    JsonUtils.putSafely(cloud, "enable", cloudEnabled ? 1 : 0);
    JsonUtils.putSafely(cloud, "server", cloudServer);
    // Each pair gives a host and the address to use for it.
    if (defaultIps != null && defaultIps.length > 0) {
      JSONObject defaultServerDns = new JSONObject();
      for (String[] ipTmp : defaultIps) {
        // A later pair with the same host replaces an earlier one, since put overwrites the key.
        JsonUtils.putSafely(defaultServerDns, ipTmp[0], ipTmp[1]);
      }
      JsonUtils.putSafely(cloud, "defaultIp", defaultServerDns);
    }
    JsonUtils.putSafely(cloud, "serverTimeout", serverTimeout);
    JsonUtils.putSafely(cloud, "connectTimeout", connectTimeout);
    return cloud;
  }

  private JSONObject buildExtraJson() {
    JSONObject extra = new JSONObject();
    // A null pkgName makes put drop the key, leaving extra as an empty object.
    JsonUtils.putSafely(extra, "pkgName", pkgName);
    return extra;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    JsonUtils.putSafely(json, "appKey", appKey);
    JsonUtils.putSafely(json, "secretKey", secretKey);
    // The path is resolved from the resource directory, so the context must already be set.
    JsonUtils.putSafely(json, "provision", provisionFile.getPath(context));
    JsonUtils.putSafely(json, "serialNumber", serialNumber);
    // luaPath wins; otherwise a resource name such as "x.lua" becomes the resource directory, the
    // separator and "x.lua".
    if (luaPath != null) {
      JsonUtils.putSafely(json, "luaPath", luaPath);
    } else if (luaResName != null) {
      JsonUtils.putSafely(json, "luaPath", Util.getResourceDir(context) + File.separator + luaResName);
    }

	// A native config turns the cloud off in this JSON only; the setting stays as it is.
	boolean cloudEnabled = this.cloudEnabled;
	if(nativeConfig != null){
		cloudEnabled = false;
	}
    if (nativeConfig != null) {
        JSONObject nativeJson =  nativeConfig.toJson();
        JsonUtils.putSafely(nativeJson, "enable", 1);
        JsonUtils.putSafely(json, "native", nativeJson);
    }

    // A base config is written under the same native key afterwards, so it replaces one built from
    // nativeConfig; unlike nativeConfig it does not switch the cloud section off.
    if (baseConfig != null) {
      JSONObject nativeJson = baseConfig.toJson();
      JsonUtils.putSafely(nativeJson, "enable", 1);
      JsonUtils.putSafely(json, "native", nativeJson);
    }

    if (vadEngine != null) {
      JsonUtils.putSafely(json, "vad", vadEngine.toJson());
    }

    // Omitted when disableCloud was called or a native config is set.
    if (cloudEnabled)
      JsonUtils.putSafely(json, "cloud", buildCloudJson());

    // prof and upload are sent only when enabled, so their default paths, sizes and servers stay
    // out of the JSON otherwise.
    if (profEnabled) {
      JsonUtils.putSafely(json, "prof", buildProfJson());
    }
    if (uploadEnabled) {
      JsonUtils.putSafely(json, "upload", buildUploadJson());
    }
    // extra is always present, even when empty.
    JsonUtils.putSafely(json, "extra", buildExtraJson());
    return json;
  }

  @Override
  public String toString() {
    // Rebuilds the JSON on every call, so it reflects the current settings.
    return toJson().toString();
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  /**
   * 设置合作key。如果传递正确的合作key，会把一些日志dump到sdcard上面
   * @param partnerKey
   */
  public void setPartnerKey(final String partnerKey) {
    // A matching key turns prof output on; without a context the output path stays empty and file
    // logging is not opened, and a later setContext does not redo this, so call setPartnerKey
    // again once the context is set. Any other key, null included, turns prof off.
    if (TextUtils.equals(partnerKey, "i am a partner of quavador")) {
      profEnabled = true;
      if (context == null) {
        profOutput = "";
      } else {
        // The log file name carries the current time in milliseconds, so each matching call names
        // a new file.
        profOutput = Util.getExternalCacheDir(context) + File.separator + "aiengine_" + System.currentTimeMillis() + ".log";
        FileLogger.enabled = true;
        FileLogger.openLogFile(context, "android.log");
      }
    } else {
      profEnabled = false;
    }
  }

  /**
   * No setter in this class turns the cloud section back on.
   */
  public void disableCloud() {
    cloudEnabled = false;
  }

  public VadConfig getVadEngine() {
    return vadEngine;
  }

  /**
   * Ignored when no VAD was kept at construction; mode is passed on as the pause time.
   */
  public void setVadMode(int mode) {
    if (vadEngine == null) return;
    vadEngine.setPauseTime(mode);
  }

  public void setVadConfig(String config) {
    if (vadEngine == null) return;
    vadEngine.setResourceName(config);
  }

  public void setNativeConfig(ResourceConfig nativeConfig) {
    this.nativeConfig = nativeConfig;
  }

  public ResourceConfig getNativeConfig() {
    return nativeConfig;
  }

  public void setDefaultIps(String[][] defaultIps) {
    this.defaultIps = defaultIps;
  }

  public void setServerTimeout(int serverTimeout) {
    this.serverTimeout = serverTimeout;
  }

  public String getAppKey() {
    return appKey;
  }

  /**
   * 设置appkey，appkey 用于互联网服务器验证
   *
   * @param appKey
   */
  public void setAppKey(String appKey) {
    this.appKey = appKey;
  }

  /**
   * The name some engines give the app key.
   */
  public void setAuthId(String authId) {
    setAppKey(authId);
  }

  /**
   * The name some engines give the secret key.
   */
  public void setApiKey(String apiKey) {
    setSecretKey(apiKey);
  }

  public String getSecretKey() {
    return secretKey;
  }

  /**
   * 设置密钥，密钥用于互联网服务器验证
   *
   * @param secretKey
   */
  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public ProvisionFile getProvisionFile() {
    return provisionFile;
  }

  /**
   * 序列号
   */
  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public void setVadEnabled(boolean enabled) {
    if (vadEngine != null) {
      vadEngine.setEnabled(enabled ? 1 : 0);
    }
  }

  public boolean isVadEnabled() {
    // False when no VAD was kept, whatever setVadEnabled was asked.
    return vadEngine != null && vadEngine.getEnabled() == 1;
  }

  public String getCloudServer() {
    return cloudServer;
  }

  /**
   * 设置服务器地址
   *
   * @param cloudServer
   */
  public void setCloudServer(String cloudServer) {
    this.cloudServer = cloudServer;
  }

  public void setUploadEnabled(boolean uploadEnabled) {
    this.uploadEnabled = uploadEnabled;
  }

  public void setTmpDir(String tmpDir) {
    this.tmpDir = tmpDir;
  }

  public void setUploadServer(String uploadServer) {
    this.uploadServer = uploadServer;
  }

  public void setTmpDirMaxSize(int tmpDirMaxSize) {
    this.tmpDirMaxSize = tmpDirMaxSize;
  }

  public void setUploadInterval(int uploadInterval) {
    this.uploadInterval = uploadInterval;
  }

  public void setKeywords(String[] keywords) {
    this.keywords = keywords;
  }

  public String[] getKeywords() {
    return keywords;
  }

  public boolean isExtraFlag() {
    return extraFlag;
  }

  public void setExtraFlag(boolean extraFlag) {
    this.extraFlag = extraFlag;
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }

  /**
   * The engine script, named in the assets: copied to the resource directory when the engine is
   * created, and loaded from there as luaPath.
   */
  public void setLuaResName(String luaResName) {
    this.luaResName = luaResName;
  }

  public String getLuaResName() {
    return luaResName;
  }

  /**
   * The names that the authorisation engine and EngineHandler give the lua script and its path.
   */
  public String getResourceName() {
    return luaResName;
  }

  public void setResourcePath(String resourcePath) {
    this.luaPath = resourcePath;
  }

  /**
   * Copies the resources that the config names, its keywords and its lua script, into the resource
   * directory, as the engine does before it creates an engine of its own.
   */
  public void prepare() {
    // A null keyword list or script name is skipped; each copy goes through the current context,
    // so it must be set first.
    if (keywords != null) {
      for (String keyword : keywords) {
        Util.copyResource(context, keyword);
      }
    }
    if (luaResName != null) {
      Util.copyResource(context, luaResName);
    }
  }

  // The names that the grammar and dialog resource engines give these settings.

  public void setTag(String tag) {
    setExtra(tag);
  }

  public void setProductId(String productId) {
    setAppKey(productId);
  }

  public void setProductKey(String productKey) {
    setSecretKey(productKey);
  }

  public void setDBable(String dbable) {
    setPartnerKey(dbable);
  }

  public void setResFileNames(String[] resFileNames) {
    setKeywords(resFileNames);
  }

  public void setEngineConfig(ResourceConfig engineConfig) {
    setNativeConfig(engineConfig);
  }

  public void setUseIndividualThread(boolean useIndividualThread) {
    setExtraFlag(useIndividualThread);
  }

  public String getExtra() {
    return extra;
  }

  // The names that the recognizer, the dialog and the ASR engines give these settings.

  public void setServer(String server) {
    setCloudServer(server);
  }

  public void setVadEnable(boolean enabled) {
    setVadEnabled(enabled);
  }

  public VadConfig getVadResource() {
    return getVadEngine();
  }

  /**
   * Returns a new instance on every call.
   */
  public ProvisionResource getProvisionResource() {
    return new ProvisionResource();
  }

  public String getProductId() {
    return getAppKey();
  }

  public String getProductKey() {
    return getSecretKey();
  }

  /**
   * A resource config in BaseConfig's form, sent as the native section like setNativeConfig's.
   */
  public void setBaseConfig(BaseConfig baseConfig) {
    this.baseConfig = baseConfig;
  }

  public BaseConfig getBaseConfig() {
    return baseConfig;
  }

  // What the engines set: whether the engine runs in the speech service, and the app it serves.

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void enablePartnerMode(String license) {
    setPartnerKey(license);
  }

  public void setNativeOptions(ResourceConfig nativeOptions) {
    setNativeConfig(nativeOptions);
  }

  public void setResourceConfig(ResourceConfig resourceConfig) {
    setNativeConfig(resourceConfig);
  }

  public void setPkgName(String pkgName) {
    this.pkgName = pkgName;
  }

  /**
   * Whether a missing speech service is met with the install guide: always, as in AIEngineConfig.
   */
  public static boolean isEnabled() {
    return true;
  }
}
