/*
 * Carries an error code and message from the engines to listeners. It is built from explicit
 * values or parsed from the native error JSON, and it is passed across Binder as a Parcelable. The
 * Parcel write order of id, message and record id matches the read order in CREATOR.
 */
package com.quavador;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * An error reported to a listener: a numeric id and its message, either named by the SDK or read
 * from an error JSON of the native engine.
 */
public class AIError extends Exception implements Parcelable {
    private int errId;
    private String error;
    private String recordId;

    public AIError(int errId, String error) {
        this.errId = errId;
        this.error = error;
    }

    public AIError(String error) {
        this.error = error;
    }

    public AIError(int errId) {
        this.errId = errId;
    }

    public AIError(int errId, String error, String recordId) {
        this(errId, error);
        this.recordId = recordId;
    }

    /**
     * Reads errId and error from the native error JSON, at its top level or inside "result".
     */
    public AIError(String json, String recordId) {
        this.recordId = recordId;
        this.error = json;
        try {
            JSONObject content = new JSONObject(json);
            // Looks for errId at the top level first, then inside a "result" object. When neither
            // has it, source is null, errId stays 0 and error keeps the raw JSON.
            JSONObject source = content.has("errId") ? content : content.optJSONObject("result");
            if (source != null) {
                // A source without errId gives -1, and one without "error" keeps the raw JSON as
                // its message.
                this.errId = source.optInt("errId", -1);
                this.error = source.optString("error", json);
            }
        } catch (Exception e) {
            // Unparseable text gives errId -1, while error keeps the raw text set above.
            this.errId = -1;
        }
    }

    /**
     * Whether the cloud could not be reached (70200), the failure the hybrid engines survive.
     */
    public boolean isNetWorkError() {
        return errId == 70200;
    }

    public int getErrId() {
        return errId;
    }

    public String getError() {
        return error;
    }

    public String getRecordId() {
        return recordId;
    }

    @Override
    public String toString() {
        return "errId: " + errId + ", error: " + error + (recordId == null ? "" : ", recordId: " + recordId);
    }

    /**
     * Crosses the speech service's Binder as its id, message and record id.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(errId);
        out.writeString(error);
        out.writeString(recordId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AIError> CREATOR = new Creator<AIError>() {
        @Override
        public AIError createFromParcel(Parcel in) {
            // Reads in the write order and rebuilds the error through the three-argument
            // constructor.
            return new AIError(in.readInt(), in.readString(), in.readString());
        }

        @Override
        public AIError[] newArray(int size) {
            return new AIError[size];
        }
    };
}
