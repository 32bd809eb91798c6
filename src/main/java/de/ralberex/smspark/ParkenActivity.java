/*
 * Drives the parking tab. It finds the user's position and loads nearby lots with their tariffs
 * from a SQLite database. When the position lies within a lot's radius, that lot is picked
 * automatically. The screen then offers duration and licence-plate spinners and computes the
 * ticket's price and end time. Location fixes go to a LocationListener, which posts to a Handler
 * on the main thread; that handler runs the lookup and refreshes the view. Choosing a duration
 * runs zeitPlusKostenBerechnungUndAusgabe, then possibly berechnungNaechsterKostenpflichtigerTag,
 * and finally berechnungParkdauer. Shared state sits in the PP_Singleton application object, and
 * private text files keep the last lot id, the plates and the last selection screen.
 */
package de.ralberex.smspark;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import com.google.zxing.integration.android.IntentIntegrator;

public class ParkenActivity extends Activity 
{			

	/**
	 * The lot this screen shows. It stays null until it is loaded from file, matched
	 * automatically, or handed over through PP_Singleton in onResume, and most setup methods do
	 * nothing while it is null.
	 */
	private Parkplatz gewaehlterParkplatz;

	private LocationManager locationManager;

	private LocationListener locationListener;

	private ProgressDialog pd;

	/**
	 * Helper taken from PP_Singleton. Every query here opens the database first and closes it
	 * afterwards, and the location listener uses isOpen() to tell whether a query is running.
	 */
	private PPundKostenOpenHelper dbHelper;

	/**
	 * Latest known position. onResume seeds it from the network provider's last fix, which may be
	 * null, and every listener update replaces it.
	 */
	private Location eigeneLocation;

	String activity_name;

	/**
	 * Tokens from merker.txt: index 0 names the last selection screen ("Karte", "Expandable" or
	 * "Distance") and index 1 holds the city.
	 */
	private List<String> merkerListe;

	/**
	 * The closest lots, at most ten, in ascending distance order. It is shared through
	 * PP_Singleton so the map and list screens can reuse it.
	 */
	public List<Parkplatz> parkplaetzeImUmkreis;
	
	/**
	 * Every lot within parkplaetzeImUmkreisRadius found by the first lookup. Once this list is
	 * non-empty, later lookups skip the database query.
	 */
	public List<Parkplatz> parkplaetzeImUmkreisUnlimitiert;

	/**
	 * Radius in metres; lots farther than this from eigeneLocation are dropped.
	 */
	private int parkplaetzeImUmkreisRadius = 10000;

	/**
	 * Half-width in degrees of the bounding box used as a coarse SQL prefilter before exact
	 * distances are measured; 0.1 degree of latitude is about 11 km.
	 */
	float latlongLimit = 0.1f;

	/**
	 * Plates read from kennzeichen.txt, one per line. setupSpinnerKennzeichen rebuilds the list
	 * from the file each time it runs.
	 */
	private List<String> kennzeichenListe;

	private int accuracyLevel = 15;

	/**
	 * Set to true when the lookup matches a lot radius, and reset to false in onResume.
	 */
	boolean parkplatzWahlErfolgreich;

	/**
	 * True when a lot was matched but one of the nearby lots asks to avoid auto selection; the
	 * handler then opens the map instead.
	 */
	boolean zeigeKarte;

	Context mContext;
	
	LadeService mService;
	
	private Intent mServiceIntent;
	
	private boolean mBound = false;

	Thread t;
	
	boolean threadshouldbestopped = false;

	//für Kennzeichenliste (KennzeichenAuswahlDialog)
	boolean isShowingKennzeichenAuswahlText = false;
	
	/**
	 * Chosen duration in minutes, as a decimal string. It is compared with
	 * Kosten.getParkingTimeInMinutes to find the tariff row.
	 */
	public String filterStringPTIM;
	
	public String dauerStringMessageTag;

	/**
	 * Tariff row matching the duration and the day type. The calculation methods set it, and it
	 * stays null when nothing matches.
	 */
	public Kosten gewaehlteKosten;

	/**
	 * Moment from which paid parking is counted: now, today's start time, or the start time on a
	 * later chargeable day.
	 */
	public Calendar tempCalendar;

	public Date tempDateBisHuebscher;
	
	/**
	 * Day found by the day-wrap search in berechnungParkdauer, on which the remaining minutes
	 * continue.
	 */
	public Calendar tempCalenderNaechsterGueltigerTagFuerEndTime;
	
	String city_name;

	/**
	 * Plate selected last; it is used to restore the spinner selection after a rebuild.
	 */
	public String kennzeichenString;

	/**
	 * Formatted end time of the ticket, built by ParkEndeKonvertieren.
	 */
	public String gebString;

	/**
	 * Formatted price with currency, built by KostenKonvertieren.
	 */
	public String kostString;

	int eintragNr = 0;

	/**
	 * Content of the last barcode scan, forwarded to SMSActivity.
	 */
	String barCode;

	/**
	 * Package name used to build the store links in showNewAppDialog.
	 */
	final String appName = "com.example.mobilepayment";
	
	/**
	 * Number of progress dialogs shown so far; showDialog stops at two.
	 */
	int dialogZeigen = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		mContext = this;

		parkplaetzeImUmkreisUnlimitiert = new ArrayList<Parkplatz>();

