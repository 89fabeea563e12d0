/*
 * Builds a cloud speech-synthesis request that returns mp3, on the cn.sent.syn core with cloud as
 * the device id. version and the margins go into the JSON at once. Speech rate and refText stay in
 * fields until toJson writes them, then pass the JSON on to the superclass.
 */
package com.quavador.params;

import com.quavador.JsonUtils;
import com.quavador.tts.BaseEngine;

import org.json.JSONObject;

public final class CloudTtsParams extends BaseEngine
{
  /**
   * Read and written through the getEngineType/setEngineType overrides, which hold the refText
   * text here.
   */
  private String refText;
  private float speechRate;

  public CloudTtsParams()
  {
    setAudioType("mp3");
    setDeviceId("cloud");
    setCoreType("cn.sent.syn");
    // The default rate, written as 1.0 by toJson unless changed.
    this.speechRate = 1.0F;
    setParamsName("CloudTTSParams");
  }

  /**
   * 设置云端合成语音的语速参数
   * @param speechRate 设置语速 默认1.0
   */
  public final void setSpeechRate(float speechRate) {
    this.speechRate = speechRate;
  }

  /**
   * @return refText参数
   */
  @Override
  public final String getEngineType() {
    return this.refText;
  }

  /**
   * 设置refText参数
   * @param reftext refText参数
   */
  @Override
  public final void setEngineType(String reftext) {
    this.refText = reftext;
  }

  /**
   * 设置语言 默认为中文
   * @param language 0 中文 1 英文
   */
  public final void setVersion(String version) {
    JsonUtils.putSafely(this.json, "version", version);
  }

  public final void setLeftMargin(int leftMargin) {
    JsonUtils.putSafely(this.json, "leftMargin", Integer.valueOf(leftMargin));
  }

  public final void setRightMargin(int rightMargin) {
    JsonUtils.putSafely(this.json, "rightMargin", Integer.valueOf(rightMargin));
  }

  public final void setLanguage(int language)
  {
    // Only 1 picks the English core. 0 and every other value fall back to cn.sent.syn.
    switch (language) {
    case 0:
      setCoreType("cn.sent.syn");
      break;
    case 1:
      setCoreType("en.syn");
      break;
    default:
      setCoreType("cn.sent.syn");
    }
  }

  @Override
  public final String getAudioType()
  {
    return super.getAudioType();
  }

  @Override
  public final JSONObject toJson() {
    JsonUtils.putSafely(this.json, "speechRate", Float.valueOf(this.speechRate));
    JsonUtils.putSafely(this.json, "refText", this.refText);
    return super.toJson();
  }
}
