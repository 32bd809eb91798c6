package de.ralberex.smspark;

import java.util.List;

/*
 * Alle Parser, die diese Klasse implementieren, implementieren die Methoden
 * parse(); //liefert eine Liste von Parkplätzen
 * parseHotline(); //liefert eine Liste von Strings für die Telefonnummern
 * getTheXMLStringForStorage(); //liefert den XML String zum Speichern
 */

public interface FeedParser {
	List<Parkplatz> parse();
	List<String> parseHotline();
	String getTheXMLStringForStorage();
}
