package com.quavador.params;

import com.quavador.JsonUtils;

import org.json.JSONObject;

public abstract class BaseParams
{
  /**
   * Subclasses put their keys here. toJson returns this same object, so values from earlier calls
   * persist.
   */
  protected JSONObject json = new JSONObject();
  /**
   * The name the voiceprint, synthesis and wake-up params give the same object.
   */
  protected final JSONObject paramJson = json;
  /**
   * enabled and cacheEnabled are plain flags; nothing here writes them into the JSON.
   */
  private boolean enabled = true;
  private boolean cacheEnabled = true;
  private boolean valid = true;
  private boolean active = true;
  protected String paramsName;

  /**
   * 设置coretype类型
   * @param type 引擎的名字
   */
  protected final void setCoreType(String type) {
    JsonUtils.putSafely(this.json, "coreType", type);
  }

  /**
   * 设置res参数
   */
  public final void setRes(String res) {
    JsonUtils.putSafely(this.json, "res", res);
  }

  /**
   * 设置是否能够使用此默认参数 默认为true
   */
  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * @return 是否启用，默认为true
   */
  public final boolean isEnabled()
  {
    return this.enabled;
  }
  /**
   * @return 是否开启本地缓存
   */
  public final boolean isCacheEnabled()
  {
    return this.cacheEnabled;
  }
  /**
   * 设置开启本地缓存的方法 默认是true
   * @param cacheEnabled true或false
   */
  public final void setCacheEnabled(boolean cacheEnabled)
  {
    this.cacheEnabled = cacheEnabled;
  }

  public final boolean isValid() {
    return this.valid;
  }

  public final void setValid(boolean valid) {
    this.valid = valid;
  }

  public final void deactivate() {
    this.active = false;
  }

  /**
   * Another name for deactivate: a request without a recorder then waits for the audio it is given.
   */
  public final void prepare() {
    deactivate();
  }

  public final boolean isActive() {
    return this.active;
  }

  protected final void setParamName(String paramName) {
    setParamsName(paramName);
  }

  public String getParamName() {
    return getParamsName();
  }

  protected final void setTypeName(String typeName) {
    setParamsName(typeName);
  }

  public String getTypeName() {
    return getParamsName();
  }

  public JSONObject getJson() {
    return toJson();
  }

  protected final void setParamsName(String name) {
    this.paramsName = name;
  }

  /**
   * null until a subclass calls setParamsName.
   */
  public String getParamsName() {
    return this.paramsName;
  }

  public JSONObject toJson() {
    return this.json;
  }

  @Override
  public String toString() {
    return toJson().toString();
  }
}
