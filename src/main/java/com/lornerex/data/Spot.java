/*
 * A saved place with a name, address, coordinates, notes and visit stats; it can be used as a map
 * cluster item and passed as a Parcelable. Changing the name, address or either coordinate
 * notifies the SpotChangeListener only once the spot is complete, meaning it has a non-empty name
 * and address and is not at (0, 0). Coordinate changes also drop the cached LatLng, which
 * getPosition rebuilds on demand. buildInfoText turns the fields into shareable text with a map
 * link and a web link resolved through the local cache.
 */
package com.lornerex.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.cache.LogSpotDatabase;
import app.sync.SpotSyncRecord;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.lornerex.utilities.MapLinks;
import com.lornerex.utilities.ReportBuilder;
import com.lornerex.windsurf.R;

public class Spot implements Identifiable, ClusterItem, Parcelable {

  /**
   * Cache for getPosition; it is null whenever latitude or longitude has changed since it was
   * built.
   */
  private LatLng latLng;
  private double latitude;
  private double longitude;
  private String address;
  private String name;
  private String notes;
  private long id;
  private int sessionCount;
  private float rating;
  /**
   * Not written to the parcel, so an unparceled spot has no listener.
   */
  private SpotChangeListener listener;
  private long syncTime;
  private long lastVisit;
  private boolean isPrivate;

  public interface SpotChangeListener {

    void onSpotChanged();
  }

  public Spot() {

    this.latitude = 0.0;
    this.longitude = 0.0;
    this.name = "";
    this.address = "";
    this.notes = "";
    // -1 until setId; buildInfoText looks up the server id by it.
    this.id = -1;
    this.sessionCount = 0;
    this.rating = 0;
    this.listener = null;
    this.syncTime = 0;
    this.lastVisit = 0;
    this.isPrivate = false;
  }

  /**
   * isPrivate == 1 marks the spot private.
   */
  public Spot(SpotSyncRecord spot) {
    // locality becomes the address and description becomes the notes.
    this(
      spot.name,
      spot.locality,
      spot.description,
      spot.latitude,
      spot.longitude,
      spot.isPrivate == 1
    );
  }

  public Spot(double latitude, double longitude) {

    this();
    this.setLatitude(latitude);
    this.setLongitude(longitude);
  }

  public Spot(
    String name,
    String address,
    String notes,
    double latitude,
    double longitude,
    boolean isPrivate
  ) {

    this();
    this.setLatitude(latitude);
    this.setLongitude(longitude);
    this.setName(name);
    this.setAddress(address);
    this.setNotes(notes);
    this.setPrivate(isPrivate);
    if (listener != null)
      listener.onSpotChanged();
  }

  @Override
  public long getId() {
    return id;
  }

