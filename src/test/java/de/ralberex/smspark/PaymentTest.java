/*
 * Exercises buying a parking ticket by SMS through AppRun. A plate is written to kennzeichen.txt
 * before start, a fix selects the zone, and the buttons of the SMS dialog are clicked; sent SMS,
 * alarms, toasts and started intents are read from Robolectric shadows. Besides a street zone it
 * covers a garage, where a typed or scanned barcode takes the plate's place, the route back to the
 * car, and the alarm receiver with its reaction dialog.
 */
package de.ralberex.smspark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

// Pay by SMS, scan a garage ticket, back to the car, the alarm
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	private AppRun run;
	private ParkenActivity parken;

	@Before
	public void start() {
		AppRun.stopParkService();
		// Clearing first means lastSms() reflects only what this test sent, so
		// assertNull(lastSms()) shows that nothing was sent.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	private void startAt(double lat, double lon) throws Exception {
		// The plate file is written through the application before AppRun.start, so it exists when
		// ParkenActivity is created.
		ZoneTest.writeFile(new AppRun().app, "kennzeichen.txt", "B-AB 123\n");
		run = AppRun.start();
		run.fix(lat, lon);
		parken = run.parken();
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppRun.idle();
	}

	private static ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private AlarmManager alarms() {
		return (AlarmManager) parken.getSystemService(Context.ALARM_SERVICE);
	}

	@Test
	public void streetZonePurchaseSendsSmsStoresCarAndSetsAlarm() throws Exception {
		startAt(52.5220, 13.4135);
		parken.findViewById(R.id.buttonParkscheinKaufen).performClick();
		Activity sms = run.next();
		assertTrue(sms instanceof SMSActivity);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(sms.isFinishing());
		run.back();

		assertEquals("+491771230001", lastSms().getDestinationAddress());
		// The SMS text ends with a space and the plate from kennzeichen.txt.
		assertEquals("BER17.30 B-AB 123", lastSms().getText());
		assertEquals(parken.getString(R.string.smsErfolgreichVersendetToast), ShadowToast.getTextOfLatestToast());
		SharedPreferences pta = parken.getSharedPreferences("pta", 0);
		long end = pta.getLong("gueltig_bis", 0);
		// The stored end time matches the app's own within a minute, and the alarm goes off
		// zeit_vor_alarm minutes earlier: 5 when the preference is unset, 10 after it is changed
		// below.
		assertTrue(Math.abs(run.app.getZeitpunktEndeParkdauer() - end) < 60000);
		assertEquals(52.5219f, pta.getFloat("latitude", 0), 1e-4);
		assertEquals(end - 5 * 60000, shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime);

		// a second purchase replaces the pending alarm
		pta.edit().putString("zeit_vor_alarm", "10").commit();
		parken.findViewById(R.id.buttonParkscheinKaufen).performClick();
		run.next();
		click(DialogInterface.BUTTON_POSITIVE);
		run.back();
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
		end = pta.getLong("gueltig_bis", 0);
		// gueltig_bis is read again, since the second purchase moved the end time.
		assertEquals(end - 10 * 60000, shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime);

		// back to the car: a route from the own position (the device's next fix) to the car
		run.fix(52.5220, 13.4135);
		parken.findViewById(R.id.buttonZurueckZumAuto).performClick();
		Intent route = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// saddr is the latest fix and daddr the car position stored at purchase, about 52.5219.
		assertTrue(route.getDataString(), route.getDataString().matches(".*saddr=52\\.522,13\\.4135&daddr=52\\.521.*,13\\.413.*"));
	}

	@Test
	public void noSendsNothing_noStoredCarShowsToast() throws Exception {
		startAt(52.5220, 13.4135);
		parken.findViewById(R.id.buttonParkscheinKaufen).performClick();
		Activity sms = run.next();
		// The negative button finishes without sending and stores no car, so the button to return
		// to the car only shows a toast.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(sms.isFinishing());
		assertNull(lastSms());

		parken.findViewById(R.id.buttonZurueckZumAuto).performClick();
		assertEquals(parken.getString(R.string.zzaKeinParkplatz), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void garageNeedsBarcodeWhichTakesThePlatesPlace() throws Exception {
		// This fix selects a garage zone; there, a purchase with an empty barcode field shows a
		// toast and starts nothing.
		startAt(52.5192, 13.4170);
		parken.findViewById(R.id.buttonParkscheinKaufen).performClick();
		assertEquals(parken.getString(R.string.keinBarcodeAngegeben), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(run.app).getNextStartedActivity());

		((EditText) parken.findViewById(R.id.eingabeBarcode)).setText("4006381333931");
		parken.findViewById(R.id.buttonParkscheinKaufen).performClick();
		Activity sms = run.next();
		// A garage purchase passes pg=1 to SMSActivity, and the barcode takes the plate's place in
		// the text.
		assertEquals("1", sms.getIntent().getStringExtra("pg"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("+491771230003", lastSms().getDestinationAddress());
		assertEquals("ALEXA.60 4006381333931", lastSms().getText());
	}

	@Test
	public void scannedTicketGoesToPurchase_cancelOffersRetry() throws Exception {
		startAt(52.5192, 13.4170);
		parken.findViewById(R.id.buttonBarcodeScan).performClick();
		Intent scan = shadowOf(run.app).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

		// Results reach ParkenActivity through the TabActivity under its tab tag; a cancelled scan
		// opens a retry dialog whose positive button starts the scanner again.
		run.result(AppRun.TAGS[0], IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Barcode nicht erkannt", shadowOf(retry).getTitle());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(run.app).getNextStartedActivity().getAction());

		// A successful scan's SCAN_RESULT starts SMSActivity with scan=1 and ends up in the SMS
		// text.
		run.result(AppRun.TAGS[0], IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "98765"));
		Activity sms = run.next();
		assertEquals("1", sms.getIntent().getStringExtra("scan"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("ALEXA.60 98765", lastSms().getText());
	}

	@Test
	public void alarmVibratesAndAsks_okStartsAppNoCloses() {
		PP_Singleton app = new AppRun().app;
		// The receiver is called directly; it starts AlarmReaktion and makes the device vibrate.
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
		Intent alarm = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmReaktion.class.getName(), alarm.getComponent().getClassName());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		Activity reaktion = Robolectric.buildActivity(AlarmReaktion.class, alarm).setup().get();
		// The positive button finishes the reaction and starts TabLayout; the negative button only
		// finishes it and closes the dialog.
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(reaktion.isFinishing());
		Intent tabs = shadowOf(app).getNextStartedActivity();
		assertEquals(TabLayout.class.getName(), tabs.getComponent().getClassName());

		reaktion = Robolectric.buildActivity(AlarmReaktion.class, alarm).setup().get();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(reaktion.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
