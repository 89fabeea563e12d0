/*
 * Delivers recognition events to the app's SpeechListener on the callback looper, which is the
 * main looper or, under unit tests, a dedicated thread. The engine's work handler posts each event
 * here with a CallbackMessage code and a payload in msg.obj. handleMessage maps the code back to
 * the enum and calls the matching listener method, casting the payload to the type that event
 * carries. Nothing is delivered while the engine's callbackState is STATE_CANCELED.
 */
package com.quavador.speech;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * 识别请求统一的回调handler
 */
final class CallbackHandler extends Handler {
    /**
     * Shared with the engine: listener and callbackState are read from it at delivery time, so a
     * listener swapped by setListener also receives events already queued.
     */
    private HybridSpeechEngine owner;

    CallbackHandler(HybridSpeechEngine owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    /**
     * 回调对象的消息/结果，根据消息代码分流
     */
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        HybridSpeechEngine.CallbackMessage message = HybridSpeechEngine.CallbackMessage.fromCode(msg.what);
        // Checked when the message is handled, not when it was posted, so events queued before
        // cancel() are dropped as well; start() and initialize() set callbackState back to
        // running.
        if (owner.callbackState == HybridSpeechEngine.EngineState.STATE_CANCELED) {
            return;
        }
        switch (message) {
            case MSG_INIT: {
                if (owner.listener != null) {
                    owner.listener.onInit((Integer) msg.obj);
                }
                break;
            }
            case MSG_BEGINNING_OF_SPEECH: {
                if (owner.listener != null) {
                    owner.listener.onBeginningOfSpeech();
                }
                break;
            }
            case MSG_END_OF_SPEECH: {
                if (owner.listener != null) {
                    owner.listener.onEndOfSpeech();
                }
                break;
            }
            case MSG_BUFFER_RECEIVED: {
                // The size passed on is the whole array length, so a sender must post an array
                // trimmed to the chunk.
                byte [] data = (byte [])msg.obj;
                if (owner.listener != null) {
                    owner.listener.onBufferReceived(data,data.length);
                }
                break;
            }
            case MSG_ERROR: {
                if (owner.listener != null) {
                    owner.listener.onError((AIError) msg.obj);
                }
                break;
            }
            case MSG_READY_FOR_SPEECH: {
                if (owner.listener != null) {
                    owner.listener.onReadyForSpeech();
                }
                break;
            }
            case MSG_RESULTS: {
                if (owner.listener != null) {
                    owner.listener.onResults((AIResult) msg.obj);
                }
                break;
            }
            //更新音量
            case MSG_RMS_CHANGED: {
                if (owner.listener != null) {
                    owner.listener.onRmsChanged((float) (msg.obj));
                }
                break;
            }
            default:
                break;
        }
    }

}
