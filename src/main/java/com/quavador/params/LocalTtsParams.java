/*
 * Builds an on-device speech-synthesis request on the cn.sent.syn core. Speech rate, refText and
 * the two margins, which default to 200, wait in fields until toJson writes all four into the
 * JSON. The audio type it reports is always wav.
 */
package com.quavador.params;

import com.quavador.JsonUtils;
import com.quavador.tts.BaseEngine;

import org.json.JSONObject;

public final class LocalTtsParams extends BaseEngine
{
  /**
   * Set and read through the engine-type overrides, so setEngineType's text becomes refText in the
   * JSON.
   */
  private String refText;
  private float speechRate;
  private int rightMargin = 200;
  private int leftMargin = 200;

  public LocalTtsParams()
  {
    setDeviceId("native");
    setCoreType("cn.sent.syn");
    this.speechRate = 1.0F;
    setParamsName("LocalTTSParams");
  }
  /**
   * @return 语速
   */
  public final float getSpeechRate()
  {
    return this.speechRate;
  }
  /**
   * 设置语速
   * @param speechRate 默认1.0
   */
  public final void setSpeechRate(float speechRate)
  {
    this.speechRate = speechRate;
  }

  /**
   * @return refText参数
   */
  @Override
  public final String getEngineType()
  {
    return this.refText;
  }

  /**
   * 设置refText参数
   * @param binPath refText参数
   */
  @Override
  public final void setEngineType(String binPath)
  {
    this.refText = binPath;
  }

  /**
   * 设置播放语音的左边间距
   * @param leftMargin 默认200
   */
  public final void setLeftMargin(int leftMargin)
  {
    this.leftMargin = leftMargin;
  }

  /**
   * 设置播放语音的右边间距
   * @param rightMargin 默认200
   */
  public final void setRightMargin(int rightMargin)
  {
    this.rightMargin = rightMargin;
  }

  public final int getRightMargin()
  {
    return this.rightMargin;
  }

  public final int getLeftMargin()
  {
    return this.leftMargin;
  }

  /**
   * 设置语言
   * @param language 0 中文 1 英文
   */
  public final void setLanguage(int language)
  {
    // Only 1 picks en.syn. 0 and any other value keep the Chinese core.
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
    // Ignores any audio type set in the superclass and always reports wav.
    return "wav";
  }

  /**
   * Each call writes the current field values again, so later setter calls show in the next
   * toJson.
   */
  @Override
  public final JSONObject toJson() {
    JsonUtils.putSafely(this.json, "speechRate", Float.valueOf(this.speechRate));
    JsonUtils.putSafely(this.json, "refText", this.refText);
    JsonUtils.putSafely(this.json, "leftMargin", Integer.valueOf(this.leftMargin));
    JsonUtils.putSafely(this.json, "rightMargin", Integer.valueOf(this.rightMargin));
    return super.toJson();
  }
}
