/*
 * Stands in for a microphone by feeding a byte payload from a SpeechRequest to a FeedListener on a
 * background thread. After onStart, the thread skips a 44-byte WAV header when the payload begins
 * with "RIFF". It then sends the rest in one call or, when VAD is enabled, in fixed-size chunks
 * paced to real time. A run ends with onStop then onComplete, whether the data ran out or stop()
 * cleared running; an exception ends it with onError instead.
 */
package com.quavador.playback;

import android.os.Process;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.FileLogger;
import com.quavador.speech.SpeechRequest;

/**
 * {@link AudioSource}的简单实现，内存输入。
 */
public class SimulatedRecorder implements AudioSource {

    private static String tag = SimulatedRecorder.class.getCanonicalName();

    private static int sampleSize = 2; // 16bits

    private static int channelCount = 1; //mono 单声道

    /**
     * volatile because stop() writes it from the caller's thread while the feeding thread reads
     * it.
     */
    private volatile boolean running = false;

    private FeedListener callback;

    /**
     * true selects chunked, paced feeding; false sends the whole payload in one call.
     */
    private boolean loop = true;

    private AISampleRate sampleRate;

    /**
     * Multiplies bytes per millisecond into chunk bytes, so it acts as chunk length in
     * milliseconds.
     */
    private int chunkRatio = 100;

    private byte data[];

    @Override
    public void setListener(FeedListener callback) {
        this.callback = callback;
    }

    public static AudioSource create(SpeechRequest request) {
        return new SimulatedRecorder(request);
    }

    private SimulatedRecorder(SpeechRequest request) {
        this.loop = request.isVadEnabled();
        this.data = request.getPayload();
        this.sampleRate = request.getSampleRate();
        this.chunkRatio = request.getSampleBits();
    }

    @Override
    public synchronized void start() {
        try {
            if (callback != null) {
                callback.onStart();
            }
            // Set before the feeding thread starts, which stops as soon as it sees it false.
            running = true;

            new Thread() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    assert data != null : "data is null";

                    // Despite the name, this is bytes per millisecond. With getValue() of 16000,
                    // 16000 * 1 * 2 / 1000 = 32, and a chunkRatio of 100 gives 3200-byte, 100 ms
                    // chunks.
                    int oneSecond = sampleRate.getValue() * channelCount * sampleSize / 1000;
                    int oneChunk = oneSecond * chunkRatio; // 数据比例

                    byte[] buffer = new byte[loop ? oneChunk : data.length];

                    int totalFeedSize = 0;
                    int pos = 0;
                    int end = 0;
                    int feedSize = 0;
                    if (data != null && data.length >= 4 && data[0] == 'R'
                            && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
                        end = 44; // WAV文件，跳过44字节的文件头
                        pos = 44;
                    }
                    long lastTime = 0;
                    long start = System.currentTimeMillis();
                    long cost = 0;
                    try {
                        while (true) {
                            // The last chunk takes whatever remains. A payload that divides evenly
                            // into chunks ends with a zero-length onAudioData call, because the
                            // next pass finds pos already at data.length.
                            if ((end + oneChunk) < data.length && loop) {
                                end += oneChunk;
                            } else {
                                end = data.length;
                            }

                            feedSize = end - pos;
                            System.arraycopy(data, pos, buffer, 0, feedSize);
                            pos = end;
                            totalFeedSize += feedSize;

                            // Checked after the copy but before delivery, so after stop() the
                            // copied chunk is dropped and the loop ends.
                            if (!running) {
                                break;
                            }
                            if (callback != null) {
                                callback.onAudioData(buffer, feedSize);
                            }
                            long current = System.currentTimeMillis();
                            // A short chunk marks the end of the payload.
                            if (feedSize != oneChunk || !loop) {
                                lastTime = System.currentTimeMillis();
                                break;
                            }

                            // 按已发送数据对应的时长控制发送速度
                            long time = totalFeedSize / oneSecond - (current - start);
                            if (time > 0) {
                                Thread.sleep(time);
                            }
                        }

                        cost = lastTime - start;

                        FileLogger.info(tag, "tital cost time:" + cost + ", totalFeedSize = " + totalFeedSize + " , dataSize = "
                                + data.length);

                        // Reached both when the data runs out and after stop().
                        if (callback != null) {
                            callback.onStop();
                        }

                        if (callback != null) {
                            callback.onComplete();
                        }

                    } catch (Exception e) {
                        // Any exception, including an interrupted sleep, reports error 70903 and
                        // skips onStop and onComplete.
                        if (callback != null)
                            callback.onError(new AIError(70903, "\u6a21\u62df\u5f55\u97f3\u5f02\u5e38\u505c\u6b62"));
                        e.printStackTrace();
                        return;
                    }
                }
            }.start();

        } catch (Exception e) {
        }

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
        return sampleSize;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

}
