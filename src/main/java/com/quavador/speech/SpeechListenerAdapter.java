/*
 * Gives empty bodies for every SpeechContext callback. Subclasses can override only
 * onStatusChanged, onError and onResult, because the other five callbacks are final.
 */
package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

public class SpeechListenerAdapter implements SpeechContext {

	@Override
	public void onStatusChanged(int type) {

	}

	@Override
	public void onError(AIError error) {
		
	}

	@Override
	public void onResult(AIResult result) {

	}

	@Override
	public final void onReady(SpeechReadyInfo speechInfo) {

	}

	@Override
	public final void onSpeechBegin() {

	}

	@Override
	public final void onRmsChanged(float rmsdB) {

	}

	@Override
	public final void onAudioData(byte[] buffer, long timestamp) {

	}

	@Override
	public final void onSpeechEnd() {

	}

}
