/*
 * Builds map links from coordinates; Locale.US keeps the decimal point a dot in any locale, and %f
 * prints six decimals.
 */
package com.lornerex.utilities;

import android.net.Uri;

import java.util.Locale;

/**
 * Links to a position on a map: a web link for shared texts and a geo URI for a maps app.
 */
public class MapLinks {

	public static String mapsUrl(double lat, double lon) {
		return String.format(Locale.US, "https://maps.google.com/maps?q=%f,%f", lat, lon);
	}

	public static Uri geoUri(double lat, double lon, String label) {
		return Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)", lat, lon, lat, lon, Uri.encode(label)));
	}
}
