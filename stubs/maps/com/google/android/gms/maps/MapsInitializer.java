// Stand-in for the Google Maps Android API (a map renderer not served here): only what the app calls.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /**
     * Nothing to set up in the stand-in; 0 is the success code.
     */
    public static int initialize(Context context) {
        // Always 0 here, while the Maps API returns an error code when Google Play services is
        // unavailable.
        return 0;
    }
}
