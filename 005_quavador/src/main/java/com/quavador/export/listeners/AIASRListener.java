package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.speech.SpeechReadyInfo;

/**
 * Callback interface for a recognition session: onInit gets an int status and onRmsChanged a float
 * level.
 */
public abstract interface AIASRListener
{
  public abstract void onInit(int paramInt);

  public abstract void onError(AIError paramAIError);

  public abstract void onResults(AIResult paramAIResult);

  public abstract void onRmsChanged(float paramFloat);

  public abstract void onReadyForSpeech(SpeechReadyInfo paramSpeechReadyInfo);

  public abstract void onBeginningOfSpeech();

  public abstract void onEndOfSpeech();
}
