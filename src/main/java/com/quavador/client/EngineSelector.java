package com.quavador.client;

import com.quavador.EngineConfig;
import com.quavador.Listener;
import com.quavador.params.BaseParams;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechRecognizer;

/**
 * <b>功能：</b>
 * <ol>
 * <li>识别引擎选择器，按配置选择远程引擎或本地引擎并转发调用</li>
 * </ol>
 * <b>API说明：</b>
 * <ol>
 * <li>{@link #onStart()}：转发给所选引擎</li>
 * <li>{@link #onResult2(BaseParams)}：转发给所选引擎</li>
 * <li>{@link #onStop()}：转发给所选引擎</li>
 * <li>{@link #onCancel()}：转发给所选引擎</li>
 * </ol>
  */

public class EngineSelector implements Listener{
    @SuppressWarnings("unused")
private static final String TAG = EngineSelector.class
            .getCanonicalName();

    private Listener listener;

    /**
     * The engine is chosen once here from config.isActive() and kept for the object's lifetime.
     * Every call below is forwarded to that one engine.
     */
    public EngineSelector(SpeechContext context, EngineConfig config){
        // remote engine when the config asks for it, else the local one
        if (config.isActive()) {
            listener = new RemoteEngine(context, config);
        } else {
            listener = new SpeechRecognizer(context, config);
        }
    }

	/**
	 * Each override only forwards. Behaviour comes entirely from whichever engine the constructor
	 * picked.
	 */
	@Override
	public final void onResult2(BaseParams results) {
		listener.onResult2(results);
	}

	/**
	 * The names the engines give onResult2, onStart and onStop.
	 */
	public final void start(BaseParams params) {
		onResult2(params);
	}

	public final void stopRecording() {
		onStart();
	}

	public final void cancel() {
		onStop();
	}

	@Override
	public final void onStart() {
		listener.onStart();
	}

	@Override
	public final void onStop() {
		listener.onStop();
	}

	@Override
	public final void onCancel() {
		listener.onCancel();
	}
}
