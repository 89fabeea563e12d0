/*
 * Holds the audio settings of a request in a JSON object that each setter writes into at once, so
 * the JSON always shows the latest value. The constructor fills in one channel, wav, two sample
 * bytes and a 16K sample rate. The buffer size lives only in a field and never reaches the JSON.
 */
package com.quavador.params;

import com.quavador.AISampleRate;
import com.quavador.JsonUtils;

import org.json.JSONObject;

public final class AudioParams
{
  /**
   * Built when the instance is created and never replaced, so every getter below hands out this
   * same object.
   */
  private JSONObject json = new JSONObject();
  private String audioType;
  private int bufferSize;
  private AISampleRate sampleRate;

  public AudioParams()
  {
    JsonUtils.putSafely(this.json, "channel", Integer.valueOf(1));
    setAudioType("wav");
    JsonUtils.putSafely(this.json, "sampleBytes", Integer.valueOf(2));
    setSampleRate(AISampleRate.SAMPLE_RATE_16K);

    // Kept out of the JSON, so neither toJson nor toString shows the buffer size.
    this.bufferSize = 100;
  }
  /**
   * 设置音频的类型
   * @param audioType 音频类型，默认为wav
   */
  public final void setAudioType(String audioType) {
    this.audioType = audioType;
    JsonUtils.putSafely(this.json, "audioType", audioType);
  }

  public final String getAudioType() {
    return this.audioType;
  }

  /**
   * 设置音频编码的压缩比。
   * @param quality 压缩比
   */
  public final void setQuality(int quality) {
    JsonUtils.putSafely(this.json, "quality", Integer.valueOf(quality));
  }

  /**
   * 设置音频的采样率
   * @param sampleRate 音频的采样率
   */
  public final void setSampleRate(AISampleRate sampleRate) {
    this.sampleRate = sampleRate;
    // Stores the enum's numeric value rather than the enum. A null rate throws
    // NullPointerException, but the field has already been set by then.
    JsonUtils.putSafely(this.json, "sampleRate", Integer.valueOf(sampleRate.getValue()));
  }

  public final void setSampleRateValue(AISampleRate sampleRate) {
    setSampleRate(sampleRate);
  }

  public final AISampleRate getSampleRate()
  {
    return this.sampleRate;
  }
  /**
   * 设置buffersize大小
   * @param bufferSize 默认为100
   */
  public final void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  public final int getBufferSize() {
    return this.bufferSize;
  }
  /**
   * getJson and toJson both return the live object, not a copy, so a caller who edits it changes
   * what this instance later serializes.
   */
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
