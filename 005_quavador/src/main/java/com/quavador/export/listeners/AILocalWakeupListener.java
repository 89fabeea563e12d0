package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * Same callbacks as AILocalWakeupASRListener, except there is no onAsrResult.
 */
public abstract interface AILocalWakeupListener
{
  public abstract void onInit(int paramInt);

  public abstract void onError(AIError paramAIError);

  public abstract void onWakeup(int paramInt, String paramString);

  public abstract void onRmsChanged(float paramFloat);

  public abstract void onBeginningOfSpeech();

  public abstract void onEndOfSpeech();
}