		// Opens the database once and closes it again at startup, before any query on this screen
		// runs.
		dbHelper = PP_Singleton.getDbHelper();
		dbHelper.openDatabase();
		dbHelper.close();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab1);


		// The String overload returns "" when no id file exists, so only a stored id leads to
		// loading that lot with its costs and filling the view.
		if (ladeLetztenGewaehltenParkplatz().length() > 0)
		{
			// false means the id is read from the file and not taken from gewaehlterParkplatz.
			ladeLetztenGewaehltenParkplatz(false); 
			updateView();
		}


		final PP_Singleton pp = (PP_Singleton)getApplicationContext();
		
		// Status 0 before any lookup. A lookup sets it to 2 while it runs and to 1 when done, and
		// onLocationChanged starts no new lookup while it is 2.
		pp.setStatus(0);
		
		// onResume schedules the alarm only when versendet is 1, so clearing it here drops a flag
		// left from an earlier run.
		pp.setVersendet(0);

		//AlertDialog wenn die App alt ist
		showNewAppDialog();
		
		// LadeActivity is started on top of this screen right after it is created.
		Intent ladeActivityIntent = new Intent(this, LadeActivity.class);
		startActivity(ladeActivityIntent);

		
	}

	
	
	
	
	/**
	 * Shows a cancellable dialog that recommends another app. The positive button opens the store
	 * app and falls back to the web store page when no activity handles the market: scheme. Each
	 * button then sends an HTTP GET to a fixed link and only logs any exception.
	 */
	private void showNewAppDialog() 
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage("Diese App wird leider nicht mehr unterstützt! Um weiterhin updates von Parkzonen deren Preisen zu erhalten, installieren Sie bitte unsere neue App!")
		.setCancelable(true)
		.setPositiveButton("Jetzt installieren!", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				try
				{
					// Throws ActivityNotFoundException when nothing handles the market: URI, which
					// the catch below handles.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
				}

				catch (ActivityNotFoundException ex)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
				}
				
				try
				{
					CustomHttpClient.executeHttpGet("http://links.example/TdyPUzdc");
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}
		}).setNegativeButton("Warnung Ignorieren", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				
				try
				{
					CustomHttpClient.executeHttpGet("http://links.example/JUOghSGi");
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.setTitle("Neue App verfügbar!");
		alert.show();

	}
	
	/**
	 * Returns true only when an active network exists and is connected or connecting; a null
	 * NetworkInfo (no active network) gives false.
	 */
	public boolean isOnline() 
	{
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) 
	    {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Button handler that starts the scanner; the result arrives in onActivityResult.
	 */
	public void startBarCodeScan (View view)
	{
		IntentIntegrator.initiateScan(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{

		// Only RESULT_OK carries SCAN_RESULT. The code is forwarded to SMSActivity with "scan" set
		// to "1" and the code under "bc".
		if (resultCode == RESULT_OK)
		{

			barCode = intent.getStringExtra("SCAN_RESULT");

			Intent sms = new Intent(this, SMSActivity.class);
			sms.putExtra("scan", "1");
			sms.putExtra("bc", barCode);

			startActivity(sms);

		} 

		else if (resultCode == RESULT_CANCELED) 
		{

			// After a cancelled scan the user can start the scanner again or dismiss the dialog
			// without any action.
			new AlertDialog.Builder(ParkenActivity.this)
			.setTitle("Barcode nicht erkannt")
			.setMessage("Barcode konnte leider nicht erkannt werden. Wie wollen Sie weiter verfahren?")
			.setPositiveButton("Wiederholen", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					IntentIntegrator.initiateScan(ParkenActivity.this);
				}
			}).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			}).show();


		}




	}


	public void onResume() 
	{	
		super.onResume();

		// Both flags are reset so a match from an earlier lookup does not reopen the map after
		// returning.
		parkplatzWahlErfolgreich = false;
		zeigeKarte = false;

		final PP_Singleton pp = (PP_Singleton)getApplicationContext();

		// A lot picked on another screen arrives through PP_Singleton. It is adopted, the controls
		// are enabled, and its id is written to file.
		if (pp.getGewaehltenParkplatz() != null)
		{
			gewaehlterParkplatz = pp.getGewaehltenParkplatz();
			actionOnParkplatzGewaehlt();
			speichereLetztenGewaehltenParkplatz();
		}
		
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		// The initial position may be null when the network provider has no last fix.
		eigeneLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);


		// Every fix replaces eigeneLocation. Unless a lookup is marked as running (status 2), a
		// message is posted to handler when the database is not open, and handler runs the lookup
		// on the main thread. While the status is 2, the listener only dismisses the progress
		// dialog.
		locationListener = new LocationListener() 
		{
			public void onLocationChanged(Location location) 
			{			
				eigeneLocation = location;

				PP_Singleton pp = (PP_Singleton)getApplicationContext();

				if (pp.getStatus() != 2)
				{

					if (!dbHelper.getDatabase().isOpen())
					{
						Message myMessage = new Message();
						Bundle resBundle = new Bundle();
						resBundle.putString("status", "SUCCESS");
						myMessage.obj = resBundle;
						handler.sendMessage(myMessage);

					}
				}
				else
				{
					if (pd != null)
						pd.dismiss();
				}


			}

			public void onStatusChanged(String s, int status, Bundle bundle) {
			}

			public void onProviderEnabled(String s) {
			}

			public void onProviderDisabled(String s) {
			}
		};


		// GPS and network both feed the same listener with no time or distance threshold, so every
		// fix triggers the callback.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,locationListener);
		}

		// Without the network provider, no network updates are requested and any progress dialog
		// is closed.
		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) 
		{
			if (pd != null)
				pd.dismiss();
		}
		else
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,locationListener);
		}

		// With neither provider enabled, the listener is removed and the dialog is closed.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) 
		{
			locationManager.removeUpdates(locationListener);

			if (pd != null)
				pd.dismiss();
		}

		
		int versendet = pp.getVersendet();
		
		// versendet is 1 after a ticket SMS was sent. The end time and the lot's coordinates go
		// into the "pta" preferences, where zurueckZumAuto reads the coordinates back, and an
		// alarm is scheduled for AlarmReceiver.
		if(versendet == 1)
		{
			SharedPreferences sharedPreferences = getSharedPreferences("pta", MODE_PRIVATE);		
			SharedPreferences.Editor editor = sharedPreferences.edit();

			String zvaString = sharedPreferences.getString("zeit_vor_alarm", "5");
			// Converts minutes to milliseconds; the default "5" gives 5*60*1000 = 300000 ms.
			int zeitVorAlarm = Integer.parseInt(zvaString) * 60 * 1000;  
			long gueltigkeitsLong = pp.getZeitpunktEndeParkdauer();
			
			editor.putLong("gueltig_bis", gueltigkeitsLong);
			
			
			// Requires a chosen lot in PP_Singleton at this point.
			editor.putFloat("latitude", (float) pp.getGewaehltenParkplatz().getLatitude());
			editor.putFloat("longitude", (float) pp.getGewaehltenParkplatz().getLongitude());


			editor.commit();

			// Neuen Intent mit dem AlarmReceiver erstellen
			Intent intent = new Intent(ParkenActivity.this, AlarmReceiver.class);
			// PendingIntent erzeugen, der den Alarm auslöst
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					getApplicationContext(), 0, intent, 0);
			// Request code 0 and flags 0 give an equal PendingIntent each time, so a later set()
			// replaces an earlier alarm.
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

			// Example: a ticket ending at 18:00 with the default 5 minutes fires the alarm at
			// 17:55.
			long alarmZeitpunkt = gueltigkeitsLong - zeitVorAlarm;  
			
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					alarmZeitpunkt, pendingIntent);

			Toast.makeText(ParkenActivity.this, getString(R.string.smsErfolgreichVersendetToast), Toast.LENGTH_LONG).show();
			// Cleared so the alarm and the toast happen once per sent SMS.
			pp.setVersendet(0);
		}
		
		// When the status is 2, the view is refreshed from gewaehlterParkplatz.
		if (pp.getStatus() == 2)
		{
			updateView();
		}
		

	}


	/**
	 * Receives the message posted after a successful automatic match and enables the buy button
	 * and spinners on the main thread, after the current message has been handled.
	 */
	private Handler handlerPPAutomatisch = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			actionOnParkplatzGewaehlt();
		}
	};


	//bestimmt nach einem Standort-Update den Parkplatz und aktualisiert die Ansicht
	private Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			// At most two progress dialogs are ever shown. Because the lookup below runs
			// synchronously, the dialog is dismissed right after it finishes.
			showDialog();

			Log.i("ppa", "ppa");

			versucheParkplatzAutomatischZuBestimmen();

			if (pd != null)
				pd.dismiss();

			if (gewaehlterParkplatz != null)
			{
				// When a nearby lot avoids auto selection, the map screen opens so the user
				// confirms the lot.
				if (parkplatzWahlErfolgreich && zeigeKarte)
				{
					Intent parkAuswahlKarteIntent = new Intent(ParkenActivity.this, KarteParkplaetzeImUmkreisActivity.class);
					startActivity(parkAuswahlKarteIntent);
				}

				updateView();
			}

			((PP_Singleton)getApplicationContext()).setStatus(1);
		}
	};


	/**
	 * Enables the buy button and rebuilds both spinners. It runs from onResume, the handlers and
	 * updateView, so one fix can rebuild the spinners more than once; each rebuild restores the
	 * earlier selection where it can.
	 */
	public void actionOnParkplatzGewaehlt() 
	{

		Button buttonParkscheinKaufen = (Button) findViewById(R.id.buttonParkscheinKaufen);	
		buttonParkscheinKaufen.setEnabled(true);

		//Kennzeichen Spinner 
		setupSpinnerKennzeichen();

		//Spinner Parkdauer
		setupSpinnerParkdauer();


	}


	/**
	 * Clears t before interrupting so a concurrent caller finds null. The method is synchronized
	 * so two calls cannot interrupt the same thread twice.
	 */
	public synchronized void stopThread()
	{
		if(t!=null)
		{
			Thread moribund = t;
			t = null;
			moribund.interrupt();
		}

	}


	/**
	 * Stops location updates while the screen is hidden; onResume registers a new listener.
	 */
	public void onPause() 
	{
		super.onPause();


		if (pd != null)
			pd.dismiss();

		locationManager.removeUpdates(locationListener);

	}

	/**
	 * Removes location updates and closes the progress dialog. The handler runs on the main thread
	 * it was created on, even when the message comes from a background thread.
	 */
	private Handler locHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (locationManager != null)
				locationManager.removeUpdates(locationListener);

			if (pd != null)
				pd.dismiss();
		}
	};

	/**
	 * Starts a short-lived thread whose only job is to post a message to locHandler.
	 */
	private Runnable locUpdateTimeTask = new Runnable() 
	{
		public void run()
		{

			/* create the background thread */
			Thread t = new Thread()
			{
				public void run()
				{
					Message myMessage = new Message();
					Bundle resBundle = new Bundle();
					resBundle.putString("status", "SUCCESS");
					myMessage.obj = resBundle;
					locHandler.sendMessage(myMessage);
				}
			};
			t.start();

		}
	};

	int locationCounter = 0 ;

	/**
	 * Loads nearby lots from the database only the first time, keeps the ten closest, then tests
	 * whether eigeneLocation lies inside a lot's main radius or one of up to four extra points.
	 * Lots are tested in distance order and the first hit wins. It requires eigeneLocation to be
	 * non-null.
	 */
	public void versucheParkplatzAutomatischZuBestimmen()
	{
		PP_Singleton pp = (PP_Singleton)getApplicationContext();

		// Status 2 tells the location listener that a lookup is running.
		pp.setStatus(2);

		parkplaetzeImUmkreis = pp.getParkplaetzeImUmkreis();

		if (parkplaetzeImUmkreis == null)
			parkplaetzeImUmkreis = new ArrayList<Parkplatz>();



		dbzugriff = true;

		//Datenbank nur abfragen, solange noch keine Parkplätze geladen sind
		if (parkplaetzeImUmkreisUnlimitiert.size() == 0)
		{


			dbHelper.openDatabase();

			// Example: at longitude 8.40 the box spans about 8.30 to 8.50, and the same offset is
			// applied to latitude.
			double long1 = eigeneLocation.getLongitude()-latlongLimit;
			double long2 = eigeneLocation.getLongitude()+latlongLimit;
			double lat1 = eigeneLocation.getLatitude()-latlongLimit;
			double lat2 = eigeneLocation.getLatitude()+latlongLimit;

			// The bounds are concatenated into the SQL text as decimal numbers; only the box
			// filter runs in SQL.
			Cursor c = dbHelper
					.getDatabase()
					.rawQuery("SELECT * FROM parkplatz WHERE (( Longitude BETWEEN "
					+long1+ " AND "+long2 +" ) AND (Latitude BETWEEN "+lat1+" and "+lat2+" ))",
					null);

			// The cursor is managed by the activity until stopManagingCursor, and it is closed
			// explicitly afterwards.
			startManagingCursor(c);
			c.moveToFirst();

			if (c != null) 
			{
				// isFirst() is false after moveToFirst() on an empty result, so the loop is
				// skipped.
				if (c.isFirst())
				{
					do 
					{
						if(c.isClosed())
						{
							break;
						}

						Parkplatz akt_parkplatz = new Parkplatz(c);


						Location location_pp = new Location("");
						location_pp.setLatitude(akt_parkplatz.getLatitude());
						location_pp.setLongitude(akt_parkplatz.getLongitude());
						
						
						// distanceTo gives metres. The same value is stored on the lot so
						// sortByEntfernung can order the lots.
						if(eigeneLocation.distanceTo(location_pp) < parkplaetzeImUmkreisRadius)
						{
							akt_parkplatz.setEntfernung(eigeneLocation.distanceTo(location_pp));
	
							List<Kosten> kostenListe = new ArrayList<Kosten>();
							
							if(dbHelper.getDatabase().isOpen())
							{
								// Loads every tariff row whose Id equals the lot's id.
								Cursor c2 = dbHelper.getDatabase().rawQuery("SELECT * FROM kosten WHERE Id=?", new String[] { String.valueOf(akt_parkplatz.getId()) });
		
								startManagingCursor(c2);
								c2.moveToFirst();
								if (c2 != null)
								{
									if (c2.isFirst())
									{
										do 
										{
											if(c2.isClosed())
											{
											break;
											}
											Kosten akt_kosten = new Kosten(c2);
											kostenListe.add(akt_kosten);
										}while(c2.moveToNext());
									}
									// The lot is kept only if the cost cursor is still open, so a
									// lot whose cursor was closed meanwhile is not added without
									// its costs.
									if(!c2.isClosed())
									{
										akt_parkplatz.setKosten(kostenListe);
		
										parkplaetzeImUmkreisUnlimitiert.add(akt_parkplatz);
									}
								}
								
								stopManagingCursor(c2);
								c2.close();
								
							}
								
						}

					} while (c.moveToNext());
				}

			}

			stopManagingCursor(c);
			c.close();
			dbHelper.close();


			// Example: with 23 lots in range they are sorted and the first 10 are kept; with 4
			// lots all 4 are kept.
			if(parkplaetzeImUmkreisUnlimitiert.size()>0)
			{

				//nochmal sortieren
				sortByEntfernung();
				// Cleared before refilling so the list shared through PP_Singleton gets no
				// duplicates.
				parkplaetzeImUmkreis.clear();

				int max = 10;

				if(parkplaetzeImUmkreisUnlimitiert.size()<10)
					max = parkplaetzeImUmkreisUnlimitiert.size();

				for(int i=0; i<max ; i++)
					parkplaetzeImUmkreis.add(parkplaetzeImUmkreisUnlimitiert.get(i));
			}


			dbzugriff = false;


		}


		// Stored even when empty, so later screens see a non-null list.
		pp.setParkplaetzeImUmkreis(parkplaetzeImUmkreis);

		//prüfen ob der eigene Standort im Radius eines Parkplatzes liegt
		if (parkplaetzeImUmkreis.size() > 0)
		{
			for (Parkplatz pp1 : parkplaetzeImUmkreis)
			{

				Location location_pp = new Location("");
				location_pp.setLatitude(pp1.getLatitude());
				location_pp.setLongitude(pp1.getLongitude());

				// Radius strings are parsed as whole metres, and an empty string skips the point.
				// Example: radius "150" and a distance of 120 m select this lot. The break leaves
				// the loop over all lots.
				if(pp1.getRadius().length()>0 && eigeneLocation.distanceTo(location_pp) < Integer.parseInt(pp1.getRadius()))
				{
					gewaehlterParkplatz = pp1;
					pp.setGewaehlterParkplatz(pp1);
					parkplatzWahlErfolgreich = true;
					break;

				}

				else
				{
					// Extra points whose radius is null are skipped; they are tried in order 1 to
					// 4.
					if(pp1.getRadius1() != null)
					{
						location_pp.setLatitude(pp1.getLatitude1());
						location_pp.setLongitude(pp1.getLongitude1());

						if(pp1.getRadius1().length()>0 && eigeneLocation.distanceTo(location_pp) < Integer.parseInt(pp1.getRadius1()))
						{
							gewaehlterParkplatz = pp1;
							pp.setGewaehlterParkplatz(pp1);
							parkplatzWahlErfolgreich = true;
							break;

						}
					}
					if(pp1.getRadius2() != null)
					{

						location_pp.setLatitude(pp1.getLatitude2());
						location_pp.setLongitude(pp1.getLongitude2());

						if(pp1.getRadius2().length()>0 && eigeneLocation.distanceTo(location_pp) < Integer.parseInt(pp1.getRadius2()))
						{
							gewaehlterParkplatz = pp1;
							pp.setGewaehlterParkplatz(pp1);
							parkplatzWahlErfolgreich = true;
							break;

						}
					}
					if(pp1.getRadius3() != null)
					{

						location_pp.setLatitude(pp1.getLatitude3());
						location_pp.setLongitude(pp1.getLongitude3());

						if(pp1.getRadius3().length()>0 && eigeneLocation.distanceTo(location_pp) < Integer.parseInt(pp1.getRadius3()))
						{
							gewaehlterParkplatz = pp1;
							pp.setGewaehlterParkplatz(pp1);
							parkplatzWahlErfolgreich = true;
							break;

						}
					}

					if(pp1.getRadius4() != null)
					{

						location_pp.setLatitude(pp1.getLatitude4());
						location_pp.setLongitude(pp1.getLongitude4());

						if(pp1.getRadius4().length()>0 && eigeneLocation.distanceTo(location_pp) < Integer.parseInt(pp1.getRadius4()))
						{
							gewaehlterParkplatz = pp1;
							pp.setGewaehlterParkplatz(pp1);
							parkplatzWahlErfolgreich = true;
							break;

						}
					}

				}	


			}

		}



		// The message is handled after the current handler message finishes, so button and spinner
		// setup runs after this method returns. The chosen id is also written to file.
		if (parkplatzWahlErfolgreich)
		{

			//diese Handler werden als messages innerhalb eines thread wieder
			//an die Main-Loop übergeben
			Message myMessage = new Message();
			Bundle resBundle = new Bundle();
			resBundle.putString("status", "SUCCESS");
			myMessage.obj = resBundle;
			handlerPPAutomatisch.sendMessage(myMessage);
			speichereLetztenGewaehltenParkplatz();

		}

		zeigeKarte = false;

		//anstatt auf Parkplatz automatisch zugreifen, Karte zeigen
		if (parkplatzWahlErfolgreich == true)
		{
			// Checks every lot in the nearby list, not only the matched one, and each must have a
			// non-null AvoidAutoSelection value.
			for (Parkplatz pp1 : parkplaetzeImUmkreis)
			{

				if (pp1.getAvoidAutoSelection().equalsIgnoreCase("True"))
				{
					zeigeKarte = true;

				}

			}
		}
		// Status 1 lets the next fix start a new lookup.
		pp.setStatus(1);

	}

	public void showDialog()
	{
		//Wird höchstens zweimal angezeigt
		if(dialogZeigen < 2)
		{
			// Indeterminate dialog that the user can cancel with the back key.
			pd = ProgressDialog.show(this, "", getString(R.string.bestimmeStandort),
					true);
			pd.setCancelable(true);
			dialogZeigen++;
		}
	}

	boolean dbzugriff = false;


	/**
	 * Sorts the unlimited list by ascending distance, comparing floats with Float.compare.
	 */
	public void sortByEntfernung()
	{
		//Comparator instanziieren		
		Comparator<Parkplatz> comparatorEntfernung = new Comparator<Parkplatz>()

		{
			public int compare(Parkplatz object1, Parkplatz object2)
			{
				return Float.compare(object1.getEntfernung(), object2.getEntfernung());
			}
		};

		Collections.sort(parkplaetzeImUmkreisUnlimitiert, comparatorEntfernung);
	}


	/**
	 * Reads only the first line of merker.txt and splits it on spaces. Example: "Expandable
	 * Hamburg" gives ["Expandable", "Hamburg"]; a city name with a space keeps only its first word
	 * at index 1. A missing file leaves merkerListe unchanged.
	 */
	public void leseLetztenAuswahlBildschirmUndGewaehlteStadtAus() {
		try {
			InputStream instream = openFileInput("merker.txt");

			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader);

			String line = buffreader.readLine();

			merkerListe = new ArrayList<String>();

			StringTokenizer st = new StringTokenizer(line, " ");

			while (st.hasMoreElements()) {
				String merker = st.nextElement().toString();
				merkerListe.add(merker);
			}

			instream.close();


		} catch (FileNotFoundException e) {}
		catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Opens the selection screen recorded in merker.txt. Without a record it opens the map when
	 * nearby lots exist and the expandable list otherwise. setListenPlusPPIUvorhanden tells the
	 * target whether nearby lots are available.
	 */
	public void startParkplatzAuswahl(View view) {

		PP_Singleton pp = (PP_Singleton)getApplicationContext();
		//für on Resume  
		pp.setStatus(1);

		leseLetztenAuswahlBildschirmUndGewaehlteStadtAus();

		if (merkerListe != null) {
			// Requires at least two tokens in merker.txt.
			activity_name = merkerListe.get(0);
			city_name = merkerListe.get(1);
		}

		if (activity_name != null) {
			if (activity_name.equals("Karte")) {

				if(pp.getParkplaetzeImUmkreis()!=null)
				{
					pp.setListenPlusPPIUvorhanden(true);
					//Parkauswahl Map Dialog
					Intent parkAuswahlKarteIntent = new Intent(this, KarteParkplaetzeImUmkreisActivity.class);
					startActivity(parkAuswahlKarteIntent);
				}
				else
				{
					pp.setListenPlusPPIUvorhanden(false);
					//Parkauswahl Expandable Dialog
					// Hier wird versucht parkplatz auszuwählen
					Intent parkAuswahlIntent = new Intent(this, ParkplatzExpandableList.class);
					startActivity(parkAuswahlIntent);
				}


			} else if (activity_name.equals("Expandable")) {
				if(pp.getParkplaetzeImUmkreis()!=null)
					pp.setListenPlusPPIUvorhanden(true);
				//Parkauswahl Expandable Dialog
				Intent parkAuswahlIntent = new Intent(this, ParkplatzExpandableList.class);
				// Only the expandable list receives the remembered city, under the "CN" extra.
				parkAuswahlIntent.putExtra("CN", city_name);
				startActivity(parkAuswahlIntent);
			} else if (activity_name.equals("Distance")) {

				if(pp.getParkplaetzeImUmkreis()!=null)
					pp.setListenPlusPPIUvorhanden(true);

				//Parkauswahl Distanz List
				Intent parkAuswahlIntent = new Intent(this, ParkplatzDistanceList.class);
				startActivity(parkAuswahlIntent);
			}

		}
		//Wenn Liste nicht leer -> PP_MapActivity Befehle
		else if(pp.getParkplaetzeImUmkreis()!=null)
		{
			pp.setListenPlusPPIUvorhanden(true);
			Intent parkAuswahlKarteIntent = new Intent(this, KarteParkplaetzeImUmkreisActivity.class);
			startActivity(parkAuswahlKarteIntent);

		}
		//Else mit Auswahl Dialog Expandable Liste Befehlen
		else 
		{
			pp.setListenPlusPPIUvorhanden(false);
			//Parkauswahl Expandable Dialog
			// Hier wird versucht parkplatz auszuwählen
			Intent parkAuswahlIntent = new Intent(this, ParkplatzExpandableList.class);
			startActivity(parkAuswahlIntent);
		}

	}

	public void startInfo(View view) 
	{

		// Without a chosen lot, a toast explains why no info screen opens.
		if (gewaehlterParkplatz == null) {
			Toast.makeText(this, getString(R.string.infoKeinParkplatz),
					Toast.LENGTH_LONG).show();
		} else {
			Intent info = new Intent(this, InfoActivity.class);
			startActivity(info);
		}
	}

	/**
	 * Reads the car's coordinates saved after a sent ticket; a value of 0 for both means none are
	 * stored. It opens a maps directions URL from the current fix to the car, and does nothing
	 * when no fix exists.
	 */
	public void zurueckZumAuto(View view) 
	{

		SharedPreferences sharedPreferences = getSharedPreferences("pta", MODE_PRIVATE);

		float lat1 = sharedPreferences.getFloat("latitude", 0f);
		float lon1 = sharedPreferences.getFloat("longitude", 0f);

		if (lat1 == 0.0 && lon1 == 0.0) {
			Toast.makeText(this, getString(R.string.zzaKeinParkplatz),
					Toast.LENGTH_LONG).show();
		}

		else
		{
			if (eigeneLocation != null)
			{
				//Route vom eigenen Standort zum geparkten Auto
				String googlemapsstring = "http://maps.google.com/maps?saddr="+eigeneLocation.getLatitude() +","+eigeneLocation.getLongitude()+"&daddr="+lat1+","+ lon1;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlemapsstring));
				startActivity(intent);
			}


		}

	}

	public void sendSMS(View view)
	{
		// relLayoutPG1 is visible only for garage lots (see updateView), and those need a typed
		// barcode.
		RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.relLayoutPG1);


		Intent sms = new Intent(this, SMSActivity.class);

		//Parkhaus-Ansicht: Barcode wird benötigt
		if(rl1.getVisibility() == View.VISIBLE)
		{
			EditText edt = (EditText) findViewById(R.id.eingabeBarcode);
			String bcString = edt.getEditableText().toString();
			if (bcString.length()>0)
			{
				// Garage tickets pass "pg" set to "1" and the barcode under "bc"; an empty field
				// only shows a toast.
				sms.putExtra("pg", "1");
				sms.putExtra("bc", bcString);
				startActivity(sms);
			}

			else
			{
				Toast.makeText(ParkenActivity.this, getString(R.string.keinBarcodeAngegeben), Toast.LENGTH_LONG).show();

			}

		}

		else
		{
			// Street lots open SMSActivity without extras.
			startActivity(sms);
		}

	}


	public void onClick(View src) {

	}


	/**
	 * Shows the lot's name on the selection button, stores the lot in PP_Singleton and switches
	 * between the layouts. A value of "false" (any case) shows the street layout and any other
	 * value shows the garage layout. The spinners are rebuilt once more after
	 * actionOnParkplatzGewaehlt.
	 */
	public void updateView()
	{

		if(gewaehlterParkplatz != null)
		{
			actionOnParkplatzGewaehlt();

			Button button = (Button) findViewById(R.id.buttonParkplatzAuswahl);
			button.setText(gewaehlterParkplatz.getName());

			PP_Singleton pp = (PP_Singleton)getApplicationContext();
			pp.setGewaehlterParkplatz(gewaehlterParkplatz);



			RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.relLayoutPG1);
			RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.relLayoutPG2);

			if (gewaehlterParkplatz.getIsParkingGarage().equalsIgnoreCase("false"))
			{
				rl1.setVisibility(RelativeLayout.GONE);
				rl2.setVisibility(RelativeLayout.VISIBLE);
			}

			else
			{
				rl2.setVisibility(RelativeLayout.GONE);
				rl1.setVisibility(RelativeLayout.VISIBLE);
			}

			//Spinner Dauer
			setupSpinnerParkdauer();

			//Kennzeichen Spinner 
			setupSpinnerKennzeichen();		

		}

	}

	public void setupSpinnerParkdauer() 
	{

		if(gewaehlterParkplatz != null)
		{
			Spinner spinnerDauer = (Spinner)findViewById(R.id.spinnerParkdauer);
			// A rebuild (on every location fix) keeps the duration chosen so far if the lot has it.
			Object gewaehlteDauer = spinnerDauer.getSelectedItem();

			// Holds unique duration labels in the order they first appear; cost rows for 30, 30
			// and 60 minutes give two entries.
			ArrayList<String> spinnerArray = new ArrayList<String>();

			for (Kosten kosten : gewaehlterParkplatz.getKosten()) 
			{
				if(!spinnerArray.contains(PTIMKonvertieren(kosten.getParkingTimeInMinutes())))
				{
					String string = PTIMKonvertieren(kosten.getParkingTimeInMinutes());
					spinnerArray.add(string);
				}

			}


			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);

			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			//Das spinnerArrayAdapter wird als Adapter für den Spinner spinnerDauer gesetzt.
			spinnerDauer.setAdapter(spinnerArrayAdapter);
			// On the first build nothing is selected yet, so nothing is restored.
			if (spinnerArray.contains(gewaehlteDauer))
			{
				spinnerDauer.setSelection(spinnerArray.indexOf(gewaehlteDauer));
			}


			// Selection also fires after setAdapter, so a first price is computed without user
			// input.
			spinnerDauer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{

				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
						int position, long id) 
						{	

					// Turns the label back into minutes; the result must equal a Kosten duration
					// string to find a tariff.
					filterStringPTIM = ZurueckInPTIMKonvertieren(parentView.getItemAtPosition(position).toString());

					// Counting starts from now before the calculation possibly moves it to a start
					// time.
					tempCalendar = Calendar.getInstance();

					zeitPlusKostenBerechnungUndAusgabe();

					PP_Singleton pp = (PP_Singleton)getApplicationContext(); 
					// Requires the calculation to have left gewaehlteKosten non-null.
					dauerStringMessageTag = gewaehlteKosten.getMessageTag();

					pp.setMessageTag(dauerStringMessageTag);

					if(gewaehlteKosten.getMessagePrefix()!=null)
					{
						// Strips CR, LF and spaces from the prefix; "P 12\n" becomes "P12".
						String string = gewaehlteKosten.getMessagePrefix().replaceAll("\\r|\\n","").replaceAll(" ", "" );
						pp.setMessagePrefix(string);

					}

					else
					{
						pp.setMessagePrefix("");
					}



						}		

				@Override
				public void onNothingSelected(AdapterView<?> parentView) 
				{

				}

			});

			spinnerDauer.setClickable(true);


		}

	}


	public void setupSpinnerKennzeichen()
	{

		if(gewaehlterParkplatz != null)
		{

			// Emptied first because ladeKennzeichen appends to the list.
			kennzeichenListe = new ArrayList<String>(); 

			ladeKennzeichen();

			Spinner spinnerKennZ = (Spinner)findViewById(R.id.spinnerKennzeichen);

			ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, kennzeichenListe);

			spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			//Das spinnerArrayAdapter wird als Adapter für den Spinner spinnerKennZ gesetzt.
			spinnerKennZ.setAdapter(spinnerArrayAdapter2);
			// A rebuild (on every location fix) keeps the plate chosen so far.
			if (kennzeichenListe.contains(kennzeichenString))
			{
				spinnerKennZ.setSelection(kennzeichenListe.indexOf(kennzeichenString));
			}

			spinnerKennZ.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
						int position, long id) {

					kennzeichenString = parentView.getItemAtPosition(position).toString();

					PP_Singleton pp = (PP_Singleton)getApplicationContext(); 

					pp.setKennzeichenString(kennzeichenString);


					// With more than four plates, the chosen one moves to the front and its old
					// copy, now one index later, is removed. Example: [A,B,C,D,E] with D at
					// position 3 becomes [D,A,B,C,D,E], then [D,A,B,C,E]. The adapter shows the
					// new order after the next rebuild.
					if(kennzeichenListe.size()>4)
					{

						//Neu gewähltes Kennzeichen wird jetzt auf die erste Stelle gesetzt
						kennzeichenListe.add(0,kennzeichenString);

						kennzeichenListe.remove(position+1);

					}

					//kennzeichenListe aktualisiert in eine Datei schreiben
					speichereKennzeichen();


				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) 
				{


				}


			});

			spinnerKennZ.setClickable(true);

		}


	}


	/**
	 * Writes one plate per line and replaces the old file; IOExceptions are ignored.
	 */
	public void speichereKennzeichen() 
	{

		try 
		{
			OutputStreamWriter out = new OutputStreamWriter(openFileOutput("kennzeichen.txt", MODE_PRIVATE));

			for (int i = 0; i < kennzeichenListe.size(); i++) 
			{

				out.write(kennzeichenListe.get(i));
				out.write("\n");

			}
			out.flush();
			out.close();
		} 
		catch (IOException e) {
		}
	}


	/**
	 * Appends each non-empty line to kennzeichenListe. A line from readLine has no newline, so the
	 * tokenizer yields the line itself, and an empty line yields nothing.
	 */
	public void ladeKennzeichen() {

		try {
			InputStream instream = openFileInput("kennzeichen.txt");

			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader);

			String line;

			//aus Datei Kennzeichen lesen und in kennzeichenListe string anhaengen
			while ((line = buffreader.readLine()) != null) {

				StringTokenizer st = new StringTokenizer(line, "\n");

				while (st.hasMoreTokens()) {

					String kennz = st.nextToken(); 
					kennzeichenListe.add(kennz);

				}

			}

			instream.close();

		}

		catch (FileNotFoundException e) 
		{
			// A missing file means no plate was saved yet, and the dialog offers to open tab 1.
			// The flag stops repeated spinner rebuilds from stacking dialogs.
			if(isShowingKennzeichenAuswahlText==false)
			{
				isShowingKennzeichenAuswahlText  =true;

				AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
				alt_bld.setMessage(getString(R.string.KeinKennzeichenMessage))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.allgJa), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						switchTabInActivity(1);

						isShowingKennzeichenAuswahlText = false;
					}
				}).setNegativeButton(getString(R.string.allgNein), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						isShowingKennzeichenAuswahlText = false;
						dialog.cancel();
					}
				});
				AlertDialog alert = alt_bld.create();
				alert.setTitle(getString(R.string.KeinKennzeichenHeader));
				alert.show();

			}
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}



	}

	/**
	 * Requires this activity to be hosted inside a TabLayout; any other parent makes the cast
	 * fail.
	 */
	public void switchTabInActivity(int indexTabToSwitchTo)
	{

		TabLayout parentActivity = (TabLayout)getParent();
		parentActivity.switchTab(indexTabToSwitchTo);

	}

	/**
	 * Picks the tariff for today and the chosen duration, then computes the end time. The day type
	 * is Holiday if feiertage has a row for today's date string and the geocoded state. Otherwise
	 * it is Sunday, Saturday or Workday.
	 */
	public void zeitPlusKostenBerechnungUndAusgabe()
	{
		//Berechnet die Parkzeit und lässt danach die Preise berechnen
		//Feiertage werden dabei berücksichtigt

		Date date = new Date();

		// Formats with the default locale's date format, so feiertage Tag values must use the same
		// format to match.
		DateFormat dateFormat = DateFormat.getDateInstance();

		String dateFormated = dateFormat.format(date);
		//Werte mit Feiertage vergleichen 

		//Geocoden zum Bestimmen des Bundeslandes
		Geocoder anGeocoder = new Geocoder(ParkenActivity.this);

		String bundeslandString = new String();

		String filterStringDay = new String();

		//Geocoden vor Kosten Berechnung vornehmen
		try
		{

			// Without a location or an address, or after an IOException, the state stays empty and
			// the holiday lookup finds no row.
			if(eigeneLocation != null)
			{
				// Asks for one address and uses its admin area as the state name.
				List<Address> Addresslist = anGeocoder.getFromLocation(eigeneLocation.getLatitude(), eigeneLocation.getLongitude(), 1);
				// null or empty where no address is known
				if (Addresslist != null && Addresslist.size() > 0)
					bundeslandString = Addresslist.get(0).getAdminArea();
			}
		}

		catch(IOException e){

		}

		// Datenbank-Query starten 
		dbHelper.openDatabase();

		// Any matching row marks today as a holiday.
		Cursor c = dbHelper
				.getDatabase()
				.rawQuery("SELECT * FROM feiertage WHERE Tag = ? AND Bundesland = ?",
						new String[] { dateFormated, String.valueOf(bundeslandString) });

		startManagingCursor(c);
		c.moveToFirst();


		boolean heuteIstInBundeslandXYFeiertag = false;

		if (c != null) 
		{
			if (c.isFirst())
			{
				do 
				{
					heuteIstInBundeslandXYFeiertag = true;
					filterStringDay = "Holiday";
				} 

				while (c.moveToNext());

			}

		}

		stopManagingCursor(c);
		c.close();
		dbHelper.close();

		// Current date, passed to the next-day search, which moves it forward.
		Calendar calendar = Calendar.getInstance();


		if(heuteIstInBundeslandXYFeiertag)
		{
			//filterstring schon auf Feiertag definiert

		}
		else
		{
			if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			{
				filterStringDay = "Sunday";
			}

			else if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
			{
				filterStringDay = "Saturday";
			}

			else 
			{
				filterStringDay = "Workday";

			}


		}





		gewaehlteKosten = null;
		// When several rows match, the last one wins, together with its price.
		for (Kosten kosten : gewaehlterParkplatz.getKosten()) 
		{
			//durch alle Möglichkeiten gehen (PTIM TypeOfDay)
			if(kosten.getParkingTimeInMinutes().equals(filterStringPTIM) && 
					kosten.getTypeOfDay().equals(filterStringDay))
			{
				gewaehlteKosten = kosten;
				kostString = KostenKonvertieren(gewaehlteKosten.getCost());

			}

		}

		// No tariff today: the next chargeable day is searched and the free-parking toast is
		// shown.
		if(gewaehlteKosten == null)
		{
			berechnungNaechsterKostenpflichtigerTag(calendar, true);


			berechnungParkdauer();


		}
		else
		{



			Calendar endTimeCal = Calendar.getInstance();
			Calendar startTimeCal = Calendar.getInstance();



			// Times are expected as "HH:mm"; seconds of now are kept on both calendars.
			String[] HoursAndMinutesEndTime = gewaehlteKosten.getEndTime().split(":");


			endTimeCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(HoursAndMinutesEndTime[0]));
			endTimeCal.set(Calendar.MINUTE, Integer.parseInt(HoursAndMinutesEndTime[1]));


			String[] HoursAndMinutesStartTime = gewaehlteKosten.getStartTime().split(":");
			startTimeCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(HoursAndMinutesStartTime[0]));
			startTimeCal.set(Calendar.MINUTE, Integer.parseInt(HoursAndMinutesStartTime[1]));	



			//Liegt die aktuelle Zeit vor, in oder nach dem kostenpflichtigen Zeitraum
			if (Calendar.getInstance().before(startTimeCal))
			{
				//noch nicht gültig Kostenpflichtig fängt noch nicht an
				tempCalendar = (Calendar) startTimeCal.clone();

				berechnungParkdauer();


			}

			else if(Calendar.getInstance().after(startTimeCal) && Calendar.getInstance().before((endTimeCal)))
			{
				//noch in OEZeit 


				tempCalendar = Calendar.getInstance();

				//nur wenn jetzt gerade Zeit in zwischen Start und Endzeit liegt 
				berechnungParkdauer();

			}

			//(Nach der endZeit eines Tages) -> anderer tag
			else if (Calendar.getInstance().after((endTimeCal)))
			{


				// Cleared so the next-day loop, which runs while gewaehlteKosten is null, actually
				// searches.
				gewaehlteKosten = null;
				//Naechster Zeitslot der nächsten gegebenen Tage

				berechnungNaechsterKostenpflichtigerTag(calendar, true);

				berechnungParkdauer();

			}


		}

	}

	/**
	 * Moves the calendar forward one day at a time until a row matches the duration and either the
	 * day type or, on non-holidays, the weekday name. It then sets tempCalendar to that day's
	 * start time and the price. The caller must set gewaehlteKosten to null first.
	 */
	public void berechnungNaechsterKostenpflichtigerTag(Calendar calendar, boolean showToast)
	{
		int a = 0 ;
		while(gewaehlteKosten == null)
		{
			// Stops after eight advances: when a reaches 8, a+1 is 9 and the loop breaks.
			if(a+1 > 8){
				break;
			}
			else
			{
				a++;
			}

			//Datum nach Hinten verschieben bis event niedrigstes Datum
			calendar.add(Calendar.DAY_OF_YEAR, 1);

			Date neuesDate = calendar.getTime();


			DateFormat dateFormat = DateFormat.getDateInstance();

			String dateFormated = dateFormat.format(neuesDate);

			//Werte mit Feiertage vergleichen 

			//Geocoden zum Bestimmen des Bundeslandes
			Geocoder anGeocoder = new Geocoder(ParkenActivity.this);

			String bundeslandString = new String();

			String filterStringDay = new String();

			//Geocoden vor Kosten Berechnung vornehmen
			try{
				if(eigeneLocation != null)
				{
					List<Address> Addresslist = anGeocoder.getFromLocation(eigeneLocation.getLatitude(), eigeneLocation.getLongitude(), 1);
					// null or empty where no address is known
					if (Addresslist != null && Addresslist.size() > 0)
						bundeslandString = Addresslist.get(0).getAdminArea();
				}
			}
			catch(IOException e)
			{

			}


			// Datenbank-Query starten 
			dbHelper.openDatabase();

			Cursor c = dbHelper
					.getDatabase()
					.rawQuery("SELECT * FROM feiertage WHERE Tag = ? AND Bundesland = ?",
							new String[] { dateFormated, String.valueOf(bundeslandString) });

			startManagingCursor(c);
			c.moveToFirst();




			boolean heuteIstInBundeslandXYFeiertag = false;

			if (c != null) 
			{
				if (c.isFirst())
				{
					do 
					{
						heuteIstInBundeslandXYFeiertag = true;
						filterStringDay = "Holiday";
					} 

					while (c.moveToNext());

				}

			}


			stopManagingCursor(c);
			c.close();
			dbHelper.close();


			// Set only for Monday to Friday on non-holidays, so weekday-specific rows never match
			// weekends or holidays.
			String filterDayOfWeek = new String();

			if(heuteIstInBundeslandXYFeiertag)
			{
				//filterstring schon auf Feiertag definiert

			}
			else
			{
				if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
				{
					filterStringDay = "Sunday";
				}

				else if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
				{
					filterStringDay = "Saturday";
				}

				else 
				{
					filterStringDay = "Workday";

				}



				if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)
					filterDayOfWeek = "Monday";

				else if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY)
					filterDayOfWeek = "Tuesday";

				else if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY)
					filterDayOfWeek = "Wednesday";

				else if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY)
					filterDayOfWeek = "Thursday";

				else if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY)
					filterDayOfWeek = "Friday";

			}

			// Cleared per day so a miss leaves the while condition true.
			gewaehlteKosten = null;
			boolean kostenGefunden = false;
			for (Kosten kosten : gewaehlterParkplatz.getKosten()) 
			{

				//durch alle Möglichkeiten gehen (PTIM TypeOfDay)
				if((kosten.getParkingTimeInMinutes()).equals(filterStringPTIM))
				{
					// The day type is checked before the weekday name, and the weekday fallback is
					// blocked on holidays.
					if(kosten.getTypeOfDay().equals(filterStringDay))
					{
						gewaehlteKosten = kosten;
						kostenGefunden = true;
					}


					else if(kosten.getTypeOfDay().equals(filterDayOfWeek) && !filterStringDay.equals("Holiday"))
					{
						gewaehlteKosten = kosten;
						kostenGefunden = true;
					}



					if(kostenGefunden){

						// A clone keeps the found date, and only the time is set to the tariff's
						// start.
						tempCalendar = (Calendar) calendar.clone();

						String[] HoursAndMinutesStartTime = gewaehlteKosten.getStartTime().split(":");
						tempCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(HoursAndMinutesStartTime[0]));
						tempCalendar.set(Calendar.MINUTE, Integer.parseInt(HoursAndMinutesStartTime[1]));

						kostString = KostenKonvertieren(gewaehlteKosten.getCost());
						break;
					}
				}

			}

		}

		// The toast appears whenever showToast is true, whether or not a tariff was found.
		if (showToast)
			Toast.makeText(ParkenActivity.this,getString(R.string.kostenlosesParkenToast), Toast.LENGTH_LONG).show();

	}

	/**
	 * Turns tempCalendar and the duration into the ticket's end time, stores it in PP_Singleton
	 * and shows it with the price. For under 24 hours, the end is start plus duration if it fits
	 * before the slot's end. Otherwise the leftover minutes move to a later chargeable day when
	 * DayWrap allows it, or the end is capped at the slot's end.
	 */
	public void berechnungParkdauer()
	{
		int integerPTIM = Integer.parseInt(filterStringPTIM);

		//Prüfen ob dynamische Berechnung bei größer 24 Stunden (1440 PTIM) nötig
		boolean mehrAls24Stunden = true;

		// Example: 120 minutes uses the same-day path; 1440 minutes or more uses the long path.
		if (integerPTIM<(24*60))
		{
			//normale Berechnung
			mehrAls24Stunden = false;

		}

		PP_Singleton pp = (PP_Singleton)getApplicationContext(); 

		if(!mehrAls24Stunden){

			//Endzeit des Zeitslots am Tag des Parkbeginns
			Calendar endTimeCal = (Calendar) tempCalendar.clone();

			String[] HoursAndMinutesEndTime = gewaehlteKosten.getEndTime().split(":");
			endTimeCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(HoursAndMinutesEndTime[0]));
			endTimeCal.set(Calendar.MINUTE, Integer.parseInt(HoursAndMinutesEndTime[1]));

			// dann tempCalendar mit der Parkdauer addieren
			Calendar calendar = (Calendar) tempCalendar.clone();
			calendar.add(Calendar.MINUTE, integerPTIM);

			boolean bleibtHeuteInOEZeit = true;

			// Example: start 17:00, 120 minutes, slot end 18:00 gives 19:00, which is after 18:00,
			// so the ticket does not end today.
			if (calendar.after(endTimeCal))
			{

				bleibtHeuteInOEZeit = false;


			}


			if (bleibtHeuteInOEZeit)
			{
				//Endzeit auf den Tag
				pp.setZeitpunktEndeParkdauer(calendar.getTimeInMillis());

				//Ausgabe der Endzeit des Parkvorganges
				gebString = ParkEndeKonvertieren(calendar);

			}

			else
			{


				if(!gewaehlteKosten.getDayWrap().equalsIgnoreCase("false"))
				{



					//Neuen Calendar auf den nächsten Tag erstellen 

					calendar.add(Calendar.MINUTE, -integerPTIM);

					//durchrechnen wieviele Minuten der nächsten Slot entsprechend

					int a = 0 ;
					boolean naechsterTagGefunden = false;
					// Checks up to eight following days, matching the duration and the day type
					// (no weekday names here).
					while(!naechsterTagGefunden)
					{

						if(a+1 > 8){
							break;
						}
						else
						{
							a++;
						}

						//Datum nach Hinten verschieben bis event niedrigstes Datum
						calendar.add(Calendar.DAY_OF_YEAR, 1);

						Date neuesDate = calendar.getTime();


						DateFormat dateFormat = DateFormat.getDateInstance();

						String dateFormated = dateFormat.format(neuesDate);

						//Werte mit Feiertage vergleichen 

						//Geocoden zum Bestimmen des Bundeslandes
						Geocoder anGeocoder = new Geocoder(ParkenActivity.this);

						String bundeslandString = new String();

						String filterStringDay = new String();

						//Geocoden vor Kosten Berechnung vornehmen
						try{
							if(eigeneLocation != null)
							{
								List<Address> Addresslist = anGeocoder.getFromLocation(eigeneLocation.getLatitude(), eigeneLocation.getLongitude(), 1);
								// null or empty where no address is known
								if (Addresslist != null && Addresslist.size() > 0)
									bundeslandString = Addresslist.get(0).getAdminArea();
							}
						}
						catch(IOException e)
						{

						}


						// Datenbank-Query starten 
						dbHelper.openDatabase();

						Cursor c = dbHelper
								.getDatabase()
								.rawQuery("SELECT * FROM feiertage WHERE Tag = ? AND Bundesland = ?",
										new String[] { dateFormated, String.valueOf(bundeslandString) });

						startManagingCursor(c);
						c.moveToFirst();


						boolean heuteIstInBundeslandXYFeiertag = false;

						if (c != null) 
						{
							if (c.isFirst())
							{
								do 
								{
									heuteIstInBundeslandXYFeiertag = true;
									filterStringDay = "Holiday";
								} 

								while (c.moveToNext());

							}

						}

						stopManagingCursor(c);
						c.close();
						dbHelper.close();



						if(heuteIstInBundeslandXYFeiertag)
						{
							//filterstring schon auf Feiertag definiert

						}
						else
						{
							if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
							{
								filterStringDay = "Sunday";
							}

							else if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
							{
								filterStringDay = "Saturday";
							}

							else 
							{
								filterStringDay = "Workday";

							}


						}

						for (Kosten kosten : gewaehlterParkplatz.getKosten()) 
						{

							//durch alle Möglichkeiten gehen (PTIM TypeOfDay)
							if((kosten.getParkingTimeInMinutes()).equals(filterStringPTIM) &&  
									(kosten.getTypeOfDay().equals(filterStringDay) ))
										{
								tempCalenderNaechsterGueltigerTagFuerEndTime = (Calendar) calendar.clone();
								naechsterTagGefunden = true;
								break;


										}
						}

					}


					//damit direkte Differenz bekommen
					long timeDiffBerechnungsgrundlageZuClosingTime = endTimeCal.getTimeInMillis() - tempCalendar.getTimeInMillis();



					// Für nächsten Tag wird jetzt Differenz vom Ablauf der OEZeit dem Ablauf der Parkdauer berechnet
					long longPTIM = (integerPTIM*1000*60);

					// Example: 120 minutes gives 7,200,000 ms, minus 3,600,000, equals 60 minutes
					// for the next day. The int product fits because this path is under 1440
					// minutes.
					long minutesToAddOnNewDayTEMP = (longPTIM-timeDiffBerechnungsgrundlageZuClosingTime) / (1000*60);

					//aus long einen int Werte machen
					int minutesToAddOnNewDay = (int)minutesToAddOnNewDayTEMP;

					//neuer Calendar wird auf die anfangs gefundene Stelle gesetzt
					//durch Bearbeitung die neue Endzeit berechnen

					String [] HoursAndMinutesTempDate = gewaehlteKosten.getStartTime().split(":");
					// The next day continues from the current tariff's start time; 08:00 plus 60
					// minutes gives 09:00.
					tempCalenderNaechsterGueltigerTagFuerEndTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(HoursAndMinutesTempDate[0]));
					tempCalenderNaechsterGueltigerTagFuerEndTime.set(Calendar.MINUTE, Integer.parseInt(HoursAndMinutesTempDate[1]));

					tempCalenderNaechsterGueltigerTagFuerEndTime.add(Calendar.MINUTE, minutesToAddOnNewDay);

					pp.setZeitpunktEndeParkdauer(tempCalenderNaechsterGueltigerTagFuerEndTime.getTimeInMillis());

					gebString = ParkEndeKonvertieren(tempCalenderNaechsterGueltigerTagFuerEndTime);


				}




				else
				{
					//ohne Wrap endet die Parkdauer mit der Endzeit des Zeitslots
					pp.setZeitpunktEndeParkdauer(endTimeCal.getTimeInMillis());

					gebString = ParkEndeKonvertieren(endTimeCal);


				}


			}

			//Ausgabe
			TextView tv3 = (TextView) findViewById(R.id.textViewParkdauerUndKosten);


			tv3.setText(getString(R.string.gueltig)+" "+gebString +" - "+ getString(R.string.voraussichtlich)+" "+kostString);

		}

		else
		{
			//mehr als 24 Std 

			if(gewaehlteKosten.getDayWrap().equalsIgnoreCase("false")){

				//wenn wrap false:  pTIM 1440 abziehen dann zur letzten Endzeit wieder setzen

				//-1440PTIM=24Std wrap entfernen. 
				//hier wird die neue Zeit berechnet
				integerPTIM = integerPTIM-(24*60);

				tempCalendar.add(Calendar.MINUTE,integerPTIM);

				String[] HoursAndMinutesTempDate = gewaehlteKosten.getEndTime().split(":");

				tempCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(HoursAndMinutesTempDate[0]));
				tempCalendar.set(Calendar.MINUTE, Integer.parseInt(HoursAndMinutesTempDate[1]));



			}

			else
			{
				// With wrap, the full duration is added; 1440 minutes from Monday 10:00 gives
				// Tuesday 10:00.
				tempCalendar.add(Calendar.MINUTE, integerPTIM);


			}



			pp.setZeitpunktEndeParkdauer(tempCalendar.getTimeInMillis());

			//Ausgabe der Endzeit des Parkvorganges
			gebString = ParkEndeKonvertieren(tempCalendar);

			//Ausgabe
			TextView tv3 = (TextView) findViewById(R.id.textViewParkdauerUndKosten);

			// This branch shows the price without the "voraussichtlich" label.
			tv3.setText(getString(R.string.gueltig)+" "+gebString +" - "+ kostString);



		}


	}


	/**
	 * Formats with two decimals in the default locale plus the currency string, so "1.5" can
	 * become "1,50". A non-numeric string throws NumberFormatException.
	 */
	public String KostenKonvertieren(String string) {

		float convertMe = Float.parseFloat(string);
		DecimalFormat df = new DecimalFormat("0.00");
		String s = df.format(convertMe);

		return s + " " + getString(R.string.waehrung);

	}

	public String ParkEndeKonvertieren(Calendar cal) {

		String string;

		String minute;

		// Only the day of the year is compared, so the same day number in another year also counts
		// as today.
		if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == cal
				.get(Calendar.DAY_OF_YEAR)) {

			string = getString(R.string.heute) + ", ";


			//Zehnerstelle bei den Minuten interpolieren
			if (cal.get(Calendar.MINUTE) < 10) 
			{

				// Pads minutes below ten; 9:05 prints as "9:05" and the hour is not padded.
				minute = "0" + cal.get(Calendar.MINUTE);

			} 

			else 
			{
				minute = cal.get(Calendar.MINUTE) + "";
			}

			string = string + cal.get(Calendar.HOUR_OF_DAY) + ":" + minute + " " + getString(R.string.uhr);


		} 

		else 
		{

			// Any day other than Sunday to Friday falls through to Saturday.
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) 
				string = getString(R.string.sonntag_p) + ", ";



			else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) 
				string = getString(R.string.montag_p) + ", ";



			else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) 
				string = getString(R.string.dienstag_p) + ", ";


			else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) 
				string = getString(R.string.mittwoch_p) + ", ";


			else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) 
				string = getString(R.string.donnerstag_p) + ", ";


			else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) 
				string = getString(R.string.freitag_p) + ", ";


			else 
				string = getString(R.string.samstag_p) + ", ";



			// Jetzt noch Monat anpassen mit +1 
			int monthInt = cal.get(Calendar.MONTH);

			// Calendar.MONTH is zero-based, so January (0) prints as 1.
			monthInt = monthInt + 1;

			// Example: "15.3.2024, " style text follows the weekday label, without zero padding.
			string = string + cal.get(Calendar.DAY_OF_MONTH) + "." + monthInt + "." + cal.get(Calendar.YEAR) + ", ";



			//Zehnerstelle bei den Minuten interpolieren
			if (cal.get(Calendar.MINUTE) < 10) 
			{

				minute = "0" + cal.get(Calendar.MINUTE);

			} 

			else 
			{
				minute = cal.get(Calendar.MINUTE) + "";
			}

			string = string + cal.get(Calendar.HOUR_OF_DAY) + ":" + minute + " " + getString(R.string.uhr);

		}

		return string;

	}


	// Konvertiert Parkdauer in Darstellungsform für App
	public String PTIMKonvertieren(String string) {

		//Parkdauer wird hier nicht mehr in Minuten sondern für App tauglich konvertiert

		String neu = "";
		// Variable
		int intToConvert = Integer.parseInt(string);

		// Länge des Strings vor
		int neuLaenge = 0;

		// Zwischenresultat
		int laufendesInt;

		// Wochen
		laufendesInt = intToConvert / (60 * 24 * 7);

		// Splits minutes into weeks, days, hours and minutes using resource words. Example: 1530
		// gives 1 day (remainder 90), 1 hour (remainder 30) and 30 minutes. A space goes in only
		// after a part was written, and 0 gives "".
		if (laufendesInt >= 1) {
			if (laufendesInt == 1) {
				neu = laufendesInt + " " + getString(R.string.woche);

			} else {
				neu = laufendesInt + " " + getString(R.string.wochen);

			}
			intToConvert = intToConvert - (laufendesInt * (60 * 24 * 7));

		}

		// Tage

		laufendesInt = intToConvert / (60 * 24);
		if (laufendesInt >= 1) {
			if (neu.length() > neuLaenge) {
				neuLaenge = neu.length();
				neu = neu + " ";
			}

			if (laufendesInt == 1) {
				neu = neu + laufendesInt + " " + getString(R.string.tag);

			} else {
				neu = neu + laufendesInt + " " + getString(R.string.tage);
			}
			intToConvert = intToConvert - (laufendesInt * (60 * 24));

		}

		// Stunden
		laufendesInt = intToConvert / 60;
		if (laufendesInt >= 1) {
			if (neu.length() > neuLaenge) {
				neuLaenge = neu.length();
				neu = neu + " ";
			}

			if (laufendesInt == 1) {
				neu = neu + laufendesInt + " " + getString(R.string.stunde);
			} else {
				neu = neu + laufendesInt + " " + getString(R.string.stunden);
			}

			intToConvert = intToConvert - (laufendesInt * 60);
		}

		// Minuten

		laufendesInt = intToConvert;
		if (laufendesInt != 0) {
			if (neu.length() > neuLaenge) {
				neuLaenge = neu.length();
				neu = neu + " ";
			}

			neu = neu + laufendesInt + " " + getString(R.string.minuten);

		}

		return neu;
	}

	// Konvertiert Parkdauer zurück
	public String ZurueckInPTIMKonvertieren(String string) {

		// Reverse of PTIMKonvertieren: each German unit word takes the number before it. Example:
		// "1 Tag 1 Stunde 30 Minuten" gives 1440+60+30 = "1530". Labels must contain these exact
		// words, minutes only as "Minuten", and a unit word at the start of the label would read
		// index -1.
		int minuteInt = 0;
		int stundenInt = 0;
		int tageInt = 0;
		int wochenInt = 0;

		// Variable

		String[] TabelleStrings = string.split(" ");

		for (int i = 0; i < TabelleStrings.length; i++) {

			if (TabelleStrings[i].equals("Minuten")) {
				minuteInt = Integer.parseInt(TabelleStrings[i - 1]);
			}

			if (TabelleStrings[i].equals("Stunden")
					|| (TabelleStrings[i].equals("Stunde"))) {
				stundenInt = 60 * Integer.parseInt(TabelleStrings[i - 1]);

			}

			if ((TabelleStrings[i].equals("Tag") || (TabelleStrings[i]
					.equals("Tage")))) {
				tageInt = Integer.parseInt(TabelleStrings[i - 1]) * 60 * 24;

			}

			if ((TabelleStrings[i].equals("Woche") || (TabelleStrings[i]
					.equals("Wochen")))) {
				wochenInt = Integer.parseInt(TabelleStrings[i - 1]) * 60 * 24
						* 7;

			}

		}
		return "" + (minuteInt + stundenInt + tageInt + wochenInt);
	}


	/**
	 * Overwrites the file with the chosen lot's id only; it requires gewaehlterParkplatz to be
	 * non-null.
	 */
	public void speichereLetztenGewaehltenParkplatz() {

		try {
			OutputStreamWriter out = new OutputStreamWriter(openFileOutput("letzterparkplatz.txt", MODE_PRIVATE));


			out.write(gewaehlterParkplatz.getId());


			out.flush();
			out.close();

		} catch (IOException e) {
		}

	}


	/**
	 * Returns the last non-empty line of the id file, or "" when the file is missing.
	 */
	public String ladeLetztenGewaehltenParkplatz() {

		String id = "";
		try {
			InputStream instream = openFileInput("letzterparkplatz.txt");

			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader);

			String line;

			// Id des zuletzt gewählten Parkplatzes aus Datei lesen
			while ((line = buffreader.readLine()) != null) {

				StringTokenizer st = new StringTokenizer(line, "\n");

				while (st.hasMoreTokens()) {

					id = st.nextToken();

				}

			}

			instream.close();

		} catch (FileNotFoundException e) {}
		catch (IOException e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * true reloads the current lot by its own id with fresh costs; false loads the id stored in
	 * the file. When no row matches, gewaehlterParkplatz keeps its previous value.
	 */
	public void ladeLetztenGewaehltenParkplatz(boolean marker) {

		String id = "";

		if (marker)
			id = gewaehlterParkplatz.getId();
		else
			id = ladeLetztenGewaehltenParkplatz();


		// Datenbank öffnen
		dbHelper.openDatabase();

		// Parkplatz auswählen

		Cursor c = dbHelper.getDatabase().rawQuery(
				"SELECT * FROM parkplatz WHERE Id=?", new String[] { String.valueOf(id) });

		startManagingCursor(c);
		c.moveToFirst();

		if (c != null) {
			if (c.isFirst()) {
				do {
					// If several rows share the id, the last one read is kept.
					gewaehlterParkplatz = new Parkplatz(c);

					List<Kosten> kostenListe = new ArrayList<Kosten>();

					Cursor c2 = dbHelper
							.getDatabase()
							.rawQuery(
									"SELECT * FROM kosten WHERE Id=?",
									new String[] { String.valueOf(gewaehlterParkplatz
													.getId()) });

					startManagingCursor(c2);
					c2.moveToFirst();
					if (c2 != null) {
						if (c2.isFirst()) {
							do {
								Kosten akt_kosten = new Kosten(c2);
								kostenListe.add(akt_kosten);
							} while (c2.moveToNext());
						}

						gewaehlterParkplatz.setKosten(kostenListe);

					}

					stopManagingCursor(c2);
					c2.close();

				} while (c.moveToNext());
			}

		}

		stopManagingCursor(c);
		c.close();
		dbHelper.close();

	}

}
