/*
 * Declares callbacks that set up a component with a context, channel count and sample rate, drive
 * its lifecycle, and configure its block queue, record listener, volume, gain, enabled flag and
 * name.
 */
package com.quavador.factory;

import android.content.Context;

import com.quavador.audio.RecordListener;

public interface RefTextCallback {

    void init(Context context, int tmpChannels, int defaultSampleRate);

    void start();

    void stop();

    void pause();

    void resume();

    void release();

    void setSplitConfig(SynthesizedBlockQueue synthesizedBlockQueue);

    void setEngineConfig(RecordListener recordListener);

    void setVolume(int volume);

    void setGain(float towardLeft, float towardRight);

    void setEnabled(boolean enabled);

    void setName(String nodeName);
}
