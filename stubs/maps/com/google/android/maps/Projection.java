package com.google.android.maps;

import android.graphics.Point;

/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * It holds only the members that the app calls and draws no map tiles.
 */
/* Web Mercator on 256-pixel tiles, around the map view's centre. */
public class Projection {
	private static final double EARTH_CIRCUMFERENCE = 40075016.686;
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	static double worldSize(int zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	private static double worldX(GeoPoint p, double size) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * size;
	}

	private static double worldY(GeoPoint p, double size) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double size = worldSize(mapView.getZoomLevel());
		GeoPoint c = mapView.getMapCenter();
		out.x = (int) Math.round(worldX(in, size) - worldX(c, size) + mapView.viewWidth() / 2.0);
		out.y = (int) Math.round(worldY(in, size) - worldY(c, size) + mapView.viewHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double size = worldSize(mapView.getZoomLevel());
		GeoPoint c = mapView.getMapCenter();
		double wx = worldX(c, size) + x - mapView.viewWidth() / 2.0;
		double wy = worldY(c, size) + y - mapView.viewHeight() / 2.0;
		double lon = wx / size * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters / (EARTH_CIRCUMFERENCE / worldSize(mapView.getZoomLevel())));
	}
}
