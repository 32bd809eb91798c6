/*
 * Exercises the zone info screen and the three zone choosers (A-Z list, distance list, map)
 * through AppRun; before each test the park service is stopped and the app is started fresh.
 * choose() clicks the zone button and starts the activity the app asked for. merker.txt, written
 * through ZoneTest, and whether the app holds a nearby-zone list decide which chooser that is.
 * Taps and double taps are sent as raw MotionEvents, so the map's gesture detector and overlays
 * receive them. Map tests join the activity's zoomThread and idle the looper before they check
 * overlays.
 */
package de.ralberex.smspark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Zone info and the zone choosers
@RunWith(RobolectricTestRunner.class)
public class ChoosersTest {

	private AppRun run;
	private ParkenActivity parken;

	@Before
	public void start() {
		// With the shared service stopped, a test that needs it must start it itself, as
		// mapBoxHoldsExtraCirclesAndWorksWithDownloadedZones does.
		AppRun.stopParkService();
		run = AppRun.start();
		parken = run.parken();
	}

	private Activity choose() {
		parken.findViewById(R.id.buttonParkplatzAuswahl).performClick();
		// run.next() returns null when the click started nothing, and that makes the instanceof
		// checks in the tests false.
		return run.next();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void touch(View view, int action, long downTime, long time, float x, float y) {
		// The last argument is the meta state; obtain hands out a pooled event, which recycle
		// returns after dispatch.
		MotionEvent ev = MotionEvent.obtain(downTime, time, action, x, y, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}

	private static void tap(View view, long downTime, Point p) {
		touch(view, MotionEvent.ACTION_DOWN, downTime, downTime, p.x, p.y);
		// The up event follows the down event by 50 ms at the same point, so the pair reads as one
		// tap and not as a long press.
		touch(view, MotionEvent.ACTION_UP, downTime, downTime + 50, p.x, p.y);
	}

	private static void doubleTap(MapView map) {
		Point p = new Point(5, 5);
		long t = SystemClock.uptimeMillis();
		tap(map, t, p);
		// The second tap starts 150 ms after the first at the same point, so the detector can read
		// the pair as a double tap.
		tap(map, t + 150, p);
		AppRun.idle();
	}

	private KarteParkplaetzeImUmkreisActivity openMap() throws Exception {
		KarteParkplaetzeImUmkreisActivity map = (KarteParkplaetzeImUmkreisActivity) choose();
		// Joining the thread before idling lets whatever it posted to the main looper run before
		// the map is checked.
		if (map.zoomThread != null) {
			map.zoomThread.join();
		}
		AppRun.idle();
		return map;
	}

	@Test
	public void chooserFollowsMerkerElseMapWhenNearbyZonesElseList() throws Exception {
		// On a fresh start, before any nearby-zone list is set, the A-Z list opens; an empty list
		// already counts as present and makes the map open instead.
		assertTrue(choose() instanceof ParkplatzExpandableList);
		run.app.setParkplaetzeImUmkreis(new ArrayList<Parkplatz>());
		assertTrue(choose() instanceof KarteParkplaetzeImUmkreisActivity);
		// From here merker.txt picks the chooser: its first word names the kind and the rest is
		// the city, which reaches the chooser as the extra CN.
		ZoneTest.writeFile(parken, "merker.txt", "Distance Berlin");
		assertTrue(choose() instanceof ParkplatzDistanceList);
		ZoneTest.writeFile(parken, "merker.txt", "Expandable München");
		assertEquals("München", choose().getIntent().getStringExtra("CN"));
		ZoneTest.writeFile(parken, "merker.txt", "Karte Berlin");
		assertTrue(choose() instanceof KarteParkplaetzeImUmkreisActivity);
		// With Karte still in merker.txt, a null nearby list sends the user back to the A-Z list.
		run.app.setParkplaetzeImUmkreis(null);
		assertTrue(choose() instanceof ParkplatzExpandableList);
	}

	@Test
	public void azListGroupsByCityAndTapChoosesZone() throws Exception {
		ZoneTest.writeFile(parken, "merker.txt", "Expandable München");
		ParkplatzExpandableList list = (ParkplatzExpandableList) choose();
		AppRun.waitFor(() -> list.getExpandableListAdapter() != null);
		ExpandableListView view = list.getExpandableListView();
		// Three city groups, Berlin first and München third, with the city from merker.txt
		// expanded.
		assertEquals(3, list.mAdapter.getGroupCount());
		assertEquals("Berlin", list.mAdapter.getGroup(0));
		assertEquals("München", list.mAdapter.getGroup(2));
		assertTrue(view.isGroupExpanded(2));
		// Passing a null convertView makes the adapter inflate a new row, whose label shows the
		// group's country.
		View group = list.mAdapter.getGroupView(0, false, null, view);
		assertEquals("Deutschland", text(group, R.id.labelReihe1PPOrt));
		assertEquals("Hackescher Markt", ((Parkplatz) list.mAdapter.getChild(0, 1)).getName());

		view.expandGroup(0);
		// Tapping child 0 of Berlin chooses Alexanderplatz, writes "Expandable Berlin" to
		// merker.txt and finishes the list; run.back then resumes the tabs, so Parken shows the
		// zone and a cost in euros.
		view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		assertTrue(list.isFinishing());
		assertEquals(List.of("Expandable Berlin"), ZoneTest.readLines(list, "merker.txt"));
		run.back();
		assertEquals("Alexanderplatz", text(parken.getWindow().getDecorView(), R.id.buttonParkplatzAuswahl));
		assertTrue(text(parken.getWindow().getDecorView(), R.id.textViewParkdauerUndKosten).contains("€"));
	}

	@Test
	public void azListButtonOpensDistanceListExceptInAirplaneMode() throws Exception {
		ParkplatzExpandableList list = (ParkplatzExpandableList) choose();
		// Airplane mode is read from system settings: while it is on, the button only shows a
		// toast; once it is off, the list finishes and asks for the distance list.
		Settings.System.putInt(list.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		list.startParkplatzAuswahlGeo(null);
		assertEquals(list.getString(R.string.airplaneModus), ShadowToast.getTextOfLatestToast());
		Settings.System.putInt(list.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		list.startParkplatzAuswahlGeo(null);
		assertTrue(list.isFinishing());
		assertTrue(run.next() instanceof ParkplatzDistanceList);
	}

	@Test
	public void distanceListSortsByEachFixAndTapChoosesZone() throws Exception {
		ZoneTest.writeFile(parken, "merker.txt", "Distance Berlin");
		ParkplatzDistanceList list = (ParkplatzDistanceList) choose();
		// The adapter is set once the list data is ready; the fix at Marienplatz then puts that
		// zone first with a three-digit metre distance.
		AppRun.waitFor(() -> list.getListAdapter() != null);
		run.fix(48.1380, 11.5760);
		ListView view = list.getListView();
		View first = view.getAdapter().getView(0, null, view);
		assertEquals("Marienplatz", text(first, R.id.labelReihe2PPName));
		assertEquals("München, Deutschland", text(first, R.id.labelReihe2PPOrt));
		assertTrue(text(first, R.id.labelReihe2Entfernung).matches("\\d\\d\\d m"));

		// the list asks for a fix every 5 s at most, also after a pause
		list.onPause();
		list.onResume();
		// Advancing the main looper's clock by 6 s lets the delayed poll come due before the
		// second fix, which re-sorts the list so Alexanderplatz is first.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		run.fix(52.5220, 13.4135);
		assertEquals("Alexanderplatz", ((Parkplatz) view.getAdapter().getItem(0)).getName());
		// Tapping the first row chooses it and keeps "Distance Berlin" in merker.txt.
		view.performItemClick(null, 0, 0);
		assertTrue(list.isFinishing());
		assertEquals("Alexanderplatz", run.app.getGewaehltenParkplatz().getName());
		assertEquals(List.of("Distance Berlin"), ZoneTest.readLines(list, "merker.txt"));
	}

	@Test
	public void distanceFormatAndListButton() throws Exception {
		ZoneTest.writeFile(parken, "merker.txt", "Distance Berlin");
		ParkplatzDistanceList list = (ParkplatzDistanceList) choose();
		List<Parkplatz> zones = new ArrayList<Parkplatz>();
		// A worked pair: 85.4 m shows as zero-padded whole metres, "085 m", and 1534 m as
		// kilometres with one decimal comma, "1,5 km".
		for (float metres : new float[] { 85.4f, 1534f }) {
			Parkplatz zone = new Parkplatz();
			zone.setEntfernung(metres);
			zones.add(zone);
		}
		ParkplatzDistanceList.ParkplatzAdapter adapter = list.new ParkplatzAdapter(list, R.layout.pp_auswahl_geo_reihe, zones);
		assertEquals("085 m", text(adapter.getView(0, null, null), R.id.labelReihe2Entfernung));
		assertEquals("1,5 km", text(adapter.getView(1, null, null), R.id.labelReihe2Entfernung));
		List<Parkplatz> byNaturalOrder = new ArrayList<Parkplatz>(List.of(zones.get(1), zones.get(0)));
		// Sorting the reversed pair restores the input order, so Parkplatz's natural order puts
		// the shorter distance first.
		Collections.sort(byNaturalOrder);
		assertEquals(zones, byNaturalOrder);

		// Without a nearby list and the flag, the A-Z button opens the A-Z list.
		list.startParkplatzAuswahlABC(null);
		assertTrue(run.next() instanceof ParkplatzExpandableList);
		// the app sets this flag only while it knows the nearby zones
		run.app.setParkplaetzeImUmkreis(new ArrayList<Parkplatz>());
		// Once both are set, the same button opens the map.
		run.app.setListenPlusPPIUvorhanden(true);
		list.startParkplatzAuswahlABC(null);
		assertTrue(run.next() instanceof KarteParkplaetzeImUmkreisActivity);
	}

	@Test
	public void mapShowsNearbyZonesAndTapOnMarkerChoosesZone() throws Exception {
		// A fix comes first, so the app has a nearby-zone list to wrap.
		run.fix(52.5220, 13.4135);
		ZoneTest.writeFile(parken, "merker.txt", "Karte Berlin");
		// the own position comes before the zoom thread is done with the zones (it waits for the list)
		List<Parkplatz> nearby = Collections.synchronizedList(run.app.getParkplaetzeImUmkreis());
		run.app.setParkplaetzeImUmkreis(nearby);
		KarteParkplaetzeImUmkreisActivity map;
		// Holding the wrapper's monitor blocks any code that locks this same list until the block
		// ends.
		synchronized (nearby) {
			map = (KarteParkplaetzeImUmkreisActivity) choose();
			run.fix(52.5200, 13.4100);
		}
		map.zoomThread.join();
		AppRun.idle();
		MapView view = map.mapView;
		// 4 Berlin zones, one extra circle, the own position
		assertEquals(6, view.getOverlays().size());
		Parkplatz zone = null;
		for (Parkplatz p : run.app.getParkplaetzeImUmkreis()) {
			zone = "Rosenthaler Platz".equals(p.getName()) ? p : zone;
		}
		// Map coordinates are in microdegrees, so the zone's latitude and longitude times 1E6 give
		// the GeoPoint whose pixel is tapped.
		Point p = view.getProjection().toPixels(new GeoPoint((int) (zone.getLatitude() * 1E6), (int) (zone.getLongitude() * 1E6)), null);
		tap(view, SystemClock.uptimeMillis(), p);
		assertTrue(map.isFinishing());
		assertEquals("Rosenthaler Platz", run.app.getGewaehltenParkplatz().getName());
		assertEquals(List.of("Karte Berlin"), ZoneTest.readLines(map, "merker.txt"));

		int zoom = view.getZoomLevel();
		// A double tap raises the map's zoom level by exactly one.
		doubleTap(view);
		assertEquals(zoom + 1, view.getZoomLevel());
	}

	@Test
	public void mapBoxHoldsExtraCirclesAndWorksWithDownloadedZones() throws Exception {
		String url = "http://parkservice.example:53364/MobileParkingService.svc/ParkingAreas/Region/Limited?coord=52.5219,13.4132&radius=50000&limit=10";
		AppRun.parkService();
		// Parsing the service's region response gives the downloaded zones; moving the first one
		// north to 52.6 widens the box the map centres on.
		List<Parkplatz> zones = new SaxFeedParser(url).parse();
		zones.get(0).setLatitude1(52.6);
		run.app.setParkplaetzeImUmkreis(zones);
		KarteParkplaetzeImUmkreisActivity map = openMap();
		GeoPoint centre = map.mapView.getMapCenter();
		double south = Math.min(zones.get(0).getLatitude(), zones.get(1).getLatitude());
		// The centre latitude is the midpoint of 52.6 and the more southern of the first two
		// zones, within 2 microdegrees; a south of 52.5 would give 52550000.
		assertEquals((int) ((52.6 + south) / 2 * 1E6), centre.getLatitudeE6(), 2);
		run.fix(52.5200, 13.4100);
		assertEquals(4, map.mapView.getOverlays().size());
		// the download that the fix started ends in this test, not in the next one's database
		AppRun.waitFor(() -> run.ladeService.getDownloadComplete());
	}

	@Test
	public void leftChoosersPollAndListenNoLonger() throws Exception {
		run.app.setParkplaetzeImUmkreis(new ArrayList<Parkplatz>());
		for (Class<? extends Activity> type : List.of(ParkplatzExpandableList.class, ParkplatzDistanceList.class, KarteParkplaetzeImUmkreisActivity.class)) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
			// The handler and poll runnable are read by reflection; after destroy, the runnable
			// must be gone and, for the two screens checked below, the location listener as well.
			Handler handler = ReflectionHelpers.getField(screen.get(), "mHandler");
			Runnable poll = ReflectionHelpers.getField(screen.get(), "mUpdateTimeTask");
			assertTrue(handler.hasCallbacks(poll));
			screen.pause().stop().destroy();
			assertFalse(type.getSimpleName(), handler.hasCallbacks(poll));
			// The A-Z list is left out of the listener check.
			if (type != ParkplatzExpandableList.class) {
				LocationManager manager = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
				Object listener = ReflectionHelpers.getField(screen.get(), "locationListener");
				assertFalse(type.getSimpleName(), shadowOf(manager).getLocationUpdateListeners().contains(listener));
			}
		}
	}

	@Test
	public void infoShowsZoneAndMap_noZoneShowsToast() throws Exception {
		// Without a fix no zone is chosen, so Info only shows a toast and starts nothing.
		parken.findViewById(R.id.buttonInfo).performClick();
		assertEquals(parken.getString(R.string.infoKeinParkplatz), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(run.app).getNextStartedActivity());

		run.fix(52.5220, 13.4135);
		parken.findViewById(R.id.buttonInfo).performClick();
		InfoActivity info = (InfoActivity) run.next();
		View root = info.getWindow().getDecorView();
		assertEquals("Alexanderplatz", text(root, R.id.tvInfoFlex1));
		assertEquals("+491771230001", text(root, R.id.tvInfoFlex2));
		assertEquals("2,00 €", text(root, R.id.tvInfoFlex3));
		assertEquals("2 Stunden", text(root, R.id.tvInfoFlex4));
		// Info centres on the zone at zoom 17; 52521900 is 52.5219 degrees in microdegrees, and
		// the map holds two overlays.
		assertEquals(17, info.mapView.getZoomLevel());
		assertEquals(52521900, info.mapView.getMapCenter().getLatitudeE6());
		assertEquals(2, info.mapView.getOverlays().size());
		doubleTap(info.mapView);
		assertEquals(18, info.mapView.getZoomLevel());
	}

	@Test
	public void maxParkingTimeAndCostTexts() throws Exception {
		run.fix(52.5220, 13.4135);
		parken.findViewById(R.id.buttonInfo).performClick();
		InfoActivity info = (InfoActivity) run.next();
		// 11585 minutes are one week (10080), one day (1440), one hour (60) and 5 minutes; 24480
		// are two weeks and three days with nothing left over, so no hours or minutes are shown.
		assertEquals("1 Woche 1 Tag 1 Stunden 5 Minuten", info.MaxParkingTimeKonvertieren("11585"));
		assertEquals("2 Wochen 3 Tage", info.MaxParkingTimeKonvertieren("24480"));
		// Costs use a decimal comma with two places and the euro sign.
		assertEquals("1,50 €", info.KostenKonvertieren("1.5"));
	}

	@Test
	public void azGroupingTakesTheCountryOfEachCitysFirstZone() throws Exception {
		ParkplatzExpandableList list = (ParkplatzExpandableList) choose();
		ParkplatzExpandableList.ExpandableListAdapter adapter = list.new ExpandableListAdapter(list, new ArrayList<String>(),
				new ArrayList<String>(), new ArrayList<ArrayList<Parkplatz>>());
		// Berlin appears twice with different countries. The group takes the country of the first
		// Berlin zone added, groups keep their insertion order (Wien 0, Berlin 1), and zones in a
		// city sort by name, so Anger comes before Zoo.
		String[][] zones = { { "Wien", "Österreich", "Ring" }, { "Berlin", "Deutschland", "Zoo" }, { "Berlin", "Polen", "Anger" } };
		for (String[] z : zones) {
			Parkplatz zone = new Parkplatz();
			zone.setCity(z[0]);
			zone.setCountry(z[1]);
			zone.setName(z[2]);
			adapter.addItem(zone);
		}
		adapter.sortiereParkplaetzeProStadtNachABC();
		assertEquals(2, adapter.getGroupCount());
		assertEquals(1, adapter.getIndexOfCity("Berlin"));
		assertEquals("Deutschland", adapter.getGroupCountry(1));
		assertEquals("Anger", ((Parkplatz) adapter.getChild(1, 0)).getName());
	}
}
