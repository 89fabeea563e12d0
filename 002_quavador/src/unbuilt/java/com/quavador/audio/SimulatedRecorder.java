/*
 * Plays a byte array to a RecordCallback as though it came from a microphone. startRecording bumps
 * a static session counter shared by all instances, stores the callback and starts a feeding
 * thread. That thread skips a 44-byte header on RIFF data, then hands out fixed-size chunks and
 * sleeps so delivery keeps pace with real time; when loop is false the whole array goes out in one
 * call. stopRecording only clears isRecording, which the thread checks before each delivery, and a
 * thread that is no longer the current feeder also stops there.
 */
package com.quavador.audio;

import android.media.AudioFormat;
import android.os.Process;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.FileLogger;
import com.quavador.speech.EngineParams;

public class SimulatedRecorder implements Recorder {

    private static String TAG = SimulatedRecorder.class.getCanonicalName();

    /**
     * When true, the data goes out in bufferMs-sized chunks at real-time pace; the constructor
     * sets it from isUseCloud.
     */
    private boolean loop = true;
    private int bufferMs = 100; //每次送音频的间隔(毫秒)
    private byte[] audioData;
    private AISampleRate sampleRate;
    /**
     * ENCODING_PCM_16BIT equals 2 on Android, so the byte-rate formula in the feeding thread uses
     * it as bytes per sample, with channelConfig 1 as one channel.
     */
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static int channelConfig = 1;
    private volatile boolean isRecording = false;
    private RecordCallback listener;
    /** The thread feeding the current session; one left from an earlier session stops. */
    private volatile Thread feeder;

    /**
     * Static, so ids keep rising across every instance; startRecording increments it before
     * startFeeding captures it for the thread's callbacks.
     */
    private static long sessionId;

    public static Recorder create(EngineParams engineParams) {
        return new SimulatedRecorder(engineParams);
    }

   @Override
    public final void setListener(RecordCallback listener) {
        this.listener = listener;
    }

    private SimulatedRecorder(EngineParams engineParams) {
        this.loop = engineParams.isUseCloud();
        this.audioData = engineParams.getAudioData();
        this.sampleRate = engineParams.getSampleRate();
        // getAudioBufferSize is used as milliseconds per chunk, since the thread multiplies it by
        // bytes per millisecond.
        this.bufferMs = engineParams.getAudioBufferSize();
    }

    /**
     * Reports onRecordStart on the caller's thread, then starts the feeder; isRecording and feeder
     * are set before start() so the new thread's first check passes.
     */
    private synchronized void startFeeding() {
        // This session's id, kept by its thread when a later start moves the counter on.
        final long sessionId = SimulatedRecorder.sessionId;

        try {
            if (listener != null) {
                listener.onRecordStart(sessionId);
            }

            Thread runnable = new Thread() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    assert audioData != null : "data is null";
                    if (audioData == null) {
                        isRecording = false;
                        if (listener != null) {
                            listener.onError(new AIError(70903, "模拟录音异常停止"));
                        }
                        return;
                    }

                    // Bytes per millisecond: for a rate value of 16000, 16000 * 1 * 2 / 1000 = 32,
                    // so a bufferMs of 100 gives 3200-byte chunks.
                    int bytesPerMs = sampleRate.getValue() * channelConfig
                            * audioFormat / 1000;
                    int bufferSize = bytesPerMs * bufferMs;
                    // Without loop, one buffer the size of the whole array holds the single
                    // delivery.
                    byte[] buffer = new byte[loop ? bufferSize : audioData.length];

                    int endPos = 0;
                    int start = 0;
                    int total = 0;
                    int len = 0;

                    long start2 = 0;
                    long end = 0;

                    //wav 文件，pcm文件
                    if (audioData != null && audioData.length >= 4 &&
                            audioData[0] == 'R' && audioData[1] == 'I' && audioData[2] == 'F'
                            && audioData[3] == 'F') {
                        // RIFF data is read from offset 44, so both the copy start and the end
                        // position skip the header.
                        start = 44;
                        endPos = 44;
                    }
                    start2 = System.currentTimeMillis();
                    try {
                        while (true) {
                            // A full chunk is taken only while another fits strictly before the
                            // end; otherwise the rest is taken. A rest of exactly bufferSize still
                            // counts as full, so one more pass with len 0 follows and ends the
                            // loop without a delivery.
                            if (endPos + bufferSize < audioData.length && loop) {
                                endPos += bufferSize;

                            } else {
                                endPos = audioData.length;

                            }
                            len = endPos - start;
                            System.arraycopy(audioData, start, buffer, 0, len);
                            start = endPos;

                            // total includes the chunk copied before the stop check, so a stopped
                            // run logs one chunk more than was delivered.
                            total = total + len;
                            // Stops when stopRecording cleared the flag or a later session
                            // replaced feeder; onRecordStop and onFinished below still run.
                            if (!isRecording || feeder != this) {
                                FileLogger.warn(TAG,
                                        isRecording + " break in recording:" + Thread.currentThread());
                                break;
                            }
                            if (listener != null) {

                                if (len > 0) {
                                    listener.onBufferReceived(sessionId, buffer, len);
                                }
                            }

                            long cost = System.currentTimeMillis() - start2;
                            long ms = 0;
                            // A chunk shorter than bufferSize, or the whole-array delivery, is the
                            // last one.
                            if (len != bufferSize || (!loop)) {
                                end = System.currentTimeMillis();
                                break;
                            }
                            // Sleeps until wall time catches up with audio sent: after three
                            // 3200-byte chunks at 32 bytes/ms, totalMs is 300, and 210 ms elapsed
                            // gives a 90 ms sleep.
                            int totalMs = total / bytesPerMs;
                            ms = totalMs - cost;
                            if (ms > 0) {
                                Thread.sleep(ms);
                            }
                        }
                        FileLogger.info(TAG, "total cost time:" + (end - start2) + ", " +
                                "totalFeedSize = " + total + " , dataSize = " + audioData.length);
                        if (listener != null) {
                            listener.onRecordStop(sessionId);
                        }
                        isRecording = false;

                        if (listener != null) {
                            listener.onFinished();
                        }
                    } catch (Exception e) {
                        // Only the current feeder clears the flag, so a failing earlier thread
                        // does not mark a newer session stopped.
                        if (feeder == this) {
                            isRecording = false;
                        }
                        if (listener != null)
                            listener.onError(new AIError(70903, "模拟录音异常停止"));
                        e.printStackTrace();
                    }
                }
            };

            isRecording = true;
            feeder = runnable;
            runnable.start();
        } catch (Exception e) {
        }
    }

    @Override
    public final AISampleRate getSampleRate() {
        return this.sampleRate;
    }

    @Override
    public final int getChannelConfig() {
        return channelConfig;
    }

    @Override
    public final int getAudioFormat() {
        return audioFormat;
    }

    @Override
    public final boolean isRecording() {
        return isRecording;
    }

    @Override
    public final long startRecording(int name, RecordCallback listener) {
        sessionId++;
        this.listener = listener;
        startFeeding();
        return sessionId;
    }

    @Override
    public final void stopRecording(final int name) {
        // Takes effect at the feeding thread's next check, after its current sleep; the name
        // argument is not used.
        this.isRecording = false;
    }

    @Override
    public final void release() {
    }
}
