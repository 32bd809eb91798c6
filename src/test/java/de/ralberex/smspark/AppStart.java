/*
 * Starts the park service and launches the app through AppRun. When the lat and lon system
 * properties are both set, it delivers that fix and waits until LadeService reports its download
 * as complete. It then prints one report of the Parken tab: the tab titles with the current one in
 * brackets, the zone count in the database, the chosen zone, both spinners, the cost text, the
 * state of the purchase button, and the latest showing dialog and toast.
 */
package de.ralberex.smspark;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/*
 * Starts the app as Android would and prints what the screen shows; no test, it asserts nothing.
 * mvn -q test -Dtest=AppStart [-Dlat=52.5219 -Dlon=13.4132]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppRun.parkService();
		AppRun run = AppRun.start();
		String lat = System.getProperty("lat"), lon = System.getProperty("lon");
		if (lat != null && lon != null) {
			run.fix(Double.parseDouble(lat), Double.parseDouble(lon));
			// waitFor stops after ten seconds, so the report can still be printed before the
			// download has finished.
			AppRun.waitFor(() -> run.ladeService.getDownloadComplete());
		}
		ParkenActivity parken = run.parken();
		StringBuilder out = new StringBuilder("\n== Parken ==\n");
		TabWidget tabs = run.tabs.get().getTabWidget();
		out.append("Tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TextView title = tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			out.append(i == run.tabs.get().getTabHost().getCurrentTab() ? " [" + title.getText() + "]" : " " + title.getText());
		}
		// The count comes straight from the parkplatz table, whatever the screen shows.
		Cursor c = PP_Singleton.getDbHelper().getReadableDatabase().rawQuery("SELECT Name FROM parkplatz ORDER BY City, Name", null);
		out.append("\nZonen in der Datenbank: ").append(c.getCount());
		c.close();
		out.append("\nParkzone: ").append(((Button) parken.findViewById(R.id.buttonParkplatzAuswahl)).getText());
		// The report adds a Parkhaus mark when relLayoutPG1 is visible.
		out.append(parken.findViewById(R.id.relLayoutPG1).getVisibility() == View.VISIBLE ? " (Parkhaus)" : "");
		out.append("\nParkdauer: ").append(items(parken.findViewById(R.id.spinnerParkdauer)));
		out.append("\nKennzeichen: ").append(items(parken.findViewById(R.id.spinnerKennzeichen)));
		out.append("\n").append(((TextView) parken.findViewById(R.id.textViewParkdauerUndKosten)).getText());
		out.append("\nParkschein kaufen: ").append(parken.findViewById(R.id.buttonParkscheinKaufen).isEnabled() ? "aktiv" : "inaktiv");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("\nDialog: ").append(shadowOf(dialog).getTitle()).append(" - ").append(shadowOf(dialog).getMessage());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("\nToast: ").append(ShadowToast.getTextOfLatestToast());
		}
		System.out.println(out);
	}

	private static String items(Spinner spinner) {
		StringBuilder s = new StringBuilder();
		// A spinner without an adapter gives an empty string; the selected item is put in
		// brackets, so items A and B with B selected give "A [B]".
		for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
			s.append(i == spinner.getSelectedItemPosition() ? "[" + spinner.getAdapter().getItem(i) + "] " : spinner.getAdapter().getItem(i) + " ");
		}
		return s.toString().trim();
	}
}
