/*
 * Stand-in for the map library (com.google.android.maps), which no package registry serves: it
 * draws no map, only what lets the app's own location screen run. Called members only.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
    private final MapView view;

    MapController(MapView view) {
        this.view = view;
    }

    public void setCenter(GeoPoint point) {
        view.center = point;
        view.invalidate();
    }

    public boolean zoomIn() {
        if (view.zoom >= MapView.MAX_ZOOM) return false;
        view.zoom++;
        view.invalidate();
        return true;
    }
}
