/*
 * Splits reference text into a queue of segments, each ending at a clause or sentence mark or
 * ellipsis, or cut at a length cap. split appends the text to a pending buffer and calls nextChunk
 * until it returns empty, and each call removes one chunk from the front of that buffer. Both
 * buffers are instance fields shared between calls, so one instance should not serve concurrent
 * calls.
 */
package com.quavador.factory;

import android.text.TextUtils;

import com.quavador.common.FileLogger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RefTextSplitter {
    // 句末标点（中英文）及省略号
    private Pattern sentencePattern = Pattern.compile("([，。！？：；!?;]|([…]{1,2})|([\\.]{3,6}))");
    /**
     * Both split classes set 50, and any other class keeps the current value.
     */
    private int maxChunkLength = 50;
    private StringBuilder chunk = new StringBuilder();
    private StringBuilder pending = new StringBuilder();

    /**
     * 对给定的文本进行分块处理，并返回一个包含所有分块的队列。
     *
     * @param text       待处理的文本
     * @param splitClass 分块类别，可选值为 "native" 或 "cloud"
     * @return 包含所有分块的队列
     */
    public final Queue<RefTextSegment> split(String text, String splitClass) {
        if ("native".equals(splitClass)) {
            this.maxChunkLength = 50;
        } else if ("cloud".equals(splitClass)) {
            this.maxChunkLength = 50;
        }

        this.pending.append(text);
        Queue<RefTextSegment> segmentQueue = new LinkedList<>();
        String prevSegment = null;
        int prevStartIndex = 0;
        int startIndex = 0;

        String alignSegment;
        while (!TextUtils.isEmpty(alignSegment = this.nextChunk().toString())) {
            // A segment is queued only once its successor is found, so the last one is queued
            // after the loop.
            if (!TextUtils.isEmpty(prevSegment)) {
                startIndex = text.indexOf(alignSegment, prevStartIndex + prevSegment.length());
                RefTextSegment segment = new RefTextSegment(prevSegment);

                segmentQueue.add(segment);
            }

            prevStartIndex = startIndex;
            prevSegment = alignSegment;
        }

        if (!TextUtils.isEmpty(prevSegment)) {
            text.length();
            RefTextSegment segment = new RefTextSegment(prevSegment);

            segmentQueue.add(segment);
        }

        return segmentQueue;
    }

    /**
     * 获取下一个文本片段
     *
     * @return 返回下一个文本片段的 StringBuilder 对象
     */
    private StringBuilder nextChunk() {
        // The same builder is cleared and returned on every call, so split turns it into a String
        // before calling again.
        this.chunk.delete(0, this.chunk.length());

        if (this.pending.length() > 0) {
            Matcher m = this.sentencePattern.matcher(this.pending);
            String curChunk;
            if (m.find()) {
                // 获取匹配到的分割字符
                String endChar = m.group();
                // This equals the match start, because an earlier copy of the matched text would
                // itself have been found first.
                int index = this.pending.indexOf(endChar);
                FileLogger.debug("RefTextSplitter", "match.group = " + m.group() + " index = " + index);

                // A break within the cap ends the chunk after the whole break, an ellipsis included.
                if (index <= this.maxChunkLength) {
                    curChunk = this.pending.substring(0, index + endChar.length());
                } else {
                    curChunk = this.pending.substring(0, this.maxChunkLength);
                }

                this.chunk.append(curChunk);
                this.pending.delete(0, curChunk.length());
            } else if (this.pending.length() < this.maxChunkLength) {
                curChunk = this.pending.toString();
                this.pending.delete(0, curChunk.length());
                this.chunk.append(curChunk);
            } else {
                curChunk = this.pending.substring(0, this.maxChunkLength);
                this.pending.delete(0, curChunk.length());
                this.chunk.append(curChunk);
            }
        }

        // 片段只含标点时跳过，继续取下一个片段
        if (this.chunk.length() > 0 && TextUtils.isEmpty(this.chunk.toString().replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？\n]", ""))) {
            this.chunk = this.nextChunk();
        }

        return this.chunk;
    }
}
