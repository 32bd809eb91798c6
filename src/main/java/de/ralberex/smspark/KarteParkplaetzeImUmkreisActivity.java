/*
 * Shows the nearby car parks on a map together with the device's own position. onCreate takes the
 * list from the application object and sorts it by distance. It then starts a background thread
 * that finds the bounding box of every park point, zooms the map to that box on the UI thread, and
 * tells showviewhandler to close the wait dialog. Markers appear only after the first location
 * fix: the listener removes itself, then adds the own-position marker and one overlay per park
 * point. While the screen is in the foreground, a task polls the bound LadeService every second
 * and redraws the map once its download is complete.
 */
package de.ralberex.smspark;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KarteParkplaetzeImUmkreisActivity extends MapActivity implements
		GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {

	MapView mapView;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private Location eigeneLocation;
	Drawable drawable, drawableSelbst;
	/**
	 * setzParkplaetzeAufMap reassigns itemizedOverlay for every point, so it holds only the last
	 * overlay created; the map keeps all of them through mapOverlays.
	 */
	OverlayInfo itemizedOverlay, itemizedOverlaySelbst;
	/**
	 * This is the map view's own overlay list, so adding to it puts a new layer on the map.
	 */
	List<Overlay> mapOverlays;
	public List<Parkplatz> parkplaetzeImUmkreis;

	/**
	 * Cleared by stopThread.
	 */
	Thread zoomThread;

	/**
	 * Latitude and longitude bounds in millionths of a degree, widened by checkGeoPointForZoom.
	 * Bottom and left start high and top and right start at 0, so the first point with positive
	 * coordinates replaces all four.
	 */
	int thebottom = 1000000000, thetop = 0, theleft = 1000000000, theright = 0;

	/**
	 * True only between onServiceConnected and onServiceDisconnected; mService is read only while
	 * this is true.
	 */
	private boolean mBound = false;
	LadeService mService;
	private Intent mServiceIntent;
	private ProgressDialog pd;
	/**
	 * Created on the UI thread with no explicit looper, so handleMessage runs there and may touch
	 * the map view.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			mapView.invalidate();
		}

	};

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBound = true;

			// This is called when the connection with the service has been
			// established; the binder gives us the service object we can use
			// to interact with the service.
			mService = (LadeService) ((LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
		}

	};

	/**
	 * Reschedules itself every 1000 ms until the service is bound and reports a complete download,
	 * then sends one redraw message and stops.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {

			if (mBound) {
				if (mService.getDownloadComplete()) {

					Message myMessage = new Message();
					Bundle resBundle = new Bundle();
					resBundle.putString("status", "SUCCESS");

					myMessage.obj = resBundle;

					// Parkplaetze in Map anzeigen
					mHandler.sendMessage(myMessage);

					// Handler loeschen
					mHandler.removeCallbacks(mUpdateTimeTask);
				} else {
					mHandler.postDelayed(this, 1000);

				}
			} else {
				mHandler.postDelayed(this, 1000);

			}

		}
	};

	/**
	 * Receives the single message that zoomThread sends once the zoom has been queued.
	 */
	private Handler showviewhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The screen may be gone by now; its dialog's window is then no longer attached.
			if (isFinishing()) return;
			pd.dismiss();

			mapView.invalidate();
		}

	};

	/**
	 * The field is cleared before the interrupt, so a second call finds null and does nothing;
	 * synchronized keeps two callers from both taking the same thread.
	 */
	public synchronized void stopThread() {
		if (zoomThread != null) {
			Thread moribund = zoomThread;
			zoomThread = null;
			moribund.interrupt();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Pairs with the bindService in onResume, so each pause releases the binding made on
		// resume.
		unbindService(mConnection);
		// onResume posts the polling task again
		mHandler.removeCallbacks(mUpdateTimeTask);
		stopThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener removes itself only after a first fix.
		locationManager.removeUpdates(locationListener);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once and reused by every bindService in onResume.
		mServiceIntent = new Intent(this, LadeService.class);

		setContentView(R.layout.karte2);

		/* PP Singleton */
		PP_Singleton pp = (PP_Singleton) getApplicationContext();

		// The cast above succeeds only if the manifest names PP_Singleton as the application
		// class; otherwise it throws ClassCastException.
		parkplaetzeImUmkreis = pp.getParkplaetzeImUmkreis();

		// The layout must supply a PushPinMapView under this id; the field keeps it as a plain
		// MapView.
		mapView = (PushPinMapView) this.findViewById(R.id.mapviewPPWahl2);

		// Fuer spaetere Operationen auf Map. Set and sorted here on the UI thread, before a location
		// fix can add to the map or read the list.
		mapOverlays = mapView.getOverlays();
		sortByEntfernung();
		
		// Indeterminate dialog that stays until showviewhandler dismisses it.
		pd = ProgressDialog.show(KarteParkplaetzeImUmkreisActivity.this, "",
				getString(R.string.warte), true);

		zoomThread = new Thread() {
			public void run() {
				// 1e6
				int minLat = Integer.MAX_VALUE;
				int maxLat = Integer.MIN_VALUE;
				int minLon = Integer.MAX_VALUE;
				int maxLon = Integer.MIN_VALUE;
				
				// Diese GeoPoints werden ermittelt, damit ZoomToBoundingBox angewendet werden kann
				ArrayList<GeoPoint> items = new ArrayList<GeoPoint>();
				// Each park contributes its main point, plus each extra point whose radius string
				// is non-empty.
				for (Parkplatz parkplatz : parkplaetzeImUmkreis) {
					GeoPoint p = new GeoPoint(
							(int) (parkplatz.getLatitude() * 1E6),
							(int) (parkplatz.getLongitude() * 1E6));
					
					items.add(p);

					// Wenn Radius1 vorhanden
					if (parkplatz.getRadius1().length() > 0) {

						// An extra point counts only when its radius text is non-empty; a null
						// radius string throws NullPointerException here.
						GeoPoint p1 = new GeoPoint(
								(int) (parkplatz.getLatitude1() * 1E6),
								(int) (parkplatz.getLongitude1() * 1E6));
						
						items.add(p1);
					}

					if (parkplatz.getRadius2().length() > 0) {

						GeoPoint p2 = new GeoPoint(
								(int) (parkplatz.getLatitude2() * 1E6),
								(int) (parkplatz.getLongitude2() * 1E6));
						items.add(p2);
					}

					if (parkplatz.getRadius3().length() > 0) {

						GeoPoint p3 = new GeoPoint(
								(int) (parkplatz.getLatitude3() * 1E6),
								(int) (parkplatz.getLongitude3() * 1E6));
						items.add(p3);
					}

					if (parkplatz.getRadius4().length() > 0) {

						GeoPoint p4 = new GeoPoint(
								(int) (parkplatz.getLatitude4() * 1E6),
								(int) (parkplatz.getLongitude4() * 1E6));						
						items.add(p4);
					}
				}
				for (final GeoPoint item : items) {
					final int lat = item.getLatitudeE6();
					final int lon = item.getLongitudeE6();
							        
					maxLat = Math.max(lat, maxLat);
					minLat = Math.min(lat, minLat);
					maxLon = Math.max(lon, maxLon);
					minLon = Math.min(lon, minLon);
				}
				
				// Example: latitudes 52500000 and 52520000 give latSpan 20000 and a centre of
				// 52510000. With an empty list, MIN_VALUE minus MAX_VALUE overflows to 1, so the
				// span is 1 and the centre is (0, 0).
				final int latSpan = Math.abs(maxLat - minLat), lonSpan = Math.abs(maxLon - minLon);
				final GeoPoint mitte = new GeoPoint( (maxLat + minLat)/2, 
		                (maxLon + minLon)/2 );
				// The map view is zoomed on the UI thread, before showviewhandler's message.
				runOnUiThread(new Runnable() {
					public void run() {
						// Zooms to the span first, then moves the view to the box centre.
						final MapController mapController = mapView.getController();
						mapController.zoomToSpan(latSpan, lonSpan);
						mapController.animateTo(mitte);
					}
				});

				Message myMessage = new Message();
				Bundle resBundle = new Bundle();
				resBundle.putString("status", "SUCCESS");

				myMessage.obj = resBundle;
				showviewhandler.sendMessage(myMessage);
			}

		};
		zoomThread.start();

		// Title View farbig setzen
		View v = getWindow().findViewById(android.R.id.title);
		// Null when the window has no title bar, in which case nothing is coloured.
		if (v != null) {
			ViewParent v2 = v.getParent();

			// The colour goes on the title's parent, so the whole title bar turns grey.
			if (v2 != null && v2 instanceof View) {
				View v3 = (View) v2;
				v3.setBackgroundColor(Color.rgb(165, 166, 165));
			}

		}

		drawableSelbst = this.getResources().getDrawable(R.drawable.punktblau);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// May be null if the network provider has no cached fix. addSelbstToMap reads it only
		// after onLocationChanged has replaced it.
		eigeneLocation = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// Define a listener that responds to location updates
		locationListener = new LocationListener() {
			// Handles only the first fix; the order matters because addSelbstToMap needs
			// eigeneLocation already set.
			public void onLocationChanged(Location location) {
				// Called when a new location is found.

				// Merke eigene Location
				eigeneLocation = location;

				// Nach der ersten Location keine weiteren Updates empfangen
				locationManager.removeUpdates(locationListener);

				addSelbstToMap();

				setzParkplaetzeAufMap();
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		// Register the listener with the Location Manager to receive location
		// updates
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		// Both providers feed the same listener, so whichever delivers first wins, and one
		// removeUpdates stops both.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				0, 0, locationListener);

		drawable = this.getResources().getDrawable(R.drawable.pingruen);

		// Falls ListenPlus PPI verfuegbar
		if (pp.isListenPlusPPIUvorhanden()) {
			// The panel is shown only when this flag is set; otherwise it keeps the visibility
			// given in the layout.
			this.findViewById(R.id.relLayoutKarte2)
					.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sorts ascending by distance, in place. Float.compare puts NaN after every number.
	 */
	public void sortByEntfernung() {
		Comparator<Parkplatz> comparator = new Comparator<Parkplatz>() {

			public int compare(Parkplatz object1, Parkplatz object2) {

				return Float.compare(object1.getEntfernung(), object2.getEntfernung());
			}

		};
		Collections.sort(parkplaetzeImUmkreis, comparator);
	}

	/**
	 * Called once from the location listener. Each point (the main one and each filled extra) gets
	 * its own OverlayInfo holding one item and its radius, so a park adds one to five overlays.
	 * Integer.parseInt throws NumberFormatException on radius text that is not a whole number.
	 */
	public void setzParkplaetzeAufMap() {
		// Fuege Umkreisdaten zur Map hinzu & setze zoomToSpanLatitude und
		// zoomToSpanLongitude
		int radius;

		for (Parkplatz parkplatz : parkplaetzeImUmkreis) {
			// Radius setzen
            radius = Integer.parseInt(parkplatz.getRadius());

            itemizedOverlay = new OverlayInfo(drawable, this, parkplatz
                            .getLatitude(), parkplatz.getLongitude(),radius, parkplatz);

            double lat = parkplatz.getLatitude(), lng = parkplatz
                    .getLongitude();
            GeoPoint p = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));

            // Widens the the* bounds so they enclose this point.
            checkGeoPointForZoom(p);

            OverlayItem overlayitem = new OverlayItem(p, "", "");
            itemizedOverlay.addOverlay(overlayitem);
            // Each overlay is added to the map separately rather than grouped per park.
            mapOverlays.add(itemizedOverlay);

            // Radius1 setzen
			if (parkplatz.getRadius1().length() > 0) {
				radius = Integer.parseInt(parkplatz.getRadius1());
				itemizedOverlay = new OverlayInfo(drawable, this, parkplatz
						.getLatitude1(), parkplatz.getLongitude1(), radius,
						parkplatz);

				lat = parkplatz.getLatitude1();
				lng = parkplatz.getLongitude1();
				p = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));

				checkGeoPointForZoom(p);

				OverlayItem overlayitem2 = new OverlayItem(p, "", "");
				itemizedOverlay.addOverlay(overlayitem2);
				mapOverlays.add(itemizedOverlay);
			}

			// Radius2 setzen
			if (parkplatz.getRadius2().length() > 0) {
				radius = Integer.parseInt(parkplatz.getRadius2());
				itemizedOverlay = new OverlayInfo(drawable, this, parkplatz
						.getLatitude2(), parkplatz.getLongitude2(), radius,
						parkplatz);
				lat = parkplatz.getLatitude2();
				lng = parkplatz.getLongitude2();
				p = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));

				checkGeoPointForZoom(p);

				OverlayItem overlayitem2 = new OverlayItem(p, "", "");
				itemizedOverlay.addOverlay(overlayitem2);
				mapOverlays.add(itemizedOverlay);
			}

			// Radius3 setzen
			if (parkplatz.getRadius3().length() > 0) {
				radius = Integer.parseInt(parkplatz.getRadius3());
				itemizedOverlay = new OverlayInfo(drawable, this, parkplatz
						.getLatitude3(), parkplatz.getLongitude3(), radius,
						parkplatz);
				lat = parkplatz.getLatitude3();
				lng = parkplatz.getLongitude3();
				p = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));

				checkGeoPointForZoom(p);

				OverlayItem overlayitem3 = new OverlayItem(p, "", "");
				itemizedOverlay.addOverlay(overlayitem3);
				mapOverlays.add(itemizedOverlay);
			}

			// Radius4 setzen
			if (parkplatz.getRadius4().length() > 0) {
				radius = Integer.parseInt(parkplatz.getRadius4());
				itemizedOverlay = new OverlayInfo(drawable, this, parkplatz
						.getLatitude4(), parkplatz.getLongitude4(), radius,
						parkplatz);
				lat = parkplatz.getLatitude4();
				lng = parkplatz.getLongitude4();
				p = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));

				checkGeoPointForZoom(p);

				OverlayItem overlayitem4 = new OverlayItem(p, "", "");
				itemizedOverlay.addOverlay(overlayitem4);
				mapOverlays.add(itemizedOverlay);
			}

		}
		
		// A single redraw after all overlays are in place.
		mapView.invalidate();
	}

	/**
	 * Requires eigeneLocation to be non-null. Uses the OverlayInfo constructor without a radius,
	 * so the own position is a bare marker.
	 */
	public void addSelbstToMap() {

		itemizedOverlaySelbst = new OverlayInfo(drawableSelbst, this,
				eigeneLocation.getLatitude(), eigeneLocation.getLongitude());

		double lat = eigeneLocation.getLatitude(), lng = eigeneLocation
				.getLongitude();
		GeoPoint p = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));

		checkGeoPointForZoom(p);

		OverlayItem overlayitem = new OverlayItem(p, "", "");
		itemizedOverlaySelbst.addOverlay(overlayitem);
		mapOverlays.add(itemizedOverlaySelbst);
		
		mapView.invalidate();
	}

	/**
	 * Opens the park list and finishes this screen, so Back does not return to the map.
	 */
	public void startParkplatzAuswahlABCoderENTF(View v) {
		Intent parkAuswahlIntent = new Intent(this,
				ParkplatzExpandableList.class);

		startActivity(parkAuswahlIntent);

		finish();

	}

	/**
	 * MapActivity requires this method; false reports that no route is drawn.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public int getZoomLevel() {

		return mapView.getZoomLevel();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Binding again on each resume undoes the unbind in onPause; BIND_AUTO_CREATE creates the
		// service if it is not running. A delay of 0 queues the first poll right away.
		bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		 mHandler.postDelayed(mUpdateTimeTask, 0);
		 
		 mapView.invalidate();
	}

	/**
	 * Example: with thebottom 1000000000 and thetop 0, a point at 52500000 becomes both bottom and
	 * top; a later point at 52520000 raises only the top.
	 */
	public void checkGeoPointForZoom(GeoPoint p) {

		if (p.getLatitudeE6() < thebottom)
			thebottom = p.getLatitudeE6();
		if (p.getLatitudeE6() > thetop)
			thetop = p.getLatitudeE6();
		if (p.getLongitudeE6() < theleft)
			theleft = p.getLongitudeE6();
		if (p.getLongitudeE6() > theright)
			theright = p.getLongitudeE6();

	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {

		// Keeps the current centre and zooms in by exactly one level per double tap.
		MapController mc = mapView.getController();
		mc.animateTo(mapView.getMapCenter());
		mc.setZoom(mapView.getZoomLevel() + 1);
		
		 mapView.invalidate();

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {

		return false;
	}

	/**
	 * Returning false from these callbacks leaves the events unconsumed, so they pass on to other
	 * handlers.
	 */
	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

}
