/*
 * Stand-in for the map library (com.google.android.maps), which no package registry serves: it
 * draws no map, only what lets the app's own location screen run. Called members only.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Turns view pixels into points on the map and back. */
public interface Projection {
    GeoPoint fromPixels(int x, int y);

    Point toPixels(GeoPoint in, Point out);
}
