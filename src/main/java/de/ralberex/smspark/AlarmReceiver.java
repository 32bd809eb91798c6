package de.ralberex.smspark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

/*
 * AlarmReceiver ist ein Broadcast-Receiver, welcher getriggert wird, wenn die gesetzte
 * Zeit erreicht wurde.
 * Der Receiver ruft die AlarmReaktion-Activity auf, in welcher der Modaldialog dargestellt wird
 */

public class AlarmReceiver extends BroadcastReceiver {

	// AlarmReaktion wird gestartet, FLAG_ACTIVITY_NEW_TASK bewirkt,
	// dass die Activity in einem neuen Task gestartet wird
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent newIntent = new Intent(context, AlarmReaktion.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(newIntent);
		
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); 
		v.vibrate(3000); // 3 sec vibrieren
	}

}
