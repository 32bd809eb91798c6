package de.ralberex.smspark.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * Stand-in for the Geocoder service (Google's, not to be had here), a Robolectric shadow that
 * answers every new Geocoder: the address of a position is the German state whose capital lies
 * nearest, as getAdminArea() names it. Farther than 250 km from every capital (at sea, abroad) it
 * knows no address and answers an empty list.
 */
@Implements(Geocoder.class)
public class GeocoderStandIn {

	private static final Object[][] CAPITALS = {
		{ "Baden-Württemberg", 48.7758, 9.1829 }, { "Bayern", 48.1372, 11.5756 },
		{ "Berlin", 52.5200, 13.4050 }, { "Brandenburg", 52.3906, 13.0645 },
		{ "Bremen", 53.0793, 8.8017 }, { "Hamburg", 53.5511, 9.9937 },
		{ "Hessen", 50.0782, 8.2398 }, { "Mecklenburg-Vorpommern", 53.6355, 11.4012 },
		{ "Niedersachsen", 52.3759, 9.7320 }, { "Nordrhein-Westfalen", 51.2277, 6.7735 },
		{ "Rheinland-Pfalz", 49.9929, 8.2473 }, { "Saarland", 49.2402, 6.9969 },
		{ "Sachsen", 51.0504, 13.7373 }, { "Sachsen-Anhalt", 52.1205, 11.6276 },
		{ "Schleswig-Holstein", 54.3233, 10.1228 }, { "Thüringen", 50.9848, 11.0299 } };

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		String state = null;
		float nearest = Float.MAX_VALUE;
		float[] distance = new float[1];
		for (Object[] capital : CAPITALS) {
			Location.distanceBetween(latitude, longitude, (Double) capital[1], (Double) capital[2], distance);
			if (distance[0] < nearest) {
				nearest = distance[0];
				state = (String) capital[0];
			}
		}
		Address address = new Address(Locale.GERMANY);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		address.setAdminArea(state);
		address.setCountryName("Deutschland");
		List<Address> addresses = new ArrayList<Address>();
		if (maxResults > 0 && nearest < 250000) {
			addresses.add(address);
		}
		return addresses;
	}
}
