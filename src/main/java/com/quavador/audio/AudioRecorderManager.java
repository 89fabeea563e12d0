/*
 * Opens one capture device when constructed, picked by AIConstant.RecoderType (a platform
 * AudioRecord, an SPI recorder or a CPLD recorder), and fans its audio out to registered
 * listeners. start registers a listener, starts the device with retries and submits a
 * ReadBufferTask that reads fixed-size chunks on a max-priority pool thread and passes each to
 * every listener. stop(null) clears the recording flag, then blocks on a semaphore until the
 * reader has exited before stopping the device, while stop with a listener only unsubscribes it.
 * lock serializes start and stop; the object monitor guards the listener list and is held during
 * the notify loops.
 */
package com.quavador.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.speech.SignalProcessingEngine;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AudioRecorderManager {
    private AISampleRate sampleRate;
    /**
     * Chunk length in milliseconds for each read; the constructor always overwrites this default
     * with its argument.
     */
    private int intervalMs = AIConstant.intervalTime;

    private ExecutorService executor;
    /**
     * At most one of these three fields is set by initRecorder: RecoderType 3, RecoderType 4, or
     * any other type. All three null means no device opened, which start checks before doing
     * anything else.
     */
    private volatile AudioRecord audioRecord;
    private volatile AudioRecord secondAudioRecord;
    private volatile BaseRecorder recorderDevice;

    /**
     * Static, so shared by every instance and by the static getters; channelCount starts at 8 and
     * initRecorder overwrites it with 6 or 4 for RecoderType 3 or 4.
     */
    private static int bytesPerSample = 2;
    private static int channelCount = 8;
    /**
     * Written under lock by start and stop; the reader task polls it between reads and leaves its
     * loop once it turns false.
     */
    private volatile Boolean recording = false;
    private volatile int recordedFrames = 0;

    /**
     * Starts with no permits: each ReadBufferTask releases one when it ends and stop(null) takes
     * one, so stop waits for the reader to finish before it stops the device.
     */
    private Semaphore stopLatch = new Semaphore(0);
    /**
     * Defaults to 0 until start first passes the device check; early exits from start return
     * whatever value it holds.
     */
    private long sessionId;

    /**
     * Serializes start and stop only; it is separate from the object monitor guarding listeners,
     * and the reader thread never takes it.
     */
    private Lock lock = new ReentrantLock();

    private ArrayList<AudioDataListener> listeners = new ArrayList<>();

    /**
     * Device opening, with its retries and sleeps, runs here; if it gives up, executor stays null
     * and later start calls report the no-device error.
     */
    public AudioRecorderManager(AISampleRate sampleRate, int intervalMs) {
        this.sampleRate = sampleRate;
        this.intervalMs = intervalMs;

        initRecorder();
    }

    public synchronized boolean isRecording() {
        return this.recording;
    }

    public synchronized boolean hasListener(AudioDataListener listener) {
        return listener != null && listeners.contains(listener);
    }

    private synchronized void addListener(AudioDataListener listener) {
        Logger.debug("AIAudioRecorder", "registerListener " + listener);
        if (listener != null && !listeners.contains(listener)) {
            Logger.debug("AIAudioRecorder", "add listener " + listener.toString());
            listeners.add(listener);
        }
    }

    private synchronized void removeListener(AudioDataListener listener) {
        if (listener != null && listeners.contains(listener)) {
            Logger.debug("AIAudioRecorder", "remove listener " + listener.toString());
            listeners.remove(listener);

        }
    }

    private synchronized void notifyError(AIError error) {
        for (AudioDataListener listener : listeners) {
            listener.onError(error);
        }
    }

    private synchronized void notifyStart(long sessionId) {
        for (AudioDataListener listener : listeners) {
            listener.onSessionStart(sessionId);
        }
    }

    /**
     * Runs on the reader thread with the single shared buffer, which the next read overwrites, so
     * a listener that keeps audio must copy the first length bytes before returning.
     */
    private synchronized void notifyData(byte[] data, int length) {
        for (AudioDataListener listener : listeners) {
            listener.onAudioData(data, length);
        }
    }

    private synchronized void clearListeners() {
        Logger.debug("AIAudioRecorder", "clearListener");
        listeners.clear();
    }

    /**
     * call when use Recorder.
     *
     * @param listener audio data listener
     * @return session id
     */
    public long start(AudioDataListener listener) {
        Logger.info("AIAudioRecorder", "start");
        lock.lock();
        try {
            // Registration comes before the running check, so a caller joining an active session
            // starts receiving chunks at once.
            addListener(listener);

            if (recording) {
                Logger.warn("AIAudioRecorder", "AudioRecorder has been started!");
                // Only the joining listener gets onSessionStart, with the existing id; listeners
                // already registered are not told again.
                if (listener != null) {
                    listener.onSessionStart(sessionId);
                }
                return sessionId;
            }

            if (recorderDevice == null && audioRecord == null && secondAudioRecord == null) {
                // No device could be opened when this manager was made: the listener hears it now.
                notifyError(new AIError(70901, "无法获取录音设备!"));
                // Returns the previous id, 0 if no session ever started, without generating a new
                // one.
                return sessionId;
            }
            // Set before startRecorder so that its notifyStart reports the new id to every
            // listener.
            sessionId = Util.generateRandom(10);
            // If startRecorder gives up, recording stays false and no reader task starts, so no
            // permit is left over for a later stop.
            recording = startRecorder();

            // One reader per successful start; a start during recording returns earlier, so only
            // one reader runs at a time.
            if (recording)
                executor.execute(new ReadBufferTask());
            return sessionId;
        } finally {
            lock.unlock();
        }
    }

    /**
     * call when don't use Recorder.
     *
     * @param listener listener to remove, or null to stop the recorder
     */
    public void stop(AudioDataListener listener) {
        Logger.info("AIAudioRecorder", "stop");
        lock.lock();
        try {
            // Nothing happens unless recording; in particular, a listener passed here while
            // stopped stays registered.
            if (recording) {
                if (listener != null) {
                    if (listeners.contains(listener)) {
                        // 停止特定的listener，并不停止recorder
                        removeListener(listener);
                    } else {
                        Logger.debug("AIAudioRecorder", "the listener has been unRegistered");
                    }
                } else {
                    // 停止录音
                    Logger.debug("AIAudioRecorder", "stop recorder");
                    // Clearing the flag first lets the reader loop exit after its current read;
                    // acquire then blocks, still holding lock, until the reader's finally releases
                    // the permit.
                    recording = false;
                    // 等待读取线程结束
                    try {
                        stopLatch.acquire();
                        Logger.info("SpeechEngine", "Semaphore acquire : " + "stop start.");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Logger.debug("AIAudioRecorder", "AudioRecord.stop() before");
                    // Same RecoderType test as in initRecorder, so the field that initRecorder
                    // filled is the one stopped.
                    if (AIConstant.RecoderType == 3) {
                        audioRecord.stop();
                    } else if (AIConstant.RecoderType == 4) {
                        secondAudioRecord.stop();
                    } else {
                        recorderDevice.stopRecording();
                    }

                    // Listeners are not cleared here, so the next start delivers chunks to them
                    // again.
                    Logger.debug("AIAudioRecorder", "AudioRecord.stop() end");
                }
            } else {
                Logger.warn("AIAudioRecorder", "AudioRecorder has been stopped!");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 如果需要重新开始录音，请重新创建AIAudioRecord
     */
    public void release() {
        Logger.info("AIAudioRecorder", "release");
        // Clearing listeners first means chunks the reader delivers while stop waits reach nobody.
        clearListeners();
        // Blocks until the reader exits if a session is running; otherwise it only logs.
        stop(null);
        // Releases and nulls only the device for the current RecoderType, after which a start on
        // this manager takes the no-device branch.
        if (AIConstant.RecoderType == 3) {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        } else if (AIConstant.RecoderType == 4) {
            if (secondAudioRecord != null) {
                secondAudioRecord.release();
                secondAudioRecord = null;
            }
        } else {
            if (recorderDevice != null) {
                recorderDevice.releaseRecorder();
                recorderDevice = null;
            }
        }
        Logger.debug("AIAudioRecorder", "Release AIAudioRecord, AudioRecord = null");
        // executor is null when initRecorder gave up, hence the check.
        if (executor != null)
            executor.shutdown();
    }

    /**
     * 初始化AudoRecord类
     */
    private void initRecorder() {
        // Up to five attempts, the first plus four retries 40 ms apart, about 160 ms of sleeping
        // before giving up.
        int retries = 0;

        int audioSourceType = AIConstant.audioSource;
        Logger.debug("AIAudioRecorder", "set audioSourceType: " + audioSourceType);
        while (true) {
            try {
                if (AIConstant.RecoderType == 3) {
                    // The platform recorder is opened at a fixed rate and buffer size rather than
                    // sampleRate; channelCount is then set, and the reader uses it for its chunk
                    // size.
                    audioRecord = new AudioRecord(audioSourceType,
                            48000,
                            AudioFormat.CHANNEL_IN_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            192000);
                    channelCount = 6;
                    //通道数为6
                    Logger.debug("AIAudioRecorder", "new Instance end, recorder = " + audioRecord);
                } else if (AIConstant.RecoderType == 4) {
                    secondAudioRecord = new AudioRecord(audioSourceType,
                            32000,
                            AudioFormat.CHANNEL_IN_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            192000);
                    channelCount = 4;
                    //通道数为4
                    Logger.debug("AIAudioRecorder", "new Instance end, recorder = " + secondAudioRecord);
                } else {
                    //new Instance
                    Logger.debug("AIAudioRecorder", "recorder.new()");
                    if (AIConstant.RecoderType == 1) {
                        // RecoderType 1 picks SPI and any type other than 1, 3 or 4 picks CPLD.
                        // Their constructors throw RuntimeException on failure, which the AIError
                        // catch below does not handle, so it propagates out of this constructor.
                        recorderDevice = new SpiAudioRecorder(sampleRate.getValue(), bytesPerSample);
                        Logger.debug("AIAudioRecorder", "use spi recorder");
                    } else {
                        recorderDevice = new CpldAudioRecorder(sampleRate.getValue(), bytesPerSample);
                        Logger.debug("AIAudioRecorder", "use cpld recorder");
                    }
                    Logger.debug("AIAudioRecorder", "recorder.new() end");
                    // A device not in STATE_INITIALIZED is dropped, which sends this attempt to
                    // the AIError branch and a retry.
                    recorderDevice = recorderDevice.getState() == AudioRecord.STATE_INITIALIZED ? recorderDevice : null;
                    Logger.debug("AIAudioRecorder", "new Instance end, recorder = " + recorderDevice); //判断播放器没有进行初始化
                }
                if (recorderDevice == null && audioRecord == null && secondAudioRecord == null) {
                    throw new AIError(70901, "无法获取录音设备!");
                } else {
                    Logger.debug("AIAudioRecorder", "recorder.new() retry count: " + retries);
                    break;
                }
            } catch (AIError e) {
                e.printStackTrace();
                if (retries < 4) {
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    retries++;
                } else {
                    // During construction the listener list is still empty, so this error reaches
                    // no listener; start reports the missing device later instead.
                    notifyError(e);
                    return;
                }
            }
        }

        // Created only after a device opened; each thread comes from PriorityThreadFactory.
        executor = Executors.newCachedThreadPool(new PriorityThreadFactory());
    }

    /**
     * 该方法主要启动录音
     * @return true 启动录音成功/false 启动录音失败
     */
    private boolean startRecorder() {
        // Same retry pattern as initRecorder, five attempts 40 ms apart. The state check after
        // each startRecording catches a device that did not enter RECORDSTATE_RECORDING, and
        // notifyStart fires only once it passes.
        int retries = 0;
        while (true) {
            try {
                //start
                Logger.debug("AIAudioRecorder", "recorder.startRecording()");


                if (AIConstant.RecoderType == 3) {
                    audioRecord.startRecording();
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        notifyStart(this.sessionId);
                        Logger.debug("AIAudioRecorder", "recorder.start() retry count: " + retries);
                    } else {
                        throw new AIError(70903, "录音失败!");
                    }
                } else if (AIConstant.RecoderType == 4) {
                    secondAudioRecord.startRecording();
                    if (secondAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        notifyStart(this.sessionId);
                        Logger.debug("AIAudioRecorder", "recorder.start() retry count: " + retries);
                    } else {
                        throw new AIError(70903, "录音失败!");
                    }
                } else {
                    // For SPI and CPLD devices this repeats native setup if a previous stop tore
                    // it down, and may throw RuntimeException, which leaves start uncaught, with
                    // lock released by its finally.
                    recorderDevice.startRecording();

                    if (recorderDevice.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        notifyStart(this.sessionId);
                        Logger.debug("AIAudioRecorder", "recorder.start() retry count: " + retries);
                    } else {
                        throw new AIError(70903, "录音失败!");
                    }
                }
                return true;
            } catch (AIError e) {
                e.printStackTrace();
                if (retries < 4) {
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    retries++;
                } else {
                    // Listeners, including the one start just added, receive the last AIError;
                    // start then leaves recording false.
                    notifyError(e);
                    return false;
                }
            }
        }
    }

    /**
     * Get sampleRate in QuavaDor Engine
     *
     * @return sampleRate
     */
    public AISampleRate getSampleRate() {
        return sampleRate;
    }

    /**
     * Static, so it reflects whichever instance last ran initRecorder with RecoderType 3 or 4.
     */
    public static int getChannelCount() {
        return channelCount;
    }

    public static int getBytesPerSample() {
        return bytesPerSample;
    }

    private class ReadBufferTask implements Runnable {

        private AudioRecorderManager manager = AudioRecorderManager.this;


        @Override
        public void run() {
            Logger.debug("AIAudioRecorder", "Read Buffer Task run...");

            int sampleRateInHz = manager.sampleRate.getValue();
            int readBufferSizeMs = manager.intervalMs;
            // Bytes per chunk = rate × channels × bytes per sample × ms / 1000, using the
            // configured sampleRate and the shared channelCount; e.g. 16000 × 8 × 2 × 100 / 1000 =
            // 25600. The product is formed in int before the division.
            int readBufferSize = sampleRateInHz * channelCount * bytesPerSample * readBufferSizeMs / 1000;

            Logger.debug("AIAudioRecorder", "[SampleRate = " + sampleRateInHz + ", ReadBufferSize = " + readBufferSize + "]");
            int useReadBufferSize = readBufferSize;
            Logger.debug("AIAudioRecorder", "useReadBufferSize : " + useReadBufferSize);
            // One buffer for the whole session; each read overwrites it.
            byte[] audioData = new byte[useReadBufferSize];
            long bgTime = 0L;

            Logger.debug("AIAudioRecorder", "MAX Record Size: 0");

            try {
                Logger.debug("AIAudioRecorder", "AIAudioRecord.read()...");
                // The flag is checked only between reads, so stop waits at least for the read in
                // progress to return.
                while (manager.recording) {
                    int readSize = 0;
                    if (AIConstant.RecoderType == 3) {
                        //读取音频数据
                        readSize = manager.audioRecord.read(audioData, 0, useReadBufferSize);
                    } else if (AIConstant.RecoderType == 4) {
                        //读取音频数据
                        readSize = manager.secondAudioRecord.read(audioData, 0, useReadBufferSize);
                    } else {
                        readSize = manager.recorderDevice.readData(audioData, useReadBufferSize);
                    }
                    // Zero or negative results, such as a recorder's error codes, are logged and
                    // the loop reads again at once.
                    if (readSize > 0) {
                        // 丢弃开头约128000个字节的音频
                        if (bgTime <= 128000L) {
                            bgTime += readSize;
                            continue;
                        }

                        manager.notifyData(audioData, readSize);
                    } else {
                        Logger.error("AIAudioRecorder", "recorder error read size : " + readSize);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after any exception as well, so a stop(null) waiting on the permit is
                // released.
                manager.releaseStopLatch("stop end.");
            }

            Logger.debug("AIAudioRecorder", "Read Buffer Task end...");
        }
    }

    /**
     * RecorderSource backed by the SignalProcessingEngine singleton rather than by a device opened
     * here; create returns null when that engine is not running.
     */
    public static final class SpeechRecorderSource implements RecorderSource {

        public static SpeechRecorderSource create() {
            if (SignalProcessingEngine.getInstance().isRunning()) {
                return new SpeechRecorderSource();
            }
            return null;
        }

        @Override
        public long start(AudioDataListener listener) {
            SignalProcessingEngine.getInstance().addListener(listener);
            // Always returns 0 as the session id.
            return 0;
        }

        @Override
        public void stop(AudioDataListener listener) {
            SignalProcessingEngine.getInstance().removeListener(listener);
        }

        @Override
        public void release() {
            // 录音由SignalProcessingEngine管理，此处无需释放
        }

        @Override
        public AISampleRate getSampleRate() {
            // Fixed format reported whatever the engine does: 16 kHz, 8 channels, 2 bytes per
            // sample.
            return AISampleRate.SAMPLE_RATE_16K;
        }

        @Override
        public int getChannelCount() {
            return 8;
        }

        @Override
        public int getBytesPerSample() {
            return 2;
        }

        @Override
        public boolean canRecord(AudioDataListener listener) {
            // True only when isRecording or isCustomFeed holds on the engine and the listener is
            // registered with it.
            return (SignalProcessingEngine.getInstance().isRecording()
                    || SignalProcessingEngine.getInstance().isCustomFeed())
                    && SignalProcessingEngine.getInstance().hasListener(listener);
        }
    }



    /**
     * Gives each pool thread MAX_PRIORITY; other settings, such as daemon status, are inherited
     * from the creating thread as java.lang.Thread does.
     */
    final class PriorityThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        }
    }


    /**
     * Called once from each ReadBufferTask's finally; the permit lets a pending stop(null)
     * continue.
     */
    private void releaseStopLatch(String msg) {
        stopLatch.release();
        Logger.info("SpeechEngine", "Semaphore release : " + msg);
    }

    /**
     * Applies only to the SPI or CPLD device: type 3 is skipped explicitly, and with type 4
     * recorderDevice is null, so nothing happens.
     */
    public void setChannelsGain(byte[] gains) {
        if( AIConstant.RecoderType != 3){
            if (recorderDevice != null) {
                recorderDevice.setChannelsGainData(gains);
            }
        }
    }

}
