/*
 * Common contract of the real and simulated recorders; AudioRecorder's stopRecording acts only
 * when its int matches the one given to startRecording.
 */
package com.quavador.audio;

import com.quavador.AISampleRate;

public interface Recorder {

    void setListener(RecordCallback listener);

    long startRecording(int name, RecordCallback callback);

    void stopRecording(int name);

    void release();

    AISampleRate getSampleRate();

    int getChannelConfig();

    int getAudioFormat();

    boolean isRecording();
}
