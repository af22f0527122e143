/*
 * Stand-in for the map library (com.google.android.maps), which no package registry serves: it
 * draws no map, only what lets the app's own location screen run. Called members only.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

/** A dot at the device's last known position while enabled. */
public class MyLocationOverlay extends Overlay {
    private final LocationManager locationManager;
    private boolean enabled = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        paint.setColor(0xFF2E6FD8);
    }

    public boolean enableMyLocation() {
        enabled = true;
        return getMyLocation() != null;
    }

    public void disableMyLocation() {
        enabled = false;
    }

    public GeoPoint getMyLocation() {
        Location l = locationManager == null ? null : locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return l == null ? null : new GeoPoint((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6));
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint me = enabled ? getMyLocation() : null;
        if (shadow || me == null) return;
        Point p = mapView.getProjection().toPixels(me, null);
        canvas.drawCircle(p.x, p.y, 8, paint);
    }
}
