/*
 * Callbacks an app registers with the dialog to hear init status, errors, results, cancellation
 * and dismissal.
 */
package com.quavador.ui;

import com.quavador.AIError;
import com.quavador.AIResult;

public abstract interface AIRecognizerListener
{
  public abstract void onError(AIError paramAIError);

  public abstract void onResults(AIResult paramAIResult);

  public abstract void onInit(int paramInt);

  public abstract void onCancel();

  public abstract void onDismiss();
}
