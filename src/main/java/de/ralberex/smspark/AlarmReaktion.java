package de.ralberex.smspark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/*
 * AlarmReaktion wird aufgerufen, wenn der entsprechende Alarm ausgelöst wird.
 * Es ist eine Activity, die auf dem Bildschirm einen Modaldialog darstellt.
 * Beim Klick auf Ok wird die TabLayout-Activity aufgerufen, Nein-Klick beendet den Alarm.
 */

public class AlarmReaktion extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarmreaktion);

        showDialog(1);
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case 1:
			// Stellt den Text des Dialogs dar und enthält zwei unterschiedliche Buttons
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.alarmreaktion_title)
			.setMessage(R.string.alarmreaktion_body)
			.setPositiveButton(R.string.ok
							  ,new DialogInterface.OnClickListener() {
								   
								   // Ok-Klick startet die App
								   public void onClick(DialogInterface dialog, int whichButton) {
									   startApp();
									   finish();
								   }
							   }).setNegativeButton(R.string.allgNein, new DialogInterface.OnClickListener() {

								   // Nein-Klick beendet die Activity
								   public void onClick(DialogInterface dialog, int whichButton) {
									   finish();
								   }
							   }).create();
			break;
		default:
			dialog = null;
		}

		return dialog;
	}
	
	public void startApp() {
		
		// TabActivity wird in einem neuen Task gestartet
		Intent newIntent = new Intent(this, TabLayout.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(newIntent);
	}

	
}
