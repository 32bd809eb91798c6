package com.google.android.maps;

/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * It holds only the members that the app calls and draws no map tiles.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		return mapView.zoom;
	}

	// the highest zoom level at which the span fits into the view
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM) {
			double worldPixels = Projection.worldSize(zoom);
			double lonPixels = lonSpanE6 / 360E6 * worldPixels;
			double latPixels = latSpanE6 / 180E6 * worldPixels;
			if (lonPixels <= mapView.viewWidth() && latPixels <= mapView.viewHeight()) {
				break;
			}
			zoom--;
		}
		mapView.zoom = zoom;
	}
}
