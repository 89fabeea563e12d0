/*
 * Carries the audio file, record id and timestamp passed to onReady, and lets Android send them
 * through a Parcel. The fields are written and read in the same fixed order.
 */
package com.quavador.speech;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 识别引擎准备好，用户可以对着麦克风讲话。
 *
 * @see SpeechContext#onReady(SpeechReadyInfo speechInfo)
 */
public class SpeechReadyInfo implements Parcelable {

	private String audioFile;
	private String recordId;
	private long timestamp;

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getAudioFile() {
		return audioFile;
	}

	public void setAudioFile(String audioFile) {
		this.audioFile = audioFile;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the private Parcel constructor: audioFile, then recordId, then
		// timestamp.
		dest.writeString(audioFile);
		dest.writeString(recordId);
		dest.writeLong(timestamp);
	}

	/**
	 * Android uses this creator to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<SpeechReadyInfo> CREATOR = new Parcelable.Creator<SpeechReadyInfo>() {

		@Override
		public SpeechReadyInfo createFromParcel(Parcel source) {
			return new SpeechReadyInfo(source);
		}

		@Override
		public SpeechReadyInfo[] newArray(int size) {
			return new SpeechReadyInfo[size];
		}

	};

	private SpeechReadyInfo(Parcel source) {
		audioFile = source.readString();
		recordId = source.readString();
		timestamp = source.readLong();
	}
 	/**
 	 * This constructor leaves all fields unset (null strings and a zero timestamp) until the
 	 * setters are called.
 	 */
 	public SpeechReadyInfo() {

	}
}
