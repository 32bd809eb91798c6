package de.ralberex.smspark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/*
 * LadeActivity startet den LadeService, der die Parkplätze im Umkreis herunterlädt,
 * und beendet sich gleich wieder.
 */

public class LadeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, LadeService.class));
		finish();
	}
}
