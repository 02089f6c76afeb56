/*
 * One photo attached to a log, holding its path, an optional Uri, its own id and the ids of the
 * log it belongs to. It travels between components as a Parcelable and can also be serialized.
 * parseAll builds a list from a log's ';'-separated photo field and gives every entry the same log
 * ids.
 */
package com.lornerex.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class PhotoLog implements android.os.Parcelable, Serializable {

  // The log's local id and its server id, under the names that stored community caches hold.
  private long startTime;
  private long endTime;
  private String path;
  private Uri uri;
  /**
   * -1 until set; equals compares only this id.
   */
  private long id;

  public PhotoLog() {
    this.id = -1;
    this.endTime = 0;
    this.startTime = 0;
    this.path = null;
    this.uri = null;
  }

  /**
   * Reads fields in the exact order writeToParcel writes them (startTime, path, uri, endTime, id);
   * changing one side alone garbles every field after the change.
   */
  public PhotoLog(Parcel in) {
    this.startTime = in.readLong();
    this.path = in.readString();
    this.uri = in.readParcelable(Uri.class.getClassLoader());
    this.endTime = in.readLong();
    this.id = in.readLong();
  }

  /**
   * Splits logsText on ';' into one PhotoLog per path, all sharing the given log ids. Empty tokens
   * are skipped: "a.jpg;;b.jpg" gives two entries, and "" gives an empty list. A null logsText
   * throws.
   */
  public static List<PhotoLog> parseAll(long logId, long logServerId, String logsText) {
    List<PhotoLog> logs = new ArrayList();
    StringTokenizer st = new StringTokenizer(logsText, ";");
    while (st.hasMoreTokens()) {
      PhotoLog next = new PhotoLog();
      next.setLogId(logId);
      next.setLogServerId(logServerId);
      next.setPath(st.nextToken());
      logs.add(next);
    }
    return logs;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  /**
   * Required by Parcelable; unparcels through the Parcel constructor.
   */
  public static final Parcelable.Creator<PhotoLog> CREATOR = new Parcelable.Creator<PhotoLog>() {

    @Override
    public PhotoLog createFromParcel(Parcel in) {
      return new PhotoLog(in);
    }

    @Override
    public PhotoLog[] newArray(int size) {
      return new PhotoLog[size];
    }
  };

  public void setUri(Uri uri) {
    this.uri = uri;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public Uri getUri() {
    return uri;
  }

  public void setLogId(long logId) {
    this.startTime = logId;
  }

  public long getLogId() {
    return startTime;
  }

  public void setLogServerId(long logServerId) {
    this.endTime = logServerId;
  }

  public long getLogServerId() {
    return endTime;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getPath() {
    return path;
  }

  /**
   * Two photos are equal when their ids match, whatever their paths, so any two photos still at id
   * -1 compare equal.
   */
  @Override
  public boolean equals(Object other) {
    if (other == null)
      return false;
    if (this == other)
      return true;
    if (other instanceof PhotoLog) {
      PhotoLog log = (PhotoLog) other;
      return log.id == id;
    }
    return false;
  }

  /**
   * Keep this order in step with the Parcel constructor.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(this.startTime);
    dest.writeString(this.path);
    dest.writeParcelable(this.uri, flags);
    dest.writeLong(this.endTime);
    dest.writeLong(id);
  }
}
