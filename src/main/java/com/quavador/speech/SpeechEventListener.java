package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * AIRecognizerDialog implements this to drive its dialog views and forward events to its
 * AIRecognizerListener.
 */
public abstract interface SpeechEventListener extends SpeechContext
{
  public abstract void onInit(int paramInt);

  public abstract void onError(AIError paramAIError);

  public abstract void onResults(AIResult paramAIResult);

  public abstract void onReadyForSpeech(SpeechReadyInfo paramSpeechReadyInfo);

  public abstract void onEndOfSpeech();

  public abstract void onRmsChanged(float paramFloat);

  public abstract void onBeginningOfSpeech();

  /*
   * Other names of the same callbacks, through which the recognizer reaches this listener. The
   * recorded audio is not handed to it.
   */

  default void onStatusChanged(int status) {
    onInit(status);
  }

  default void onReady(SpeechReadyInfo info) {
    onReadyForSpeech(info);
  }

  default void onSpeechBegin() {
    onBeginningOfSpeech();
  }

  default void onAudioData(byte[] buffer, long timestamp) {
  }

  default void onSpeechEnd() {
    onEndOfSpeech();
  }

  default void onResult(AIResult result) {
    onResults(result);
  }
}
