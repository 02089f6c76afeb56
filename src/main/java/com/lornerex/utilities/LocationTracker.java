/*
 * Wraps LocationManager for a subclass that implements the LocationListener callbacks. start first
 * goes through PermissionActivity, then registers this object for every fix from the enabled GPS
 * and network providers on the main looper. stopUpdates unregisters it from all providers at once.
 * getRecentLocation reads cached fixes instead of waiting, and the enabled and connected checks
 * let callers tell why no fix arrives.
 */
package com.lornerex.utilities;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lornerex.activities.permissions.PermissionActivity;

/**
 * Location fixes from the GPS and network providers, handed to onLocationChanged until
 * stopUpdates. The location permission is asked for first, with the given rationale.
 */
public abstract class LocationTracker implements LocationListener {

	private Context context;
	private Activity host;
	private int rationaleRes;
	private LocationManager manager;

	public LocationTracker(Context context, Activity host, int rationaleRes) {
		this.context = context;
		this.host = host;
		this.rationaleRes = rationaleRes;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newest last known fix of any provider taken at notBeforeMillis or later, or null.
	 */
	public Location getRecentLocation(long notBeforeMillis) {
		Location recent = null;
		try {
			// Only enabled providers are asked; on equal times the first one seen is kept, because
			// the comparison is strict.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && location.getTime() >= notBeforeMillis
						&& (recent == null || location.getTime() > recent.getTime())) {
					recent = location;
				}
			}
		} catch (SecurityException e) {
			// Without location permission these calls throw SecurityException, which counts here
			// as no fix.
			return null;
		}
		return recent;
	}

	public boolean isGpsEnabled() {
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isNetworkProviderEnabled() {
		return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isNetworkConnected() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network, so that reads as not
		// connected.
		return info != null && info.isConnected();
	}

	/**
	 * Asks for updates from the enabled providers. False while the permission is being asked
	 * for, the host then calls start again once it is granted, or when no provider is on.
	 */
	public boolean start() {
		// When this returns true, nothing is registered and start must be called again later.
		if (PermissionActivity.requestLocationPermission(rationaleRes, context, host)) {
			return false;
		}
		boolean started = false;
		try {
			for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (manager.isProviderEnabled(provider)) {
					// A minimum time and distance of zero pass on every fix, and callbacks run on
					// the main thread whichever thread called start.
					manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
					started = true;
				}
			}
		} catch (SecurityException e) {
			return false;
		}
		return started;
	}

	public void stopUpdates() {
		manager.removeUpdates(this);
	}
}
