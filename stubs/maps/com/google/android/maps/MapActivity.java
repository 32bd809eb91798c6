package com.google.android.maps;

import android.app.Activity;

/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * It holds only the members that the app calls and draws no map tiles.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
