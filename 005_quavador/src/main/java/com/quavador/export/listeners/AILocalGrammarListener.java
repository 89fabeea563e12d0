package com.quavador.export.listeners;

import com.quavador.AIError;

public abstract interface AILocalGrammarListener
{
  public abstract void onInit(int paramInt);

  public abstract void onError(AIError paramAIError);

  /**
   * Unlike AIGrammarASRListener, the update result arrives here as a String.
   */
  public abstract void onUpdateCompleted(String paramString);
}
