/*
 * Collects user and device details in one JSON object that each setter writes into at once. Only
 * the user id is also kept in a field for its getter.
 */
package com.quavador.params;

import com.quavador.JsonUtils;

import org.json.JSONObject;

public final class UserInfo
{
  private JSONObject json = new JSONObject();
  private String userId;

  public final void setUserId(String userId)
  {
    this.userId = userId;
    JsonUtils.putSafely(this.json, "userId", userId);
  }
  public final String getUserId() {
    return this.userId;
  }
  /**
   * 设置设备Id
   * @param deviceId 设备Id
   */
  public final void setDeviceId(String deviceId){
    // Written only to the JSON, with no field, so there is no getter for it.
    JsonUtils.putSafely(this.json, "deviceId", deviceId);
  }

  /**
   * 设置设备信息
   * @param deviceInfo 设备信息
   */
  public final void setDeviceInfo(JSONObject deviceInfo){
    JsonUtils.putSafely(this.json, "deviceInfo", deviceInfo);
  }

  /**
   * getUserJson, getJson and toJson all return the same live object rather than a copy.
   */
  public final JSONObject getUserJson() {
    return this.json;
  }

  public final JSONObject getJson() {
    return this.json;
  }

  public final JSONObject toJson()
  {
    return this.json;
  }

  @Override
  public final String toString() {
    return this.json.toString();
  }
}
