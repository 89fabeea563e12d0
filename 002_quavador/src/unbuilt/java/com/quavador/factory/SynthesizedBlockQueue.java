/*
 * Buffers synthesized audio blocks between the work looper that enqueues them and whatever calls
 * dequeue, which blocks until a block is available.
 */
package com.quavador.factory;

import com.quavador.common.FileLogger;
import com.quavador.common.WavFileWriter;

import java.util.concurrent.LinkedBlockingQueue;

public final class SynthesizedBlockQueue {

    private LinkedBlockingQueue<SynthBlock> queue = new LinkedBlockingQueue();
    private int bufferedBytes;

    /**
     * Only AudioBlocks have their data passed through removeWaveHeader. bufferedBytes counts the
     * result and never drops on dequeue, only on clear.
     */
    public final void enqueue(SynthBlock audioBlock) {
        if (audioBlock instanceof AudioBlock) {
            byte[] ts = WavFileWriter.removeWaveHeader((byte[]) audioBlock.getData());
            audioBlock.setData(ts);
            if (ts != null) {
                this.bufferedBytes += ts.length;
            }
        }

        this.queue.add(audioBlock);
    }

    public final SynthBlock dequeue() {
        SynthBlock audioBlock = null;
        try {
            audioBlock = this.queue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return audioBlock;
    }

    public final void clear() {
        FileLogger.debug("SynthesizedBlockQueue", "clear all blocks");
        this.queue.clear();
        this.bufferedBytes = 0;
    }

    public final int getBufferedBytes() {
        return this.bufferedBytes;
    }
}
