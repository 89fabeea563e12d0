/*
 * Synthesis resource config keyed cn.sent.syn whose toJson also writes the resource path as
 * resDirPath.
 */
package com.quavador.resource;

import com.quavador.JsonUtils;

import org.json.JSONObject;

public final class SentSynConfig extends ResourceConfig {

  /**AISound_Sent_Syn引擎的资源配置，类型名为 "cn.sent.syn"
	 * 
	 * @see ResourceConfig#setResBinPath(String)
	 */
  public SentSynConfig() {
    super();
    setTypeName("cn.sent.syn");
  }

  // 资源路径以 resDirPath 写入
  @Override
  public final JSONObject toJson()
  {
    // Runs before the base class, so a non-empty path appears under both resDirPath and
    // resBinPath.
    JsonUtils.putSafely(this.params, "resDirPath", getResBinPath());
    return super.toJson();
  }
}
