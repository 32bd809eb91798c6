/*
 * Runs in the background and, on location fixes from the network and GPS providers, downloads
 * nearby parking areas from a web feed and stores them in the local SQLite database. start(),
 * called from onCreate, creates the database helper and registers one listener with both
 * providers. The listener starts a worker thread only when no download is running, the database is
 * closed and the device is online. The thread runs loadFeedAndUpdateDataBase and posts a status
 * Bundle to handler, which clears downloadLaeuft and, on success, marks the download complete and
 * stops location updates.
 */
package de.ralberex.smspark;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.List;

public class LadeService extends Service {
	
	/**
	 * Maximum number of parking areas asked for per download, sent as the limit query parameter.
	 */
	private int LIMIT = 10;
	/**
	 * Sent unchanged as the radius query parameter of the feed URL.
	 */
	private int _RADIUS = 50000;
	
	//LocationManager für GPS-Daten
	private LocationManager locationManager;
	/**
	 * Kept in a field so that onDestroy and the handler unregister the same instance that start()
	 * registered.
	 */
	private LocationListener locationListener;
	/**
	 * Its open state also works as a busy signal: onLocationChanged starts no download while the
	 * database is open.
	 */
	private PPundKostenOpenHelper dbHelper;
	
	/**
	 * Timestamp of the most recently written parking area row, set in processAddPP.
	 */
	private long dateLong;
	
	/**
	 * Newest fix, written by the listener and read by the worker thread when it builds the feed
	 * URL.
	 */
	private Location eigeneLocation;
	/**
	 * Set only by the handler after a successful download; read through getDownloadComplete.
	 */
	public boolean downloadComplete = false;
	// true from the start of a download until its result reaches the handler
	private boolean downloadLaeuft = false;
	
	private List<Parkplatz> parkplaetze;
	
	@Override
	public void onCreate(){
		super.onCreate();
		start();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Each bind gets a new LocalBinder built around this service instance.
		return new LocalBinder<LadeService>(this);
	}
	
	public boolean getDownloadComplete(){
		return this.downloadComplete;
	}
	
	@Override
	public boolean onUnbind(Intent intent){ return true; }

	@Override
	public void onDestroy() {
		// Still needed when no download succeeded, since only the handler's success path removes
		// the updates otherwise.
		locationManager.removeUpdates(locationListener);
		if(dbHelper != null) dbHelper.close();
	}	
	
	public boolean isOnline() {
		// With no active network getActiveNetworkInfo returns null, and the method returns false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if(netInfo != null && netInfo.isConnectedOrConnecting()) 	return true;
		return false;
	}
	
	// Only a successful download is complete and ends the location updates; after a failure the
	// next location fix tries again.
	private Handler handler = new Handler() {
		// Runs on the main thread, where the handler was created, so the flags are reset there and
		// not on the worker thread.
		public void handleMessage(Message msg) {
			downloadLaeuft = false;
			if (!"SUCCESS".equals(((Bundle) msg.obj).getString("status"))) return;
			downloadComplete = true;
			locationManager.removeUpdates(locationListener);
		}
	};
	
	/**
	 * Builds the URL from eigeneLocation, parses the feed, hands the list to the application
	 * object, writes every area, then trims the table; any Throwable gives false.
	 */
	private boolean loadFeedAndUpdateDataBase() {
		try {
			// Example: a fix at 52.5, 13.4 gives coord=52.5,13.4&radius=50000&limit=10 in the
			// query.
			String feedString = "http://parkservice.example:53364/MobileParkingService.svc/ParkingAreas/Region/Limited?coord="+
					eigeneLocation.getLatitude()+","+eigeneLocation.getLongitude()+
					"&radius="+_RADIUS+"&limit="+LIMIT+
					"&userId=USER_ID_PLACEHOLDER&accessKey=ACCESS_KEY_PLACEHOLDER";
			SaxFeedParser parser = new SaxFeedParser(feedString);
			parkplaetze = parser.parse();
			// The application object must be a PP_Singleton; otherwise this cast throws and the
			// catch below returns false.
			PP_Singleton pp = (PP_Singleton) this.getApplicationContext();
			pp.setParkplaetzeImUmkreis(parkplaetze);
			
			// The database is opened and closed around each area, so it is closed between writes
			// and after the loop, which the listener reads as "not busy".
			for(Parkplatz parkp : parkplaetze) {
				dbHelper.openDatabase();
				processAddPP(parkp);
				dbHelper.close();
			}
			
			// Runs after all inserts, so the rows just written carry the newest Aktualitaet and
			// are not the ones removed.
			ueberlaufSchutz();
			return true;
			
		} catch (Throwable t) {
			Log.e("Fehler", t.getMessage(), t);
			// a failed write may leave the database open, which would keep the next fix from trying
			dbHelper.close();
			return false;
		}
	}
	
