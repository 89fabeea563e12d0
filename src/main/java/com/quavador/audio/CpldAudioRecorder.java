/*
 * Wraps the cpldaudiojni native capture library behind BaseRecorder and reports state with
 * AudioRecord's constants, which AudioRecorderManager compares against. The constructor sets up
 * the native side at once. stopRecording tears it down and marks the recorder uninitialized, and
 * the next startRecording repeats the same setup, including the optional audio-save switch and the
 * channel gains. readData reads only while that setup is in effect.
 */
package com.quavador.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.quavador.JsonUtil;
import com.quavador.common.Logger;
import com.quavador.export.engines.AILocalSignalAndWakeupEngine;
import com.quavador.speech.SignalProcessingEngine;

import java.util.Arrays;

/**
 * @hide
 * */
public class CpldAudioRecorder extends BaseRecorder {
    /**
     * Holds AudioRecord.STATE_* values; STATE_INITIALIZED only while native setup is in effect,
     * and readData and stopRecording check it.
     */
    private int prepared;
    private int recordingState;
    /**
     * Kept so startRecording can redo native_setup after a stop with the same rate and channel
     * count.
     */
    private int sampleRate;
    private int channelMask;

    static {
        // Runs when the class is first initialized; if the library cannot be loaded,
        // System.loadLibrary throws and the class cannot be used.
        System.loadLibrary("cpldaudiojni");
    }

    /**
     * @param sampleRateInHz  采样率
     * @param audioFormat    位深
     * */
    public CpldAudioRecorder(int sampleRateInHz, int audioFormat) {
        this.prepared = AudioRecord.STATE_UNINITIALIZED;
        this.recordingState = AudioRecord.RECORDSTATE_STOPPED;

        // AudioRecorderManager passes bytesPerSample 2, which equals
        // AudioFormat.ENCODING_PCM_16BIT, so that call passes this check.
        if(audioFormat != AudioFormat.ENCODING_PCM_16BIT){
            throw new  RuntimeException("Invalid audio format " + audioFormat);
        }
        // The save switch is applied before native_setup, both here and in startRecording.
        if (isAudioSaveEnabled()) {
            Logger.debug("CpldAudioRecorder", "native_save_audio");
            native_save_audio();
        }
        int tmp_channel_mask = 1020;
        // 1020 is binary 1111111100, so bitCount gives 8 channels.
        int channelCount = bitCount(tmp_channel_mask); //初始化声道数
        Logger.debug("CpldAudioRecorder","native_setup--> sampleRateInHz : " + sampleRateInHz
                + " channels : " + channelCount);
        int initResult = native_setup(sampleRateInHz, channelCount,
                0, 320,
                8);
        // A negative setup result aborts construction before prepared changes.
        if (initResult < 0) {
            throw new RuntimeException("Initializing SPI Audio meets error " + initResult);
        } else {
            Logger.debug("CpldAudioRecorder","native_set_channels_gain : " + Arrays.toString(AILocalSignalAndWakeupEngine.channelsGainData)
                    + " channel num : " + AILocalSignalAndWakeupEngine.channelsGainData.length
            );
            // Gains come from the engine's static array, with its length passed as the size.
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
        Logger.debug("CpldAudioRecorder", "startRecording ");
        // Setup is redone only after stopRecording or releaseRecorder reset prepared; a start
        // right after construction just changes the recording state.
        if (prepared == AudioRecord.STATE_UNINITIALIZED) {
            Logger.debug("CpldAudioRecorder", "startRecording native_setup ");
            if (isAudioSaveEnabled()) {
                Logger.debug("CpldAudioRecorder", "native_save_audio");
                native_save_audio();
            }
            int initResult = native_setup(sampleRate,  bitCount(channelMask),
                    0, 320,
                    8);
            if (initResult < 0) {
                throw new RuntimeException("Initializing SPI Audio meets error " + initResult);
            } else {
                Logger.debug("CpldAudioRecorder","native_set_channels_gain : " + Arrays.toString(AILocalSignalAndWakeupEngine.channelsGainData)
                        + " channel num : " + AILocalSignalAndWakeupEngine.channelsGainData.length
                );
                native_set_channels_gain(AILocalSignalAndWakeupEngine.channelsGainData,
                        AILocalSignalAndWakeupEngine.channelsGainData.length);
            }
            prepared = AudioRecord.STATE_INITIALIZED;
        }
        // No native start call is made; this state is what AudioRecorderManager reads right after
        // startRecording.
        recordingState = AudioRecord.RECORDSTATE_RECORDING;
    }


    /**
     * Stops recording from the Audio Source.
     */
    @Override
    public final void stopRecording() {
        Logger.debug("CpldAudioRecorder", "stop ");
        // The guard keeps a second stop, or a stop after release, from calling native_release
        // again; state is reset either way.
        if (prepared == AudioRecord.STATE_INITIALIZED) {
            Logger.debug("CpldAudioRecorder", "stop native_release");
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
        Logger.debug("CpldAudioRecorder", "release native_release");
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
        if (prepared != AudioRecord.STATE_INITIALIZED) {
            // After a stop or release this negative code reaches the manager's reader, which logs
            // it and reads again.
            return AudioRecord.ERROR_INVALID_OPERATION;
        } else {
            return native_read(audioData, 0, sizeInBytes);
        }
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
        Logger.debug("CpldAudioRecorder","setSpiChannelsGainData " + Arrays.toString(AILocalSignalAndWakeupEngine.channelsGainData));
        // The log shows the engine's static array, but native code receives the argument.
        native_set_channels_gain(channelsGainData, channelsGainData.length);
    }

    private final native int native_setup(int sampleRateInHz, int channelCount,
                                          int offset, int buffersizeInBytes, int sampleDivide);
    private final native int native_set_channels_gain(byte[] buffer, int size); // 设置通道增益数据
    private final native void native_release();
    private final native int  native_read(byte[] buffer, int offset, int buffersize);
    private final native void native_save_audio();

    /**
     * Enabled only when the system property persist.quavador.sdk.save_audio reads exactly "on"; a
     * missing context, the default "off" or any other value disables it.
     */
    private static boolean isAudioSaveEnabled() {
        Context context = SignalProcessingEngine.getInstance().getContext();
        if (context == null) {
            Logger.error("CpldAudioRecorder", "context is null");
            return false;
        }
        String on = "on";
        if (JsonUtil.getSystemProperty(context, "persist.quavador.sdk.save_audio", "off").equals(on)) {
            return true;
        }
        return false;
    }
}
