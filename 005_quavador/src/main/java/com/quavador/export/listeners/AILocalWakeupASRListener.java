package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * Wakeup callbacks plus onAsrResult; unlike AIASRListener, it has no onReadyForSpeech.
 */
public abstract interface AILocalWakeupASRListener
{
  public abstract void onInit(int paramInt);

  public abstract void onError(AIError paramAIError);

  public abstract void onWakeup(int paramInt, String paramString);

  public abstract void onAsrResult(AIResult paramAIResult);

  public abstract void onRmsChanged(float paramFloat);

  public abstract void onBeginningOfSpeech();

  public abstract void onEndOfSpeech();
}
