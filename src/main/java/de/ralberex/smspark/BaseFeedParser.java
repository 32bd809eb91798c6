/*
 * Abstract base for the feed parsers: it holds the input a concrete parser reads, which is a
 * string, a stream or a URL opened on demand, along with the element names the parsers match
 * against. The setters fill the two public input fields, while only the String constructor sets
 * the URL that getInputStream reads from, so a subclass picks its source by the constructor and
 * setter it uses. Failures in building the URL or opening the connection surface as
 * RuntimeExceptions wrapping the original cause.
 */
package de.ralberex.smspark;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/*
 * Implementiert FeedParser
 * Diese Klasse enthält alle Konstanten, die für das Parsen von Strings verwendet werden
 * Die Eingabe setzt man mit setStringToParse (String) oder setAInputStream (InputStream)
 */

public abstract class BaseFeedParser implements FeedParser{

	/**
	 * Stays null until setStringToParse is called; subclasses read the field directly.
	 */
	public String stringToParse; //aus ihm wird geparst
	/**
	 * Alternative input to the string, likewise null until setAInputStream is called.
	 */
	public InputStream aInputStream;
	
	//Gibt den String zurück, der geparst wird
	public String getStringToParse() {
		return stringToParse;
	}

	//Setzt den String, der beim Parsen verwendet wird
	public void setStringToParse(String stringToParse) {
		this.stringToParse = stringToParse;
	}
	
	//Wenn nicht ein String geparst wird, sondern ein InputStream
	public void setAInputStream(InputStream aInputStream) {
		this.aInputStream = aInputStream;
	}

	/**
	 * Leaves feedUrl null, for parsers fed through the two setters instead of a URL.
	 */
	public BaseFeedParser(){
	}

	private URL feedUrl;

	/**
	 * Protected, so only subclasses reach it; converting the string at once makes a malformed
	 * address fail at construction rather than at the first read.
	 */
	protected BaseFeedParser(String feedUrl){
		try {
			this.feedUrl = new URL(feedUrl); //erstellt aus einem String eine URL
		} catch (MalformedURLException e) {
			// MalformedURLException is checked, so it is wrapped to keep the constructor free of a
			// throws clause; callers catch RuntimeException to handle it.
			throw new RuntimeException(e);
		}
	}

	//öffnet eine Verbindung auf die url und liefert deren InputStream
	public InputStream getInputStream() {
		try {
			// Each call opens a new connection and returns a fresh stream that the caller must
			// close; it needs feedUrl to have been set by the String constructor.
			return feedUrl.openConnection().getInputStream();
		} catch (IOException e) {
			// I/O errors become unchecked, so a caller sees a RuntimeException and not an
			// IOException.
			throw new RuntimeException(e);
		}
	}
	
	//Konstanten, die von den Parsern verwendet werden
	static final String PARKINGAREA = "ParkingArea";
	
	/**
	 * These names have no access modifier and are visible only within this package, unlike the
	 * public ones from ISPARKINGGARAGE on.
	 */
	static final String VALUE = "Value";
	static final String SUCCESSFUL = "Successful";
	static final String ERRORCODE = "ErrorCode";
	static final String ERRORMESSAGE = "ErrorMessage";
	static final String RESULTPARKINGAREAS = "ResultParkingAreas";
	static final String EXTENDEDDATA = "ExtendedData";
	static final String ADPSTRING = "string";
	public static final String ISPARKINGGARAGE = "IsParkingGarage";
	public static final String AUTOGENERATEFORMINUTES = "AutoGenerateForMinutes";
	public static final String AVOIDAUTOSELECTION = "AvoidAutoSelection";
	public static final String MESSAGEPREFIX = "MessagePrefix";
	public static final String MESSAGETAG = "MessageTag";
	public static final String NAME = "Name";
	public static final String TAG = "Tag";
	public static final String ISFREEOFCHARGE = "IsFreeOfCharge";
	public static final String MEANPRICEPERHOUR = "MeanPricePerHour";
	public static final String OPENINGTIME = "OpeningTime";
	public static final String CLOSINGTIME = "ClosingTime";
	public static final String COSTDATA = "CostData";
	public static final String ENDDATE = "EndDate";
	public static final String STARTDATE = "StartDate";
	public static final String DISTRICT = "District";
	public static final String STARTTIME = "StartTime";
	public static final String ENDTIME = "EndTime";
	public static final String COUNTRY = "Country";
	public static final String COST = "Cost";
	public static final String CURRENCY = "Currency";
	public static final String FAREZONEID = "FareZoneId";
	public static final String MAXPARKINGTIME = "MaxParkingTime";
	public static final String ARRAYOFCOSTDATA = "ArrayOfCostData";
	public static final String NUMBEROFAVAILABLEPARKINGLOTS = "NumberOfAvailableParkingLots";
	public static final String NUMBEROFTOTALPARKINGLOTS = "NumberOfTotalParkingLots";
	public static final String GEOAREA = "GeoArea";
	public static final String CITY = "City";
	public static final String ID = "Id";
	public static final String CONTAINSPOTENTIALLYWRONGDATA = "ContainsPotentiallyWrongData";
	public static final String ISCHECKEDFORQUALITY = "IsCheckedForQuality";
	public static final String ISUNUSABLE = "IsUnusable";
	public static final String TICKETNUMBER = "TicketNumber";
	public static final String PARKINGTIMEINMINUTES = "ParkingTimeInMinutes";
	public static final String DAYWRAP = "DayWrap";
	public static final String TYPEOFDAY = "TypeOfDay";
	public static final String SPECIALCOST = "SpecialCost";
	public static final String NUMBER = "Number";
	public static final String GEOCOORDINATE = "GeoCoordinate";
	public static final String LATITUDE = "Latitude";
	public static final String LONGITUDE = "Longitude";
	public static final String RADIUS = "Radius";
	/**
	 * The numbered latitude, longitude and radius names come in four sets, 1 to 4, the same count
	 * as the corner coordinate names at the end.
	 */
	public static final String LATITUDE1 = "Latitude1";
	public static final String LONGITUDE1 = "Longitude1";
	public static final String RADIUS1 = "Radius1";
	public static final String LATITUDE2 = "Latitude2";
	public static final String LONGITUDE2 = "Longitude2";
	public static final String RADIUS2 = "Radius2";
	public static final String LATITUDE3 = "Latitude3";
	public static final String LONGITUDE3 = "Longitude3";
	public static final String RADIUS3 = "Radius3";
	public static final String LATITUDE4 = "Latitude4";
	public static final String LONGITUDE4 = "Longitude4";
	public static final String RADIUS4 = "Radius4";
	public static final String GEOCOORDINATECORNER1 = "GeoCoordinateCorner1";
	public static final String GEOCOORDINATECORNER2 = "GeoCoordinateCorner2";
	public static final String GEOCOORDINATECORNER3 = "GeoCoordinateCorner3";
	public static final String GEOCOORDINATECORNER4 = "GeoCoordinateCorner4";
}
