// Stand-in for the Google Maps Android API (a map renderer not served here): only what the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    /**
     * Works before any initialization here, while the Maps API throws until maps are initialized.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
