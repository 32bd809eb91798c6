package de.ralberex.smspark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.SmsManager;

/*
 * SMSActivity kauft den Parkschein: nach Rückfrage wird eine SMS an die Nummer des gewählten
 * Parkplatzes gesendet. Der Text besteht aus MessagePrefix und MessageTag, dann Leerzeichen und
 * Kennzeichen; im Parkhaus steht der Barcode ("bc") anstelle des Kennzeichens.
 */

public class SMSActivity extends Activity {

	private String nummer;
	private String text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PP_Singleton pp = (PP_Singleton) getApplicationContext();
		nummer = pp.getGewaehltenParkplatz().getNumber();

		String kennung = pp.getKennzeichenString();
		String barCode = getIntent().getStringExtra("bc");
		if (barCode != null) {
			kennung = barCode;
		}
		text = pp.getMessagePrefix() + pp.getMessageTag() + " " + kennung;

		showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.smsSenden)
		.setMessage(nummer + "\n" + text)
		.setCancelable(false)
		.setPositiveButton(R.string.allgJa, new DialogInterface.OnClickListener() {

			// Ja-Klick sendet die SMS
			public void onClick(DialogInterface dialog, int whichButton) {
				SmsManager.getDefault().sendTextMessage(nummer, null, text, null, null);
				((PP_Singleton) getApplicationContext()).setVersendet(1);
				finish();
			}
		}).setNegativeButton(R.string.allgNein, new DialogInterface.OnClickListener() {

			// Nein-Klick beendet die Activity
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		}).create();
	}
}
