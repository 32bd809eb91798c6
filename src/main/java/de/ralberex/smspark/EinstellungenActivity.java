package de.ralberex.smspark;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class EinstellungenActivity extends Activity {

    private List<String> kennzeichenListe;
    private KennzeichenListeAdapter anAdapter;
    private ListView kennzeichenListView;
    private boolean ersterDurchlauf;
    
    /*
     * Die Einstellungen Activity besitzt 2 Bereiche. Die Einstellungen werden permanent
     * abgespeichert.
     * Erster Bereich ist die Konfiguration der Alarm Zeit.
     * Im zweiten Bereich des Tabs, kann man über ein Texteingabefeld sein Auto-Kennzeichen eingeben, welches dann als History ListView angezeigt wird.
     */

     //Die Activity wird im OnCreate gestartet. Der LayoutFile ist die tab2.xml.
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tab2);

        ersterDurchlauf = true;
        
        //Liste mit Kennzeichen für den bisherigen Lauf.
        this.kennzeichenListe = new ArrayList<String>();
        
        //history Daten aus dem Phone laden
        leseKennzeichen();
        
        //ListView ist die History Anzeige
        kennzeichenListView = (ListView) findViewById(R.id.listViewKennzeichenTab2);
        
        //damit die Liste in der ListView angezeigt wird nutzen wir einen Adapter, hier einen in eine child Klasse ausgelagerten "KennzeichenListeAdapter".
        this.changeAdapter();
        anAdapter = new KennzeichenListeAdapter(this, R.layout.kennzeichentab2_reihe, kennzeichenListe);
        kennzeichenListView.setAdapter(anAdapter);
        
        //Aus dem Layout XML ist das Spinner Field. Das Spinner Field ist ein Feld mit runtergeklappter Auswahl.
    	Spinner spinnerAlarmauswahl = (Spinner) findViewById(R.id.spinnerAlarmauswahl);
    	
    	//Die Auswahlwerte kommen aus dem Array alarm_array.
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.alarm_array, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinnerAlarmauswahl.setAdapter(adapter);

    	/*
    	 * Folgende Verhalten wird geändert, wenn in der Auswahl eine neue Auswahl getroffen wird.
    	 * 1. Der Textstring des gewählten Eintrags wird in das "pta" PreferenceFile gespeichert.
    	 * 2. Alte Alarme werden gelöscht, neuer wird gesetzt (nicht beim ersten Aufruf).
    	 * 	- Verwendet die AlarmSetzen Methode zum neusetzen
    	 */    	
		spinnerAlarmauswahl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String minuten = parentView.getItemAtPosition(position).toString();
				
				SharedPreferences settings = getSharedPreferences("pta", MODE_PRIVATE);
				
				if (!ersterDurchlauf){
					AlarmeLoeschen();
					long gueltig_bis = settings.getLong("gueltig_bis", 0);
					if(gueltig_bis != 0) AlarmSetzen(minuten, gueltig_bis); 
				}
				ersterDurchlauf = false;
				
				// Minuten und Position werden in dem shared Preference File "pta" gehalten.
				SharedPreferences.Editor editor = settings.edit();
	    		editor.putString("zeit_vor_alarm", minuten);
	    		editor.putInt("position_gewaehlte_zeit", position);
	    		editor.commit();
			}
		
			//Fall keine Auswahl => tue nichts
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		//Die im PTA File gespeicherte Position wird in der Dropdown Auswahl gesetzt (Standard: Position 1).
		SharedPreferences aPta = getSharedPreferences("pta", MODE_PRIVATE);
		spinnerAlarmauswahl.setSelection(aPta.getInt("position_gewaehlte_zeit", 1));
    }

    /*
     * Löscht den gesetzten Alarm aus dem AlarmManager
     */
    public void AlarmeLoeschen(){
    	Intent intent = new Intent(EinstellungenActivity.this, AlarmReceiver.class);
    	PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
    	
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
    	alarmManager.cancel(sender);
    }
    /*
     * Setzt den Alarm auf den Zeitpunkt gueltig_bis abzüglich der übergebenen Minuten
     */
    public void AlarmSetzen(String minuten, long gueltig_bis){
    	long zeitVorAlarm = 60 * 1000 * Integer.parseInt(minuten);
    	
    	Intent intent = new Intent(EinstellungenActivity.this, AlarmReceiver.class);
    	PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
    	
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        
		alarmManager.set(AlarmManager.RTC_WAKEUP, gueltig_bis-zeitVorAlarm, sender);
    }
    
	/*
	 * changeAdapter setzt einen neuen Adapter mit der aktuellen Kennzeichenliste
	 */
    public void changeAdapter(){
		this.anAdapter= new KennzeichenListeAdapter(this, R.layout.kennzeichentab2_reihe, kennzeichenListe);
    	kennzeichenListView.setAdapter(anAdapter);
    }
        
    /*
     * Wenn ein Knopf gedrückt wird, wird der eingetragene String in das Kennzeichen File geschrieben
    */
    public void eingabeKennzeichenAbsenden(View view){
    	//Eingabefeld aus dem Layout
    	EditText editTextEingabeFeldKennzeichen = (EditText) findViewById(R.id.eingabeFeldKennzeichen);
    	
    	//Tastatur ausblenden
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(editTextEingabeFeldKennzeichen.getWindowToken(), 0);
    	
    	//String aus der EingabeBox bekommen
		String string = editTextEingabeFeldKennzeichen.getText().toString();
		
		//wenn ein string da ist wird dieser auf die erste Position in die Kennzeichen Liste eingefügt
		//die Liste enthält höchstens 4 Einträge, der fünfte wird entfernt.
		if (string.length()>0) {
			kennzeichenListe.add(0, string);
			if (kennzeichenListe.size()>4) kennzeichenListe.remove(4);
		}
		//Kennzeichen werden in das Kennzeichen File geschrieben.
		//Das Eintrag Feld wird wieder geleert
		schreibeKennzeichen();
		editTextEingabeFeldKennzeichen.setText("");
		this.changeAdapter();
    }
    public void schreibeKennzeichen(){
		try {
			OutputStreamWriter out = new OutputStreamWriter(openFileOutput("kennzeichen.txt", Context.MODE_PRIVATE));
			for (int i=0; i< kennzeichenListe.size(); i++) {
		    	out.write(kennzeichenListe.get(i));
		    	out.write("\n");
			}
	    	out.flush();
	    	out.close();
		}
		catch (IOException e) {
			Toast.makeText(this, getString(R.string.kennzeichenNichtGespeichert), Toast.LENGTH_LONG).show();
		}      	
    }
    
    /*
      * Die Kennzeichen der ListView werden aus dem abgespeicherten File gelesen.
      * Falls keines existiert tue nichts
      */
    public void leseKennzeichen() {
    	try {
    		InputStream instream = openFileInput("kennzeichen.txt");
    		InputStreamReader inputreader = new InputStreamReader(instream);
    		BufferedReader buffreader = new BufferedReader(inputreader);
    		String line;
    		String kennz;

    		while ((line = buffreader.readLine()) != null) {
    			StringTokenizer st = new StringTokenizer(line, "\n");
    			
    			while (st.hasMoreTokens()) {
    				kennz = st.nextToken();
    				kennzeichenListe.add(kennz);
    			}
    		}
	    	instream.close();
    	}
    	catch (FileNotFoundException e1) {}
    	catch (IOException e) 
    	{
    		e.printStackTrace();
    	}
    }

	public class KennzeichenListeAdapter extends ArrayAdapter<String> {
	    private List<String> kzl;
	
	    public KennzeichenListeAdapter(Context context, int textViewResourceId, List<String> kzl) {
	            super(context, textViewResourceId, kzl);
	            this.kzl = kzl;
	    }
	
	    public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
	
			if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.kennzeichentab2_reihe, null);
	    	}
	    
			String kz = kzl.get(position);
	    
			if (kz != null){
				TextView textViewKennzeichen = (TextView) v.findViewById(R.id.labelReiheKennzeichen);
				if (textViewKennzeichen != null)
					textViewKennzeichen.setText(kz);
	    	}
	        		
			return v;
	    }
	}
}
