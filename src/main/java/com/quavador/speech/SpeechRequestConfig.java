/*
 * Holds the settings for one speech request and turns them into a single JSON object. Setters send
 * most values into three nested parameter objects for engine, app and audio, while the speech
 * limits and record tag are kept here. getJson merges the engine JSON at the top level, nests the
 * audio and app JSON, adds an extra object built from the limits, and attaches the inherited
 * request JSON.
 */
package com.quavador.speech;

import com.quavador.AISampleRate;
import com.quavador.ProvisionResource;
import com.quavador.params.AudioParams;
import com.quavador.params.BaseParams;
import com.quavador.params.EngineParams;
import com.quavador.params.UserInfo;

import org.json.JSONObject;

public class SpeechRequestConfig extends BaseParams
{
  private static String TAG = SpeechRequestConfig.class.getCanonicalName();
  private String recordTag;
  private int maxSpeechTime = 60;
  private int noSpeechTimeout = 5000;
  private EngineParams engineInfo;
  private UserInfo appInfo;
  private AudioParams audioInfo;

  /**
   * The three nested objects must exist before any setter runs, because setUserId and the other
   * setters delegate to them.
   */
  public SpeechRequestConfig()
  {
    this.engineInfo = new EngineParams();
    this.appInfo = new UserInfo();
    this.audioInfo = new AudioParams();
    setUserId("");
    setTypeName(TAG);
  }

  public final String getTypeName()
  {
    return this.paramsName;
  }

  /**
   * Both flags are fixed at false.
   */
  public static boolean isTraceEnabled()
  {
    return false;
  }

  public static boolean isDebugEnabled()
  {
    return false;
  }

  public final void setMaxSpeechTime(int time) {
    this.maxSpeechTime = time;
  }

  public final int getMaxSpeechTime() {
    return this.maxSpeechTime;
  }

  public final int getNoSpeechTimeout()
  {
    return this.noSpeechTimeout;
  }

  /**
   * Zero or negative values are ignored and the old value stays; for example setNoSpeechTimeout(0)
   * leaves the default 5000.
   */
  public final void setNoSpeechTimeout(int timeoutInMs)
  {
    if (timeoutInMs > 0)
      this.noSpeechTimeout = timeoutInMs;
  }

  /**
   * The file name is stored as the audio type of the nested audio parameters, and getAudioFile
   * reads it back from there.
   */
  public final void setAudioFile(String audioFile) {
    this.audioInfo.setAudioType(audioFile);
  }

  /**
   * Package-private, so only code in this package can set the quality.
   */
  final void setAudioFormat(int format) {
    this.audioInfo.setQuality(format);
  }

  public final void setEngineName(String engineName) {
    this.engineInfo.setEngineName(engineName);
  }

  public final String getEngineName() {
    return this.engineInfo.getEngineName();
  }

  /**
   * The record tag is only stored and returned; getJson does not write it.
   */
  public final void setRecordTag(String tag) {
    this.recordTag = tag;
  }

  public final String getRecordTag() {
    return this.recordTag;
  }

  public final void setUserId(String userId) {
    this.appInfo.setUserId(userId);
  }

  public final String getUserId() {
    return this.appInfo.getUserId();
  }

  public String getAudioFile()
  {
    return this.audioInfo.getAudioType();
  }

  public final void setSampleRate(AISampleRate sampleRate) {
    this.audioInfo.setSampleRate(sampleRate);
  }

  public final AISampleRate getSampleRate() {
    return this.audioInfo.getSampleRate();
  }

  public final void setVadEnable(boolean enable)
  {
    this.engineInfo.setVadEnable(enable);
  }

  public final boolean isVadEnable() {
    return this.engineInfo.isVadEnable();
  }

  public final void setVolEnable(boolean isEnabled) {
    this.engineInfo.setVolEnable(isEnabled);
  }

  /**
   * use_recorder comes from the inherited isEnabled flag, and tag holds the type name, not the
   * record tag.
   */
  private JSONObject buildExtraJson() {
    JSONObject localJSONObject = new JSONObject();
    ProvisionResource.putJson(localJSONObject, "max_speech_time", Integer.valueOf(this.maxSpeechTime));
    ProvisionResource.putJson(localJSONObject, "no_speech_timeout", Integer.valueOf(this.noSpeechTimeout));
    ProvisionResource.putJson(localJSONObject, "use_recorder", Boolean.valueOf(isEnabled()));
    ProvisionResource.putJson(localJSONObject, "tag", this.paramsName);
    return localJSONObject;
  }

  /**
   * Engine keys are merged at the top level rather than nested, so they sit beside the audio, app,
   * extra and request keys.
   */
  public JSONObject getJson()
  {
    JSONObject localJSONObject = new JSONObject();
    ProvisionResource.putJsonMap(localJSONObject, this.engineInfo.getJson());
    ProvisionResource.putJson(localJSONObject, "audio", this.audioInfo.getJson());
    ProvisionResource.putJson(localJSONObject, "app", this.appInfo.getJson());
    ProvisionResource.putJson(localJSONObject, "extra", buildExtraJson());
    ProvisionResource.putJson(localJSONObject, "request", this.json);
    return localJSONObject;
  }

  /**
   * Each call rebuilds the full JSON through getJson.
   */
  public String toString()
  {
    return getJson().toString();
  }
}
