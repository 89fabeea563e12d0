/*
 * Builds a request for on-device wake-up followed by cloud recognition. It uses the cn.wakeup.rec
 * core with cloud off and a timeout of 0. It owns an inner cloud-recognition request, created with
 * cloud disabled, whose string form is embedded under asrParam.
 */
package com.quavador.params;

import com.quavador.AISampleRate;
import com.quavador.JsonUtils;
import com.quavador.speech.SpeechRequest;

import org.json.JSONObject;

public final class LocalWakeupCloudAsrParams extends SpeechRequest
{
  private CloudAsrParams cloudAsrParams;

  public LocalWakeupCloudAsrParams()
  {
    setDeviceId("native");
    setCoreType("cn.wakeup.rec");
    setCloudEnabled(false);
    super.setTimeout(0);
    setParamsName("LocalWakeupCloudASRParams");
    this.cloudAsrParams = new CloudAsrParams();
    this.cloudAsrParams.setCloudEnabled(false);
  }

  @Override
  public final void setSampleRate(AISampleRate sampleRate)
  {
    super.setSampleRate(sampleRate);
    // Keeps the outer request and the inner recognition request at the same rate.
    this.cloudAsrParams.setSampleRate(sampleRate);
  }

  @Override
  public final JSONObject toJson() {
    // Stored as a string, not a nested object, and read afresh on each call, so inner changes
    // show.
    JsonUtils.putSafely(this.json, "asrParam", this.cloudAsrParams.toString());
    return super.toJson();
  }
}
