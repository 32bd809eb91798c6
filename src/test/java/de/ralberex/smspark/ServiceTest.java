/*
 * Tests sending feedback, the hotline button, the download of nearby zones into the local
 * database, the unescaping of the SQL import and the parsing of zone XML. Each networked test
 * starts the parking service with AppRun.parkService or stops it before AppRun.start. It then
 * polls with AppRun.waitFor until the loader held in run.ladeService reports its state. Stored
 * results are checked by counting rows in the app's SQLite tables through count.
 */
package de.ralberex.smspark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Feedback, hotline and the download of nearby zones, against the parking service stand-in
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * Default namespace of the root element in the XML handed to parse. Because the factory is
	 * namespace-aware, every element inherits it.
	 */
	private static final String NS = " xmlns=\"Sunhill.MobileParking\"";

	/**
	 * Returns the number of rows the query yields with bound arguments, closing the cursor before
	 * returning.
	 */
	private static int count(String sql, String... args) {
		Cursor c = PP_Singleton.getDbHelper().getReadableDatabase().rawQuery(sql, args);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void fixDownloadsNearbyZonesAndStoresThem() throws Exception {
		AppRun.parkService();
		AppRun run = AppRun.start();
		run.parken().findViewById(R.id.buttonParkplatzAuswahl).performClick();
		ParkplatzExpandableList list = (ParkplatzExpandableList) run.next();
		// The list screen is waited on until its adapter is set, so its later reload after the
		// download can be observed.
		AppRun.waitFor(() -> list.getExpandableListAdapter() != null);
		// Taken before the fixes, so the check below counts only requests caused by this test.
		int requests = AppRun.parkService().getAreaRequests().size();
		run.fix(52.5219, 13.4132);
		// a fix while the download runs starts no second one
		run.fix(52.5220, 13.4133);
		AppRun.waitFor(() -> run.ladeService.getDownloadComplete());

		assertTrue(run.ladeService.getDownloadComplete());
		// Two fixes led to exactly one more area request.
		assertEquals(requests + 1, AppRun.parkService().getAreaRequests().size());
		// the list screen is bound to the loader, so its polling sees the download complete
		assertSame(run.ladeService, ReflectionHelpers.getField(list, "mService"));
		// B-1005 is a zone only the download supplies.
		assertEquals(1, count("SELECT * FROM parkplatz WHERE Id = ? AND Name = ?", "B-1005", "Fernsehturm"));
		// the known zone is updated: its costs are the downloaded ones (30, 60, 90 from AutoGenerateForMinutes, Saturday 60)
		assertEquals(4, count("SELECT * FROM kosten WHERE Id = ?", "B-1001"));
		assertEquals(1, count("SELECT * FROM kosten WHERE Id = ? AND MessageTag = ? AND TypeOfDay = ?", "B-1001", ".90", "Workday"));
		assertEquals(1, count("SELECT * FROM parkplatz WHERE Id = ? AND MaxParkingTime = ?", "B-1001", "180"));
		// München lies beyond the 50 km radius
		assertEquals(0, count("SELECT * FROM parkplatz WHERE Id = ?", "M-2004"));

		// the list polls once a second: it reloads and shows the downloaded zone
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The group index of the city; the zone names of its children are collected to find the
		// downloaded one.
		int berlin = list.mAdapter.getIndexOfCity("Berlin");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.mAdapter.getChildrenCount(berlin); i++) {
			names.add(((Parkplatz) list.mAdapter.getChild(berlin, i)).getName());
		}
		assertTrue(names.toString(), names.contains("Fernsehturm"));
	}

	@Test
	public void failedDownloadIsTriedAgainOnTheNextFix() throws Exception {
		AppRun.stopParkService();
		AppRun run = AppRun.start();
		run.fix(52.5219, 13.4132);
		// Waits until the download attempt has ended rather than completed, because with no
		// service it can never complete.
		AppRun.waitFor(() -> !(Boolean) ReflectionHelpers.getField(run.ladeService, "downloadLaeuft"));
		assertFalse(run.ladeService.getDownloadComplete());

		AppRun.parkService();
		// With the service now up, the next fix downloads again and stores the zone the first
		// attempt could not.
		run.fix(52.5220, 13.4133);
		AppRun.waitFor(() -> run.ladeService.getDownloadComplete());
		assertEquals(1, count("SELECT * FROM parkplatz WHERE Id = ?", "B-1005"));
	}

	@Test
	public void dbImportIsUnescapedAnewEachTime_failedWriteIsReported() throws Exception {
		String sql = "INSERT INTO t VALUES (&quot;K&ouml;ln&quot;);\nINSERT INTO t VALUES (&apos;a&amp;b&apos;);\n";
		String unescaped = "INSERT INTO t VALUES (\"K\u00f6ln\");\nINSERT INTO t VALUES ('a&b');\n";
		// The entities for quotes, umlaut, apostrophe and ampersand are decoded.
		assertEquals(unescaped, SaxFeedParser.unescapeDBImport(sql));
		// A second call gives the same result, so no state from the first call changes it.
		assertEquals(unescaped, SaxFeedParser.unescapeDBImport(sql));
		// no semicolon after the first chunk's start
		String longText = "SELECT 1;" + "-".repeat(12000) + "\n";
		// The input is 9 + 12000 + 1 characters long and comes back unchanged.
		assertEquals(longText, SaxFeedParser.unescapeDBImport(longText));

		File file = new File(Environment.getExternalStorageDirectory(), "testWrite2filetada3.txt");
		// A directory is put where the file of this name stood, so the write inside the import
		// fails. The call must then end in IOException rather than return.
		file.delete();
		file.mkdirs();
		try {
			SaxFeedParser.unescapeDBImport(sql);
			fail("a failed write must not pass as an import");
		} catch (IOException expected) {
		}
	}

	@Test
	public void downloadKeepsAtMost220ZonesDroppingTheOldest() throws Exception {
		AppRun.parkService();
		AppRun run = AppRun.start();
		SQLiteDatabase db = PP_Singleton.getDbHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Latitude", 10.0);
		values.put("Longitude", 10.0);
		// The four extra circle columns are filled with empty strings.
		for (int i = 1; i <= 4; i++) {
			values.put("Latitude" + i, "");
			values.put("Longitude" + i, "");
		}
		for (int i = 0; i < 230; i++) {
			values.put("Id", "X-" + i);
			// Each row gets a distinct Aktualitaet, with X-0 the lowest.
			values.put("Aktualitaet", i);
			db.insert("parkplatz", null, values);
		}
		db.close();
		run.fix(52.5219, 13.4132);
		AppRun.waitFor(() -> run.ladeService.getDownloadComplete());

		// The bundled zones, the 230 rows and the downloaded zones together exceed 220, yet only
		// 220 remain. X-0, with the lowest Aktualitaet, is among those removed, while the newly
		// downloaded B-1005 stays.
		assertEquals(220, count("SELECT * FROM parkplatz"));
		assertEquals(0, count("SELECT * FROM parkplatz WHERE Id = ?", "X-0"));
		assertEquals(1, count("SELECT * FROM parkplatz WHERE Id = ?", "B-1005"));
	}

	private static FeedbackActivity openFeedbackTab(AppRun run) {
		// Tab index 2 is the feedback tab.
		run.tabs.get().switchTab(2);
		return (FeedbackActivity) run.tabs.get().getCurrentActivity();
	}

	@Test
	public void feedbackIsPostedAndFieldCleared_unreachableServiceShowsToast() throws Exception {
		AppRun.parkService();
		AppRun run = AppRun.start();
		FeedbackActivity feedback = openFeedbackTab(run);
		EditText text = feedback.findViewById(R.id.editTextFeedback);

		text.setText("Zone <Alex> fehlt");
		// The view argument is unused by the test, so null is passed.
		feedback.sendFeedback(null);
		assertEquals("", text.getText().toString());
		List<String> received = AppRun.parkService().getFeedbackMessages();
		// The text with angle brackets must reach the service unchanged, and a successful send
		// empties the field.
		assertEquals("Zone <Alex> fehlt", received.get(received.size() - 1));

		AppRun.stopParkService();
		text.setText("noch einmal");
		feedback.sendFeedback(null);
		// A failed send keeps the typed text and shows the not-sent toast.
		assertEquals("noch einmal", text.getText().toString());
		assertEquals(feedback.getString(R.string.nichtGesendet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hotlineShowsWhenOnlineAndCallsFirstNumber() throws Exception {
		AppRun.parkService();
		AppRun run = AppRun.start();
		FeedbackActivity feedback = openFeedbackTab(run);
		View button = feedback.findViewById(R.id.buttonFeedbackHotline);
		// The button becomes visible only after a check that runs later, so the test polls for it.
		AppRun.waitFor(() -> button.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, feedback.findViewById(R.id.textViewFeedback2).getVisibility());

		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog starts the call with the first number of the list.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		Intent call = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+493012345678", call.getDataString());

		// a number in national form is called as well
		ReflectionHelpers.setField(feedback, "hotlineListe", List.of("03012345678"));
		// The hotline list now holds a single number in national form, without a country prefix.
		button.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertEquals("tel:03012345678", shadowOf(run.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void hotlineStaysHiddenOffline() throws Exception {
		AppRun.parkService();
		AppRun run = AppRun.start();
		// Clearing the active network before the tab opens makes the app appear offline.
		shadowOf((ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FeedbackActivity feedback = openFeedbackTab(run);
		// The sleep and idle give any pending check time to finish and post its result before
		// visibility is read.
		Thread.sleep(300);
		AppRun.idle();
		assertEquals(View.GONE, feedback.findViewById(R.id.buttonFeedbackHotline).getVisibility());
	}

	private static List<Parkplatz> parse(String xml) throws Exception {
		// The handler collects the zones, which are returned after the parse.
		XMLHandler handler = new XMLHandler();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
		return handler.getMessages();
	}

	@Test
	public void xmlHandlerSplitsAutoGeneratedMinutesSkipsExtendedDataAndReadsExtraCircles() throws Exception {
		// AutoGenerateForMinutes "True,30,90" on the 180-minute 6.00 tariff yields 30- and
		// 90-minute entries priced in proportion. That gives 6.00 × 30 / 180 = 1.00 and 6.00 × 90
		// / 180 = 3.00, with tags ".30" and ".90" and the source's prefix P1.
		List<Parkplatz> zones = parse("<ResultParkingAreas" + NS + "><Value><ParkingArea>"
				+ "<GeoArea>Circle:52.5,13.4,150|Circle:52.51,13.41,80|Circle:52.52,13.42,60</GeoArea><Id>Z-1</Id><Name>Z</Name>"
				+ "<ArrayOfCostData><CostData><AutoGenerateForMinutes>True,30,90</AutoGenerateForMinutes><Cost>6.00</Cost>"
				+ "<DayWrap>true</DayWrap><EndTime>20:00</EndTime><MessagePrefix>P1</MessagePrefix><MessageTag>.180</MessageTag>"
				+ "<ParkingTimeInMinutes>180</ParkingTimeInMinutes><StartTime>09:00</StartTime><TypeOfDay>Workday</TypeOfDay></CostData>"
				+ "<CostData><Cost>2.00</Cost><ParkingTimeInMinutes>60</ParkingTimeInMinutes><MessageTag>.60</MessageTag>"
				+ "<TypeOfDay>Saturday</TypeOfDay></CostData></ArrayOfCostData>"
				+ "<ExtendedData><ArrayOfCostData><CostData><Cost>99</Cost><ParkingTimeInMinutes>999</ParkingTimeInMinutes>"
				+ "</CostData></ArrayOfCostData></ExtendedData>"
				+ "</ParkingArea></Value></ResultParkingAreas>");

		Parkplatz zone = zones.get(0);
		assertEquals(1, zones.size());
		// The first circle gives the main radius; the second fills the fields numbered 1 and the
		// third those numbered 2.
		assertEquals("150", zone.getRadius());
		assertEquals(52.51, zone.getLatitude1(), 1e-9);
		assertEquals("80", zone.getRadius1());
		assertEquals(13.42, zone.getLongitude2(), 1e-9);
		// The fourth circle is absent, so its radius stays empty.
		assertEquals("", zone.getRadius3());

		List<Kosten> kosten = zone.getKosten();
		// Three entries: the two generated ones and the Saturday one. The 180-minute source is not
		// kept as its own entry, and the cost under ExtendedData is not added.
		assertEquals(3, kosten.size());
		assertEquals("30", kosten.get(0).getParkingTimeInMinutes());
		assertEquals(1.0f, Float.parseFloat(kosten.get(0).getCost()), 1e-4);
		assertEquals(".30", kosten.get(0).getMessageTag());
		assertEquals("P1", kosten.get(0).getMessagePrefix());
		assertEquals("Workday", kosten.get(1).getTypeOfDay());
		assertEquals(3.0f, Float.parseFloat(kosten.get(1).getCost()), 1e-4);
		assertEquals(".90", kosten.get(1).getMessageTag());
		assertEquals("60", kosten.get(2).getParkingTimeInMinutes());
		// Each cost entry carries the Id of its zone.
		assertEquals("Z-1", kosten.get(2).getId());
	}
}
