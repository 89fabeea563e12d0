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

  /**
   * The form the engine calls, with the id of the update; by default it hands on the output path.
   */
  public default void onUpdateCompleted(String recordId, String outputPath) {
    onUpdateCompleted(outputPath);
  }
}
