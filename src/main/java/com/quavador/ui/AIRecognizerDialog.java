/*
 * Runs a recognition dialog as a singleton. It links a RecognizerDialog's button and dismiss
 * callbacks to an engine wrapper, and turns engine callbacks into dialog states and calls on the
 * app's listener. getInstance resets the shared config and request params, init builds the dialog
 * and creates the engine if none exists, the setters fill the params, and show starts recognition
 * with them. destory releases the engine and sets the shared config and params to null, so
 * getInstance must run again before reuse.
 */
package com.quavador.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.engine.EngineWrapper;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Logger;
import com.quavador.params.CloudASRParams;
import com.quavador.speech.SpeechEventListener;
import com.quavador.speech.SpeechReadyInfo;

public class AIRecognizerDialog
  implements RecognizerDialog.Listener
{
  static final String TAG = AIRecognizerDialog.class.getName();
  AIRecognizerListener listener;
  RecognizerDialog dialog;
  private EngineWrapper engine;
  /**
   * Static and replaced on every getInstance call, so values set before that call are lost.
   */
  static CloudASRParams params;
  private volatile AIError lastError = null;

  private static EngineConfig asrConfig = null;

  /**
   * Maps engine callbacks onto dialog states, and passes init status, errors and JSON results on
   * to the app listener when one is set.
   */
  private SpeechEventListener speechListener = new SpeechEventListener()
  {
    public final void onReadyForSpeech(SpeechReadyInfo info)
    {
      synchronized (AIRecognizerDialog.this.lock)
      {
        AIRecognizerDialog.this.dialog.showReady();
      }
    }

    public final void onBeginningOfSpeech() {
    }

    public final void onError(AIError mError)
    {
      AIRecognizerDialog.this.dialog.showError(mError);

      if (AIRecognizerDialog.this.listener != null)
        AIRecognizerDialog.this.listener.onError(mError);
    }

    // Status 0 means init succeeded; any other value shows the start-error state, and the app
    // listener gets the status either way.
    public final void onInit(int status)
    {
      if (status == 0) {
        Logger.debug(AIRecognizerDialog.TAG, "init ok callback in QuavaDorListenerImpl");
      } else {
        AIRecognizerDialog.this.dialog.showStartError();
      }

      if (AIRecognizerDialog.this.listener != null)
        AIRecognizerDialog.this.listener.onInit(status);
    }

    public final void onRmsChanged(float rmsdB)
    {
      AIRecognizerDialog.this.dialog.setVolume(rmsdB);
    }

    // Only JSON-type results are handled; the app listener gets each one, partial or last, before
    // the dialog reacts.
    public final void onResults(AIResult result) {
      if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
        if (AIRecognizerDialog.this.listener != null) {
          AIRecognizerDialog.this.listener.onResults(result);
        }

        JSONResultParser parser = new JSONResultParser((String)result.getResultObject());
        // With VAD mode 0, an empty last result shows error code 70904 and skips showResult; in
        // other modes the result view is shown anyway.
        if (result.isLast()) {
          // The final result carried no recognized text
          if ((TextUtils.isEmpty(parser.getRec())) && 
            (AIRecognizerDialog.params.getVadMode() == 0)) {
            AIRecognizerDialog.this.dialog.showError(new AIError(70904));
            return;
          }
          AIRecognizerDialog.this.dialog.showResult();
        }
      }
    }

    public final void onEndOfSpeech()
    {
      // The speaker is done: the dialog waits for the result.
      AIRecognizerDialog.this.dialog.showWaiting();
    }
  };

  /**
   * Only onReadyForSpeech uses this lock. It is declared after speechListener, which works because
   * the inner class reads the field at call time, after construction.
   */
  byte[] lock = new byte[1];

  private static AIRecognizerDialog instance = new AIRecognizerDialog();

  private AIRecognizerDialog() {
  }

  /**
   * Each call creates a fresh config and params and drops earlier setter values, so call it before
   * init and the setters.
   */
  public static AIRecognizerDialog getInstance() {
    asrConfig = new EngineConfig(true);
    params = new CloudASRParams();
    return instance;
  }

  /**
   * The engine is built only when none exists, so after destory nulls it the next init builds a
   * new one.
   */
  public void init(Context context, AIRecognizerListener listener, String appKey, String productID)
  {
    this.dialog = new RecognizerDialog(context);
    this.dialog.setListener(this);
    this.listener = listener;
    asrConfig.setAppKey(appKey);
    asrConfig.setProductId(productID);
    asrConfig.setContext(context);

    if (this.engine == null)
      this.engine = new EngineWrapper(this.speechListener, asrConfig);
  }

  /**
   * Init must run first; the dialog shows its initializing state, then the engine starts with the
   * current params.
   */
  public void show()
  {
    if ((this.engine != null) && (this.dialog != null)) {
      this.dialog.showInitializing();

      Logger.debug(TAG, "params:" + params.toString());
      this.engine.start(params);
    } else {
      Logger.error(TAG, "call in wrong order, Please init AIRecognizerDialog before show it!");
    }
  }

  public void setServer(String server) {
    asrConfig.setServer(server);
  }

  public void setNBest(int nBest) {
    params.setNbest(nBest);
  }

  public void setUseTxtPost(boolean useTxtPost) {
    params.setUseTxtPost(useTxtPost);
  }

  public void setSaveAudioPath(String path) {
    params.setSaveAudioPath(path);
  }

  public void setAttachAudioUrl(int attach) {
    params.setAttachAudioUrl(attach);
  }

  public void setUserKey(String userKey) {
    params.setUserKey(userKey);
  }

  public void setUserId(String userId) {
    params.setUserId(userId);
  }

  public void setRTMode(int mode) {
    params.setVadMode(mode);
  }

  /**
   * VAD is set on both the engine config and the request params.
   */
  public void setVadEnable(boolean vad) {
    asrConfig.setVadEnable(vad);
    params.setVadEnable(vad);
  }

  public void setVolEnable(boolean vol) {
    params.setVolEnable(vol);
  }

  public void setNoSpeechTimeOut(int timeout) {
    params.setNoSpeechTimeout(timeout);
  }

  public void setMaxSpeechTimeS(int time) {
    params.setMaxSpeechTime(time);
  }

  public void setSampleRate(AISampleRate sampleRate) {
    params.setSampleRate(sampleRate);
  }

  /**
   * Needs init first, because the dialog is created there.
   */
  public void setStyle(int type) {
    this.dialog.setTheme(type);
  }

  /**
   * Init must have run first, because the dialog is used without a null check; the static config
   * and params are cleared at the end.
   */
  public void destory() {
    if (this.dialog.isShowing()) {
      this.dialog.dismiss();
    }
    this.dialog.recycleBitmaps();
    if (this.engine != null) {
      this.engine.release();
      this.engine = null;
    }
    asrConfig = null;
    params = null;
  }

  /**
   * Needs a live engine, which is null after destory.
   */
  public String getInfo(int code)
  {
    return this.engine.getErrorMessage(code);
  }

  /**
   * The app listener is told first, then the error display is cleared.
   */
  public void onDismiss(DialogInterface dialog)
  {
    if (this.listener != null) {
      this.listener.onDismiss();
    }
    this.dialog.hideError();
  }

  /**
   * Cancel and back do the same steps: stop the engine, tell the listener, then dismiss the
   * dialog.
   */
  public void onCancelButtonClicked()
  {
    if (this.engine != null) {
      this.engine.stop();
    }
    if (this.listener != null) {
      this.listener.onCancel();
    }
    this.dialog.dismiss();
  }

  public void onBackPressed()
  {
    if (this.engine != null) {
      this.engine.stop();
    }
    if (this.listener != null) {
      this.listener.onCancel();
    }
    this.dialog.dismiss();
  }

  public void onEndButtonClicked()
  {
    if (this.engine != null)
      this.engine.start();
  }

  /**
   * Retrying clears the error display and restarts through show, which reuses the current params.
   */
  public void onAgainButtonClicked()
  {
    this.dialog.hideError();
    show();
  }
}
