package de.ralberex.smspark.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Stand-in for the parking service (port 53364, paths /MobileParkingService.svc/...), which can't be
 * had here. It serves the zones and hotline numbers of its data file parkservice.xml and takes feedback:
 *   GET  ParkingAreas/Region/Limited?coord=LAT,LON&radius=M&limit=N  zones whose centre lies within
 *        radius metres of coord, nearest first, at most limit
 *   GET  HotlineNumbers                                             the numbers as string elements
 *   POST Feedback                                                   a Feedback XML; its Message is kept
 * Start: ParkService.start(53364), or run main().
 */
public class ParkService {

	public static final int PORT = 53364;
	private static final String NS = "Sunhill.MobileParking";

	private final HttpServer server;
	private final List<Element> areas = new ArrayList<Element>();
	private final List<String> hotlines = new ArrayList<String>();
	private final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> areaRequests = Collections.synchronizedList(new ArrayList<String>());

	private ParkService(int port) throws Exception {
		Document data;
		try (InputStream in = ParkService.class.getResourceAsStream("/parkservice.xml")) {
			data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		removeBlankText(data.getDocumentElement());
		NodeList hotlineNodes = data.getElementsByTagName("Hotline");
		for (int i = 0; i < hotlineNodes.getLength(); i++) {
			hotlines.add(hotlineNodes.item(i).getTextContent());
		}
		NodeList areaNodes = data.getElementsByTagName("ParkingArea");
		for (int i = 0; i < areaNodes.getLength(); i++) {
			areas.add((Element) areaNodes.item(i));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/MobileParkingService.svc/ParkingAreas/Region/Limited", this::parkingAreas);
		server.createContext("/MobileParkingService.svc/HotlineNumbers", this::hotlineNumbers);
		server.createContext("/MobileParkingService.svc/Feedback", this::feedback);
		server.start();
	}

	public static ParkService start(int port) throws Exception {
		return new ParkService(port);
	}

	public void stop() {
		server.stop(0);
	}

	// the Message of each feedback received, in order
	public List<String> getFeedbackMessages() {
		return new ArrayList<String>(feedback);
	}

	// the coord of each zone request received, in order
	public List<String> getAreaRequests() {
		return new ArrayList<String>(areaRequests);
	}

	public static void main(String[] args) throws Exception {
		start(PORT);
		System.out.println("parking service stand-in on 127.0.0.1:" + PORT);
	}

	private void parkingAreas(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		areaRequests.add(query.get("coord"));
		try {
			String[] coord = query.get("coord").split(",");
			final double lat = Double.parseDouble(coord[0]);
			final double lon = Double.parseDouble(coord[1]);
			double radius = Double.parseDouble(query.get("radius"));
			int limit = Integer.parseInt(query.get("limit"));
			final Map<Element, Double> distances = new HashMap<Element, Double>();
			List<Element> found = new ArrayList<Element>();
			for (Element area : areas) {
				String[] centre = text(area, "GeoArea").split("\\|")[0].replace("Circle:", "").split(",");
				double d = metres(lat, lon, Double.parseDouble(centre[0]), Double.parseDouble(centre[1]));
				if (d <= radius) {
					distances.put(area, d);
					found.add(area);
				}
			}
			found.sort((a, b) -> Double.compare(distances.get(a), distances.get(b)));
			StringBuilder xml = new StringBuilder("<ResultParkingAreas xmlns=\"" + NS + "\">"
					+ "<ErrorCode>0</ErrorCode><ErrorMessage></ErrorMessage><Successful>true</Successful><Value>");
			for (Element area : found.subList(0, Math.min(limit, found.size()))) {
				xml.append(serialize(area));
			}
			send(exchange, 200, xml.append("</Value></ResultParkingAreas>").toString());
		} catch (RuntimeException e) {
			send(exchange, 400, "bad request");
		}
	}

	private void hotlineNumbers(HttpExchange exchange) throws IOException {
		StringBuilder xml = new StringBuilder("<ArrayOfstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
		for (String number : hotlines) {
			xml.append("<string>").append(number).append("</string>");
		}
		send(exchange, 200, xml.append("</ArrayOfstring>").toString());
	}

	private void feedback(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		try {
			if (!exchange.getRequestMethod().equals("POST")) {
				throw new IllegalArgumentException();
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			NodeList message = root.getElementsByTagNameNS(NS, "Message");
			if (!root.getLocalName().equals("Feedback") || !NS.equals(root.getNamespaceURI()) || message.getLength() != 1) {
				throw new IllegalArgumentException();
			}
			feedback.add(message.item(0).getTextContent());
			send(exchange, 200, "<boolean xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">true</boolean>");
		} catch (Exception e) {
			send(exchange, 400, "bad request");
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String text(Element parent, String name) {
		return parent.getElementsByTagName(name).item(0).getTextContent();
	}

	// great-circle distance in metres
	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private static String serialize(Element element) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// the service sends its elements without white space between them
	private static void removeBlankText(Node node) {
		for (Node child = node.getFirstChild(); child != null;) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
				node.removeChild(child);
			} else if (child.getNodeType() == Node.COMMENT_NODE) {
				node.removeChild(child);
			} else {
				removeBlankText(child);
			}
			child = next;
		}
	}
}
