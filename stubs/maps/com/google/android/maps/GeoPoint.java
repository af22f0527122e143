/*
 * Stand-in for the map library (com.google.android.maps), which no package registry serves: it
 * draws no map, only what lets the app's own location screen run. Called members only.
 */
package com.google.android.maps;

/** A point in microdegrees. */
public class GeoPoint {
    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }
}
