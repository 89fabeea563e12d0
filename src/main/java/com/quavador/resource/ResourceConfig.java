/*
 * Base for engine resource configs. Subclasses put settings into params. toJson puts params under
 * typeName inside a new outer object, for example typeName cn.gram with resBinPath g.bin gives
 * {"cn.gram":{"resBinPath":"g.bin"}}.
 */
package com.quavador.resource;

import android.text.TextUtils;

import com.quavador.JsonUtils;

import org.json.JSONObject;

public class ResourceConfig
{
  protected JSONObject params = new JSONObject();
  private String resBinPath;
  private String typeName;

  public JSONObject toJson()
  {
    JSONObject localJSONObject = new JSONObject();
    // Writes into the shared params in place. A null or empty path skips the put, so a path
    // written by an earlier call stays.
    if (!TextUtils.isEmpty(this.resBinPath))
      JsonUtils.putSafely(this.params, "resBinPath", this.resBinPath);
    JsonUtils.putSafely(localJSONObject, this.typeName, this.params);
    return localJSONObject;
  }

  /**设置资源文件路径，非空时以 resBinPath 写入配置
   */
  public final void setResBinPath(String resBinPath)
  {
    this.resBinPath = resBinPath;
  }

  public final String getResBinPath() {
    return this.resBinPath;
  }

  /**
   * 设置配置类型名，toJson 时作为参数对象的键
   */
  public final void setTypeName(String typeName)
  {
    this.typeName = typeName;
  }
}
