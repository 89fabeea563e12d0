/*
 * Wraps one message from the native engine as a result for listeners. bundleResults decodes JSON
 * messages to trimmed UTF-8 text, keeps other types as bytes and stamps the creation time. The
 * last flag stays false there and is set by callers through setLast. Across Binder the object
 * travels with a marker saying whether bytes or text follow.
 */
package com.quavador;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavador.common.AIConstant;
import com.quavador.common.Util;

/**
 * One result of the native engine: JSON text or a block of binary data, with the record id it
 * belongs to and whether it is the last one of its session.
 */
public class AIResult implements Parcelable {
    private String recordId;
    private int resultType;
    private Object resultObject;
    private boolean last;
    private long timestamp;

    /**
     * A result of the first size bytes of data.
     */
    public static AIResult bundleResults(int type, String recordId, byte[] data, int size) {
        // Arrays.copyOf cuts the buffer to size bytes, or pads it with zeros when size exceeds it;
        // a negative size throws.
        return bundleResults(type, recordId, java.util.Arrays.copyOf(data, size));
    }

    /**
     * A JSON message becomes its text, a binary message keeps its bytes.
     */
    public static AIResult bundleResults(int type, String recordId, byte[] data) {
        AIResult result = new AIResult();
        result.recordId = recordId;
        result.resultType = type;
        // newUTF8String trims, so trailing whitespace and zero bytes of a native buffer are
        // dropped from the text.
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

    /**
     * Crosses the speech service's Binder: the text or the bytes, as its type says.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(recordId);
        out.writeInt(resultType);
        out.writeInt(last ? 1 : 0);
        out.writeLong(timestamp);
        // Marker 1 means a byte array follows. Anything else, null included, goes as its toString
        // text, so a non-String object comes back as a String.
        if (resultObject instanceof byte[]) {
            out.writeInt(1);
            out.writeByteArray((byte[]) resultObject);
        } else {
            out.writeInt(0);
            out.writeString(resultObject == null ? null : resultObject.toString());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AIResult> CREATOR = new Creator<AIResult>() {
        @Override
        public AIResult createFromParcel(Parcel in) {
            AIResult result = new AIResult();
            result.recordId = in.readString();
            result.resultType = in.readInt();
            result.last = in.readInt() == 1;
            result.timestamp = in.readLong();
            // Fields are read in exactly the write order; changing one side alone shifts every
            // field after it.
            result.resultObject = in.readInt() == 1 ? in.createByteArray() : in.readString();
            return result;
        }

        @Override
        public AIResult[] newArray(int size) {
            return new AIResult[size];
        }
    };
}
