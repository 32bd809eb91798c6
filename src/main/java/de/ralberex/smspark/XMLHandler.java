/*
 * Collects parking areas and their cost entries from SAX events into a list of Parkplatz. Text
 * from characters piles up in builder and is consumed in endElement, which fills the current
 * Parkplatz or Kosten by element name and then clears builder. startElement creates a Parkplatz
 * for each parking area, a Kosten list for each cost array and a Kosten for each cost entry, and
 * the closing tags attach them to their parents. Inside an extended-data element the blocked flag
 * suppresses all cost handling. startDocument must run before any other event, since it creates
 * the result list and builder.
 */
package de.ralberex.smspark;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {

	private List<Parkplatz> parkplaetze;
	private Parkplatz currentParkplatz;
	private List<Kosten> kosten;
	private Kosten currentKosten;
	private Kosten currentKostenAGFM;
	private StringBuilder builder;
	/**
	 * Set by the most recent ID element and copied onto each Kosten when its cost entry closes, so
	 * an area's ID must close before its cost entries do.
	 */
	private String idString;
	/**
	 * Set when an auto-generate value is still non-empty after its prefix cut; consumed and reset
	 * by the next cost-entry close.
	 */
	private boolean AGFMgefunden = false;


	/**
	 * Null until startDocument has run; the same list object grows as areas close.
	 */
	public List<Parkplatz> getMessages() {
		return this.parkplaetze;
	}

	int eintragNr = 0;
	/**
	 * True from an extended-data start tag to its end tag; while set, no Kosten or Kosten list is
	 * created and no cost field or list is written. It does not count nesting: the first
	 * extended-data end tag clears it.
	 */
	boolean blocked = false;
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// SAX may split one text node over several calls, so pieces are appended and only read
		// when the element ends. Whitespace between tags lands here too, so a value can carry the
		// line break and indent that came before its start tag.
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		// Status elements, and any element while no Parkplatz exists yet, are skipped without
		// clearing builder, so their text stays until a parking-area start tag clears it.
		if (this.currentParkplatz != null
				&& !localName.equalsIgnoreCase(BaseFeedParser.ERRORMESSAGE)
				&& !localName.equalsIgnoreCase(BaseFeedParser.SUCCESSFUL)
				&& !localName.equalsIgnoreCase(BaseFeedParser.ERRORCODE)){
			if (localName.equalsIgnoreCase(BaseFeedParser.AVOIDAUTOSELECTION)) {
				currentParkplatz.setAvoidAutoSelection(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.CITY)) {
				currentParkplatz.setCity(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.CLOSINGTIME)) {
				currentParkplatz.setClosingTime(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.CONTAINSPOTENTIALLYWRONGDATA)) {
				currentParkplatz.setContainsPotentiallyWrongData(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.COUNTRY)) {
				currentParkplatz.setCountry(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.CURRENCY)) {
				currentParkplatz.setCurrency(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.DISTRICT)) {
				currentParkplatz.setDistrict(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.FAREZONEID)) {
				currentParkplatz.setFareZoneId(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.GEOAREA)) {
				// The text is split on '|' and each part loses "Circle:" before being split on
				// ','. Example: "Circle:52.5,13.4,100|Circle:52.6,13.5,50" gives latitude 52.5,
				// longitude 13.4 and radius "100" for the centre, and 52.6, 13.5, "50" for corner
				// 1.
				String[] geoParts = builder.toString().split("\\|");
				for(int i = 0; i < geoParts.length; i++) {
					String string = geoParts[i].replaceAll("Circle:","");
					if(i == 0) {
						// Each geo-coordinate setter receives the whole element text, not just its
						// part. Parts past the fifth are ignored; a part with fewer than three
						// comma fields, or a non-numeric coordinate, throws, and parse rethrows
						// that as RuntimeException.
						currentParkplatz.setGeoCoordinate(builder.toString());
						String[] geoC = string.split(",");
						currentParkplatz.setLatitude(Double.parseDouble(geoC[0]));
						currentParkplatz.setLongitude(Double.parseDouble(geoC[1]));
						currentParkplatz.setRadius(geoC[2]);
					} else if(i == 1) {// Corner1
						currentParkplatz.setGeoCoordinateCorner1(builder.toString());
						String[] geoC = string.split(",");
						currentParkplatz.setLatitude1(Double.parseDouble(geoC[0]));
						currentParkplatz.setLongitude1(Double.parseDouble(geoC[1]));
						currentParkplatz.setRadius1(geoC[2]);
					} else if(i == 2) {// Corner2
						currentParkplatz.setGeoCoordinateCorner2(builder.toString());
						String[] geoC = string.split(",");
						currentParkplatz.setLatitude2(Double.parseDouble(geoC[0]));
						currentParkplatz.setLongitude2(Double.parseDouble(geoC[1]));
						currentParkplatz.setRadius2(geoC[2]);
					} else if(i == 3) {// Corner3
						currentParkplatz.setGeoCoordinateCorner3(builder.toString());
						String[] geoC = string.split(",");
						currentParkplatz.setLatitude3(Double.parseDouble(geoC[0]));
						currentParkplatz.setLongitude3(Double.parseDouble(geoC[1]));
						currentParkplatz.setRadius3(geoC[2]);
					} else if(i == 4) {// Corner4
						currentParkplatz.setGeoCoordinateCorner4(builder.toString());
						String[] geoC = string.split(",");
						currentParkplatz.setLatitude4(Double.parseDouble(geoC[0]));
						currentParkplatz.setLongitude4(Double.parseDouble(geoC[1]));
						currentParkplatz.setRadius4(geoC[2]);
					}
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.ID)) {
				currentParkplatz.setId(builder.toString());
				idString = builder.toString();
			} else if (localName.equalsIgnoreCase(BaseFeedParser.ISCHECKEDFORQUALITY)) {
				currentParkplatz.setIsCheckedForQuality(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.ISFREEOFCHARGE)) {
				currentParkplatz.setIsFreeOfCharge(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.ISPARKINGGARAGE)) {
				currentParkplatz.setIsParkingGarage(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.ISUNUSABLE)) {
				currentParkplatz.setIsUnusable(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.MAXPARKINGTIME)) {
				currentParkplatz.setMaxParkingTime(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.MEANPRICEPERHOUR)) {
				currentParkplatz.setMeanPricePerHour(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.NAME)) {
				currentParkplatz.setName(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.NUMBER)) {
				currentParkplatz.setNumber(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.NUMBEROFAVAILABLEPARKINGLOTS)) {
				currentParkplatz.setNumberOfAvailableParkingLots(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.NUMBEROFTOTALPARKINGLOTS)) {
				currentParkplatz.setNumberOfTotalParkingLots(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.OPENINGTIME)) {
				currentParkplatz.setOpeningTime(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.TAG)) {
				currentParkplatz.setTag(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.TICKETNUMBER)) {
				currentParkplatz.setTicketNumber(builder.toString());
			} else if (localName.equalsIgnoreCase(BaseFeedParser.AUTOGENERATEFORMINUTES)){
				// The first five characters are dropped, so "abcde15,30" becomes "15,30"; text
				// shorter than five becomes empty and does not set the flag.
				if (!blocked) {
					String newString = builder.toString();
					if (newString.length() < 5) {
						newString = "";
					} else {
						newString = newString.substring(5, newString.length());
					}
					if (newString.length() > 0) {
						AGFMgefunden = true;
					}
					currentKosten.setAutoGenerateForMinutes(newString);
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.COST)){
				if (!blocked) {
					currentKosten.setCost(builder.toString());
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.DAYWRAP)){
				if (!blocked) {
					currentKosten.setDayWrap(builder.toString());
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.ENDDATE)){
				if (!blocked) {
					currentKosten.setEndDate(builder.toString());
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.ENDTIME)){
				if (!blocked) {
					currentKosten.setEndTime(builder.toString());
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.MESSAGETAG)){
				if (!blocked) {
					currentKosten.setMessageTag(builder.toString());
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.PARKINGTIMEINMINUTES)){
				if (!blocked) {
					// Line breaks, tabs and spaces are stripped before parsing because builder
					// also holds whitespace from between tags. Values over 1440 are stored
					// doubled, e.g. 2000 becomes "4000"; others keep their stripped text, e.g. "
					// 60\n" becomes "60". A non-numeric value throws NumberFormatException.
					String string = (builder.toString().replaceAll("\\r|\\n|\\t", "")).replaceAll(" ", "");
					Integer temp = Integer.parseInt(string);
					if(temp > 1440){
						temp = temp * 2;
						currentKosten.setParkingTimeInMinutes(temp.toString());
					} else {
						currentKosten.setParkingTimeInMinutes(string);
					}
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.SPECIALCOST)){
				if (!blocked) {
					currentKosten.setSpecialCost(builder.toString());
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.STARTTIME)){
				if (!blocked) {
					currentKosten.setStartTime(builder.toString());
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.STARTDATE)){
				if (!blocked) {
					currentKosten.setStartDate(builder.toString());
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.TYPEOFDAY)){
				if (!blocked) {
					currentKosten.setTypeOfDay(builder.toString());
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.MESSAGEPREFIX)) {
				if (!blocked) {
					currentKosten.setMessagePrefix(builder.toString());
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.PARKINGAREA)){
				// Adds the Parkplatz when its area closes. currentParkplatz is not reset, so
				// elements after this point still write into the added object until the next area
				// starts.
				parkplaetze.add(this.currentParkplatz);
			} else if (localName.equalsIgnoreCase(BaseFeedParser.ARRAYOFCOSTDATA)){
				if (!blocked) {
					// Attaches the list object itself; the next cost-array start replaces the
					// field with a new list, so each area keeps its own.
					currentParkplatz.setKosten(kosten);
				}
			} else if (localName.equalsIgnoreCase(BaseFeedParser.EXTENDEDDATA)){
				blocked = false;
			} else if (localName.equalsIgnoreCase(BaseFeedParser.COSTDATA)){
				if (!blocked) {
					// An auto-generate value replaces the entry with one Kosten per
					// comma-separated minute count, and the parsed entry itself is not added. Cost
					// scales with time: for a 60-minute entry costing 1.20, the value 30 gives
					// ratio 0.5, cost "0.6" and message tag ".30". Parking time and cost must
					// already be set, or parseFloat throws.
					if(AGFMgefunden){
						// AGFM mal wieder aufdröseln!!!
						AGFMgefunden = false;
						String[] AGFMArray = currentKosten.getAutoGenerateForMinutes().split(",");
						for(int i = 0; i< AGFMArray.length; i++){
							currentKostenAGFM = new Kosten();
							currentKostenAGFM.setId(idString);
							// Only day wrap, start and end time, type of day and message prefix
							// are copied; start date, end date and special cost stay unset on the
							// generated entries.
							currentKostenAGFM.setDayWrap(currentKosten.getDayWrap());
							currentKostenAGFM.setEndTime(currentKosten.getEndTime());
							currentKostenAGFM.setStartTime(currentKosten.getStartTime());
							currentKostenAGFM.setTypeOfDay(currentKosten.getTypeOfDay());
							if(currentKosten.getMessagePrefix() != null){
								currentKostenAGFM.setMessagePrefix(currentKosten.getMessagePrefix());
							}
							// Minuten:::
							currentKostenAGFM.setParkingTimeInMinutes(AGFMArray[i]);

							// Preise:::
							float ratio = Float.parseFloat(AGFMArray[i])/Float.parseFloat(currentKosten.getParkingTimeInMinutes());
							float cost = ratio * Float.parseFloat(currentKosten.getCost());

							currentKostenAGFM.setCost(""+cost);

							// Messagetag:::
							currentKostenAGFM.setMessageTag("."+AGFMArray[i]);

							kosten.add(currentKostenAGFM);
						}
					} else {
						// hier sonst einfach current an die List<Kosten> haengen
						currentKosten.setId(idString);
						// Without the flag the parsed entry is added as is, tagged with the last
						// ID seen.
						kosten.add(currentKosten);
					}
				}

			}
			// Clearing after every handled element limits each value to its own text plus any
			// whitespace after the previous end tag.
			builder.setLength(0);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A fresh list and builder are made per document, but blocked and the other fields keep
		// whatever an earlier document left in them.
		this.parkplaetze = new ArrayList<Parkplatz>();
		this.builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name,
							 Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equalsIgnoreCase(BaseFeedParser.PARKINGAREA)) {
			// Clearing here drops text gathered outside any area or from skipped status elements,
			// so the area's first field starts clean.
			this.builder.setLength(0);
			this.currentParkplatz = new Parkplatz();
		}
		// Within extended data no new Kosten is made, so cost elements there change nothing;
		// endElement blocks their fields as well.
		if (localName.equalsIgnoreCase(BaseFeedParser.COSTDATA) && blocked == false) {
			currentKosten = new Kosten();
		}
		if(localName.equalsIgnoreCase(BaseFeedParser.EXTENDEDDATA)){
			blocked = true;
		}

		if(localName.equalsIgnoreCase(BaseFeedParser.ARRAYOFCOSTDATA) && (blocked == false)){
			kosten = new ArrayList<Kosten>();

		}

	}
}
