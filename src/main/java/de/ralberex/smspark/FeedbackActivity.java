package de.ralberex.smspark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/*
 * Die Feedback-Activity sendet Feedback und lädt die Hotline-Nummern,
 * sofern eine Internetverbindung besteht und der Flugzeugmodus nicht aktiviert ist.
 * Nur wenn Hotline-Nummern geladen wurden, werden Hotlinetext und -button angezeigt.
 */

public class FeedbackActivity extends Activity {

	private List<String> hotlineListe;
	private String feedbackString;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab3);
        
        // im falle das online verfügbar ist
        if (isOnline() && ! isAirplaneModeOn(this)){
        	
        	//Lade die Hotline-Nummern
        	Thread t = new Thread() {
        	    public void run() {
        	          loadHotlineFeed();

        	     //Nachricht, die Zurückgegeben wird
           	     Message myMessage = new Message(); 
		         Bundle resBundle = new Bundle();
		         resBundle.putString("status", "SUCCESS");
		         myMessage.obj = resBundle;
		         handler.sendMessage(myMessage);
        	      
        	       };
        	       
        	}; t.start();
        	
        }
	}

	// Handler zum Einbinden der Hotline
    private Handler handler = new Handler() {  
        @Override
        public void handleMessage(Message msg) { 
        	
        	//Ist nur was in HotlineListe enthalten, dann Hotlinetext und -button anzeigen
        	if (hotlineListe.size() > 0) {
	            TextView tv = (TextView)findViewById(R.id.textViewFeedback2);
	            tv.setVisibility(View.VISIBLE);
	            Button btn = (Button)findViewById(R.id.buttonFeedbackHotline);
	            btn.setVisibility(View.VISIBLE);
            }
        };  
    };
    
	//Hilfsmethode zum feststellen, ob Flugzeugmodus aktiviert ist
	private static boolean isAirplaneModeOn(Context context) {
	    return Settings.System.getInt(context.getContentResolver(), 
	            Settings.System.AIRPLANE_MODE_ON, 0) != 0; 
	}
    
	//Hilfsmethode fuer die Verbindung
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    //lädt die Hotline-Nummer herunter
    public void loadHotlineFeed() {
		String feedString = "http://parking-service.example:53364/MobileParkingService.svc/HotlineNumbers?userId=USER_ID&accessKey=ACCESS_KEY"; 
		SaxFeedParser parser = new SaxFeedParser(feedString);
		
		try {
			hotlineListe = parser.parseHotline();
		} catch (RuntimeException e) {
			// service out of reach: no numbers, so hotline text and button stay hidden
			hotlineListe = new ArrayList<String>();
		}
    }
	
    //sendet das Feedback an den Server
    public void sendFeedback(View view) {
		String urlFeedbackString = "http://parking-service.example:53364/MobileParkingService.svc/Feedback?userId=USER_ID&accessKey=ACCESS_KEY";
		
    	// ermittel das EditText-Element, das die Eingabe enthält
		EditText fb = (EditText) findViewById(R.id.editTextFeedback);
		
		// Eingabe wird für XML maskiert
		feedbackString = "<Feedback xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"Sunhill.MobileParking\"><IsSystemMessage>false</IsSystemMessage>"
				+ "<Message>" + TextUtils.htmlEncode(fb.getText().toString()) + "</Message>"
					+ "</Feedback>";
		
		try {
		      CustomHttpClient chc = new CustomHttpClient();
		      String antwort = chc.sendPost(urlFeedbackString, feedbackString, "application/xml; charset=utf-8"); //responsetext oder null bei fehler
		      if (antwort != null) {
		    	  fb.setText("");
		      } else {
		    	  Toast.makeText(this, getString(R.string.nichtGesendet), Toast.LENGTH_LONG).show();
		      }
		} catch (Exception e) {
		      e.printStackTrace();
		}
    }
    
    //fragt nach und ruft die Hotline an
    public void callHotline(View view) {
		    	
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(getString(R.string.feedbackHotlineDialog)).setCancelable(
		    false).setPositiveButton(getString(R.string.allgJa),
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {	
		    	    	
		        	// Call Intent starten; the number may come with or without a leading plus sign
		            String phno = "tel:" + hotlineListe.get(0);
		            Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(phno));
		            startActivity(i);

		        	
		        }
		    }).setNegativeButton(getString(R.string.allgNein),
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		        }
		    });
		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(R.string.feedbackHotlineAnruf));
		alert.show();

    }
    

}
