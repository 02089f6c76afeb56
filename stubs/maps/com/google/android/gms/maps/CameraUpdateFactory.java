// Stand-in for the Google Maps Android API (a map renderer not served here): only what the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    /**
     * Works before any initialization here, while the Maps API throws until MapsInitializer has
     * run or a map is ready.
     */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
