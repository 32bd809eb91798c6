package de.ralberex.smspark;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/*
 * TabLayout ist die Start-Activity der App. Sie zeigt drei Tabs:
 * Parken (ParkenActivity), Einstellungen (EinstellungenActivity) und Feedback (FeedbackActivity).
 */

public class TabLayout extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("parken").setIndicator(getString(R.string.tab_parken))
				.setContent(new Intent(this, ParkenActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("einstellungen").setIndicator(getString(R.string.tab_einstellungen))
				.setContent(new Intent(this, EinstellungenActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("feedback").setIndicator(getString(R.string.tab_feedback))
				.setContent(new Intent(this, FeedbackActivity.class)));
		tabHost.setCurrentTab(0);
	}

	// Wechselt auf den Tab mit dem übergebenen Index (1 = Einstellungen)
	public void switchTab(int tab) {
		getTabHost().setCurrentTab(tab);
	}
}
