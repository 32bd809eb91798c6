/*
 * Checks zone choice from a location fix, the duration and plate spinners, the plate file and the
 * alarm lead time. Each test starts without the parking service, so only the bundled zones count.
 * startAt writes two plates to kennzeichen.txt before the app starts, then sends a fix and returns
 * the parking activity. Plates and the last zone live in app files read back with readLines. The
 * alarm lead time and ticket end live in the "pta" shared preferences.
 */
package de.ralberex.smspark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// Zone from the position, duration and price, plates, alarm lead time
@RunWith(RobolectricTestRunner.class)
public class ZoneTest {

	private AppRun run;

	@Before
	public void startWithoutService() {
		// the bundled database alone: no download changes it under the test
		AppRun.stopParkService();
	}

	static void writeFile(Context context, String name, String text) throws Exception {
		// Mode 0 is the private mode, so any earlier content of the file is replaced.
		OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(name, 0));
		out.write(text);
		out.close();
	}

	static List<String> readLines(Context context, String name) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(name)));
		List<String> lines = new ArrayList<String>();
		for (String line; (line = in.readLine()) != null;) {
			lines.add(line);
		}
		in.close();
		return lines;
	}

	private ParkenActivity startAt(double lat, double lon) throws Exception {
		// Written before the start, so the app loads these two plates with B-AB 123 first.
		writeFile(new AppRun().app, "kennzeichen.txt", "B-AB 123\nM-XY 9\n");
		run = AppRun.start();
		run.fix(lat, lon);
		return run.parken();
	}

	private static String text(ParkenActivity parken, int id) {
		return ((TextView) parken.findViewById(id)).getText().toString();
	}

	@Test
	public void fixInsideZoneChoosesItAndFillsSpinners() throws Exception {
		ParkenActivity parken = startAt(52.5220, 13.4135);

		assertEquals("Alexanderplatz", text(parken, R.id.buttonParkplatzAuswahl));
		// Inside this zone the second layout is shown and the first hidden, and buying is enabled.
		assertEquals(View.VISIBLE, parken.findViewById(R.id.relLayoutPG2).getVisibility());
		assertEquals(View.GONE, parken.findViewById(R.id.relLayoutPG1).getVisibility());
		assertTrue(parken.findViewById(R.id.buttonParkscheinKaufen).isEnabled());
		assertEquals(3, ((Spinner) parken.findViewById(R.id.spinnerParkdauer)).getAdapter().getCount());
		assertEquals("B-AB 123", ((Spinner) parken.findViewById(R.id.spinnerKennzeichen)).getSelectedItem());
		// The chosen zone's Id is saved so that the next start can restore it.
		assertEquals("B-1001", readLines(parken, "letzterparkplatz.txt").get(0));
		// No further activity started, so no map opens for this zone.
		assertNull(shadowOf(run.app).getNextStartedActivity());
	}

	@Test
	public void fixInExtraCircleChoosesItsZone() throws Exception {
		// The point lies in one of the zone's extra circles.
		startAt(52.5238, 13.4184);
		assertEquals("Alexanderplatz", run.app.getGewaehltenParkplatz().getName());
	}

	@Test
	public void fixOutsideEveryCircleChoosesNothing() throws Exception {
		ParkenActivity parken = startAt(52.5260, 13.4300);
		assertNull(run.app.getGewaehltenParkplatz());
		// With no zone chosen, buying stays disabled.
		assertTrue(!parken.findViewById(R.id.buttonParkscheinKaufen).isEnabled());
	}

	@Test
	public void zoneWithAvoidAutoSelectionNearbyOpensMap() throws Exception {
		startAt(53.5535, 9.9927);
		assertEquals("Jungfernstieg", run.app.getGewaehltenParkplatz().getName());
		// The zone is chosen, yet the map of nearby zones opens as well.
		Intent map = shadowOf(run.app).getNextStartedActivity();
		assertEquals(KarteParkplaetzeImUmkreisActivity.class.getName(), map.getComponent().getClassName());
	}

	@Test
	public void choosingDurationShowsEndTimeAndPrice() throws Exception {
		ParkenActivity parken = startAt(52.5192, 13.4170);
		assertEquals(View.VISIBLE, parken.findViewById(R.id.relLayoutPG1).getVisibility());
		Spinner dauer = parken.findViewById(R.id.spinnerParkdauer);
		// The second duration entry of this zone is a whole day.
		assertEquals("1 Tag", dauer.getAdapter().getItem(1));
		dauer.setSelection(0, false);
		AppRun.idle();

		long now = System.currentTimeMillis();
		assertTrue(text(parken, R.id.textViewParkdauerUndKosten).matches("gültig bis .+ Uhr - voraussichtlich 2,50 €"));
		long end = run.app.getZeitpunktEndeParkdauer();
		// The end lies after now and at most 60 minutes ahead.
		assertTrue(end > now && end <= now + 60 * 60000);
		assertEquals(".60", run.app.getMessageTag());
		assertEquals("ALEXA", run.app.getMessagePrefix());
	}

	@Test
	public void furtherFixInTheZoneKeepsChosenDurationAndPlate() throws Exception {
		ParkenActivity parken = startAt(52.5220, 13.4135);
		Spinner dauer = parken.findViewById(R.id.spinnerParkdauer);
		dauer.setSelection(1, false);
		((Spinner) parken.findViewById(R.id.spinnerKennzeichen)).setSelection(1, false);
		AppRun.idle();
		String tag = run.app.getMessageTag();

		// A second fix inside the same zone must keep the chosen duration, tag and plate.
		run.fix(52.5221, 13.4136);
		assertEquals(1, dauer.getSelectedItemPosition());
		assertEquals(tag, run.app.getMessageTag());
		assertEquals("M-XY 9", run.app.getKennzeichenString());
	}

	@Test
	public void choosingPlateKeepsItAndMovesItToFrontWhenMoreThanFour() throws Exception {
		// Five plates, more than four.
		writeFile(new AppRun().app, "kennzeichen.txt", "A-1\nB-2\nC-3\nD-4\nE-5\n");
		run = AppRun.start();
		run.fix(52.5220, 13.4135);
		Spinner plates = run.parken().findViewById(R.id.spinnerKennzeichen);
		plates.setSelection(3, false);
		AppRun.idle();

		assertEquals("D-4", run.app.getKennzeichenString());
		// The chosen plate moves to the front, and the others keep their order behind it.
		assertEquals(List.of("D-4", "A-1", "B-2", "C-3", "E-5"), readLines(run.app, "kennzeichen.txt"));
	}

	@Test
	public void noSavedPlatesOffersEinstellungenTab() throws Exception {
		// No plate file is written, so the start finds no saved plate and asks for one.
		run = AppRun.start();
		run.fix(52.5220, 13.4135);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(run.app.getString(R.string.KeinKennzeichenHeader), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		// The positive button switches to the settings tab.
		assertTrue(run.tabs.get().getCurrentActivity() instanceof EinstellungenActivity);
	}

	@Test
	public void typedPlateGoesToTopOfListAtMostFour_emptyAddsNothing() throws Exception {
		ParkenActivity parken = startAt(52.5220, 13.4135);
		run.tabs.get().switchTab(1);
		EinstellungenActivity settings = (EinstellungenActivity) run.tabs.get().getCurrentActivity();
		EditText field = settings.findViewById(R.id.eingabeFeldKennzeichen);
		// Each typed plate goes to the top, and the list holds at most four. After K-1, K-2 and
		// K-3 only B-AB 123 survives from the old list, and the empty entry adds nothing.
		for (String plate : new String[] { "K-1", "K-2", "K-3", "" }) {
			field.setText(plate);
			settings.eingabeKennzeichenAbsenden(null);
		}

		assertEquals(List.of("K-3", "K-2", "K-1", "B-AB 123"), readLines(settings, "kennzeichen.txt"));
		ListView list = settings.findViewById(R.id.listViewKennzeichenTab2);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("K-3", list.getAdapter().getItem(0));
		assertEquals("", field.getText().toString());
		// Back on the parking tab, the plate spinner shows the newly typed plate first.
		run.tabs.get().switchTab(0);
		AppRun.idle();
		assertEquals("K-3", ((Spinner) parken.findViewById(R.id.spinnerKennzeichen)).getAdapter().getItem(0));
	}

	@Test
	public void alarmLeadTimeIsKeptAndResetsPendingAlarm() throws Exception {
		PP_Singleton app = new AppRun().app;
		long gueltigBis = System.currentTimeMillis() + 3 * 3600000L;
		// A ticket valid for three more hours is stored before the start, so a change of lead time
		// has an alarm to move.
		app.getSharedPreferences("pta", 0).edit().putLong("gueltig_bis", gueltigBis).commit();
		run = AppRun.start();
		run.tabs.get().switchTab(1);
		AppRun.idle();
		EinstellungenActivity settings = (EinstellungenActivity) run.tabs.get().getCurrentActivity();
		Spinner alarm = settings.findViewById(R.id.spinnerAlarmauswahl);
		// Position 1 is the spinner's default.
		assertEquals(1, alarm.getSelectedItemPosition());

		alarm.setSelection(3, false);
		AppRun.idle();
		assertEquals("15", app.getSharedPreferences("pta", 0).getString("zeit_vor_alarm", null));
		AlarmManager alarmManager = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		// Position 3 stores 15 minutes, and the alarm is rescheduled to 15 × 60000 ms before the
		// stored end.
		assertEquals(gueltigBis - 15 * 60000, shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime);

		AppRun next = AppRun.start();
		next.tabs.get().switchTab(1);
		AppRun.idle();
		// A fresh start restores position 3 from the stored value.
		assertEquals(3, ((Spinner) next.tabs.get().getCurrentActivity().findViewById(R.id.spinnerAlarmauswahl)).getSelectedItemPosition());
	}
}
