/*
 * Writes a mono PCM WAV file in two phases. The constructor truncates the file and writes a
 * 44-byte header with a data size of 0, each write appends at the end, and closeWav rewrites the
 * header with the real sizes before closing. Until closeWav runs, the header claims no audio.
 */
package com.quavador.common;

import com.quavador.audio.RecorderSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes the audio of a recognition session as a WAV file: mono, at the sample rate and sample
 * size of the recorder it comes from. The sizes in the header are filled in when it is closed.
 */
public final class WavFileWriter {
    private final RandomAccessFile file;
    private final int sampleRate;
    private final int bytesPerSample;

    private WavFileWriter(File path, int sampleRate, int bytesPerSample) throws IOException {
        path.getAbsoluteFile().getParentFile().mkdirs();
        this.file = new RandomAccessFile(path, "rw");
        this.sampleRate = sampleRate;
        this.bytesPerSample = bytesPerSample;
        // Truncating drops any older content at the same path, so appends start right after the
        // header.
        file.setLength(0);
        writeHeader(0);
    }

    /**
     * A writer for the audio of the recorder, or null when the file cannot be opened.
     */
    public static WavFileWriter createWavFileWriter(File path, RecorderSource recorder) {
        try {
            return new WavFileWriter(path, recorder.getSampleRate().getValue(), recorder.getBytesPerSample());
        } catch (IOException e) {
            Logger.error("WavFileWriter", "cannot open " + path + ": " + e.getMessage());
            return null;
        }
    }

    public static WavFileWriter open(File path, int sampleRate, int bytesPerSample) throws IOException {
        return new WavFileWriter(path, sampleRate, bytesPerSample);
    }

    public synchronized void writeWavData(byte[] data, int size) {
        try {
            // Seeking to the end first means every write appends, wherever the file pointer was
            // left.
            file.seek(file.length());
            file.write(data, 0, size);
        } catch (IOException e) {
            Logger.error("WavFileWriter", "write failed: " + e.getMessage());
        }
    }

    public synchronized void closeWav() {
        try {
            // The data size is the file length minus the 44 header bytes. One second at 16 kHz
            // with 2 bytes per sample makes a 32044-byte file, giving 32000.
            writeHeader((int) file.length() - 44);
            file.close();
        } catch (IOException e) {
            Logger.error("WavFileWriter", "close failed: " + e.getMessage());
        }
    }

    private void writeHeader(int dataSize) throws IOException {
        file.seek(0);
        file.writeBytes("RIFF");
        // RandomAccessFile writes big-endian numbers while WAV fields are little-endian, hence
        // reverseBytes on every number. The RIFF size is 36 plus the data size: 32036 for the
        // second above.
        file.writeInt(Integer.reverseBytes(36 + dataSize));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM), then a channel count of 1.
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeInt(Integer.reverseBytes(sampleRate));
        // Byte rate, then block align and bits per sample: 16000 × 2 gives 32000, block align is
        // 2, and bits per sample is 16.
        file.writeInt(Integer.reverseBytes(sampleRate * bytesPerSample));
        file.writeShort(Short.reverseBytes((short) bytesPerSample));
        file.writeShort(Short.reverseBytes((short) (8 * bytesPerSample)));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes(dataSize));
    }
}
