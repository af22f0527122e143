/*
 * Stand-in for the map library (com.google.android.maps), which no package registry serves: it
 * draws no map, only what lets the app's own location screen run. Called members only.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** Something drawn over the map, in the order of MapView.getOverlays(). */
public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Gets the map's touches, topmost overlay first; true keeps them from the ones below. */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
