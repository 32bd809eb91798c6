/*
 * Starts the app through AppRun and checks the state after the start. It verifies the bundled
 * database is in place, the three tabs with parking first and feedback third, the last zone
 * restored from letzterparkplatz.txt, and the loader started. It also checks the new-app dialog
 * and what each of its buttons does.
 */
package de.ralberex.smspark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import java.io.OutputStreamWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The start through TabLayout
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startCopiesDatabaseShowsTabsRestoresZoneAndStartsLoader() throws Exception {
		// The file is written through a fresh app object before the start, so the start reads
		// B-1003 as the last chosen zone.
		PP_Singleton app = new AppRun().app;
		OutputStreamWriter out = new OutputStreamWriter(app.openFileOutput("letzterparkplatz.txt", 0));
		out.write("B-1003");
		out.close();

		AppRun run = AppRun.start();

		Cursor c = PP_Singleton.getDbHelper().getReadableDatabase().rawQuery("SELECT Name FROM parkplatz WHERE City = ?", new String[] { "München" });
		// Three München rows right after the start show that the bundled database has been copied
		// in.
		assertEquals(3, c.getCount());
		c.close();
		TabHost host = run.tabs.get().getTabHost();
		assertEquals(3, host.getTabWidget().getTabCount());
		assertTrue(run.tabs.get().getCurrentActivity() instanceof ParkenActivity);
		run.tabs.get().switchTab(2);
		assertTrue(run.tabs.get().getCurrentActivity() instanceof FeedbackActivity);

		ParkenActivity parken = run.parken();
		// The restored zone B-1003 appears on the selection button under its name.
		assertEquals("Parkhaus Alexa", ((Button) parken.findViewById(R.id.buttonParkplatzAuswahl)).getText());
		assertEquals(View.VISIBLE, parken.findViewById(R.id.relLayoutPG1).getVisibility());
		assertTrue(run.ladeService != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Neue App verfügbar!", shadowOf(dialog).getTitle());
		// The negative button only closes the dialog.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void newAppDialogInstallOpensStorePage() {
		AppRun run = AppRun.start();
		// The positive button of the same dialog starts a view intent for the app's store page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		Intent store = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.mobilepayment", store.getDataString());
	}
}
