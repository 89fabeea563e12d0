/*
 * Holds the voice activity detection settings, reads them from a JSON section and writes them back
 * for the engine. resPath starts empty and decides whether "res" is written. So prepareResource,
 * which copies the resource and sets resPath, must run before toJson for the resource to reach the
 * engine.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.Util;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class VadConfig
{
  private AISampleRate sampleRate;
  private String resName = "vad.0.9";
  private String resPath = "";
  private int enable = 1;
  private int speechLowSeek = 60;
  private int strip = 0;

  /**
   * resPath is set whether or not the copy succeeded; only the return value reports the outcome.
   */
  public final synchronized boolean prepareResource(Context context)
  {
    if (TextUtils.isEmpty(this.resName)) {
      this.resName = "vad.0.9";
    }
    boolean ret = Util.copyResource(context, this.resName) != -1;
    this.resPath = (Util.getResourceDir(context) + File.separator + this.resName);
    return ret;
  }

  /**
   * The name the recognizer gives prepareResource.
   */
  public final boolean prepare(Context context)
  {
    return prepareResource(context);
  }

  /**
   * Defaults to resource "vad.0.9" at 16 kHz, with enable 1 and strip 0.
   */
  VadConfig()
  {
    this("vad.0.9",AISampleRate.SAMPLE_RATE_16K);
  }

  /**
   * Keys missing from the JSON fall back to defaults. "strip" defaults to true here, giving 1,
   * unlike the 0 a no-arg config keeps. If the string fails to parse, sampleRate stays null and is
   * then left out of toJson.
   */
  VadConfig(String config)
  {
    try {
      JSONObject config2json = new JSONObject(config);

      this.sampleRate = AISampleRate.toAISampleRate(config2json.optInt("sampleRate",AISampleRate.SAMPLE_RATE_16K.getValue()));
      this.resName = config2json.optString("res","vad.0.9");
      this.enable = config2json.optInt("enable",1);
      this.strip = (config2json.optBoolean("strip", true) ? 1 : 0);
      this.speechLowSeek = config2json.optInt("speechLowSeek",this.speechLowSeek);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private VadConfig(String resName,AISampleRate sampleRate){
    this.resName = resName;
    this.sampleRate = sampleRate;
  }

  final String getResName(){
    return this.resName;
  }

  public final int getEnable()
  {
    return this.enable;
  }

  public final void setEnable(int enable)
  {
    this.enable = enable;
  }

  public final JSONObject toJson(){
    JSONObject json = new JSONObject();

    if(!TextUtils.isEmpty(this.resPath))
    {
      Provision.putValue(json, "res", this.resPath);
    }

    if(this.sampleRate != null)
    {
      Provision.putValue(json, "sampleRate", Integer.valueOf(this.sampleRate.getValue()));
    }
    // Zero or negative values are left out, e.g. speechLowSeek 0 from JSON omits the key.
    if(this.speechLowSeek > 0)
    {
      Provision.putValue(json, "speechLowSeek", Integer.valueOf(this.speechLowSeek));
    }
    Provision.putValue(json, "strip", Integer.valueOf(this.strip));
    Provision.putValue(json, "enable", Integer.valueOf(this.enable));

    return json;
  }
}
