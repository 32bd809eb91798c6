package de.ralberex.smspark;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ParkplatzExpandableList extends ExpandableListActivity {  

	ExpandableListAdapter mAdapter;
	Context myContext;
	private ProgressDialog pd;
	private PPundKostenOpenHelper dbHelper;
	private List<Parkplatz> parkplaetze;
	Parkplatz akt_parkplatz2;
	String city;
	/** Gebundener Lade-Service. */
	LadeService mService;
	private Intent mServiceIntent;

	Thread t;

	private boolean mBound = false;

	boolean threadshouldbestopped = false; //um das Laden der Parkplätze im alten Thread beenden zu können 
	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		mServiceIntent = new Intent(this, LadeService.class);

		if(getIntent().getStringExtra("CN")!=null) city = getIntent().getStringExtra("CN");
		
		setContentView(R.layout.pp_auswahl);   

		// Tints the title bar's parent, but only when the window has a standard title view.
		View v = getWindow().findViewById(android.R.id.title);
		if (v != null)
		{
			ViewParent parent = v.getParent();
			if (parent != null && parent instanceof View)
			{
				View parentView = (View) parent;
				parentView.setBackgroundColor(Color.rgb(165, 166, 165));
			}
		}
		
		myContext = this;

		pd = ProgressDialog.show(this, "", getString(R.string.warte), true); 

		// The list is loaded and the adapter is built off the main thread. The adapter is attached
		// only in showviewhandler, which runs on the main thread that created it.
		t = new Thread()
		{
			public void run()
			{
				setupParkplaetze();

				mAdapter = new ExpandableListAdapter(myContext, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<ArrayList<Parkplatz>>());

				//Parkplätze auf ExpandableListView laden
				for (Parkplatz pp2 : parkplaetze)
				{
					mAdapter.addItem(pp2);
				}

				mAdapter.sortiereParkplaetzeProStadtNachABC();

				Message myMessage = new Message();
				Bundle resBundle = new Bundle();
				resBundle.putString("status", "SUCCESS");
				myMessage.obj = resBundle;
				showviewhandler.sendMessage(myMessage);
			}
		};
		t.start();
	}

	public void setupParkplaetze()
	{
		dbHelper = PP_Singleton.getDbHelper();
		
		parkplaetze = new ArrayList<Parkplatz>();

		PP_Singleton pp = (PP_Singleton) getApplicationContext();
		if(pp.getGeladeneParkplaetze() != null)
		{
			parkplaetze = pp.getGeladeneParkplaetze();
		}
		else
		{
			//Parkplätze neu aus DB laden

			//Anzahl an Parkplätzen in der DB ermitteln
			int counter = 0;
			int count;
			
			dbHelper.openDatabase();
			Cursor mCount= dbHelper.getDatabase().rawQuery("SELECT Count(*) FROM parkplatz", null);
			mCount.moveToFirst();
			count = mCount.getInt(0);
			mCount.close();
			dbHelper.close();
			
			while (counter < count)
			{
				//Parkplätze in 500er-Gruppen aus DB laden
				dbHelper.openDatabase();
				// Rows are read in pages of 500 with LIMIT/OFFSET, and the database is opened and
				// closed around each page. For example, a count of 1203 gives offsets 0, 500 and
				// 1000, which is three queries. A count of 0 runs no page query and leaves the
				// list empty.
				Cursor c = dbHelper.getDatabase().rawQuery("SELECT City,Name,Id,Country,Latitude,Longitude FROM parkplatz LIMIT 500 OFFSET "+counter, null);
				startManagingCursor(c);
				c.moveToFirst();	         

				if (c != null) 
				{

					// Stops reading rows early once threadshouldbestopped is true. Rows already
					// read stay in the list.
					while (c.isAfterLast() == false && threadshouldbestopped == false) 

					{
						// Für jeden gefundenen Treffer wird ein Parkplatz-Objekt erzeugt, befuellt
						// und dann der Liste aller Parkplätze hinzugefügt.
						Parkplatz akt_parkplatz = new Parkplatz();

						akt_parkplatz.setName(c.getString(c.getColumnIndex("Name")));
						akt_parkplatz.setCity(c.getString(c.getColumnIndex("City")));
						akt_parkplatz.setCountry(c.getString(c.getColumnIndex("Country")));
						akt_parkplatz.setId(c.getString(c.getColumnIndex("Id")));
						akt_parkplatz.latitude = c.getDouble(c.getColumnIndex("Latitude"));
						akt_parkplatz.longitude = c.getDouble(c.getColumnIndex("Longitude"));

						parkplaetze.add(akt_parkplatz);
						c.moveToNext();
					}

					//Globale Parkplätze in PP_Singleton setzten
					pp.setGeladeneParkplaetze(parkplaetze);
				}     
				// Closed here, so the activity must not requery it on a restart.
				stopManagingCursor(c);
				c.close();
				dbHelper.close();
				counter += 500;
			}
		}    

		// Sorting by city, ignoring case, lets addItem create the groups in alphabetical order,
		// because a group is appended when its city is first seen.
		sortByTitle();
	}

	/**
	 * Reloads parkplaetze from the database on the main thread once the download is complete. The
	 * adapter, if it already exists, is filled anew from them and notified.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			//Parkplaetze neu laden: the download changed the database, so the cached list is dropped
			((PP_Singleton) getApplicationContext()).setGeladeneParkplaetze(null);
			setupParkplaetze();

			if (mAdapter != null)
			{
				mAdapter.groups.clear();
				mAdapter.countries.clear();
				mAdapter.children.clear();
				for (Parkplatz pp2 : parkplaetze)
				{
					mAdapter.addItem(pp2);
				}
				mAdapter.sortiereParkplaetzeProStadtNachABC();
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();
		bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		// A delay of 0 makes the first completeness check run as soon as the main looper gets to
		// it.
		mHandler.postDelayed(mUpdateTimeTask, 0);
	}

	private ServiceConnection mConnection = new ServiceConnection() 
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) 
		{
			mBound = true;
			LocalBinder localBinder = (LocalBinder) binder;
			mService = (LadeService) localBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			mBound = false;
		}
	};

	/**
	 * Polls once a second until the service is bound and reports the download complete. Then it
	 * sends one reload message and stops polling. mBound is checked first so mService is never
	 * read before the connection exists.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			//Um auf Vollständigkeit der Parkplätze zu prüfen
			if(mBound && mService.getDownloadComplete())
			{
				Message myMessage = new Message();
				Bundle resBundle = new Bundle();
				resBundle.putString("status", "SUCCESS");
				myMessage.obj = resBundle;
				mHandler.sendMessage(myMessage);

				mHandler.removeCallbacks(mUpdateTimeTask);

			}
			else
			{
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * The field is cleared before the interrupt, so repeated calls interrupt the thread at most
	 * once.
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

	@Override
	public void onPause()   
	{
		super.onPause();
		unbindService(mConnection);
		// onResume posts the polling task again
		mHandler.removeCallbacks(mUpdateTimeTask);
		stopThread();
	}

	private Handler showviewhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Dismisses the wait dialog that onCreate opened and attaches the fully built adapter,
			// unless the screen is gone by now and its dialog's window no longer attached.
			if (isFinishing()) return;
			pd.dismiss();
			setListAdapter(mAdapter);

			//Wenn eine Stadt übergeben wurde: zu dieser Stadt springen und sie aufklappen
			if(city != null)
			{
				int group = mAdapter.getIndexOfCity(city);
				if(group>-1)
				{
					getExpandableListView().setSelectedChild(group, 0, true);
					getExpandableListView().expandGroup(group);
				}
			}

			registerForContextMenu(getExpandableListView());
		}
	};

	public void sortByTitle()
	{
		Comparator<Parkplatz> comparator = new Comparator<Parkplatz>() {
			public int compare(Parkplatz object1, Parkplatz object2) {
				return object1.getCity().compareToIgnoreCase(object2.getCity());
			}
		};


		Collections.sort(parkplaetze, comparator);


	}


	/**
	 * The result is RESULT_OK with the starting intent. The full Parkplatz and its Kosten rows are
	 * loaded by Id, stored as the selected Parkplatz with status 2, and then this activity
	 * finishes.
	 */
	@Override  
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,int childPosition, long id) {  

		Intent intent = getIntent(); 
		setResult(RESULT_OK, intent);


		Parkplatz aparkplatz = (Parkplatz) mAdapter.getChild(groupPosition, childPosition);

		dbHelper.openDatabase();
		Cursor c = dbHelper.getDatabase().rawQuery("SELECT * FROM parkplatz WHERE ID = ?", new String[] { String.valueOf(aparkplatz.getId()) });
		startManagingCursor(c);
		c.moveToFirst();		


		if (c != null) 
		{

			// If several rows match the Id, the last one is kept.
			while (c.isAfterLast() == false) 

			{
				akt_parkplatz2 = new Parkplatz(c);
				c.moveToNext();
			}
		}     
		c.close();
		dbHelper.close();

		List<Kosten> akt_kosten_liste = new ArrayList<Kosten>();

		dbHelper.openDatabase();
		Cursor c2 = dbHelper.getDatabase().rawQuery("SELECT * FROM kosten WHERE ID = ?", new String[] { String.valueOf(akt_parkplatz2.getId()) });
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

			akt_parkplatz2.setKosten(akt_kosten_liste);
		}     
		c2.close();
		dbHelper.close();

		PP_Singleton pp = (PP_Singleton) getApplicationContext();
		pp.setGewaehlterParkplatz(akt_parkplatz2);
		pp.setStatus(2);
		
		//Zuletzt ausgewählte Stadt im internen Speicher speichern
		letztenAuswahlScreenUndGewaehlteStadtMerken();

		finish();

		return true;  
	} 

	public boolean onContextItemSelected(MenuItem item)
	{
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		String title = ( ( TextView ) info.targetView ).getText().toString();

		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			// Decodes the group and child from the packed position of the long-pressed row.
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			Toast.makeText(this, title + ": Child " + childPos + " clicked in group " + groupPos, Toast.LENGTH_SHORT).show();
			return true;
		}
		else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
		{
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			Toast.makeText(this, title + ": Group " + groupPos + " clicked", Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	private static boolean isAirplaneModeOn(Context context) 
	{
		// A missing setting counts as 0, meaning airplane mode is off.
		return Settings.System.getInt(context.getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	//Parkplatz-Auswahl nach Entfernung aufrufen
	public void startParkplatzAuswahlGeo(View view)
	{
		// The distance list opens only outside airplane mode. This screen then finishes, so going
		// back does not return to it.
		if(!isAirplaneModeOn(this)) 
		{
			Intent parkAuswahlIntentGeo = new Intent(this,ParkplatzDistanceList.class);
			startActivity(parkAuswahlIntentGeo);
			finish(); 
			return; 
		}
		else
		{
			Toast.makeText(this , getString(R.string.airplaneModus) , Toast.LENGTH_LONG ).show();
		}
	}
	
	//Intern abspeichern, dass "Expandable" zuletzt ausgewählt wurde und welche Stadt
	public void letztenAuswahlScreenUndGewaehlteStadtMerken()
	{
		// MODE_PRIVATE replaces the old content. For example, a Parkplatz in Berlin
		// writes "Expandable Berlin". The writer is closed even when a write fails.
		try (OutputStreamWriter out = new OutputStreamWriter(openFileOutput("merker.txt", MODE_PRIVATE)))
		{
			out.write("Expandable"); 
			out.write(" "); 
			out.write(akt_parkplatz2.getCity()); 
			out.flush(); 
			out.close(); 
		} catch (IOException e) 
		{

		}
	}

	public class ExpandableListAdapter extends BaseExpandableListAdapter {

		private Context context;
		private ArrayList<String> groups; //Stadt
		private ArrayList<String> countries; // Land
		private ArrayList<ArrayList<Parkplatz>> children; //Parkplätze

		public ExpandableListAdapter(Context context, ArrayList<String> groups, ArrayList<String> countries ,ArrayList<ArrayList<Parkplatz>> children) {
			this.context = context;
			this.groups = groups;
			this.children = children;
			this.countries = countries;
		}

		public void setContext(Context context) {
			this.context = context;
		}
		
		public int getIndexOfCity(String aCity)
		{
			return groups.indexOf(aCity);
		}
		
		/**
		 * Each city's Parkplätze are sorted by name, ignoring case. This expects children to hold
		 * one list per group.
		 */
		public void sortiereParkplaetzeProStadtNachABC()
		{
			for (int i = 0; i < groups.size(); i++) {
				
				Comparator<Parkplatz> comparator = new Comparator<Parkplatz>() {
					public int compare(Parkplatz object1, Parkplatz object2) {
						return object1.getName().compareToIgnoreCase(object2.getName());
					}
				};


				Collections.sort(children.get(i), comparator);
			}
		}

		/**
		 * groups, countries and children are parallel lists indexed by group. The country is taken
		 * only from the first Parkplatz of each city. Cities that differ only in case become
		 * separate groups, because contains and indexOf compare exactly.
		 */
		public void addItem(Parkplatz pp) 
		{
			//Stadt zu groups hinzufügen, wenn sie noch nicht enthalten ist
			if (!groups.contains(pp.getCity())) {
				groups.add(pp.getCity()); 
				countries.add(pp.getCountry());
			}
			//Index holen
			int index = groups.indexOf(pp.getCity());

			//Parkplatz in children eintragen
			
			//Erst neue Liste erstellen, wenn der Index noch nicht mit Liste belegt ist
			if(children.size() < (index+1))
			{
				children.add(new ArrayList<Parkplatz>());
			}
			
			children.get(index).add(pp);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return children.get(groupPosition).get(childPosition);
		}

		/**
		 * Positions serve as ids, which hasStableIds reports as stable.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public TextView getGenericView() {

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 64);

			TextView textView = new TextView(ParkplatzExpandableList.this);
			textView.setLayoutParams(lp);

			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			// Set the text starting position        
			int padding_in_dp = 36;
			final float scale = getResources().getDisplayMetrics().density;
			// Converts dp to px, rounding to the nearest pixel. For example, 36 dp at density 1.5
			// is 54.5, which becomes 54, and at density 2.0 it is 72.5, which becomes 72.
			int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
			textView.setPadding(padding_in_px, 0, 0, 0);

			return textView;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			Parkplatz pp = (Parkplatz) getChild(groupPosition, childPosition);

			View v = convertView;

			if (v == null) {
				LayoutInflater vi = 
						(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.pp_auswahl_reihe, null);
			}

			TextView tv = (TextView) v.findViewById(R.id.labelReihe1CityName); // Hier wird der Parkplatzname gesetzt


			tv.setText(pp.getName());
			int padding_in_dp = 40;
			final float scale = getResources().getDisplayMetrics().density;
			int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
			tv.setPadding(padding_in_px, 0, 0, 0);

			return v;    
		}

		public int getChildrenCount(int groupPosition) {
			return children.get(groupPosition).size();
		}

		public Object getGroupCountry(int groupPosition)
		{
			return countries.get(groupPosition);
		}

		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		/**
		 * After this call, getGroupCount and getGroup throw until groups is set again.
		 */
		public void setGroupToNull()
		{
			groups = null;
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				LayoutInflater vi = 
						(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.pp_auswahl_reihe, null);
			}

			// Set the text starting position     
			int padding_in_dp = 40;
			final float scale = getResources().getDisplayMetrics().density;
			int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

			TextView tv = (TextView) v.findViewById(R.id.labelReihe1CityName); //Hier wird die Stadt gesetzt
			tv.setText(getGroup(groupPosition).toString());
			tv.setPadding(padding_in_px, 0, 0, 0);

			TextView ot = (TextView) v.findViewById(R.id.labelReihe1PPOrt);  // Hier wird das Land zur Stadt gesetzt
			ot.setText(getGroupCountry(groupPosition).toString());
			ot.setPadding(padding_in_px, 0, 0, 0);

			return v;
		}

		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
	}
}
