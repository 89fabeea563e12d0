/*
 * Wraps the spiaudiojni native capture library with the same state handling as the CPLD recorder.
 * Native setup runs in the constructor and is torn down by stopRecording or releaseRecorder; the
 * next startRecording sets it up again, and channel gains are pushed after each successful setup.
 * It has no audio-save switch, and readData checks the requested size against the buffer before
 * reading.
 */
package com.quavador.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.quavador.common.Logger;
import com.quavador.export.engines.AILocalSignalAndWakeupEngine;

import java.util.Arrays;

/**
 * @hide
 * */
public class SpiAudioRecorder extends BaseRecorder {
    /**
     * Holds AudioRecord.STATE_* values; STATE_INITIALIZED only while native setup is in effect.
     */
    private int prepared;
    /**
     * Holds AudioRecord.RECORDSTATE_* values, read by the manager's check after startRecording.
     */
    private int recordingState;
    /**
     * Saved so a restart after stop repeats native_setup with the same rate and mask.
     */
    private int sampleRate;
    private int channelMask;

    static {
        System.loadLibrary("spiaudiojni");
    }

    /**
     * @param sampleRateInHz  采样率
     * @param audioFormat    位深
     * */
    public SpiAudioRecorder(int sampleRateInHz, int audioFormat) {
        this.prepared = AudioRecord.STATE_UNINITIALIZED;
        this.recordingState = AudioRecord.RECORDSTATE_STOPPED;
        
        // bytesPerSample 2 from the manager equals AudioFormat.ENCODING_PCM_16BIT, so that call
        // passes.
        if(audioFormat != AudioFormat.ENCODING_PCM_16BIT){
            throw new  RuntimeException("Invalid audio format " + audioFormat);
        }
        int tmp_channel_mask = 1020;
        // 1020 is binary 1111111100: bitCount counts eight set bits, giving 8 channels.
        int channelCount = bitCount(tmp_channel_mask); //初始化声道数
        Logger.debug("SpiAudioRecorder","native_setup--> sampleRateInHz : " + sampleRateInHz
                + " channels : " + channelCount);
        int initResult = native_setup(sampleRateInHz, channelCount,
                0, 320, 8);
        // A negative setup result throws before prepared changes, so no recorder object is
        // returned.
        if (initResult < 0) {
            throw new RuntimeException("Initializing SPI Audio meets error " + initResult);
        } else {
            Logger.debug("SpiAudioRecorder","native_set_channels_gain : " + Arrays.toString(AILocalSignalAndWakeupEngine.channelsGainData)
                        + " channel num : " + AILocalSignalAndWakeupEngine.channelsGainData.length
                );
            // Gain data is sent only after setup succeeded, using the engine's static array and
            // its length.
            native_set_channels_gain(AILocalSignalAndWakeupEngine.channelsGainData,
                    AILocalSignalAndWakeupEngine.channelsGainData.length);
        }
        this.sampleRate = sampleRateInHz;
        this.channelMask = tmp_channel_mask;
        this.prepared = AudioRecord.STATE_INITIALIZED;
        this.recordingState = AudioRecord.RECORDSTATE_STOPPED;
    }

    /**
     * Starts recording from the Audio Source.Recording will start immediately.
     */
    @Override
    public final void startRecording() {
        Logger.debug("SpiAudioRecorder", "startRecording ");
        // Native setup runs only after a stop or release; the first start after construction
        // reuses the constructor's setup.
        if (prepared == AudioRecord.STATE_UNINITIALIZED) {
            Logger.debug("SpiAudioRecorder", "startRecording native_setup ");
        int initResult = native_setup(sampleRate,  bitCount(channelMask),
                0, 320,
                8);
        if (initResult < 0) {
            throw new RuntimeException("Initializing SPI Audio meets error " + initResult);
        } else {
            Logger.debug("SpiAudioRecorder","native_set_channels_gain : " + Arrays.toString(AILocalSignalAndWakeupEngine.channelsGainData)
                        + " channel num : " + AILocalSignalAndWakeupEngine.channelsGainData.length
                );
            native_set_channels_gain(AILocalSignalAndWakeupEngine.channelsGainData,
                        AILocalSignalAndWakeupEngine.channelsGainData.length);
        }
        prepared = AudioRecord.STATE_INITIALIZED;
        }
        // The recording state is set without a native start call.
        recordingState = AudioRecord.RECORDSTATE_RECORDING;
    }


    /**
     * Stops recording from the Audio Source.
     */
    @Override
    public final void stopRecording() {
        Logger.debug("SpiAudioRecorder", "stop ");
        // The guard keeps a second stop, or a stop after release, from calling native_release
        // again.
        if (prepared == AudioRecord.STATE_INITIALIZED) {
            Logger.debug("SpiAudioRecorder", "stop native_release");
            native_release();
        }
        prepared = AudioRecord.STATE_UNINITIALIZED;
        recordingState = AudioRecord.RECORDSTATE_STOPPED;
    }



    /**
     * Releases the native recorder resources.
     */
    @Override
    public final void releaseRecorder() {
        Logger.debug("SpiAudioRecorder", "release native_release");
        /**
         * 录音结束，进行资源释放
         * */
        native_release();
        prepared = AudioRecord.STATE_UNINITIALIZED;
        recordingState = AudioRecord.RECORDSTATE_STOPPED;
    }

    /**
    * @param audioData 缓存音频的数据容器
    * @param sizeInBytes 最大读取音频数据的大小
    * @return 读取的音频数据大小
    */
    @Override
    public final int readData(byte[] audioData, int sizeInBytes) {
        // Returns ERROR_INVALID_OPERATION after a stop, and ERROR_BAD_VALUE for a negative size or
        // one larger than the buffer; both are negative, so the manager's reader logs them and
        // reads again.
        if (prepared != AudioRecord.STATE_INITIALIZED) {
            return AudioRecord.ERROR_INVALID_OPERATION;
        }
        if ((sizeInBytes < 0) || (sizeInBytes > audioData.length)) {
            return AudioRecord.ERROR_BAD_VALUE;
        }

        return native_read(audioData, 0, sizeInBytes);
    }

    /**
     * @return 返回Recorder的状态
     */
    @Override
    public final int getState(){
        return prepared;
    }

    /**
     * @return 返回Recorder的录音状态
     */
    @Override
    public final int getRecordingState(){
        return recordingState;
    }

    @Override
    public final void setChannelsGainData(byte[] channelsGainData) {
        Logger.debug("SpiAudioRecorder","setSpiChannelsGainData " + Arrays.toString(AILocalSignalAndWakeupEngine.channelsGainData));
        // The log prints the engine's static array; the argument is what reaches native code.
        native_set_channels_gain(channelsGainData, channelsGainData.length);
    }

    private final native int native_setup(int sampleRateInHz, int channelCount,
                                          int offset, int buffersizeInBytes, int sampleDivide);
    private final native int native_set_channels_gain(byte[] buffer, int size); // 设置通道增益数据
    private final native void native_release();
    private final native int  native_read(byte[] buffer, int offset, int buffersize);
}
