/*
 * Adapts an AudioRecorderManager to the RecorderSource interface for the mic-array engine,
 * forwarding start, stop and release to it. A static field remembers the instance created last, so
 * channel gains set through the static method reach only that recorder.
 */
package com.quavador.audio;

import com.quavador.AISampleRate;

/**
 * The recorder of the mic-array engine: the capture device that AIConstant's recorder type names
 * (SPI, CPLD or Android's AudioRecord), read through an AudioRecorderManager.
 */
public final class SignalRecorder implements RecorderSource {
    private static SignalRecorder current;
    private final AudioRecorderManager manager;

    private SignalRecorder(AISampleRate sampleRate, int intervalMs) {
        manager = new AudioRecorderManager(sampleRate, intervalMs);
    }

    public static synchronized SignalRecorder create(AISampleRate sampleRate, int intervalMs) {
        // Each create replaces the remembered instance. An older recorder keeps its manager but no
        // longer receives gain changes.
        current = new SignalRecorder(sampleRate, intervalMs);
        return current;
    }

    /**
     * The channel gains reach the device of the recorder created last.
     */
    public static synchronized void setChannelGain(byte[] gains) {
        // Gains set before any create are dropped without an error.
        if (current != null) {
            current.manager.setChannelsGain(gains);
        }
    }

    @Override
    public long start(AudioDataListener audioListener) {
        return manager.start(audioListener);
    }

    @Override
    public void stop(AudioDataListener audioListener) {
        manager.stop(audioListener);
    }

    @Override
    public void release() {
        manager.release();
    }

    @Override
    public AISampleRate getSampleRate() {
        return manager.getSampleRate();
    }

    @Override
    public int getChannelCount() {
        return AudioRecorderManager.getChannelCount();
    }

    @Override
    public int getBytesPerSample() {
        return AudioRecorderManager.getBytesPerSample();
    }

    @Override
    public boolean canRecord(AudioDataListener audioListener) {
        // True only while the manager records and this listener is registered with it.
        return manager.isRecording() && manager.hasListener(audioListener);
    }
}
