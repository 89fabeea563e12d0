/*
 * Contract for a recording source that is started and stopped, sends data to a PlayerListener and
 * reports its audio format.
 */
package com.quavador.audio;

import com.quavador.AISampleRate;

public interface AudioSource {
    public boolean isRecording();
    public void setListener(PlayerListener listener);
    public void start();
    public void stop();
    public int getFrameLength(int len);
    public AISampleRate getSampleRate();
    public int getChannels();
    public int getBitDepth();
}
