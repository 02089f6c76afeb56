// Stand-in for the Google Maps Android API (a map renderer not served here): only what the app calls.
package com.google.android.gms.maps.model;

/**
 * A marker image, named by its drawable resource.
 */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
