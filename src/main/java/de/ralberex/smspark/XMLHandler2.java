/*
 * SAX handler that collects the trimmed text of every element whose local name equals
 * BaseFeedParser.ADPSTRING, ignoring case, in document order; getHotlineList returns that list
 * once parsing is done.
 */
package de.ralberex.smspark;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * SAX-Handler für die Hotline-Nummern: der Text jedes "string"-Elements, in der Reihenfolge des Dokuments.
 */

public class XMLHandler2 extends DefaultHandler {

	private List<String> hotlineList = new ArrayList<String>();
	private StringBuilder builder = new StringBuilder();

	public List<String> getHotlineList() {
		return this.hotlineList;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// A parser may split one text node into several chunks, so chunks are appended rather than
		// assigned.
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Text is reset at each start tag, so an element's collected text is only what follows the
		// latest start tag.
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (localName.equalsIgnoreCase(BaseFeedParser.ADPSTRING)) {
			hotlineList.add(builder.toString().trim());
		}
	}
}