	/**
	 * Rows are sorted oldest first, so deletion starts with the stalest areas; each area's kosten
	 * rows are removed with it so no cost rows stay behind.
	 */
	private void ueberlaufSchutz(){
		dbHelper.openDatabase();
		int limit = 220;
		Parkplatz parkp;
		Cursor c =  dbHelper.getDatabase().rawQuery("SELECT * FROM parkplatz ORDER BY Aktualitaet ASC",null);
		c.moveToLast();
		// Position of the last row, which is the row count minus one.
		int ende = c.getPosition();
		
		// älteste Einträge löschen, bis nur noch "limit" Parkplätze übrig sind
		if(ende>limit){
			// Example: 230 rows give ende 229 and weg 8; the loop deletes positions 0 to 9, ten
			// rows, leaving 220. With 221 rows or fewer ende is not above 220 and nothing is
			// deleted.
			int weg = ende - limit -1;
			c.moveToFirst();
			do
			{
				parkp = new Parkplatz(c);
				dbHelper.getDatabase().delete("parkplatz", "Id=?", new String[] { String.valueOf(parkp.getId()) });
				dbHelper.getDatabase().delete("kosten", "Id=?", new String[] { String.valueOf(parkp.getId()) });
			}
			while(c.getPosition() <= weg && c.moveToNext());
		}
		c.close();
		dbHelper.close();
	}
	
	/**
	 * Inserts an area or updates it by Id, stamps it with the current time and rewrites its cost
	 * rows.
	 */
	private void processAddPP(Parkplatz pp) {
		ContentValues values = new ContentValues();
		
		Calendar cal = Calendar.getInstance();
		dateLong = cal.getTimeInMillis();
		values.put("Aktualitaet", dateLong);
		values.put("AvoidAutoSelection", pp.getAvoidAutoSelection());
		values.put("City", pp.getCity());
		values.put("ClosingTime", pp.getClosingTime());
		values.put("ContainsPotentiallyWrongData", pp.getContainsPotentiallyWrongData());
		values.put("Country", pp.getCountry());
		values.put("Currency", pp.getCurrency());
		values.put("District", pp.getDistrict());
		values.put("FareZoneId", pp.getFareZoneId());
		values.put("GeoCoordinate", pp.getGeoCoordinate());
		values.put("Id", pp.getId());
		values.put("IsCheckedForQuality", pp.getIsCheckedForQuality());
		values.put("IsFreeOfCharge", pp.getIsFreeOfCharge());
		values.put("IsParkingGarage", pp.getIsParkingGarage());
		values.put("IsUnusable", pp.getIsUnusable());
		values.put("MaxParkingTime", pp.getMaxParkingTime());
		values.put("MeanPricePerHour", pp.getMeanPricePerHour());
		values.put("Name", pp.getName());
		values.put("Number", pp.getNumber());
		values.put("NumberOfAvailableParkingLots", pp.getNumberOfAvailableParkingLots());
		values.put("NumberOfTotalParkingLots", pp.getNumberOfTotalParkingLots());
		values.put("OpeningTime", pp.getOpeningTime());
		values.put("Radius", pp.getRadius());
		values.put("Tag", pp.getTag());
		values.put("TicketNumber", pp.getTicketNumber());
		values.put("Latitude", pp.getLatitude());
		values.put("Longitude", pp.getLongitude());
		values.put("Latitude1", pp.getLatitude1());
		values.put("Longitude1", pp.getLongitude1());
		values.put("Latitude2", pp.getLatitude2());
		values.put("Longitude2", pp.getLongitude2());
		values.put("Latitude3", pp.getLatitude3());
		values.put("Longitude3", pp.getLongitude3());
		values.put("Latitude4", pp.getLatitude4());
		values.put("Longitude4", pp.getLongitude4());
		values.put("Radius1", pp.getRadius1());
		values.put("Radius2", pp.getRadius2());
		values.put("Radius3", pp.getRadius3());
		values.put("Radius4", pp.getRadius4());
		
		String[] idArgs = new String[] { String.valueOf(pp.getId()) };
		// Old cost rows for this Id are removed first so the re-imported costs replace them and
		// are not added twice.
		dbHelper.getDatabase().delete("kosten", "Id=?", idArgs);
		dbHelper.getDatabase().beginTransaction();
		Cursor c =  dbHelper.getDatabase().rawQuery("SELECT * FROM parkplatz WHERE Id IS ?", idArgs);
		c.moveToFirst();
		if(c != null) {
			// isFirst is true only when moveToFirst found a row, meaning the Id already exists;
			// then the row is updated in place, otherwise a new row is inserted.
			if(c.isFirst()) dbHelper.getDatabase().update("parkplatz", values, "Id=?", idArgs);
			else dbHelper.getDatabase().insert("parkplatz", null, values);
			for(Kosten kosten : pp.getKosten()) {
				processAddKosten(kosten, pp);
			}
			// Marking the transaction successful before endTransaction commits the area row and
			// its costs together; without it endTransaction rolls them back.
			dbHelper.getDatabase().setTransactionSuccessful();
			dbHelper.getDatabase().endTransaction();
		}
		c.close();
	}
	
