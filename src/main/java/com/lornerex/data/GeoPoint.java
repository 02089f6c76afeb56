package com.lornerex.data;

import java.io.Serializable;

public class GeoPoint implements Serializable {

  public double latitude;
  public double longitude;

  public GeoPoint(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  // great-circle distance in meters (spherical law of cosines)
  public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
    // Mean Earth radius in meters.
    double radius = 6371000;
    lat1 = lat1 * Math.PI / 180;
    lat2 = lat2 * Math.PI / 180;
    lon1 = lon1 * Math.PI / 180;
    lon2 = lon2 * Math.PI / 180;
    double deltaLon = lon2 - lon1;
    double distance = Math.cos(lat1) * Math.cos(lat2)
      * Math.cos(deltaLon) + Math.sin(lat1)
      * Math.sin(lat2);
    // For example, (0, 0) to (0, 1): acos(cos 1°) = 0.017453 rad, times 6371000 is about 111195 m.
    // Rounding can take the sum just past 1 for equal points, where acos would give NaN.
    distance = Math.acos(Math.min(distance, 1));
    return distance * radius;
  }
}
