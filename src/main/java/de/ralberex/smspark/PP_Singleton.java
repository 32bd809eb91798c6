/*
 * An Application subclass holding process-wide state that screens and the download service share.
 * This includes the loaded and nearby parking area lists, the chosen area, a status code, a sent
 * counter, message and licence text, a parking end time and two flags. It also has one static
 * database helper, created in onCreate. Apart from onCreate every method only reads or replaces
 * one field, and the values live as long as the process.
 */
package de.ralberex.smspark;

import android.app.Application;
import android.util.Log;

import java.util.List;

public class PP_Singleton extends Application {

	private List<Parkplatz> parkplaetze;
	private Parkplatz parkplatz;
	private int status; // 2 = Parkplatz gewaehlt
	private int versendet;
	private String messageTag;
	private String messagePrefix;
	private String kennzeichenString;
	/**
	 * Created in onCreate, which Android runs before any activity or service of the app is
	 * created; getDbHelper returns null until then.
	 */
	private static PPundKostenOpenHelper dbHelper;	
	/**
	 * Replaced by LadeService's download thread after each successful parse, separate from the
	 * loaded list above.
	 */
	private List<Parkplatz> parkplaetzeImUmkreis;
	private long zeitpunktEndeParkdauer; 
	private boolean appStart;
	private boolean listenPlusPPIUvorhanden;
	
	@Override
	public void onCreate() {
		Log.i("testing", "testing");
		super.onCreate();
		PP_Singleton.dbHelper = new PPundKostenOpenHelper(this);
	}
	
	/**
	 * Static, so callers without a context can reach the helper.
	 */
	public static PPundKostenOpenHelper getDbHelper() {
		return dbHelper;
	}

	public List<Parkplatz> getGeladeneParkplaetze() {
		return this.parkplaetze;
	}
	
	public void setGeladeneParkplaetze(List<Parkplatz> s) {
		parkplaetze = s;
	}
	
	public Parkplatz getGewaehltenParkplatz() {
		return this.parkplatz;
	}
	
	public void setGewaehlterParkplatz(Parkplatz s) {
		parkplatz = s;
	}
	
	public int getStatus() {
		return this.status;
	}
	
	/**
	 * OverlayInfo sets 2 when the user taps a parking area on the map.
	 */
	public void setStatus(int s) {
		status = s;
	}
	
	public String getMessageTag() {
		return this.messageTag;
	}
	
	public void setMessageTag(String mT) {
		messageTag = mT;
	}
	
	public String getKennzeichenString() {
		return this.kennzeichenString;
	}
	
	public void setKennzeichenString(String kS) {
		kennzeichenString = kS;
	}
	
	public int getVersendet() {
		return this.versendet;
	}
	
	public void setVersendet(int s) {
		versendet = s;
	}

	public void setParkplaetzeImUmkreis(List<Parkplatz> parkplaetzeImUmkreis) {
		this.parkplaetzeImUmkreis = parkplaetzeImUmkreis;
	}

	public List<Parkplatz> getParkplaetzeImUmkreis() {
		return parkplaetzeImUmkreis;
	}

	public void setZeitpunktEndeParkdauer(long zeitpunktEndeParkdauer) {
		this.zeitpunktEndeParkdauer = zeitpunktEndeParkdauer;
	}

	public long getZeitpunktEndeParkdauer() {
		return zeitpunktEndeParkdauer;
	}

	public void setAppStart(boolean appStart) {
		this.appStart = appStart;
	}

	public boolean isAppStart() {
		return appStart;
	}

	public void setListenPlusPPIUvorhanden(boolean listenPlusPPIUvorhanden) {
		this.listenPlusPPIUvorhanden = listenPlusPPIUvorhanden;
	}

	public boolean isListenPlusPPIUvorhanden() {
		return listenPlusPPIUvorhanden;
	}
	
	public void setMessagePrefix(String messagePrefix) {
		this.messagePrefix = messagePrefix;
	}

	public String getMessagePrefix() {
		return messagePrefix;
	}
	
}
