// Stand-in for the marker clustering add-on of the Google Maps Android API: only what the app calls.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
