package de.ralberex.smspark;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ParkplatzDistanceList extends ListActivity 
{
	private List<Parkplatz> parkplaetze;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private ParkplatzAdapter anAdapter;
	Parkplatz akt_parkplatz;
	private PPundKostenOpenHelper dbHelper;
	Thread t;
	boolean threadshouldbestopped = false;
	private ProgressDialog pd;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mServiceIntent = new Intent(this, LadeService.class);
        setContentView(R.layout.pp_auswahl_geo);
        
		
	    // Titelzeile einfaerben ...
				
		View title = getWindow().findViewById(android.R.id.title);
		// The title view or its parent may be missing, so the colour is applied only when the
		// parent is a View.
		if (title != null) 
		{
		    ViewParent parent = title.getParent();
		    if (parent != null && (parent instanceof View)) 
		    {
		        View parentView = (View)parent;
		        parentView.setBackgroundColor(Color.rgb(165, 166, 165)); // = quarzgrau-deutlich-dunkler 
		    }
		}
		
		pd = ProgressDialog.show(this, "", getString(R.string.warte), true);

		PP_Singleton pp = (PP_Singleton)getApplicationContext();
 
		t = new Thread() 
		{
			public void run() 
			{
    			setupParkplaetze();// das hier wird im hintergrund ausgefuehrt

    			Message myMessage=new Message();
                Bundle resBundle=new Bundle();
 
                resBundle.putString("status", "SUCCESS");
                myMessage.obj=resBundle;
                // The handler was created on the main thread, so the dialog is dismissed and the
                // adapter is set there rather than on this background thread.
                showviewhandler.sendMessage(myMessage); // hier wird in der Handler-Methode dann die ProgressDialog auch wieder ausgeblendet

			}
		};
		
		t.start();
		
		// The button label is changed when isListenPlusPPIUvorhanden is false, which matches the
		// branch in startParkplatzAuswahlABC that opens ParkplatzExpandableList.
		if (pp.isListenPlusPPIUvorhanden() == false)
		{
			Button bt = (Button) findViewById(R.id.buttonTopDistanceList);
			bt.setText(getString(R.string.abc));
		}

		// Jetzt wird noch der LocationListener auf den OTT and PROVIDER zum erstmaligen Updaten bzw. bei jedem Update des Positions gesetzt ...
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
	    locationListener = new LocationListener() 
        {
			public void onLocationChanged(Location location) // Location ist das Location-Element des Empfaengers
			{
				// aktuelle Liste aktualisieren ...

				if (parkplaetze != null)
				{
					// Neue Entfernungen je PP ausrechnen ...		
					for (Parkplatz pp : parkplaetze)
					{
						// The empty provider name is fine here because this Location only carries
						// coordinates for distanceTo, which returns metres.
						Location location_pp = new Location("");
						location_pp.setLatitude(pp.getLatitude());
						location_pp.setLongitude(pp.getLongitude());
						
						pp.setEntfernung(location.distanceTo(location_pp));
					}
					sortByEntfernung(); // Liste nach Entfernung sortieren
					changeAdapter(); // und wieder anzeigen
				}
				else
				{
					// If a fix arrives before the list is loaded, the cached list is picked up and
					// shown without computing distances for this fix.
					PP_Singleton pp = (PP_Singleton)getApplicationContext();
					parkplaetze = pp.getGeladeneParkplaetze();
					
					if (parkplaetze != null)
					{
						changeAdapter();
					}
				}
			}

				@Override
				public void onStatusChanged (String provider, int status, Bundle extras)
				{
				
				}
				
				@Override
				public void onProviderEnabled (String provider)
				{
				
				}
				@Override
				public void onProviderDisabled (String provider)
				{
				
				}
		};
		
    }

	public void setupParkplaetze()
	{
		dbHelper = PP_Singleton.getDbHelper();
		// Filled here and handed to parkplaetze only when complete, so that a location fix on the UI
		// thread never sorts or shows a list that is still growing.
		List<Parkplatz> geladeneParkplaetze = new ArrayList<Parkplatz>(); 
		
		PP_Singleton pp = (PP_Singleton)getApplicationContext();
		
		if (pp.getGeladeneParkplaetze() != null)
		{
			// This reuses the singleton's list object, so sorting it later also reorders the
			// cached list.
			parkplaetze = pp.getGeladeneParkplaetze();
		}
		else
		{
			final int loadParkPlaetzeAutmalcount = 500;
			int counter = 0;
			int count = 0;
			
			dbHelper.openDatabase();
			
			// The total row count is read first so the block loop knows when to stop. The database
			// is opened and closed around each query.
			Cursor mCount= dbHelper.getDatabase().rawQuery("SELECT Count(*) FROM parkplatz", null);
		    mCount.moveToFirst();
		    count= mCount.getInt(0);
		    mCount.close();
		    dbHelper.close();

			// Parkplaetze in Bloecken laden, damit der Cursor klein bleibt
			while(counter < count)
			{
				dbHelper.openDatabase();
		
				// Rows are loaded in blocks of 500 with LIMIT/OFFSET. For example, 1234 rows are
				// read at offsets 0, 500 and 1000, and the last block returns 234 rows.
				String query = "SELECT City,Name,Id,Country,Latitude,Longitude FROM parkplatz LIMIT "+ loadParkPlaetzeAutmalcount + " OFFSET " + counter;
				Cursor mCursor = dbHelper.getDatabase().rawQuery(query, null);
			    startManagingCursor(mCursor);
			    mCursor.moveToFirst();

				if (mCursor != null) 
				{
					// Rows are read until the block ends or threadshouldbestopped is set.
					while (mCursor.isAfterLast() == false && threadshouldbestopped == false ) 
					{
						Parkplatz akt_parkplatz = new Parkplatz();

						akt_parkplatz.setName(mCursor.getString(mCursor.getColumnIndex("Name")));
						akt_parkplatz.setCity(mCursor.getString(mCursor.getColumnIndex("City")));
						akt_parkplatz.setCountry(mCursor.getString(mCursor.getColumnIndex("Country")));
						akt_parkplatz.setId(mCursor.getString(mCursor.getColumnIndex("Id")));
						akt_parkplatz.latitude = mCursor.getDouble(mCursor.getColumnIndex("Latitude"));
						akt_parkplatz.longitude = mCursor.getDouble(mCursor.getColumnIndex("Longitude"));
				 
						geladeneParkplaetze.add(akt_parkplatz);
						mCursor.moveToNext();
					}
				}
				// Closed here, so the activity must not requery it on a restart.
				stopManagingCursor(mCursor);
				mCursor.close();
				dbHelper.close();
				counter += loadParkPlaetzeAutmalcount;
				
		    }

			// The complete list is stored in the singleton. A later call then takes the branch at
			// the cached list instead of querying again.
			parkplaetze = geladeneParkplaetze;
			pp.setGeladeneParkplaetze(parkplaetze);
		}
	}

	
	private Handler showviewhandler = new Handler()
	{
	  @Override
	  public void handleMessage(Message msg)
	 {
		  // The screen may be gone by now; its dialog's window is then no longer attached.
		  if (isFinishing()) return;
		  pd.dismiss(); // ProgressDialog ausblenden
		  
	      if (parkplaetze != null)
	      {
	         changeAdapter();
	      }
	 }
	};
    
    
    private Intent mServiceIntent;
	LadeService mService;
	private boolean mBound = false;
	
    
    private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
      		// Here the list is loaded on the main thread.
      		setupParkplaetze();

      		if (anAdapter == null)
      		{
      			changeAdapter();
      		}
      		else if (anAdapter != null)
      		{
      			anAdapter.notifyDataSetChanged();
      		}
		}
	};


	private ServiceConnection mConnection = new ServiceConnection() 
	{
	    public void onServiceConnected(ComponentName className, IBinder service) 
	    {
	        mBound = true;

	        LocalBinder binder = (LocalBinder) service;
	        mService = (LadeService) binder.getService();
	    }

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
	        mBound = false;
		}
	};
	
	private Runnable mUpdateTimeTask = new Runnable()
	{
	   public void run() 
	   {
		   // This polls every 1000 ms until the service is bound and reports its download as
		   // complete, and then triggers one reload through mHandler.
		   if (mBound == true && mService.getDownloadComplete() == true)
		   {
			    Message myMessage=new Message();
	            Bundle resBundle=new Bundle();

	            resBundle.putString("status", "SUCCESS");
	            myMessage.obj=resBundle;
	            mHandler.sendMessage(myMessage);
	            
	            mHandler.removeCallbacks(mUpdateTimeTask);
		   }
		   else
		   {
	           mHandler.postDelayed(this, 1000);
		   }
        }
	};
	
    @Override
    public void onResume()
    {
    	super.onResume();   
    	bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    	// Polling starts again on every resume.
    	mHandler.postDelayed(mUpdateTimeTask, 0);

		// Both providers feed the same listener, at most every 5000 ms or after 20 m. Whichever
		// reports next triggers a recalculation and re-sort. onPause removes them, so they are
		// requested on every resume.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 20, locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 20, locationListener);
    }
    
	 @Override
	 protected void onListItemClick(ListView l, View v, int position, long id) 
	 {
		 super.onListItemClick(l, v, position, id);
		 
		// Parkplatz mit angeklicktem Namen ermitteln ...
		 // The click position indexes parkplaetze directly, which works because the adapter wraps
		 // this same list in the same order.
		 Parkplatz aparkplatz = parkplaetze.get(position);
		 
			dbHelper.openDatabase();
			// PP ermitteln.
				
		    String query = "SELECT * FROM parkplatz WHERE ID = ?";

		    Cursor c = dbHelper.getDatabase().rawQuery(query, new String[] { String.valueOf(aparkplatz.getId()) });
		    startManagingCursor(c);

			c.moveToFirst();
				    
			if (c != null) 
			{
				while (c.isAfterLast() == false) 
				{
					// If several rows match the ID, the last one is kept.
					akt_parkplatz = new Parkplatz(c);                   
					c.moveToNext();
				}
			}
			c.close();
			dbHelper.close();
			
			// Kosten ermitteln.
		
			List<Kosten> akt_kosten_liste = new ArrayList<Kosten>();
			
			dbHelper.openDatabase();
			
		    String query2 = "SELECT * FROM kosten WHERE ID = ?";
		    
		    Cursor c2 = dbHelper.getDatabase().rawQuery(query2, new String[] { String.valueOf(akt_parkplatz.getId()) });
		    startManagingCursor(c2);
		    
			c2.moveToFirst();
				    
			if (c2 != null) 
			{
				while (c2.isAfterLast() == false) 
				{
					Kosten akt_kosten = new Kosten(c2);
		
					akt_kosten_liste.add(akt_kosten);
						    
					c2.moveToNext();
				}
			
				// The costs are set even when no row matched, in which case the list is empty.
				akt_parkplatz.setKosten(akt_kosten_liste);
			}
			c2.close();
			dbHelper.close();

			PP_Singleton pp = (PP_Singleton)getApplicationContext();
			pp.setGewaehlterParkplatz(akt_parkplatz);

			pp.setStatus(2);

			letztenAuswahlScreenUndGewaehlteStadtMerken();
			
			finish(); // Activity zu Ende ... (dadurch fliegt man raus)
	 }
	 
	 public synchronized void stopThread()
	 {
	    if(t!=null)
	    {
	        // t is cleared before interrupting, so repeated calls interrupt the thread only once.
	        Thread moribund = t;
	        t = null;
	        moribund.interrupt();
	    }
	 }
	 
    @Override
    public void onPause() 
    {
        super.onPause();  
        unbindService(mConnection);
        // onResume posts the polling task again
        mHandler.removeCallbacks(mUpdateTimeTask);

        locationManager.removeUpdates(locationListener);
        stopThread();
    }
    
	public class ParkplatzAdapter extends ArrayAdapter<Parkplatz> 
	{
		private List<Parkplatz> pps;

		public ParkplatzAdapter(Context context, int textViewResourceId, List<Parkplatz> pps) {
			super(context, textViewResourceId, pps);
			this.pps = pps;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.pp_auswahl_geo_reihe, null);
			}
			Parkplatz o = pps.get(position);
			if (o != null) 
			{
				TextView bt = (TextView) v.findViewById(R.id.labelReihe2Entfernung);
				TextView tt = (TextView) v.findViewById(R.id.labelReihe2PPName);
				TextView ot = (TextView) v.findViewById(R.id.labelReihe2PPOrt);
		
				if (bt != null) 
				{
					String entfernungUmgerechnet = new String();
					float entfInKm = 0f;
					
					// Distances below 1000 m are padded to three digits (85.4 gives "085 m").
					// Larger ones are shown in km with one decimal (1534 gives "1.5 km"), and the
					// decimal separator follows the default locale.
					if (o.getEntfernung() < 1000)
					{
						DecimalFormat df = new DecimalFormat("000");
						entfernungUmgerechnet = df.format(o.getEntfernung());
						entfernungUmgerechnet += " m";
					}
					else
					{
						entfInKm = o.getEntfernung() / 1000;
						DecimalFormat df = new DecimalFormat("0.0");
						entfernungUmgerechnet = df.format(entfInKm);
						entfernungUmgerechnet += " km"; 
					}
					
					bt.setText( entfernungUmgerechnet);
				}
				if (tt != null) 
				{
					tt.setText("" + o.getName());                            
				}
				if (ot != null) 
				{
					String country =  o.getCountry();

					ot.setText("" + o.getCity() + ", " + country);
				}
			}	
			return v;
		}
	}

	public void sortByEntfernung() 
	{
		Comparator<Parkplatz> comparator = new Comparator<Parkplatz>() 
		{ 
			public int compare(Parkplatz object1, Parkplatz object2)
			{
			    // Sorting is ascending, so the nearest car park comes first.
			    return Float.compare(object1.getEntfernung(), object2.getEntfernung());
			};
		};
	    
		Collections.sort(parkplaetze, comparator);
	}

	public void changeAdapter()
	{
		anAdapter = new ParkplatzAdapter(this, R.layout.pp_auswahl_geo_reihe, parkplaetze);
		setListAdapter(anAdapter); 
	}
	
	// hierzwischen auf- dann weiter mit ABC ...
	public void startParkplatzAuswahlABC(View view)
	{
		PP_Singleton pp = (PP_Singleton)getApplicationContext();
		
		if (pp.isListenPlusPPIUvorhanden() == true)
		{
			Intent parkAuswahlKarteIntent = new Intent(this, KarteParkplaetzeImUmkreisActivity.class);
			startActivity(parkAuswahlKarteIntent);
			finish();
		}
		else
		{
			Intent parkAuswahlIntent = new Intent(this, ParkplatzExpandableList.class);
			startActivity(parkAuswahlIntent);
			finish();
		}
	}
	
	public void letztenAuswahlScreenUndGewaehlteStadtMerken()
	{
		// MODE_PRIVATE replaces the file each time, so it holds only the latest choice, for
		// example "Distance " followed by the city. A failed write is ignored and the activity
		// still finishes; the writer is closed either way.
		try (OutputStreamWriter out = new OutputStreamWriter(openFileOutput("merker.txt",MODE_PRIVATE)))
		{
			out.write("Distance");
			out.write(" ");
			out.write(akt_parkplatz.getCity());
			out.flush();
			out.close();
		}
		catch (IOException e)
		{
			
		}
	}
}
