/*
 * Stand-in for the map library (com.google.android.maps), which no package registry serves: it
 * draws no map, only what lets the app's own location screen run. Called members only.
 */
package com.google.android.maps;

import android.app.Activity;

/** The only kind of screen a MapView lives in. */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
