// Stand-in for the Google Maps Android API (a map renderer not served here): only what the app calls.
package com.google.android.gms.maps.model;

public final class Circle {

    public final LatLng center;
    public final double radius;
    public final int fillColor;
    private final Runnable onRemove;

    public Circle(CircleOptions options, Runnable onRemove) {
        center = options.center;
        radius = options.radius;
        // Stroke width is not kept and no outline is drawn here, while the Maps API draws one,
        // black by default.
        fillColor = options.fillColor;
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.run();
    }
}
