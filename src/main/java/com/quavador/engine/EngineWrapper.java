package com.quavador.engine;

import com.quavador.Engine;
import com.quavador.EngineConfig;
import com.quavador.params.BaseParams;
import com.quavador.speech.SpeechEventListener;
import com.quavador.speech.SpeechRecognizer;

/**
 * Engine calls are forwarded to the wrapped engine: start(params), cancel, release and
 * getErrorMessage as they are, while start() stops the recording (its result follows) and stop()
 * cancels.
 */
public class EngineWrapper implements Engine {

    private Engine engine;

    /**
     * Always builds a SpeechRecognizer from the given listener and config, so this wrapper only
     * ever drives speech recognition.
     */
    public EngineWrapper(SpeechEventListener listener, EngineConfig config) {
        engine = new SpeechRecognizer(listener, config);
    }

    @Override
    public final void start(BaseParams params) {
        engine.start(params);
    }

    /**
     * The dialog's "done" button: the recording stops and the result follows.
     */
    public final void start() {
        engine.stop();
    }

    /**
     * The dialog's cancel and back: the request ends without its result.
     */
    @Override
    public final void stop() {
        engine.cancel();
    }

    @Override
    public final void cancel() {
        engine.cancel();
    }

    @Override
    public final void release() {
        engine.release();
    }

    @Override
    public final String getErrorMessage(int errId) {
        return engine.getErrorMessage(errId);
    }

}
