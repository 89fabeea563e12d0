/*
 * Combined wake-up and recognition resource config keyed cn.wakeup.rec. It stores both nested
 * configs in params as JSON strings. Both setters must be called before toJson, because toJson
 * reads the two configs without checks.
 */
package com.quavador.resource;

import com.quavador.EngineConfig;
import com.quavador.JsonUtils;

import org.json.JSONObject;

public final class WakeupRecAudioConfig extends ResourceConfig
{
  private WakeupConfig wakeupConfig;
  private EngineConfig asrConfig;
  private static String wakeupCfgKey = "wakeupCfg";
  private static String asrCfgKey = "asrCfg";
  private JSONObject asrJson;

  public WakeupRecAudioConfig()
  {
    super.setTypeName("cn.wakeup.rec");
  }

  /**
   * Wakeup引擎配置
   * @param config Wakeup引擎配置类
   */
  public final void setWakeupConfig(WakeupConfig config)
  {
    // Keeps the caller's object and changes it: it is renamed wakeupCfg and its cache flag is set
    // to 1. Because it is serialized only in toJson, later edits to it still show.
    this.wakeupConfig = config;
    this.wakeupConfig.setTypeName(wakeupCfgKey);
    this.wakeupConfig.useWavCache = 1;
    this.wakeupConfig.wakeupRetMode = 1;
  }

  /**
   * ASR引擎配置
   * @param config ASR引擎配置类
   */
  public final void setAsrConfig(EngineConfig config)
  {
    // Switches VAD off on the caller's config, then captures its JSON right away, so later changes
    // to the config are not seen.
    config.setVadEnabled(false);
    this.asrConfig = config;
    this.asrJson = this.asrConfig.toJson();
  }

  public final EngineConfig getAsrConfig() {
    return this.asrConfig;
  }

  @Override
  public final JSONObject toJson()
  {
    JsonUtils.putSafely(this.params, asrCfgKey, this.asrJson.toString());
    JsonUtils.putSafely(this.params, wakeupCfgKey, 
    this.wakeupConfig.toJson().optJSONObject(wakeupCfgKey).toString());
    return super.toJson();
  }
}
