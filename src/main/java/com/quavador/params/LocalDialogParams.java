/*
 * Builds an on-device dialog request on the cn.sds core, created disabled. The recognition result
 * JSON and the reset flag are held in fields until toJson writes them. msgId and msgData go into
 * the JSON at once. clone gives each copy its own request JSON, so copies can be changed on their
 * own.
 */
package com.quavador.params;

import com.quavador.JsonUtils;
import com.quavador.common.FileLogger;
import com.quavador.speech.SpeechRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalDialogParams extends SpeechRequest implements Cloneable
{
  private JSONObject refTextJson;
  private boolean reset = false;

  public LocalDialogParams() {
    setCoreType("cn.sds");
    setDeviceId("native");
    setParamsName("LocalDialogParams");
    setEnabled(false);
  }

  /**
   * 设置本地对话参数
   * @param recResultJson 本地识别返回结果
   */
  public final void setRefText(JSONObject recResultJson) {
    // A null result is logged and ignored, so any earlier result stays.
    if (recResultJson == null) {
      FileLogger.error("LocalDialogParams", "Invalid recResultJson");
      return;
    }
    this.refTextJson = recResultJson;
  }

  /**
   * 设置是否重置上下文
   * @param reset true or false
   */
  public final void setReset(boolean reset) {
    this.reset = reset;
  }

  /**
   * 设置消息id
   */
  public final void setMsgId(int msgId) {
    JsonUtils.putSafely(this.json, "msgId", Integer.valueOf(msgId));
  }

  /**
   * 设置消息内容
   */
  public final void setMsgData(JSONObject msgData) {
    JsonUtils.putSafely(this.json, "msgData", msgData);
  }

  /**
   * A copy with its own request JSON; the device, audio and app settings stay shared.
   */
  @Override
  public final LocalDialogParams clone() {
    try {
      // Object.clone makes a shallow copy, so refTextJson and the other fields still point to the
      // same objects as the original.
      LocalDialogParams copy = (LocalDialogParams) super.clone();
      // Parsing the original's string form gives the copy a separate JSON, so puts on one do not
      // show in the other.
      copy.json = new JSONObject(this.json.toString());
      return copy;
    } catch (CloneNotSupportedException | JSONException e) {
      // Neither exception is expected, because the class is Cloneable and the string comes from a
      // valid JSONObject.
      throw new AssertionError(e);
    }
  }

  @Override
  public final JSONObject toJson() {
    JsonUtils.putSafely(this.json, "refText", this.refTextJson);
    // When reset is false the key is removed, so a reset set earlier does not stay in the JSON
    // after it is switched off.
    if (this.reset)
      JsonUtils.putSafely(this.json, "reset", Integer.valueOf(1));
    else {
      try {
        this.json.remove("reset");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return super.toJson();
  }
}
