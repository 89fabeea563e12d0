/*
 * Request settings for on-device wake-up only: native device, cn.wakeup core, cloud off and a
 * timeout of 0.
 */
package com.quavador.params;

import com.quavador.speech.SpeechRequest;

public final class LocalWakeupParams extends SpeechRequest
{
  public LocalWakeupParams()
  {
    setDeviceId("native");
    setCoreType("cn.wakeup");
    setCloudEnabled(false);
    super.setTimeout(0);
    setParamsName("LocalWakeupParams");
  }
}
