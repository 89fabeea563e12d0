/*
 * Writes the audio of a recognition to a WAV file through WavFileWriter. Every method is
 * synchronized, so writes from the recorder thread and a close from another thread never
 * interleave.
 */
package com.quavador.common;

import com.quavador.audio.AudioSource;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the audio of a recognition at the path that the request names, as WAV in the format of its
 * source. Writing and closing do nothing while no file is open.
 */
public final class AudioWriter {
    private WavFileWriter wav;

    public synchronized void open(File path, AudioSource source) throws IOException {
        // Closing first means that opening a new path finishes the previous file's header instead
        // of leaving that file open.
        close();
        // Bit depth becomes bytes per sample: 16 bits give 2.
        wav = WavFileWriter.open(path, source.getSampleRate().getValue(), source.getBitDepth() / 8);
    }

    public synchronized void write(byte[] data) {
        if (wav != null) {
            wav.writeWavData(data, data.length);
        }
    }

    public synchronized void close() {
        if (wav != null) {
            wav.closeWav();
            wav = null;
        }
    }
}
