package com.google.android.maps;

import android.graphics.Canvas;

/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * It holds only the members that the app calls and draws no map tiles.
 */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
