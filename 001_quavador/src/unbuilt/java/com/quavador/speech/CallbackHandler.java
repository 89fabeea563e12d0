/*
 * Delivers engine events to the SpeechListener on the looper it was built with, which is the main
 * looper or, under unit tests, a helper thread. Each Message's what is mapped back to a
 * CallbackMessage, and its obj is cast to the type that listener method takes. Buffer,
 * recorder-stopped and recorder-released messages are consumed without any listener call.
 */
package com.quavador.speech;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.speech.SpeechEngine.CallbackMessage;
import com.quavador.speech.SpeechEngine.EngineState;

/**
 * 识别callback拦截
 */
final class CallbackHandler extends Handler {

    /**
     * Every message reads listener and callbackState through this reference, so a listener
     * replaced by setListener or nulled by release takes effect from the next message on.
     */
    private SpeechEngine speechEngine;

    CallbackHandler(SpeechEngine speechEngine, Looper looper) {
        super(looper);
        this.speechEngine = speechEngine;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);

        CallbackMessage message = CallbackMessage.fromValue(msg.what);
        // While cancel() has set the callback state to canceled, every queued callback is dropped.
        // init or start4 sets it back to running.
        if (speechEngine.callbackState == EngineState.STATE_CANCELED) {
            return;
        }

        switch (message) {
            case MSG_INIT:
                if (speechEngine.listener != null)
                    speechEngine.listener.onInit((Integer) msg.obj);
                break;
            case MSG_BEGINNING_OF_SPEECH:
                if (speechEngine.listener != null)
                    speechEngine.listener.onBeginningOfSpeech();
                break;
            case MSG_BUFFER_RECEIVED:
                break;
            case MSG_END_OF_SPEECH:
                if (speechEngine.listener != null)
                    speechEngine.listener.onEndOfSpeech();
                break;
            case MSG_RECORED_STOPPED:
                break;
            case MSG_RECORED_RELEASED:
                break;
            case MSG_ERROR:
                if (speechEngine.listener != null)
                    speechEngine.listener.onError((AIError) msg.obj);
                break;
            case MSG_READY_FOR_SPEECH:
                if (speechEngine.listener != null)
                    speechEngine.listener.onReadyForSpeech();
                break;
            case MSG_RESULTS:
                if (speechEngine.listener != null)
                    speechEngine.listener.onResults((AIResult) msg.obj);
                break;
            case MSG_RMS_CHANGED:
                if (speechEngine.listener != null)
                    speechEngine.listener.onRmsChanged((Float) msg.obj);
                break;

            default:
                break;
        }
    }

}
