/*
 * Stand-in for the map library (com.google.android.maps), which no package registry serves: it
 * draws no map, only what lets the app's own location screen run. Called members only.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** Draws a marker at each of its items. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items from createItem once they are all there. */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) items.add(createItem(i));
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;
        Point p = new Point();
        for (Item item : items) {
            mapView.getProjection().toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            defaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    /** Puts the drawable's bottom centre on the point. */
    protected static Drawable boundCenterBottom(Drawable d) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        d.setBounds(-w / 2, -h, w - w / 2, 0);
        return d;
    }
}
