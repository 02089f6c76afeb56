/*
 * Read-only summary of a community spot: its id, coordinates, locality as the name, and the time
 * of its latest log, scaled to milliseconds by SECOND_MILLIS.
 */
package com.lornerex.data;

import app.sync.CommunitySpot;

import com.lornerex.utilities.TimeConstants;

import java.io.Serializable;

public class SpotRecord implements Identifiable, Serializable {

  private String name;

  private double latitude;
  private double longitude;
  /**
   * Time of the spot's latest log, in milliseconds.
   */
  private long time;
  private long id;

  public SpotRecord(CommunitySpot spot) {
    id = spot.getId();
    latitude = spot.latitude;
    longitude = spot.longitude;
    name = spot.locality;
    time = spot.lastLogTimestamp * TimeConstants.SECOND_MILLIS;
  }

  @Override
  public long getId() {
    return id;
  }

  public double getLatitude() {
    return latitude;
  }

  public String getName() {
    return name;
  }

  public double getLongitude() {
    return longitude;
  }

  public long getTime() {
    return time;
  }
}
