/*
 * A Robolectric shadow that answers every reverse-geocoding call from the shared static places
 * list, whatever the coordinates.
 */
package testutil;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's geocoding service: every Geocoder finds the places the test gives it.
 */
@Implements(Geocoder.class)
public class GeocoderService {

    public static final List<Address> places = new ArrayList<Address>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Returns a new list of at most maxResults of the first places, so the caller can change
        // it without touching places.
        return new ArrayList<Address>(places.subList(0, Math.min(maxResults, places.size())));
    }
}
