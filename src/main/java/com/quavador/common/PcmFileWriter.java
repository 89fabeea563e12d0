/*
 * Dumps raw PCM to a file, logging each failure instead of throwing it.
 */
package com.quavador.common;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes raw PCM to a file: the audio dumps of the mic-array engine.
 */
public final class PcmFileWriter {
    private FileOutputStream out;

    public void open(String path) {
        try {
            // On failure, out is left unchanged; for a fresh writer it stays null, and later
            // writes do nothing.
            out = new FileOutputStream(path);
        } catch (IOException e) {
            Logger.error("PcmFileWriter", "cannot open " + path + ": " + e.getMessage());
        }
    }

    public void write(byte[] data, int length) {
        try {
            if (out != null) {
                // Only the first length bytes are written, so a reused buffer that is only partly
                // filled can be passed.
                out.write(data, 0, length);
            }
        } catch (IOException e) {
            Logger.error("PcmFileWriter", "write failed: " + e.getMessage());
        }
    }

    public void close() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            Logger.error("PcmFileWriter", "close failed: " + e.getMessage());
        }
        // Cleared even when close fails, so a second close does nothing.
        out = null;
    }
}
