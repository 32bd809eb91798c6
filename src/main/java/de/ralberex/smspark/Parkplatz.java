package de.ralberex.smspark;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One parking place row read from the bundled database. Nearly every field keeps the text as
 * stored; only the centre and the four corner coordinates are parsed into numbers.
 */
public class Parkplatz implements Comparable<Parkplatz> {

	private String Aktualitaet;
	private String AvoidAutoSelection;
	private String City;
	private String ClosingTime;
	private String ContainsPotentiallyWrongData;
	private String Country;
	private String Currency;
	private String District;
	private String FareZoneId;
	private String GeoCoordinate;
	public double latitude;
	public double longitude;
	private double latitude1;
	private double latitude2;
	private double latitude3;
	private double latitude4;
	private double longitude1;
	private double longitude2;
	private double longitude3;
	private double longitude4;
	private String Id;
	private String IsCheckedForQuality;
	private String IsFreeOfCharge;
	private String IsParkingGarage;
	private String IsUnusable;
	private String MaxParkingTime;
	private String MeanPricePerHour;
	private String Name;
	private String Number;
	private String NumberOfAvailableParkingLots;
	private String NumberOfTotalParkingLots;
	private String OpeningTime;
	private String Radius;
	// "" while a zone has no extra circle, as the database holds it
	private String Radius1 = "";
	private String Radius2 = "";
	private String Radius3 = "";
	private String Radius4 = "";
	private String TicketNumber;
	private String GeoCoordinateCorner1;
	private String GeoCoordinateCorner2;
	private String GeoCoordinateCorner3;
	private String GeoCoordinateCorner4;
	private String Bundesland;
	/**
	 * Stays null until setKosten is called; getKostenForDate iterates it and needs it set.
	 */
	private List<Kosten> kosten;
	private String Tag;
	private String ExtendedData;
	/**
	 * Never read from the cursor; the caller fills it in through setEntfernung.
	 */
	private float entfernung;

