/*
 * Callbacks a recognizer calls on its listener: init and update-completion status codes, errors,
 * results, input volume changes, and the readiness, start and end of speech.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.speech.SpeechReadyInfo;

public abstract interface AIGrammarASRListener
{
  public abstract void onInit(int paramInt);

  public abstract void onUpdateCompleted(int paramInt);

  public abstract void onError(AIError paramAIError);

  public abstract void onResults(AIResult paramAIResult);

  public abstract void onRmsChanged(float paramFloat);

  public abstract void onReadyForSpeech(SpeechReadyInfo paramSpeechReadyInfo);

  public abstract void onBeginningOfSpeech();

  public abstract void onEndOfSpeech();
}
