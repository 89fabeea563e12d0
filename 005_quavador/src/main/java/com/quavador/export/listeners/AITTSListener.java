package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * Synthesis callbacks: only ready and completion, with no result or volume events.
 */
public abstract interface AITTSListener
{
  public abstract void onInit(int paramInt);

  public abstract void onError(AIError paramAIError);

  public abstract void onReady();

  public abstract void onCompletion();
}