	/**
	 * Reads the row at the cursor's current position. Every column named here must be in the query
	 * result, since getColumnIndex returns -1 for a missing name. Bundesland, Tag, ExtendedData,
	 * the corner strings and kosten are not read and stay null. Unlike the trimming setters,
	 * values are stored exactly as they come from the cursor.
	 */
	public Parkplatz(Cursor c) {

		this.setAktualitaet(c.getString(c.getColumnIndex("Aktualitaet")));
		this.setAvoidAutoSelection(c.getString(c
				.getColumnIndex("AvoidAutoSelection")));
		this.City = c.getString(c.getColumnIndex("City"));

		this.ClosingTime = c.getString(c.getColumnIndex("ClosingTime"));

		this.ContainsPotentiallyWrongData = c
				.getString(c.getColumnIndex("ContainsPotentiallyWrongData"));
		this.Country = c.getString(c.getColumnIndex("Country"));
		this.Currency = c.getString(c.getColumnIndex("Currency"));
		this.setDistrict(c.getString(c.getColumnIndex("District")));
		this.setFareZoneId(c.getString(c.getColumnIndex("FareZoneId")));
		this.GeoCoordinate = c.getString(c.getColumnIndex("GeoCoordinate"));
		// Latitude and Longitude must hold numeric text; Double.parseDouble throws
		// NumberFormatException otherwise and NullPointerException on a NULL column.
		this.latitude = Double.parseDouble(c.getString(c
				.getColumnIndex("Latitude")));
		this.longitude = Double.parseDouble(c.getString(c
				.getColumnIndex("Longitude")));
		// A corner value of five characters or fewer counts as absent and leaves the field at 0.0,
		// e.g. "", "0" or "0.0". "48.137" has six characters and is parsed, while a short number
		// such as "9.5" is skipped. The column must not be NULL, because length() is called on it.
		if (c.getString(c.getColumnIndex("Latitude1")).length() > 5) {
			this.latitude1 = Double.parseDouble(c.getString(c
					.getColumnIndex("Latitude1")));

		}
		if (c.getString(c.getColumnIndex("Latitude2")).length() > 5) {
			this.latitude2 = Double.parseDouble(c.getString(c
					.getColumnIndex("Latitude2")));
		}
		if (c.getString(c.getColumnIndex("Latitude3")).length() > 5) {
			this.latitude3 = Double.parseDouble(c.getString(c
					.getColumnIndex("Latitude3")));
		}
		if (c.getString(c.getColumnIndex("Latitude4")).length() > 5) {
			this.latitude4 = Double.parseDouble(c.getString(c
					.getColumnIndex("Latitude4")));
		}
		if (c.getString(c.getColumnIndex("Longitude1")).length() > 5) {
			this.longitude1 = Double.parseDouble(c.getString(c
					.getColumnIndex("Longitude1")));
		}
		if (c.getString(c.getColumnIndex("Longitude2")).length() > 5) {
			this.longitude2 = Double.parseDouble(c.getString(c
					.getColumnIndex("Longitude2")));
		}
		if (c.getString(c.getColumnIndex("Longitude3")).length() > 5) {
			this.longitude3 = Double.parseDouble(c.getString(c
					.getColumnIndex("Longitude3")));
		}
		if (c.getString(c.getColumnIndex("Longitude4")).length() > 5) {
			this.longitude4 = Double.parseDouble(c.getString(c
					.getColumnIndex("Longitude4")));
		}
		
		this.Id = c.getString(c.getColumnIndex("Id"));
		this.IsCheckedForQuality = c.getString(c
				.getColumnIndex("IsCheckedForQuality"));
		this.IsFreeOfCharge = c.getString(c.getColumnIndex("IsFreeOfCharge"));
		this.setIsParkingGarage(c.getString(c
				.getColumnIndex("IsParkingGarage")));
		this.IsUnusable = c.getString(c.getColumnIndex("IsUnusable"));
		this.MaxParkingTime = c.getString(c.getColumnIndex("MaxParkingTime"));
		this.MeanPricePerHour = c.getString(c
				.getColumnIndex("MeanPricePerHour"));
		this.Name = c.getString(c.getColumnIndex("Name"));
		this.Number = c.getString(c.getColumnIndex("Number"));
		this.NumberOfAvailableParkingLots = c.getString(c
				.getColumnIndex("NumberOfAvailableParkingLots"));
		this.NumberOfTotalParkingLots = c.getString(c
				.getColumnIndex("NumberOfTotalParkingLots"));
		this.OpeningTime = c.getString(c.getColumnIndex("OpeningTime"));
		this.Radius = c.getString(c.getColumnIndex("Radius"));
		this.setRadius1(c.getString(c.getColumnIndex("Radius1")));
		this.setRadius2(c.getString(c.getColumnIndex("Radius2")));
		this.setRadius3(c.getString(c.getColumnIndex("Radius3")));
		this.setRadius4(c.getString(c.getColumnIndex("Radius4")));

		this.setTicketNumber(c.getString(c.getColumnIndex("TicketNumber")));
	}

	/**
	 * Leaves every field null or 0; getKostenForDate throws NullPointerException until setKosten
	 * supplies a list.
	 */
	public Parkplatz() {

	}

	/**
	 * @return the kosten
	 */
	public List<Kosten> getKosten() {
		return kosten;
	}

