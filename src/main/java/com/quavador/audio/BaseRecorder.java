package com.quavador.audio;

/**
 * @hide
 * */
public abstract class BaseRecorder {

    /**
     * Starts recording from the Audio Source.Recording will start immediately.
     */
    public abstract void startRecording();

    /**
     * Stops recording from the Audio Source.
     */
    public abstract void stopRecording();

    /**
     * Releases the native recorder resources.
     */
    public abstract void releaseRecorder();

    /**
     * 统计二进制中1的个数，由通道掩码得到声道数
     */
    public static int bitCount(int n) {
        // Counts the set bits of a channel mask, so 1020 gives 8. The loop runs only while n > 0,
        // so zero or a negative mask gives 0.
        int count = 0;
        for (; n > 0; n >>>= 1) {
            count += n & 1;
        }
        return count;
    }

    /**
     * @param buffer 缓存音频的数据容器
     * @param buffersize 最大读取音频数据的大小
     * @return 读取的音频数据大小
     */
    public abstract int readData(byte[] buffer, int buffersize);

    /**
     * @return 返回Recorder的状态
     */
    public abstract int getState() ;

    /**
     * @return 返回Recorder的录音状态
     */
    public abstract int getRecordingState();
    public abstract void setChannelsGainData(byte[] channelsGainData);

}
