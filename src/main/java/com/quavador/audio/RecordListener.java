/*
 * Declares start, stop and error events plus a change of sample rate, channel and format.
 */
package com.quavador.audio;

import com.quavador.AIError;

public interface RecordListener {

	void onStart();

	void onStop();

	void onError(AIError error);

	void onParamsChanged(int sampleRateInHz, int channel, boolean audioFormat);

}
