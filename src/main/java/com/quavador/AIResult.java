package com.quavador;

import com.quavador.common.AIConstant;
import com.quavador.common.Util;

/**
 * One result of the native engine: JSON text or a block of binary data, with the record id it
 * belongs to and whether it is the last one of its session.
 */
public class AIResult {
    private String recordId;
    private int resultType;
    private Object resultObject;
    private boolean last;
    private long timestamp;

    /**
     * A JSON message becomes its text, a binary message keeps its bytes.
     */
    /**
     * The same, of the first size bytes of data.
     */
    public static AIResult bundleResults(int type, String recordId, byte[] data, int size) {
        return bundleResults(type, recordId, java.util.Arrays.copyOf(data, size));
    }

    public static AIResult bundleResults(int type, String recordId, byte[] data) {
        AIResult result = new AIResult();
        result.recordId = recordId;
        result.resultType = type;
        result.resultObject = type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON ? Util.newUTF8String(data) : data;
        result.timestamp = System.currentTimeMillis();
        return result;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getRecordId() {
        return recordId;
    }

    public int getResultType() {
        return resultType;
    }

    public Object getResultObject() {
        return resultObject;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
