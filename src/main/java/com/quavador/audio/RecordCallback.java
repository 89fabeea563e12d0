/*
 * Receives capture events from a recorder; onFinished follows the end of its feeding or capture
 * thread.
 */
package com.quavador.audio;

import com.quavador.AIError;

public interface RecordCallback {
	void onRecordStart(long sessionId);

	void onBufferReceived(long sessionId, byte[] data, int size);

	void onRecordStop(long sessionId);

	void onFinished();

	void onError(AIError error);
}
