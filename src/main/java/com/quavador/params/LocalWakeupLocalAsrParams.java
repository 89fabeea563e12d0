/*
 * Builds a request for on-device wake-up followed by on-device recognition, on the cn.wakeup.rec
 * core with cloud off and a timeout of 0. It owns an inner local-recognition request. The
 * sample-rate, use_conf_dnn and use_xbnf_rec settings are forwarded to it, and its string form is
 * embedded under asrParam.
 */
package com.quavador.params;

import com.quavador.AISampleRate;
import com.quavador.JsonUtils;
import com.quavador.speech.SpeechRequest;

import org.json.JSONObject;

public final class LocalWakeupLocalAsrParams extends SpeechRequest
{
  private LocalAsrParams localAsrParams;

  public LocalWakeupLocalAsrParams()
  {
    setDeviceId("native");
    setCoreType("cn.wakeup.rec");
    setCloudEnabled(false);
    super.setTimeout(0);
    setParamsName("LocalWakeupLocalASRParams");

    this.localAsrParams = new LocalAsrParams();
    this.localAsrParams.setCloudEnabled(false);
  }

  /**
   * 设置识别参数中的use_conf_dnn
   */
  public final void setUseConfDnn(boolean useConfDnn) {
    // Changes only the inner recognition request, whose env carries the flag into asrParam.
    this.localAsrParams.setUseConfDnn(useConfDnn);
  }

  @Override
  public final void setSampleRate(AISampleRate sampleRate)
  {
    super.setSampleRate(sampleRate);
    this.localAsrParams.setSampleRate(sampleRate);
  }

  public final void setUseXbnfRec(boolean useXbnfRec) {
    this.localAsrParams.setUseXbnfRec(useXbnfRec);
  }

  @Override
  public final JSONObject toJson()
  {
    // The inner request is turned into a string on each call, so its env reflects the current
    // forwarded settings.
    JsonUtils.putSafely(this.json, "asrParam", this.localAsrParams.toString());
    return super.toJson();
  }
}
