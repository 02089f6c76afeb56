// Stand-in for the Google Maps Android API (a map renderer not served here): only what the app calls.
// It keeps the markers and circles added to it, applies camera moves and the map type, turns taps on
// its MapView into marker, info-window and map clicks, and hands location fixes to its listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Owner {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    /**
     * Distance in pixels within which a tap hits a marker.
     */
    private static final float TOUCH_SLOP = 30;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    final List<Marker> markers = new ArrayList<Marker>();
    final List<Circle> circles = new ArrayList<Circle>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationListener;
    private LocationListener locationListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * As a map does, the move is reported to the camera listener after the call returns, on the
     * main thread.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    /**
     * Jumps to the new position at once, unlike the Maps API, which animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        final Circle[] circle = new Circle[1];
        circle[0] = new Circle(options, new Runnable() {
            @Override
            public void run() {
                circles.remove(circle[0]);
                view.invalidate();
            }
        });
        circles.add(circle[0]);
        view.invalidate();
        return circle[0];
    }

    @Override
    public void onMarkerChanged(Marker marker, boolean removed) {
        if (removed) {
            markers.remove(marker);
        }
        view.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Kept for the API's shape: the stand-in's markers are not dragged.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    /**
     * With my location on, the fixes of the location providers reach the my-location listener.
     */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null) {
            manager.removeUpdates(locationListener);
            locationListener = null;
        }
        if (!enabled) {
            return;
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (myLocationListener != null) {
                    myLocationListener.onMyLocationChange(location);
                }
            }
        };
        try {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // A missing location permission silently leaves my location off here, while the Maps
            // API's setMyLocationEnabled throws the SecurityException.
            locationListener = null;
        }
    }

    /**
     * Draws the bitmap and delivers it before returning, while the Maps API hands the snapshot to
     * the callback later.
     */
    public void snapshot(SnapshotReadyCallback callback) {
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }

    float pixelsPerDegree() {
        return (float) (256 * Math.pow(2, camera.zoom) / 360);
    }

    float toX(LatLng point) {
        return view.getWidth() / 2f + (float) (point.longitude - camera.target.longitude) * pixelsPerDegree();
    }

    float toY(LatLng point) {
        // Latitude maps linearly to y here, unlike the Maps API's Mercator projection, so away
        // from the camera target, markers, circles and map clicks sit off from where a real map
        // puts them.
        return view.getHeight() / 2f - (float) (point.latitude - camera.target.latitude) * pixelsPerDegree();
    }

    /**
     * A tap on a marker whose info window is shown clicks the window; on another marker it clicks
     * the marker, which by default shows its info window; elsewhere it clicks the map.
     */
    void onTap(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && Math.hypot(toX(marker.getPosition()) - x, toY(marker.getPosition()) - y) <= TOUCH_SLOP) {
                if (marker.isInfoWindowShown()) {
                    if (infoWindowClickListener != null) {
                        infoWindowClickListener.onInfoWindowClick(marker);
                    }
                } else if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    for (Marker other : markers) {
                        other.hideInfoWindow();
                    }
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mapClickListener != null) {
            float ppd = pixelsPerDegree();
            mapClickListener.onMapClick(new LatLng(camera.target.latitude - (y - view.getHeight() / 2f) / ppd,
                    camera.target.longitude + (x - view.getWidth() / 2f) / ppd));
        }
    }
}