	/**
	 * Adds one kosten row linked to the area by its Id; it does no duplicate check and relies on
	 * processAddPP having deleted earlier rows.
	 */
	private void processAddKosten(Kosten kosten, Parkplatz parkplatz) {
		ContentValues values = new ContentValues();
		
		values.put("Id", parkplatz.getId());
		values.put("AutoGenerateForMinutes", kosten.getAutoGenerateForMinutes());
		values.put("Cost", kosten.getCost());
		values.put("DayWrap", kosten.getDayWrap());
		values.put("EndTime", kosten.getEndTime());
		values.put("MessageTag", kosten.getMessageTag());
		values.put("ParkingTimeInMinutes", kosten.getParkingTimeInMinutes());
		values.put("StartTime", kosten.getStartTime());
		values.put("TypeOfDay", kosten.getTypeOfDay());
		values.put("MessagePrefix", kosten.getMessagePrefix());
		
		dbHelper.getDatabase().insert("kosten", null, values);
	}
	
	/**
	 * Copies a database file into the exampledata folder on external storage, creating the folder
	 * if needed; an IOException ends the copy without notice.
	 */
	private void saveFileToSDCard() {
		File file = new File(Environment.getDataDirectory() + "/data/de.ralberex.sunhill/databases/PARKENDB");
		File exportDir = new File(Environment.getExternalStorageDirectory(), "exampledata");
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		File exportFile = new File(exportDir, file.getName());
		try {
			exportFile.createNewFile();
			copyFile(file, exportFile);
		} catch (IOException e) {
			
		}
	}
	
	void copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try {
			outChannel = new FileOutputStream(dst).getChannel();
			// transferTo copies the whole source, from position 0 to its size, in one call; the
			// finally block closes both channels even when the output cannot be opened.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null) inChannel.close();
			if (outChannel != null) outChannel.close();
		}
	}
	
	public void start(){
		// Gets an instance of the Android location manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		dbHelper = new PPundKostenOpenHelper(this);
		// Opening and closing once leaves the database closed, which the listener's busy check
		// needs before the first download.
		dbHelper.openDatabase();
		dbHelper.close();
		
		locationListener = new LocationListener() {
			// Called when a new location is found by the location provider.
			@Override
			public void onLocationChanged(Location location) {
				// Stored before the check, so a running download that has not yet built its URL
				// uses this newer fix.
				eigeneLocation = location;
				// One download at a time: the fixes that arrive meanwhile start none.
				if(!downloadLaeuft && !dbHelper.getDatabase().isOpen() && isOnline()){
					downloadLaeuft = true;
					// Network and database work run off the main thread, where Android forbids
					// network access.
					Thread t = new Thread() {
						public void run() {
							boolean erfolgreich = loadFeedAndUpdateDataBase();
							Message myMessage = new Message();
							Bundle resBundle = new Bundle();
							resBundle.putString("status", erfolgreich ? "SUCCESS" : "ERROR");
							myMessage.obj = resBundle;
							// Hands the result to the main thread, where downloadLaeuft is reset
							// so the next fix may start a download.
							handler.sendMessage(myMessage);
						}
					};
					t.start();
				}
			}
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			
			@Override
			public void onProviderEnabled(String provider) {
			}
			
			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		// Minimum time 0 and minimum distance 0 deliver every fix; both providers feed the same
		// listener, so whichever reports first triggers a download.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}
}
