/*
 * Combined wake-up and recognition resource config keyed cn.wakeup.rec. Unlike the audio variant,
 * it captures both nested configs as JSON when they are set and turns the wav cache off. toJson
 * embeds the captured JSON in params as strings.
 */
package com.quavador.resource;

import com.quavador.EngineConfig;
import com.quavador.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class WakeupRecConfig extends ResourceConfig
{
  private JSONObject wakeupJson;
  private JSONObject asrJson;
  private static String wakeupCfgKey = "wakeupCfg";
  private static String asrCfgKey = "asrCfg";

  public WakeupRecConfig() {
    super.setTypeName("cn.wakeup.rec");
  }

  /**
   * Wakeup引擎配置
   * @param config Wakeup引擎配置类
   */
  public final void setWakeupConfig(WakeupConfig config)
  {
    // Renaming before toJson makes the captured JSON's single key wakeupCfg, which toJson later
    // looks up.
    config.setTypeName(wakeupCfgKey);
    config.wakeupRetMode = 1;
    config.useWavCache = 0;
    this.wakeupJson = config.toJson();
  }

  /**
   * ASR引擎配置
   * @param config ASR引擎配置类
   */
  public final void setAsrConfig(EngineConfig config)
  {
    config.setVadEnabled(false);
    this.asrJson = config.toJson();
  }

  @Override
  public final JSONObject toJson()
  {
    try {
      // asrCfg is put first, so if the wakeupCfg lookup throws JSONException, asrCfg is already in
      // params and only the wake-up part is missing.
      JsonUtils.putSafely(this.params, asrCfgKey, this.asrJson.toString());
      JsonUtils.putSafely(this.params, wakeupCfgKey, this.wakeupJson.getJSONObject(wakeupCfgKey).toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return super.toJson();
  }
}