	/**
	 * @param kosten
	 *            the kosten to set
	 */
	public void setKosten(List<Kosten> kosten) {
		this.kosten = kosten;
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @param entfernung
	 *            the entfernung to set
	 */
	public void setEntfernung(float entfernung) {
		this.entfernung = entfernung;
	}

	/**
	 * @return the entfernung
	 */
	public float getEntfernung() {
		return entfernung;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return City;
	}

	/**
	 * @param city
	 *            the city to set
	 */
	public void setCity(String city) {
		// This and the other trimming setters need a non-null argument, since trim() is called on
		// it; surrounding whitespace is dropped, e.g. "  A1 " becomes "A1".
		City = city.trim();
	}

	/**
	 * @return the closingTime
	 */
	public String getClosingTime() {
		return ClosingTime;
	}

	/**
	 * @param closingTime
	 *            the closingTime to set
	 */
	public void setClosingTime(String closingTime) {
		ClosingTime = closingTime.trim();
	}

	/**
	 * @return the containsPotentiallyWrongData
	 */
	public String getContainsPotentiallyWrongData() {
		return ContainsPotentiallyWrongData;
	}

	/**
	 * @param containsPotentiallyWrongData
	 *            the containsPotentiallyWrongData to set
	 */
	public void setContainsPotentiallyWrongData(
			String containsPotentiallyWrongData) {
		ContainsPotentiallyWrongData = containsPotentiallyWrongData.trim();
	}

	/**
	 * @return the tag
	 */
	public String getTag() {
		return Tag;
	}

	/**
	 * @param tag
	 *            the tag to set
	 */
	public void setTag(String tag) {
		Tag = tag.trim();
	}

	/**
	 * @return the radius
	 */
	public String getRadius() {
		return Radius;
	}

	/**
	 * @param radius
	 *            the radius to set
	 */
	public void setRadius(String radius) {
		Radius = radius.trim();
	}

	/**
	 * @return the openingTime
	 */
	public String getOpeningTime() {
		return OpeningTime;
	}

	/**
	 * @param openingTime
	 *            the openingTime to set
	 */
	public void setOpeningTime(String openingTime) {
		OpeningTime = openingTime.trim();
	}

	/**
	 * @return the numberOfTotalParkingLots
	 */
	public String getNumberOfTotalParkingLots() {
		return NumberOfTotalParkingLots;
	}

	/**
	 * @param numberOfTotalParkingLots
	 *            the numberOfTotalParkingLots to set
	 */
	public void setNumberOfTotalParkingLots(String numberOfTotalParkingLots) {
		NumberOfTotalParkingLots = numberOfTotalParkingLots.trim();
	}

	/**
	 * @return the numberOfAvailableParkingLots
	 */
	public String getNumberOfAvailableParkingLots() {
		return NumberOfAvailableParkingLots;
	}

	/**
	 * @param numberOfAvailableParkingLots
	 *            the numberOfAvailableParkingLots to set
	 */
	public void setNumberOfAvailableParkingLots(
			String numberOfAvailableParkingLots) {
		NumberOfAvailableParkingLots = numberOfAvailableParkingLots.trim();
	}

	/**
	 * @return the number
	 */
	public String getNumber() {
		return Number;
	}

	/**
	 * @param number
	 *            the number to set
	 */
	public void setNumber(String number) {
		Number = number.trim();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return Name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		Name = name.trim();
	}

	/**
	 * @return the meanPricePerHour
	 */
	public String getMeanPricePerHour() {
		return MeanPricePerHour;
	}

	/**
	 * @param meanPricePerHour
	 *            the meanPricePerHour to set
	 */
	public void setMeanPricePerHour(String meanPricePerHour) {
		MeanPricePerHour = meanPricePerHour.trim();
	}

	/**
	 * @return the maxParkingTime
	 */
	public String getMaxParkingTime() {
		return MaxParkingTime;
	}

	/**
	 * @param maxParkingTime
	 *            the maxParkingTime to set
	 */
	public void setMaxParkingTime(String maxParkingTime) {
		MaxParkingTime = maxParkingTime.trim();
	}

	/**
	 * @return the isUnusable
	 */
	public String getIsUnusable() {
		return IsUnusable;
	}

	/**
	 * @param isUnusable
	 *            the isUnusable to set
	 */
	public void setIsUnusable(String isUnusable) {
		IsUnusable = isUnusable.trim();
	}

	/**
	 * @return the isFreeOfCharge
	 */
	public String getIsFreeOfCharge() {
		return IsFreeOfCharge;
	}

	/**
	 * @param isFreeOfCharge
	 *            the isFreeOfCharge to set
	 */
	public void setIsFreeOfCharge(String isFreeOfCharge) {
		IsFreeOfCharge = isFreeOfCharge.trim();
	}

	/**
	 * @return the isCheckedForQuality
	 */
	public String getIsCheckedForQuality() {
		return IsCheckedForQuality;
	}

	/**
	 * @param isCheckedForQuality
	 *            the isCheckedForQuality to set
	 */
	public void setIsCheckedForQuality(String isCheckedForQuality) {
		IsCheckedForQuality = isCheckedForQuality.trim();
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return Id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		Id = id.trim();
	}

	/**
	 * @return the geoCoordinate
	 */
	public String getGeoCoordinate() {
		return GeoCoordinate;
	}

	/**
	 * @param geoCoordinate
	 *            the geoCoordinate to set
	 */
	public void setGeoCoordinate(String geoCoordinate) {
		GeoCoordinate = geoCoordinate.trim();
	}

	/**
	 * @return the extendedData
	 */
	public String getExtendedData() {
		return ExtendedData;
	}

	/**
	 * @param extendedData
	 *            the extendedData to set
	 */
	public void setExtendedData(String extendedData) {
		ExtendedData = extendedData.trim();
	}

	/**
	 * @return the currency
	 */
	public String getCurrency() {
		return Currency;
	}

	/**
	 * @param currency
	 *            the currency to set
	 */
	public void setCurrency(String currency) {
		Currency = currency.trim();
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		return Country;
	}

	/**
	 * @param country
	 *            the country to set
	 */
	public void setCountry(String country) {
		Country = country.trim();
	}

	/**
	 * Natural order by distance, nearest first, as the lists and the map sort.
	 */
	@Override
	public int compareTo(Parkplatz another) {
		return Float.compare(entfernung, another.entfernung);
	}

	/**
	 * @param radius1
	 *            the radius1 to set
	 */
	public void setRadius1(String radius1) {
		// From here on most setters store the value as given, without trimming, and accept null.
		Radius1 = radius1;
	}

	/**
	 * @return the radius1
	 */
	public String getRadius1() {
		return Radius1;
	}

	/**
	 * @param radius2
	 *            the radius2 to set
	 */
	public void setRadius2(String radius2) {
		Radius2 = radius2;
	}

	/**
	 * @return the radius2
	 */
	public String getRadius2() {
		return Radius2;
	}

	/**
	 * @param radius3
	 *            the radius3 to set
	 */
	public void setRadius3(String radius3) {
		Radius3 = radius3;
	}

	/**
	 * @return the radius3
	 */
	public String getRadius3() {
		return Radius3;
	}

	/**
	 * @param radius4
	 *            the radius4 to set
	 */
	public void setRadius4(String radius4) {
		Radius4 = radius4;
	}

	/**
	 * @return the radius4
	 */
	public String getRadius4() {
		return Radius4;
	}

	/**
	 * @param geoCoordinateCorner1
	 *            the geoCoordinateCorner1 to set
	 */
	public void setGeoCoordinateCorner1(String geoCoordinateCorner1) {
		GeoCoordinateCorner1 = geoCoordinateCorner1;
	}

	/**
	 * @return the geoCoordinateCorner1
	 */
	public String getGeoCoordinateCorner1() {
		return GeoCoordinateCorner1;
	}

	/**
	 * @param geoCoordinateCorner2
	 *            the geoCoordinateCorner2 to set
	 */
	public void setGeoCoordinateCorner2(String geoCoordinateCorner2) {
		GeoCoordinateCorner2 = geoCoordinateCorner2;
	}

	/**
	 * @return the geoCoordinateCorner2
	 */
	public String getGeoCoordinateCorner2() {
		return GeoCoordinateCorner2;
	}

	/**
	 * @param geoCoordinateCorner3
	 *            the geoCoordinateCorner3 to set
	 */
	public void setGeoCoordinateCorner3(String geoCoordinateCorner3) {
		GeoCoordinateCorner3 = geoCoordinateCorner3;
	}

	/**
	 * @return the geoCoordinateCorner3
	 */
	public String getGeoCoordinateCorner3() {
		return GeoCoordinateCorner3;
	}

	/**
	 * @param geoCoordinateCorner4
	 *            the geoCoordinateCorner4 to set
	 */
	public void setGeoCoordinateCorner4(String geoCoordinateCorner4) {
		GeoCoordinateCorner4 = geoCoordinateCorner4;
	}

	/**
	 * @return the geoCoordinateCorner4
	 */
	public String getGeoCoordinateCorner4() {
		return GeoCoordinateCorner4;
	}

	/**
	 * @param avoidAutoSelection
	 *            the avoidAutoSelection to set
	 */
	public void setAvoidAutoSelection(String avoidAutoSelection) {
		AvoidAutoSelection = avoidAutoSelection;
	}

	/**
	 * @return the avoidAutoSelection
	 */
	public String getAvoidAutoSelection() {
		return AvoidAutoSelection;
	}

	/**
	 * @param isParkingGarage
	 *            the isParkingGarage to set
	 */
	public void setIsParkingGarage(String isParkingGarage) {
		IsParkingGarage = isParkingGarage;
	}

	/**
	 * @return the isParkingGarage
	 */
	public String getIsParkingGarage() {
		return IsParkingGarage;
	}

	/**
	 * @param district
	 *            the district to set
	 */
	public void setDistrict(String district) {
		District = district;
	}

	/**
	 * @return the district
	 */
	public String getDistrict() {
		return District;
	}

	/**
	 * @param fareZoneId
	 *            the fareZoneId to set
	 */
	public void setFareZoneId(String fareZoneId) {
		FareZoneId = fareZoneId;
	}

	/**
	 * @return the fareZoneId
	 */
	public String getFareZoneId() {
		return FareZoneId;
	}

	/**
	 * @param ticketNumber
	 *            the ticketNumber to set
	 */
	public void setTicketNumber(String ticketNumber) {
		TicketNumber = ticketNumber;
	}

	/**
	 * @return the ticketNumber
	 */
	public String getTicketNumber() {
		return TicketNumber;
	}

	/**
	 * @param longitude1
	 *            the longitude1 to set
	 */
	public void setLongitude1(double longitude1) {
		// A corner the row did not supply reads back as 0.0, so 0.0 cannot be told apart from a
		// real zero coordinate.
		this.longitude1 = longitude1;
	}

	/**
	 * @return the longitude1
	 */
	public double getLongitude1() {
		return longitude1;
	}

	/**
	 * @param latitude1
	 *            the latitude1 to set
	 */
	public void setLatitude1(double latitude1) {
		this.latitude1 = latitude1;
	}

	/**
	 * @return the latitude1
	 */
	public double getLatitude1() {
		return latitude1;
	}

	/**
	 * @param latitude4
	 *            the latitude4 to set
	 */
	public void setLatitude4(double latitude4) {
		this.latitude4 = latitude4;
	}

	/**
	 * @return the latitude4
	 */
	public double getLatitude4() {
		return latitude4;
	}

	/**
	 * @param longitude2
	 *            the longitude2 to set
	 */
	public void setLongitude2(double longitude2) {
		this.longitude2 = longitude2;
	}

	/**
	 * @return the longitude2
	 */
	public double getLongitude2() {
		return longitude2;
	}

	/**
	 * @param latitude2
	 *            the latitude2 to set
	 */
	public void setLatitude2(double latitude2) {
		this.latitude2 = latitude2;
	}

	/**
	 * @return the latitude2
	 */
	public double getLatitude2() {
		return latitude2;
	}

	/**
	 * @param longitude4
	 *            the longitude4 to set
	 */
	public void setLongitude4(double longitude4) {
		this.longitude4 = longitude4;
	}

	/**
	 * @return the longitude4
	 */
	public double getLongitude4() {
		return longitude4;
	}

	/**
	 * @param longitude3
	 *            the longitude3 to set
	 */
	public void setLongitude3(double longitude3) {
		this.longitude3 = longitude3;
	}

	/**
	 * @return the longitude3
	 */
	public double getLongitude3() {
		return longitude3;
	}

	/**
	 * @param latitude3
	 *            the latitude3 to set
	 */
	public void setLatitude3(double latitude3) {
		this.latitude3 = latitude3;
	}

	/**
	 * @return the latitude3
	 */
	public double getLatitude3() {
		return latitude3;
	}

	/**
	 * @param bundesland
	 *            the bundesland to set
	 */
	public void setBundesland(String bundesland) {
		Bundesland = bundesland;
	}

	/**
	 * @return the bundesland
	 */
	public String getBundesland() {
		return Bundesland;
	}

	/**
	 * @param aktualitaet
	 *            the aktualitaet to set
	 */
	public void setAktualitaet(String aktualitaet) {
		Aktualitaet = aktualitaet;
	}

	/**
	 * @return the aktualitaet
	 */
	public String getAktualitaet() {
		return Aktualitaet;
	}

	/**
	 * @param cal
	 * @return a list with all costs whose date range contains the given day
	 */
	public List<Kosten> getKostenForDate(Calendar cal) {
		// Returns a new list holding the matching Kosten objects themselves, in their original
		// order; it is empty when nothing matches.
		List<Kosten> kost = new ArrayList<Kosten>();
		for (Kosten kos : kosten) {
			// Missing dates default to the whole year and are written back into the Kosten object,
			// so later calls see "1.1." and "31.12." instead of null.
			if (kos.getEndDate() == null) {
				kos.setEndDate("31.12.");
			}
			if (kos.getStartDate() == null) {
				kos.setStartDate("1.1.");
			}
			// Dates are "day.month." text. Splitting on a literal dot turns "15.3." into ["15",
			// "3"], because trailing empty strings are dropped; any field after the month is
			// ignored. Non-numeric parts throw NumberFormatException.
			String[] DayAndMonthStartTime = kos.getStartDate().split("\\.");
			String[] DayAndMonthEndTime = kos.getEndDate().split("\\.");

			// Both calendars start from the current moment and only day and month are replaced, so
			// year and time of day come from now, not from cal.
			Calendar startCalendar = Calendar.getInstance();
			Calendar endCalendar = Calendar.getInstance();

			// Calendar months are zero-based
			startCalendar.set(Calendar.DATE,
					Integer.parseInt(DayAndMonthStartTime[0]));
			// "3" becomes 2, which is Calendar.MARCH.
			startCalendar.set(Calendar.MONTH,
					Integer.parseInt(DayAndMonthStartTime[1]) - 1);

			endCalendar.set(Calendar.DATE,
					Integer.parseInt(DayAndMonthEndTime[0]));
			endCalendar.set(Calendar.MONTH,
					Integer.parseInt(DayAndMonthEndTime[1]) - 1);
			// Both bounds are exclusive and compared in milliseconds. For start "1.3." and end
			// "31.3.", a cal on 10 March of the current year is included; a cal at exactly the
			// start or end instant is not. An end before the start, such as "1.11." to "28.2.",
			// wraps the year end: then a cal after the start or before the end is included.
			if ((startCalendar.getTimeInMillis() < cal.getTimeInMillis()
					&& endCalendar.getTimeInMillis() > cal.getTimeInMillis())
					|| (endCalendar.before(startCalendar)
							&& (startCalendar.getTimeInMillis() < cal.getTimeInMillis()
									|| endCalendar.getTimeInMillis() > cal.getTimeInMillis()))) {
				kost.add(kos);
			}
		}

		return kost;
	}

}
