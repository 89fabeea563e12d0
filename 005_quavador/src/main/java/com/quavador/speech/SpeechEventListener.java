package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * AIRecognizerDialog implements this to drive its dialog views and forward events to its
 * AIRecognizerListener.
 */
public abstract interface SpeechEventListener
{
  public abstract void onInit(int paramInt);

  public abstract void onError(AIError paramAIError);

  public abstract void onResults(AIResult paramAIResult);

  public abstract void onReadyForSpeech(SpeechReadyInfo paramSpeechReadyInfo);

  public abstract void onEndOfSpeech();

  public abstract void onRmsChanged(float paramFloat);

  public abstract void onBeginningOfSpeech();
}
