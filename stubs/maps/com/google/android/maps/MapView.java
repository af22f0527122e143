/*
 * Stand-in for the map library (com.google.android.maps), which no package registry serves: it
 * draws no map, only what lets the app's own location screen run. Called members only.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain field with the overlays drawn over it. The projection is equirectangular: at zoom z one
 * pixel spans 360 / (256 * 2^z) degrees, around the centre in the middle of the view. A drag pans.
 */
public class MapView extends ViewGroup {
    static final int MAX_ZOOM = 21;

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 12;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private float lastX, lastY;

    private final Projection projection = new Projection() {
        public GeoPoint fromPixels(int x, int y) {
            double e6 = microdegreesPerPixel();
            return new GeoPoint((int) (center.getLatitudeE6() - (y - getHeight() / 2.0) * e6),
                    (int) (center.getLongitudeE6() + (x - getWidth() / 2.0) * e6));
        }

        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) out = new Point();
            double e6 = microdegreesPerPixel();
            out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) / e6);
            out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) / e6);
            return out;
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8E4D8);
    }

    private double microdegreesPerPixel() {
        return 360e6 / (256.0 * (1 << zoom));
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    /** There are no zoom controls to show. */
    public void displayZoomControls(boolean takeFocus) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay o : overlays) o.draw(canvas, this, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            double e6 = microdegreesPerPixel();
            center = new GeoPoint((int) (center.getLatitudeE6() + (event.getY() - lastY) * e6),
                    (int) (center.getLongitudeE6() - (event.getX() - lastX) * e6));
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
