/*
 * Captures microphone PCM on one long-lived thread shared by all users. getInstance hands out a
 * single static instance and counts references, and release drops the count, asking the thread to
 * exit when it reaches zero. The thread builds an AudioRecord, then waits; startRecording wakes
 * it, and it starts capture and passes each read buffer to the current RecordCallback until a stop
 * or the size limit, then waits again. A semaphore taken in startRecording and in stopRecording,
 * and freed by the capture thread once the device has stopped, keeps a new start from running
 * before the previous stop completes.
 */
package com.quavador.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Process;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.FileLogger;

import java.util.concurrent.Semaphore;

public class AudioRecorder extends Thread implements Recorder {

    private static final String TAG = AudioRecorder.class.getName();

    /** 是否已请求停止录音 */
    private boolean stopRequested = false;

    private boolean isRecording = false;
    /**
     * 引用计数归零时请求录音线程退出的标志
     */
    private boolean exitRequested = false;

    /** buffer返回的间隔ms */
    private static int readBufferMs = 100;

    /** buffer的大小 */
    private int bufferSize = 0;

    /**
     * Seconds: the thread turns it into a byte limit, and zero or less means no limit.
     */
    private int maxDuration;

    /**
     * ENCODING_PCM_16BIT is 2, and the size formulas here use it as bytes per sample.
     */
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private static int channelConfig = 1;

    private AISampleRate sampleRate;

    /**
     * Counts getInstance calls not yet matched by release; changed only under the class lock.
     */
    private static int refCount = 0;

    /**
     * Static; stopRecording acts only for the rid given to the latest accepted start.
     */
    private static int recordId = 0;

    private AudioRecord audioRecord;
    private static AudioRecorder instance = null;
    private RecordCallback listener;
    /**
     * Set on each startRecording call and handed to the callbacks as their session value.
     */
    private long startTime;
    /**
     * 用于控制每次只有一条命令在执行startRecorder()方法
     */
    private static Semaphore recordSemaphore = new Semaphore(1);

    /**
     * A new instance is made only when the count is zero, so callers share one recorder whose rate
     * and maxDuration come from the call that made it; later calls only change the static
     * readBufferMs. A null rate means 16 kHz.
     */
    public static synchronized AudioRecorder getInstance(AISampleRate sampleRate,
            int readBufferTimeMs, int maxDuration) {
        AudioRecorder.readBufferMs = readBufferTimeMs;
        if (sampleRate == null) {
            sampleRate = AISampleRate.SAMPLE_RATE_16K;
        }
        if (isRefCountZero()) {
            instance = new AudioRecorder(sampleRate, maxDuration);
        }
        refCount++;
        FileLogger.debug(TAG,
                "AIAudioRecord created, current RefCount=" + refCount);
        return instance;
    }

    private AudioRecorder(AISampleRate sampleRate, int maxDuration) {
        super("AIAudioRecord Thread");
        this.sampleRate = sampleRate;
        this.maxDuration = maxDuration;
        // Computed before start(), using the readBufferMs that getInstance has just stored.
        bufferSize = BufferSizer.calculateBufferSize(sampleRate);
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        // The thread builds the AudioRecord at once and then waits for startRecording.
        start();
    }

    @Override
    public final void setListener(RecordCallback listener) {
        this.listener = listener;
    }

