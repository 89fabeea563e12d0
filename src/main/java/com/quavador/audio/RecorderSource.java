/*
 * Audio source that listeners join and leave through start and stop; it reports its sample format
 * and whether a listener can record.
 */
package com.quavador.audio;

import com.quavador.AISampleRate;

public interface RecorderSource {

    long start(AudioDataListener audioListener);

    void stop(AudioDataListener audioListener);

    void release();

    AISampleRate getSampleRate();

    int getChannelCount();

    int getBytesPerSample();

    boolean canRecord(AudioDataListener audioListener);
}
