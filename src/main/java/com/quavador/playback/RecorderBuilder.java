/*
 * Records 16-bit PCM from the microphone on a background thread and hands it to a listener in
 * fixed-size chunks. Both factory methods build the same MicRecorder, which serves as either of
 * two AudioSource types. The PlayerListener form wraps the caller's listener into a FeedListener.
 * start() sets the shared running flag and spawns the reading thread; stop() only clears the flag,
 * and the thread ends the session itself. A listener must be set before start(), because the
 * recording thread calls it without a null check.
 */
package com.quavador.playback;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.AIConstant;
import com.quavador.audio.PlayerListener;
import com.quavador.common.FileLogger;

/**
 * Builds the microphone {@link AudioSource}: 16-bit PCM from {@link AudioRecord}, read on its own
 * thread in chunks of a given number of milliseconds.
 */
public final class RecorderBuilder {

    private RecorderBuilder() {
    }

    public static AudioSource create(AISampleRate sampleRate, int channelCount, int intervalMs) {
        return new MicRecorder(sampleRate, channelCount, intervalMs);
    }

    public static com.quavador.audio.AudioSource createSource(AISampleRate sampleRate, int channelCount, int intervalMs) {
        return new MicRecorder(sampleRate, channelCount, intervalMs);
    }

    private static final class MicRecorder implements AudioSource, com.quavador.audio.AudioSource {
        private static final String TAG = MicRecorder.class.getSimpleName();
        private final AISampleRate sampleRate;
        private final int channelCount;
        private final int intervalMs;
        private FeedListener listener;
        /**
         * Written by start(), stop() and the recording thread on error, and read by the recording
         * loop. Volatile so that the loop sees stop() without locking.
         */
        private volatile boolean running;

        MicRecorder(AISampleRate sampleRate, int channelCount, int intervalMs) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.intervalMs = intervalMs;
        }

        @Override
        public void setListener(FeedListener listener) {
            this.listener = listener;
        }

        /**
         * The listener hears onStart, then onAudioData for every chunk until stop(), then onStop
         * and, once the device is released, onComplete; or onError when the device fails.
         */
        @Override
        public synchronized void start() {
            // Set before the thread starts, so isRunning() is true from here, even before the
            // device opens. Each call starts its own thread and AudioRecord, and all of them share
            // this flag, so one stop() ends every one.
            running = true;
            new Thread(this::record, TAG).start();
        }

        private void record() {
            int channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            // Bytes per read, for example 16000 × 1 channel × 2 bytes × 100 ms / 1000 = 3200.
            int chunk = sampleRate.getValue() * channelCount * getSampleSize() * intervalMs / 1000;
            int minBuffer = AudioRecord.getMinBufferSize(sampleRate.getValue(), channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // The device buffer holds at least two chunks, or the platform minimum if that is
            // larger; for the 3200-byte chunk that is max(6400, minBuffer).
            AudioRecord audioRecord = new AudioRecord(AIConstant.audioSource, sampleRate.getValue(), channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(chunk * 2, minBuffer));
            try {
                // A device that did not initialise is reported as 70901 through the catch, and
                // finally still releases it.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new AIError(70901, "\u65e0\u6cd5\u83b7\u53d6\u5f55\u97f3\u8bbe\u5907!");
                }
                audioRecord.startRecording();
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new AIError(70903, "\u5f55\u97f3\u5931\u8d25!");
                }
                // Reached only once the device is recording, so a failed open gives onError and
                // onComplete without onStart.
                listener.onStart();
                // One buffer is reused for every read. A listener that keeps the array past
                // onAudioData sees it overwritten by the next chunk, so it must copy what it
                // keeps.
                byte[] buffer = new byte[chunk];
                while (running) {
                    int read = audioRecord.read(buffer, 0, chunk);
                    // A negative count is an AudioRecord error code; the loop ends through the
                    // catch as error 70903.
                    if (read < 0) {
                        throw new AIError(70903, "\u5f55\u97f3\u5931\u8d25!");
                    }
                    // Rechecking running drops a chunk whose read finished after stop(), so no
                    // data follows the cleared flag apart from a call already under way.
                    if (read > 0 && running) {
                        listener.onAudioData(buffer, read);
                    }
                }
                // Reached only after stop() cleared the flag, which can be up to one read after
                // the stop() call.
                audioRecord.stop();
                listener.onStop();
            } catch (AIError e) {
                FileLogger.error(TAG, e.toString());
                running = false;
                listener.onError(e);
            } finally {
                // Released on both paths before onComplete, so the device is free when onComplete
                // runs.
                audioRecord.release();
            }
            // Runs after success and after onError alike, as the last call of every session.
            listener.onComplete();
        }

        @Override
        public void stop() {
            running = false;
        }

        @Override
        public AISampleRate getSampleRate() {
            return sampleRate;
        }

        @Override
        public int getChannelCount() {
            return channelCount;
        }

        @Override
        public int getSampleSize() {
            // Two bytes because the device is always opened with ENCODING_PCM_16BIT.
            return 2;
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        /**
         * The recognizer's form of the same recorder: its listener hears the chunks as onData.
         */
        @Override
        public void setListener(final PlayerListener listener) {
            // onComplete has no PlayerListener counterpart and is dropped; the other calls pass
            // through on the recording thread.
            setListener(new FeedListener() {
                public void onStart() {
                    listener.onStart();
                }

                public void onAudioData(byte[] data, int len) {
                    listener.onData(data, len);
                }

                public void onStop() {
                    listener.onStop();
                }

                public void onComplete() {
                }

                public void onError(AIError error) {
                    listener.onError(error);
                }
            });
        }

        @Override
        public boolean isRecording() {
            return running;
        }

        /**
         * The bytes that the given number of seconds of audio take.
         */
        @Override
        public int getFrameLength(int seconds) {
            // For example, 16000 × 1 × 2 × 1 = 32000 bytes for one second of 16 kHz mono.
            return sampleRate.getValue() * channelCount * getSampleSize() * seconds;
        }

        @Override
        public int getChannels() {
            return channelCount;
        }

        @Override
        public int getBitDepth() {
            return 8 * getSampleSize();
        }
    }
}