    @Override
    public final AISampleRate getSampleRate() {
        return sampleRate;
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
    public final long startRecording(int rid, RecordCallback listener) {
        FileLogger.info(TAG, "start AIAudioRecord");

        try {
            // Serialises starts with each other and with a pending stop, which keeps its permit
            // until the capture thread has stopped the device.
            recordSemaphore.acquire();
            FileLogger.info(TAG, "semaphore.acquire in startRecorder()");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The busy error goes to the new caller's callback; the capture that runs keeps its
        // own listener.
        startTime = System.currentTimeMillis();

        if (!isAlive()) {
            // The device could not be made, so this recorder's thread has ended.
            if (listener != null) {
                listener.onError(new AIError(70901, "无法获取录音设备!"));
            }
        } else if (isRecording) {
            if (listener != null) {
                listener
                        .onError(new AIError(70914, "录音机正被其他引擎占用中"));
            }
        } else {
            // Accepted: publish the session, then wake the thread waiting in the record loop.
            this.listener = listener;
            recordId = rid;
            isRecording = true;
            stopRequested = false;
            synchronized (this) {
                this.notifyAll();
                FileLogger.debug(TAG, "notify() because startRecorder called");
            }
        }
        FileLogger.info(TAG, "semaphore.release in startRecorder()");
        recordSemaphore.release();

        return startTime;
    }

    @Override
    public final void stopRecording(int rid) {
        // Only the first stop of the running session counts; the permit taken here is returned by
        // the capture thread after audioRecord.stop(), not in this method.
        if (!stopRequested && recordId == rid && isRecording) {
            try {
                recordSemaphore.acquire();
                FileLogger.info(TAG, "semaphore.acquire in stopRecorder()");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            FileLogger.info(TAG, "stop AIAudioRecord");
            stopRequested = true;
        }
    }

    @Override
    public final void release() {
        // Drops this caller's reference; the last one makes the thread exit and free the device.
        releaseRef();
    }

    @Override
    public void run() {
        FileLogger.debug(TAG, "AIAudioRecord Thread run...");

        AIError error = null;
        int retryCount = 0;
        // Loops only to retry creating the device; every other path returns.
        while (true) {

            try {
                int sampleRateValue = sampleRate.getValue();
                // Starts at one second of audio: rate * 1 * 2 bytes, 32000 for a rate of 16000.
                Integer minBufferSize = sampleRateValue
                        * AudioRecorder.channelConfig * AudioRecorder.audioFormat;
                Integer recordBufferSize = AudioRecord
                        .getMinBufferSize(sampleRateValue, channelConfig,
                                audioFormat);

                // Raised only when the platform minimum exceeds one second: to four seconds, then
                // to twice the minimum if still below it, else to eight seconds if four are below
                // twice the minimum. A minimum of 40000 at 16000 gives 128000; a negative result
                // keeps one second.
                if (recordBufferSize > minBufferSize) {
                    minBufferSize = minBufferSize << 2;
                    if (minBufferSize < recordBufferSize) {
                        minBufferSize = recordBufferSize << 1;
                    } else if (minBufferSize < (recordBufferSize << 1)) {
                        minBufferSize = minBufferSize << 1;
                    }
                }

                FileLogger.debug(TAG, "[MinBufferSize = " + recordBufferSize
                        + ", BufferSize = " + minBufferSize + "]");

                FileLogger.debug(TAG, "recorder.new()");
                AudioRecord recorder = new AudioRecord(
                        AudioSource.DEFAULT, sampleRate.getValue(),
						channelConfig, audioFormat, minBufferSize);
                FileLogger.debug(TAG, "recorder.new() end");
                // An AudioRecord that failed to initialise counts as absent, which leads to the
                // retry below.
                this.audioRecord = recorder.getState() == AudioRecord.STATE_INITIALIZED ? recorder : null;
                FileLogger.debug(TAG, "new Instance end, recorder = "
                        + this.audioRecord);

                if (audioRecord == null) {
                    throw new AIError(70901, "无法获取录音设备!");
                }

            } catch (AIError e1) {
                error = e1;
                error.printStackTrace();
                // Up to four retries 40 ms apart, five attempts in all, freeing the failed object
                // each time; after that the thread reports the error and ends, and later starts
                // get 70901 because it is no longer alive.
                if (retryCount < 4) {
                    try {
                        sleep(40);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }

                    retryCount++;
                    releaseAudioRecord();
                    continue;
                } else {
                    if (listener != null) {
                        listener.onError(e1);
                    }
                    isRecording = false;
                    return;
                }
            }

            // bufferSize holds one read's worth, 3200 bytes for 16000 and 100 ms; it is recomputed
            // only if it came out zero or less.
            byte buffer[] = new byte[bufferSize > 0 ? bufferSize : BufferSizer
                    .calculateBufferSize(sampleRate)];
            long bytesReceived = 0;
            // Byte limit for maxDuration seconds, e.g. 16000 * 2 * 60 = 1920000 for a minute.
            long maxAudioSize = channelConfig * sampleRate.getValue()
                    * audioFormat * maxDuration;
            FileLogger.debug(TAG, "MAX Record Size: " + maxAudioSize);

            recordLoop:
            while (true) {

                if (!isRecording) {
                    synchronized (this) {
                        try {
                            FileLogger.debug(TAG,
                                    "wait() for waiting recorder restart.");
                            // Checked under the lock that start and release notify on, so no
                            // notification is lost.
                            if (!isRecording && !exitRequested)
                                wait();
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                // Set by releaseRef when the last reference goes; leads to the cleanup that frees
                // the device.
                if (exitRequested) {
                    break;
                }

                int retryTime = 0;
                while (true) {

                    try {

                        FileLogger.debug(TAG, "recorder.startRecording()");
                        audioRecord.startRecording();
                        // Starting is retried four times, 40 ms apart.
                        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            throw new AIError(70903, "录音失败!");
                        }
                        // onRecordStart fires only once the device reports it is recording.
                        if (listener != null) {
                            listener.onRecordStart(startTime);
                        }
                    } catch (AIError e) {
                        error = e;
                        error.printStackTrace();
                        if (retryTime < 4) {
                            try {
                                sleep(40);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }

                            retryTime++;
                            continue;
                        } else {
                            if (listener != null) {
                                listener.onError(error);
                            }
                            isRecording = false;
                            return;
                        }
                    }

                    // Each session counts its own bytes toward the limit.
                    bytesReceived = 0;
                    try {
                        int readSize;
                        FileLogger.debug(TAG, "AIAudioRecord.read()...");
                        do {
                            if (!isRecording) {
                                break;
                            }

                            readSize = audioRecord.read(buffer, 0,
                                    buffer.length);
                            // Bytes are counted only while a listener is set, so with none the
                            // limit never triggers.
                            if (readSize > 0 && listener != null) {
                                FileLogger
                                        .debug(TAG,
                                                "byte received && onBufferReceived callback in AIAudioRecord. [readSize= "
                                                        + readSize
                                                        + " readbuffer lenght= "
                                                        + buffer.length + "]");
                                bytesReceived += readSize;

                                if (maxAudioSize > 0
                                        && bytesReceived >= maxAudioSize) {
                                    // Caught below: the device stops, the listener gets the error,
                                    // and the thread waits for a new start.
                                    throw new AIError(70905, "音频时长超出阈值");
                                }

                                FileLogger.debug(TAG, "on buffer " + stopRequested);
                                // After a stop request the last read is discarded rather than
                                // delivered.
                                if (!stopRequested) {
                                    FileLogger.debug(TAG, "onBufferReceived");
									listener.onBufferReceived(startTime, buffer,
											readSize);
                                }
                            }

                            // Completes the stop: device stopped, onRecordStop sent, and the
                            // permit taken in stopRecording returned so a waiting start may
                            // proceed.
                            if (stopRequested && isRecording) {
                                FileLogger.debug(TAG, "AudioRecord.stop() before");
                                audioRecord.stop();
                                FileLogger.debug(TAG, "AudioRecord.stop() end");
                                if (listener != null) {
                                    listener.onRecordStop(startTime);
                                }
                                isRecording = false;
                                FileLogger
                                        .info(TAG,
                                                "semaphore.release in stopRecorder()");
                                recordSemaphore.release();
                                break;
                            }

                        } while (true);

                        // This break leaves the start loop, and the break after it leaves
                        // recordLoop for cleanup.
                        if (exitRequested) {
                            break;
                        }
                        continue recordLoop;
                    } catch (AIError e) {
                        // The capture ends here, as a stop would end it.
                        audioRecord.stop();
                        isRecording = false;
                        if (listener != null) {
                            listener.onError(e);
                        }
                        error = e;
                        error.printStackTrace();
                        continue recordLoop;
                    }
                }

                break;
            }
            // Cleanup on exit: free the device, clear the count only if this is still the current
            // instance, then send onFinished.
            isRecording = false;
            exitRequested = false;
            releaseAudioRecord();
            resetRefCount(this);

            if (listener != null) {
                listener.onFinished();
            }
            FileLogger.debug(TAG, "AIAudioRecord Thread terminated.");
            return;
        }
    }

    private void releaseAudioRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        FileLogger.debug(TAG, "Release AIAudioRecord, AudioRecord = null");
    }

    private static synchronized void releaseRef() {
        // At zero the thread is told to exit and woken; a later getInstance then builds a fresh
        // instance and thread.
        refCount--;

        FileLogger.debug(TAG, "Refcount -- ,after that current RefCount ="
                + refCount);
        if (isRefCountZero()) {
            instance.exitRequested = true;
            synchronized (instance) {
                instance.notifyAll();
                FileLogger.debug(TAG, "notify() because RefCount == 0");
            }
        }
    }

    private static boolean isRefCountZero() {
        return refCount == 0;
    }

    private static synchronized void resetRefCount(AudioRecorder owner) {
        // A newer instance made meanwhile keeps its count.
        if (refCount > 0 && instance == owner) {
            refCount = 0;
        }
    }

    /**
     * 
     * 计算返回buffer的大小
     * 
     * 
     */
    static final class BufferSizer {

        /**
         * Bytes per read: rate * 1 * 2 * readBufferMs / 1000, e.g. 16000 * 2 * 100 / 1000 = 3200,
         * using the static readBufferMs at call time.
         */
        public static int calculateBufferSize(AISampleRate sampleRate) {

            int sampleRateValue = sampleRate.getValue();

            Integer bufferSize = sampleRateValue
                    * AudioRecorder.channelConfig
					* AudioRecorder.audioFormat * readBufferMs / 1000;

            FileLogger.debug(TAG, "[SampleRate = " + sampleRateValue
                    + ", ReadBufferSize = " + bufferSize + "]");
            return bufferSize;
        }
    }
    
}
