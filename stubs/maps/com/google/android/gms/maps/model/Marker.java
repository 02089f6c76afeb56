// Stand-in for the Google Maps Android API (a map renderer not served here): only what the app calls.
package com.google.android.gms.maps.model;

/**
 * A marker on the map. The map that made it draws it while it is visible and not removed.
 */
public final class Marker {

    /**
     * What the map does when a marker changes: redraw, or forget a removed marker.
     */
    public interface Owner {
        void onMarkerChanged(Marker marker, boolean removed);
    }

    private final Owner owner;
    private LatLng position;
    private String title;
    private String snippet;
    private boolean visible = true;
    private boolean infoWindowShown;
    public final BitmapDescriptor icon;
    public final float anchorU;
    public final float anchorV;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        owner.onMarkerChanged(this, false);
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        owner.onMarkerChanged(this, false);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        owner.onMarkerChanged(this, false);
    }

    /**
     * Other markers keep their windows open here; the Maps API shows one info window at a time,
     * and only a tap in GoogleMap closes the others.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
        owner.onMarkerChanged(this, false);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        owner.onMarkerChanged(this, false);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        owner.onMarkerChanged(this, true);
    }
}
