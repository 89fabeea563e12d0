package com.quavador.speech;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the audio file, record id and timestamp passed to onReadyForSpeech, and is Parcelable so
 * it can go into a Parcel or Bundle.
 */
public class SpeechReadyInfo
  implements Parcelable
{
  private String audioFile;
  private String recordId;
  private long timestamp;
  public static final Parcelable.Creator<SpeechReadyInfo> CREATOR = new Parcelable.Creator()
  {
    public final Object[] newArray(int size)
    {
      return new SpeechReadyInfo[size];
    }

    public final Object createFromParcel(Parcel source)
    {
      // The byte argument only selects the package-visible constructor, and its value is ignored.
      return new SpeechReadyInfo(source, (byte) 0);
    }
  };

  public String getRecordId()
  {
    return this.recordId;
  }

  public void setRecordId(String recordId)
  {
    this.recordId = recordId;
  }

  public long getTimestamp()
  {
    return this.timestamp;
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public String getAudioFile()
  {
    return this.audioFile;
  }

  public void setAudioFile(String audioFile)
  {
    this.audioFile = audioFile;
  }

  public int describeContents()
  {
    // No file descriptors are written, so no content flags are set.
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    // The write order must match the read order in the private Parcel constructor, or the fields
    // get mixed up.
    dest.writeString(this.audioFile);
    dest.writeString(this.recordId);
    dest.writeLong(this.timestamp);
  }

  private SpeechReadyInfo(Parcel in) {
    this.audioFile = in.readString();
    this.recordId = in.readString();
    this.timestamp = in.readLong();
  }

  public SpeechReadyInfo()
  {
  }

  SpeechReadyInfo(Parcel in, byte paramByte)
  {
    this(in);
  }
}