  /**
   * The last-visit line is empty when lastVisit is 0, because formatDate gives an empty string for
   * such times. The full-info link ends in /spot/ and the server id only when the cache holds a
   * positive server id for this spot.
   */
  public String buildInfoText(Context context) {

    ReportBuilder report = new ReportBuilder(context);
    report.appendLine(
      R.string.spot,
      getName() + ", " + getAddress()
    );

    report.appendLine(
      R.string.lat,
      getLatitude() + ""
    );

    report.appendLine(
      R.string.lon,
      getLongitude() + ""
    );

    report.appendLine(
      R.string.directions,
      MapLinks.mapsUrl(
        getLatitude(),
        getLongitude()
      )
    );

    report.appendLine(
      R.string.last,
      new CalendarDate(
        getLastVisit()
      ).formatDate(context)
    );

    report.appendLine(
      R.string.sessions,
      getSessionCount() + ""
    );
    // Opened just for the lookup and closed before the text is finished.
    LogSpotDatabase cache = LogSpotDatabase.getInstance(context);
    cache.openReadable();
    long serverId = cache.findSpotServerId(id);
    String text = context.getString(R.string.web_site_url);
    if (serverId > 0)
      text += "/spot/" + serverId;
    cache.close();
    report.appendLine(
      R.string.full_info,
      text
    );
    return report.getText();
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public void setPrivate(boolean isPrivate) {
    this.isPrivate = isPrivate;
  }

  public void setLatitude(double latitude) {

    this.latitude = latitude;
    this.latLng = null;
    if (this.isComplete() && this.listener != null)
      this.listener.onSpotChanged();
  }

  public void setRating(float rating) {
    this.rating = rating;
  }

  /**
   * Uses a 2000 m limit on great-circle distance: points 0.01° of latitude apart are about 1112 m
   * apart and count as nearby, while points 0.02° apart, about 2224 m, do not.
   */
  public boolean isNearby(GeoPoint location) {
    return GeoPoint.distanceMeters(latitude, longitude, location.latitude, location.longitude) <= 2000;
  }

  public void setSessionCount(int sessionCount) {
    this.sessionCount = sessionCount;
  }

  public void setId(long id) {
    this.id = id;
  }

  // LatLng of this spot, created on first use after the last change of position
  @Override
  public LatLng getPosition() {
    // Built lazily, so several coordinate changes in a row create just one LatLng.
    if (latLng == null) {
      latLng = new LatLng(latitude, longitude);
    }
    return latLng;
  }

  public void setAddress(String address) {

    this.address = address;
    if (this.isComplete() && this.listener != null)
      this.listener.onSpotChanged();
  }

  public void setLongitude(double longitude) {

    this.longitude = longitude;
    this.latLng = null;
    if (this.isComplete() && this.listener != null)
      this.listener.onSpotChanged();
  }

  public void setLastVisit(long millis) {
    this.lastVisit = millis;
  }

  public String getNotes() {
    return notes;
  }

  public void setName(String name) {

    this.name = name;
    if (this.isComplete() && this.listener != null)
      this.listener.onSpotChanged();
  }

  public long getLastVisit() {
    return lastVisit;
  }

  public int describeContents() {
    return 0;
  }

  public double getLatitude() {
    return latitude;
  }

  public String getAddress() {
    return address;
  }

  public double getLongitude() {
    return longitude;
  }

  public String getName() {
    return name;
  }

  public int getSessionCount() {
    return sessionCount;
  }

  public float getRating() {
    return rating;
  }

  public boolean isPrivate() {
    return isPrivate;
  }

  /**
   * Not at (0, 0) means at least one coordinate is nonzero, so a spot on the equator or the prime
   * meridian still counts as complete.
   */
  public boolean isComplete() {
    return
      !this.name.equals("") && !this.address.equals("")
        && (this.latitude != 0.0 || this.longitude != 0.0)
      ;
  }

  /**
   * Field order must match the Parcel constructor exactly; the listener and latLng are not
   * written.
   */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeDouble(latitude);
    dest.writeDouble(longitude);
    dest.writeString(name);
    dest.writeString(address);
    dest.writeString(notes);
    dest.writeLong(lastVisit);
    dest.writeInt(sessionCount);
    dest.writeFloat(rating);
    dest.writeLong(syncTime);
    // Stored as byte 1 or 0; the reader treats only 1 as private.
    dest.writeByte((byte) (isPrivate ? 1 : 0));
  }

  /**
   * Required by Parcelable; unparcels through the private Parcel constructor.
   */
  public static final Parcelable.Creator<Spot> CREATOR
    = new Parcelable.Creator<Spot>() {

    public Spot createFromParcel(Parcel in) {
      return new Spot(in);
    }

    public Spot[] newArray(int size) {
      return new Spot[size];
    }
  };

  /**
   * Reads in writeToParcel's order and builds latLng at once from the restored coordinates.
   */
  private Spot(Parcel in) {
    this.id = in.readLong();
    this.latitude = in.readDouble();
    this.longitude = in.readDouble();
    this.name = in.readString();
    this.address = in.readString();
    this.notes = in.readString();
    this.lastVisit = in.readLong();
    this.sessionCount = in.readInt();
    this.rating = in.readFloat();
    this.syncTime = in.readLong();
    this.isPrivate = in.readByte() == 1;
    this.latLng = new LatLng(
      latitude,
      longitude
    );
  }
}
