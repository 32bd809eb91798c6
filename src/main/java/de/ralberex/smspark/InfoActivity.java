/*
 * Shows the parking spot chosen elsewhere in the app on a map and fills four text fields with its
 * name, number, hourly price and maximum parking time. onCreate reads the spot from the
 * application object and adds one pin overlay for the main location, plus one for each extra
 * location whose radius string is non-empty. onResume then writes the texts and centers the map,
 * so it relies on onCreate having set parkplatz. Two helpers format the values: minutes become
 * week, day, hour and minute text, and a price string gets two decimals and a currency word.
 */
package de.ralberex.smspark;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.text.DecimalFormat;
import java.util.List;

public class InfoActivity extends MapActivity implements
		GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {

	MapView mapView;
	List<Overlay> mapOverlays;
	Drawable drawable;
	/**
	 * Reassigned for every extra location, so it ends up holding only the last overlay built,
	 * while all of them stay in mapOverlays.
	 */
	OverlayInfo itemizedOverlay;

	// selektierter Parkplatz
	private Parkplatz parkplatz;

	@Override
	protected boolean isRouteDisplayed() {			
		// MapActivity requires this answer; no route is drawn on this map.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		// Store a reference to the title bar
		View title = getWindow().findViewById(android.R.id.title);

		// findViewById returns null when the window has no title view, and then the background
		// color is left alone.
		if (title != null) {
			// Store a reference to the parent of the title bar...
			ViewParent parent = title.getParent();
			if (parent != null && parent instanceof View) {
				// ...and change its background color
				View parentView = (View) parent;
				parentView.setBackgroundColor(Color.rgb(165, 166, 165));

			}
		}

		// The layout element must really be a PushPinMapView, or this cast throws
		// ClassCastException.
		mapView = (PushPinMapView) this.findViewById(R.id.mapviewInfo);
		mapOverlays = mapView.getOverlays();

		drawable = this.getResources().getDrawable(R.drawable.pingruen);

		// Works only if the manifest declares PP_Singleton as the application class; otherwise the
		// cast fails.
		PP_Singleton pp = (PP_Singleton) getApplicationContext();
		if (pp != null) {
			parkplatz = pp.getGewaehltenParkplatz();
			if (parkplatz != null) {
				// Used when the radius string is empty; a non-numeric string makes parseInt throw
				// NumberFormatException.
				int radius = 5;
				// gewaehlten Parkplatz auf der Karte darstellen
				if (parkplatz.getRadius().length() > 0) {					
					radius = Integer.parseInt(parkplatz.getRadius());
				}

				itemizedOverlay = new OverlayInfo(drawable, this, parkplatz
						.getLatitude(), parkplatz.getLongitude(), radius,
						parkplatz, 1);

				double lat = parkplatz.getLatitude();
				double lon = parkplatz.getLongitude();

				// GeoPoint takes microdegrees: a latitude of 52.520008 becomes 52520008, and the
				// int cast truncates any remaining fraction.
				GeoPoint point = new GeoPoint((int) (lat * 1000000),
						(int) (lon * 1000000));

				OverlayItem overlayitem = new OverlayItem(point, "", "");
				itemizedOverlay.addOverlay(overlayitem);

				mapOverlays.add(itemizedOverlay);

				// zusatzliche parkplätze darstellen, wenn vorhanden
				// 1
				if (parkplatz.getRadius1().length() > 0) {
					int radius1 = Integer.parseInt(parkplatz.getRadius1());
					itemizedOverlay = new OverlayInfo(drawable, this, parkplatz
							.getLatitude1(), parkplatz.getLongitude1(), radius1, parkplatz, 1);

					double lat1 = parkplatz.getLatitude1();
					double lon1 = parkplatz.getLongitude1();

					GeoPoint point1 = new GeoPoint((int) (lat1 * 1000000),
							(int) (lon1 * 1000000));

					OverlayItem overlayitem1 = new OverlayItem(point1, "", "");
					itemizedOverlay.addOverlay(overlayitem1);

					mapOverlays.add(itemizedOverlay);
				}

				// 2
				if (parkplatz.getRadius2().length() > 0) {
					int radius2 = Integer.parseInt(parkplatz.getRadius2());
					itemizedOverlay = new OverlayInfo(drawable, this, parkplatz
							.getLatitude2(), parkplatz.getLongitude2(), radius2, parkplatz, 1);

					double lat2 = parkplatz.getLatitude2();
					double lon2 = parkplatz.getLongitude2();

					GeoPoint point2 = new GeoPoint((int) (lat2 * 1000000),
							(int) (lon2 * 1000000));

					OverlayItem overlayitem2 = new OverlayItem(point2, "", "");
					itemizedOverlay.addOverlay(overlayitem2);

					mapOverlays.add(itemizedOverlay);
				}
				
				// 3
				if (parkplatz.getRadius3().length() > 0) {
					int radius3 = Integer.parseInt(parkplatz.getRadius3());
					itemizedOverlay = new OverlayInfo(drawable, this, parkplatz
							.getLatitude3(), parkplatz.getLongitude3(), radius3, parkplatz, 1);

					double lat3 = parkplatz.getLatitude3();
					double lon3 = parkplatz.getLongitude3();

					GeoPoint point3 = new GeoPoint((int) (lat3 * 1000000),
							(int) (lon3 * 1000000));

					OverlayItem overlayitem3 = new OverlayItem(point3, "", "");
					itemizedOverlay.addOverlay(overlayitem3);

					mapOverlays.add(itemizedOverlay);
				}
				
				// 4
				if (parkplatz.getRadius4().length() > 0) {
					int radius4 = Integer.parseInt(parkplatz.getRadius4());
					itemizedOverlay = new OverlayInfo(drawable, this, parkplatz
							.getLatitude4(), parkplatz.getLongitude4(), radius4, parkplatz, 1);

					double lat4 = parkplatz.getLatitude4();
					double lon4 = parkplatz.getLongitude4();

					GeoPoint point4 = new GeoPoint((int) (lat4 * 1000000),
							(int) (lon4 * 1000000));

					OverlayItem overlayitem4 = new OverlayItem(point4, "", "");
					itemizedOverlay.addOverlay(overlayitem4);

					mapOverlays.add(itemizedOverlay);
				}

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// If no spot was selected, the text fields and map position stay as they are.
		if (parkplatz != null) {

			TextView tv1 = (TextView) findViewById(R.id.tvInfoFlex1);
			tv1.setText(parkplatz.getName());

			TextView tv2 = (TextView) findViewById(R.id.tvInfoFlex2);
			tv2.setText(parkplatz.getNumber());

			TextView tv3 = (TextView) findViewById(R.id.tvInfoFlex3);
			tv3.setText(KostenKonvertieren(parkplatz.getMeanPricePerHour()));

			TextView tv4 = (TextView) findViewById(R.id.tvInfoFlex4);
			tv4.setText(MaxParkingTimeKonvertieren(parkplatz
					.getMaxParkingTime()));

			// zentriere Karte auf selektierten Parkplatz
			MapController mapCtr = mapView.getController();
			double lat = parkplatz.getLatitude();
			double lon = parkplatz.getLongitude();
			GeoPoint p = new GeoPoint((int) (lat * 1000000),
					(int) (lon * 1000000));
			mapCtr.animateTo(p);
			// Zoom level 17 is a fixed street-level view, applied after the animation starts.
			mapCtr.setZoom(17);
			mapView.invalidate();

		}
	}

	// erhaelt Anzahl Minuten und gibt ein String im Format:
	// 2 Wochen 2 Tage 3 Stunden 5 Minuten zurueck
	public String MaxParkingTimeKonvertieren(String zeit_string) {

		// erzeuge leeren String
		String neu = "";

		// wandle String in int um
		int minuten = Integer.parseInt(zeit_string);

		// kalkuliere Wochen, dann Tage, dann Stunden, dann Minuten
		int wert = minuten / 10080;
		// 10080 is the number of minutes in a week (7 × 24 × 60). For 11705 minutes this gives 1
		// week with 1625 minutes left.
		if (wert >= 1) {
			if (wert == 1) {
				neu = wert + " " + getString(R.string.woche);
			} else {
				neu = wert + " " + getString(R.string.wochen);
			}
			minuten = minuten - wert * 10080;
		}

		// 1440 minutes make a day. The remaining 1625 give 1 day with 185 left, then 3 hours with
		// 5 left, so the result is "1 week 1 day 3 hours 5 minutes" in the resource words.
		wert = minuten / 1440;
		if (wert >= 1) {
			if (wert == 1) {
				// A space goes in only when text already exists, so the result never starts with a
				// space.
				neu = neu + (neu.length() > 0 ? " " : "") + wert + " " + getString(R.string.tag);
			} else {
				neu = neu + (neu.length() > 0 ? " " : "") + wert + " " + getString(R.string.tage);
			}
			minuten = minuten - wert * 1440;
		}

		wert = minuten / 60;
		if (wert >= 1) {
			neu = neu + (neu.length() > 0 ? " " : "") + wert + " " + getString(R.string.stunden);
			minuten = minuten - wert * 60;
		}

		wert = minuten;
		// Zero remaining minutes are left out, so an input of 0 returns an empty string.
		if (wert != 0) {
			neu = neu + (neu.length() > 0 ? " " : "") + wert + " " + getString(R.string.minuten);
		}

		return neu;
	}

	// konvertiert den String welcher die Kosten enthaelt,
	// begrenzt die Nachkommastellen auf 2 und gibt diese zurueck
	public String KostenKonvertieren(String kosten) {

		float wert = Float.parseFloat(kosten);

		// DecimalFormat uses the default locale's decimal separator and rounds half-even. For
		// example, "2.5" becomes "2.50", or "2,50" under a German locale.
		DecimalFormat precision = new DecimalFormat("0.00");
		kosten = precision.format(wert);

		return kosten + " " + getString(R.string.waehrung);
	}

	/**
	 * animateTo targets the current center, so the map does not move; only the zoom rises by one
	 * level. Returning true marks the event as handled.
	 */
	public boolean onDoubleTap(MotionEvent p1) {

		// map controller
		MapController myMapController = mapView.getController();

		// centering map
		myMapController.animateTo(mapView.getMapCenter());

		// zoom in 1 level on map
		myMapController.setZoom(mapView.getZoomLevel() + 1);

		mapView.invalidate();

		return true;
	}

	/**
	 * The gesture callbacks below do nothing; those returning false leave the event unconsumed.
	 */
	public boolean onDoubleTapEvent(MotionEvent p1) {
		return false;
	}

	public boolean onSingleTapConfirmed(MotionEvent p1) {
		return false;
	}

	public boolean onDown(MotionEvent event) {
		return false;
	}

	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent event) {

	}

	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent event) {

	}

	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

}
