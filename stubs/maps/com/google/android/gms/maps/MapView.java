// Stand-in for the Google Maps Android API (a map renderer not served here): only what the app calls.
// A plain View that draws its map's circles and markers on a background of the map type's colour.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

public class MapView extends View {

    private static final int[] BACKGROUNDS = {Color.rgb(232, 240, 216), Color.rgb(70, 90, 60), Color.rgb(214, 200, 170)};

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Lifecycle calls are empty here, while a real MapView must have them forwarded to run its
     * map; only onDestroy acts, turning my location off.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }

    public void onLowMemory() {
    }

    /**
     * Once the map has a size it tells the camera listener where it looks, as a map does when it
     * first shows.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw == 0 && oldh == 0) {
            map.moveCamera(new CameraUpdate(map.getCameraPosition()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUNDS[Math.max(0, Math.min(2, map.getMapType() - 1))]);
        for (Circle circle : map.circles) {
            paint.setColor(circle.fillColor);
            float radius = (float) (circle.radius / 111320 * map.pixelsPerDegree());
            canvas.drawCircle(map.toX(circle.center), map.toY(circle.center), radius, paint);
        }
        for (Marker marker : map.markers) {
            if (marker.isVisible()) {
                paint.setColor(marker.isInfoWindowShown() ? Color.rgb(255, 160, 0) : Color.rgb(211, 47, 47));
                // Markers are plain 12-pixel dots here, with icon and anchor ignored, unlike the
                // real map, which draws the marker's icon.
                canvas.drawCircle(map.toX(marker.getPosition()), map.toY(marker.getPosition()), 12, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            map.onTap(event.getX(), event.getY());
        }
        return true;
    }
}
