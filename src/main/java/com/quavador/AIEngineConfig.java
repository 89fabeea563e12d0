/*
 * Holds the speech engine settings, filled either from defaults and setters or from a JSON config
 * string, and turns them back into the JSON the engine starts with through toJson. The JSON
 * constructor and the setters write the fields, and toJson reads them all at once, so a change
 * made later only shows up in the next toJson call. Provision and VadConfig supply nested parts of
 * the output, and Provision.putValue does every write. The context set at construction or through
 * setContext is used to resolve the provision file path in toJson.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.wakeup.NativeOptions;
import com.quavador.common.Util;
import com.quavador.common.Logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class AIEngineConfig
{
  private String appKey = "";
  private String secretKey = "";
  private Provision provision;
  private String serialNumber = "";

  private boolean profEnabled = false;
  private String profOutput = "";

  /**
   * Shared by all instances; nothing in this class assigns it, so isEnabled reports its initial
   * value.
   */
  private static boolean enabled = true;

  private boolean logEnabled = false;
  private String logServer = "http://log.voicesdk.example/sdk-monitor/sdklog";

  private boolean cloudEnabled = true;

  /**
   * nativeOptions takes priority over nativeJson in toJson; nativeJson is the raw "native" object
   * copied from the config string.
   */
  private NativeOptions nativeOptions = null;
  private JSONObject nativeJson = null;

  private String cloudServer = "http://s.voicesdk.example/api/v3.0/score";

  /**
   * Also serve as the fallbacks when the "cloud" section omits either key.
   */
  private int connectTimeout = 20;
  private int serverTimeout = 60;

  private VadConfig vad;
  private Context context;

  private boolean active = false;

  /**
   * Builds a config from defaults only, and context stays null until setContext. With vadEnable,
   * the default VadConfig has a resource name, so setVad stores it with enable 1.
   */
  public AIEngineConfig(boolean vadEnable)
  {
    this.context = null;

    if(vadEnable)
    {
      setVad(new VadConfig());
    }

    this.provision = new Provision();
  }

  private String pkgName;

  /**
   * Each section is read only when its key is present; otherwise the field defaults above stay. On
   * a JSONException the error is printed, and fields assigned before the failing step keep their
   * values. For example, an unparsable string leaves every default, and a "vad" value that is not
   * an object makes getJSONObject throw, which skips log, cloud, native and extra.
   */
  public AIEngineConfig(Context context,String config)
  {
    this.context = context;
    this.provision = new Provision();
    try
    {
      JSONObject config2json = new JSONObject(config);

      this.appKey = config2json.optString("appKey","");
      this.secretKey = config2json.optString("secretKey","");
      this.serialNumber = config2json.optString("serialNumber","");
      // The local name shadows the field, hence this.provision below. An empty value leaves the
      // default provision file name.
      String provision = config2json.optString("provision","");
      if(this.provision != null)
      {
        this.provision.setFileName(this.context, provision);
      }

      if(config2json.has("prof")){
        this.profEnabled = config2json.getJSONObject("prof").optBoolean("enable",false);
        // When "output" is missing, profiling writes to aiengine.log under the external data dir.
        this.profOutput = config2json.getJSONObject("prof").optString("output",Util.getAvaiableExternalDataDir(this.context) + File.separator + "aiengine.log");
      }

      if(config2json.has("vad")){
        String vad = config2json.getJSONObject("vad").toString();
        VadConfig vadConfig = new VadConfig(vad);
        // setVad drops a config whose "res" is empty, so vad can stay null even when the section
        // exists.
        this.setVad(vadConfig);
      }

      if(config2json.has("log")){
        // The fallback here is true, so a "log" section without "enable" turns logging on even
        // though the field default is off.
        this.logEnabled = config2json.getJSONObject("log").optBoolean("enable",true);
        this.logServer = config2json.getJSONObject("log").optString("server","http://log.voicesdk.example/sdk-monitor/sdklog");
      }

      if(config2json.has("cloud")){
        this.connectTimeout = config2json.getJSONObject("cloud").optInt("connectTimeout",20);
        this.serverTimeout = config2json.getJSONObject("cloud").optInt("serverTimeout",60);

        this.cloudServer = config2json.getJSONObject("cloud").optString("server","http://s.voicesdk.example/api/v3.0/score");
      }

	  if(config2json.has("native")) {
        this.nativeJson = config2json.getJSONObject("native");
      }
      if(config2json.has("extra")) {
		// pkgName stays null when the key is missing; buildExtra then writes nothing into "extra".
		this.pkgName = config2json.getJSONObject("extra").optString("pkgName",null);
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  private JSONObject buildProf()
  {
    JSONObject prof = new JSONObject();
    // Booleans are sent to the engine as the integers 1 or 0, here and in buildLog and buildCloud.
    Provision.putValue(prof, "enable", Integer.valueOf(this.profEnabled ? 1 : 0));
    Provision.putValue(prof, "output", this.profOutput);
    return prof;
  }

  private JSONObject buildLog()
  {
    JSONObject log = new JSONObject();
    Provision.putValue(log, "enable", Integer.valueOf(this.logEnabled ? 1 : 0));
    Provision.putValue(log, "server", this.logServer);
    return log;
  }

  private JSONObject buildCloud()
  {
    JSONObject cloud = new JSONObject();
    Provision.putValue(cloud, "enable", Integer.valueOf(this.cloudEnabled ? 1 : 0));
    Provision.putValue(cloud, "server", this.cloudServer);
    Provision.putValue(cloud, "serverTimeout", Integer.valueOf(this.serverTimeout));
    Provision.putValue(cloud, "connectTimeout", Integer.valueOf(this.connectTimeout));
    return cloud;
  }

  /**
   * Android's JSONObject.put removes the key for a null value, so with no pkgName this returns an
   * empty object.
   */
  private JSONObject buildExtra() {
	JSONObject extra = new JSONObject();
	Provision.putValue(extra, "pkgName", this.pkgName);
	return extra;
  }

  /**
   * Builds a fresh JSONObject on every call. "extra" is always written, cloud, log and prof only
   * when enabled, and vad only when one is stored. A stored vad is written even if its enable is
   * 0, carrying that flag inside.
   */
  public final JSONObject toJson()
  {
    JSONObject config = new JSONObject();
    Provision.putValue(config, "appKey", this.appKey);
    Provision.putValue(config, "secretKey", this.secretKey);
    Provision.putValue(config, "provision", this.provision.getFilePath(this.context));
    Provision.putValue(config, "serialNumber", this.serialNumber);

    // Native options turn the cloud off in this JSON only; the setting stays as it is.
    boolean cloudEnabled = this.cloudEnabled;
    if(this.nativeOptions != null){
      cloudEnabled = false;
    }

    // nativeOptions wins over the parsed nativeJson, and its output is marked enabled. nativeJson
    // is passed on unchanged, so its own enable value is kept.
    if(this.nativeOptions != null)
    {
      JSONObject jNative = this.nativeOptions.toJson();
      Provision.putValue(jNative, "enable", Integer.valueOf(1));
      Provision.putValue(config, "native", jNative);
    }else {
      if(this.nativeJson != null){
    	Provision.putValue(config, "native", this.nativeJson);
      }
	}

    if(this.vad != null){
      Provision.putValue(config, "vad", this.vad.toJson());
    }

    if(cloudEnabled)
    {
      Provision.putValue(config, "cloud", buildCloud());
    }

    if(this.logEnabled)
    {
      Provision.putValue(config, "log", buildLog());
    }

    if(this.profEnabled){
      Provision.putValue(config, "prof", buildProf());
    }

    Provision.putValue(config, "extra", buildExtra());

    return config;
  }
  
  /**
   * Rebuilds the JSON on each call and returns it as text.
   */
  @Override
  public final String toString()
  {
    return toJson().toString();
  }

  public final void setContext(Context context)
  {
    this.context = context;
  }

  public final Context getContext(){
    return this.context;
  }

  /**
   * Only a license equal to the fixed string has any effect. It turns on profiling to aiengine.log
   * under the external data dir and switches Logger on, writing to "android.log". Any other value,
   * including null, does nothing.
   */
  public final void enablePartnerMode(String license)
  {
    if (TextUtils.equals(license, "YOUR_PARTNER_LICENSE"))
    {
      this.profEnabled = true;
      this.profOutput = (Util.getAvaiableExternalDataDir(this.context) + File.separator + "aiengine.log");

      Logger.enabled = true;
      Logger.init(this.context, "android.log");
    }
  }

  /**
   * Stores vadConf only when it has a resource name, and forces its enable to 1. A config with an
   * empty name is marked 0 but not stored, so the previous vad, or null, stays. A null argument
   * changes nothing.
   */
  private void setVad(VadConfig vadConf){
    if((vadConf != null) && !TextUtils.isEmpty(vadConf.getResName()))
    {
      this.vad = vadConf;
      this.vad.setEnable(1);
    } else if(vadConf != null){
      vadConf.setEnable(0);
    }
  }

  public final VadConfig getVad(){
    return this.vad;
  }

  public final void setNativeOptions(NativeOptions nativeOptions){
    this.nativeOptions = nativeOptions;
  }

  public final NativeOptions getNativeOptions(){
    return this.nativeOptions;
  }

  public final boolean isActive(){
    return this.active;
  }

  public final void setActive(boolean active){
    this.active = active;
  }

  public final String getAppKey(){
    return this.appKey;
  }

  public final void setAppKey(String appKey){
    this.appKey = appKey;
  }

  public final String getSecretKey(){
    return this.secretKey;
  }

  public final void setSecretKey(String secretKey){
    this.secretKey = secretKey;
  }

  public final Provision getProvision(){
    return this.provision;
  }

  public final void setSerialNumber(String serialNumber){
    this.serialNumber = serialNumber;
  }

  /**
   * Has no effect when no vad is stored.
   */
  public final void setVadEnabled(boolean vadEnabled){
    if(this.vad != null){
      this.vad.setEnable(vadEnabled ? 1 : 0);
    }
  }

  public final boolean isVadEnabled()
  {
    // Only the value 1 counts as enabled, so another value read from JSON, such as 2, reads as
    // disabled.
    if((this.vad != null) && (this.vad.getEnable() == 1))
    {
      return true;
    }
    return false;
  }

  public final String getCloudServer(){
    return this.cloudServer;
  }

  public final void setCloudServer(String cloudServer){
    this.cloudServer = cloudServer;
  }
  
  public final void setPkgName(String pkgName) {
	this.pkgName = pkgName;
  }

  public static boolean isEnabled(){
    return AIEngineConfig.enabled;
  }

}
