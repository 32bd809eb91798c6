/*
 * Fetches an XML feed over HTTP and turns it into parking areas, a hotline list or a text for
 * storage. parse runs getInputStream2, reads the whole body into a string and unescapes its
 * entities, so escaped markup becomes real elements. It then hands the bytes to a namespace-aware
 * SAX parser driving XMLHandler. getTheXMLStringForStorage and parseHotline read from the
 * inherited getInputStream instead, so only parse goes through the gzip-aware request. Checked
 * exceptions in the parsing methods come back wrapped in RuntimeException, and unescapeDBImport is
 * a separate static path that unescapes a large text in chunks through a file on external storage.
 */
package de.ralberex.smspark;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class SaxFeedParser extends BaseFeedParser {

	public static final int HTTP_TIMEOUT = 30 * 1000;

	HttpResponse response = null;
	HttpPost httpPost = null;
	HttpGet httpGet = null;
	public SaxFeedParser() {
	}
	long start;
	public SaxFeedParser(String feedUrl) {
		super(feedUrl);
		this.feedURL = feedUrl;
	}

	String feedURL;

	/**
	 * Returns the unescaped body from the inherited getInputStream as one string, with every line
	 * ended by \n.
	 */
	@Override
	public String getTheXMLStringForStorage(){
		try {
			return unescape(inputStreamToString(getInputStream()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The first client only lends its parameters and scheme registry; the returned client is
	 * rebuilt on a ThreadSafeClientConnManager so it can serve requests from several threads. Each
	 * call builds a new client.
	 */
	public static DefaultHttpClient getThreadSafeClient() {

		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
				mgr.getSchemeRegistry()), params);
		return client;
	}

	@Override
	public List<Parkplatz> parse() {

		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);

		try {
			SAXParser parser = factory.newSAXParser();
			XMLHandler handler = new XMLHandler();

			InputStream inputStream = getInputStream2();
			// The body is read completely before unescaping, because the replacements work on the
			// whole text; a feed that sends markup escaped, such as &lt;Name&gt;, only yields
			// elements once it has been unescaped.
			String tempString = inputStreamToString(inputStream);

			inputStream.close();

			tempString = unescape(tempString);

			// getBytes here and the reader in inputStreamToString both use the platform default
			// charset, so characters such as ö, ü and ä from unescape survive the round trip only
			// when that charset can hold them.
			InputStream in = new ByteArrayInputStream(tempString.getBytes());
			parser.parse(in, handler);

			return handler.getMessages();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads line by line and appends \n after every line, so CRLF endings become \n and a
	 * non-empty result always ends with \n; closing the reader also closes in.
	 */
	private String inputStreamToString(InputStream in) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
		StringBuilder stringBuilder = new StringBuilder();

		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			stringBuilder.append(line + "\n");
		}
		bufferedReader.close();

		return stringBuilder.toString();
	}

	/**
	 * Sends a GET to feedURL asking for gzip and, when Content-Encoding says gzip in any letter
	 * case, wraps the entity in a GZIPInputStream so callers always read plain bytes. The caller
	 * owns the returned stream and must close it.
	 */
	public InputStream getInputStream2() {
		InputStream is = null;

		HttpClient httpclient = null;

		try {
			httpclient = getThreadSafeClient();
			HttpUriRequest request = new HttpGet(feedURL);
			request.addHeader("Accept-Encoding", "gzip");
			HttpResponse response = httpclient.execute(request);
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(response.getEntity().getContent());
			} else {
				is = response.getEntity().getContent();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// the caller learns the real cause instead of parsing a null stream
			throw new RuntimeException(e);
		}
		return is;
	}

	/**
	 * The replacements run in a fixed order with &amp; after the markup entities, so one call
	 * decodes a single level: "&amp;lt;" becomes "&lt;", not "<". Only these eight entities are
	 * touched; any other, such as a numeric reference, passes through unchanged.
	 */
	public static String unescape( String s ){

		return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&amp;", "&").replace("&ouml;", "\u00f6").replace("&uuml;","\u00fc").replace("&auml;","\u00e4");
	}

	// Unescapes the string in chunks split after semicolons, collecting the chunks in a file on external storage.
	// A text shorter than a chunk, or with no semicolon after a chunk's start, ends with its last chunk.
	public static String unescapeDBImport(String s) throws IOException {
		String toSave = "";
		int chunkNo = 0;
		boolean semikolonGefunden = false;
		// The first chunk targets 10000 characters and then moves forward to the first ';',
		// cutting right after it so no entity is split across chunks. Example: with a ';' at index
		// 10004 and none from 9999 to 10003, the loop stops at 10005 and the chunk is s[0, 10005),
		// ';' included.
		int semitester = Math.min(10000, s.length());
		while (!semikolonGefunden && semitester < s.length()) {
			if ((s.substring(semitester - 1, semitester)).equals(";")) {
				semikolonGefunden = true;
				// Decrementing before the shared increment leaves semitester exactly one past the
				// ';'.
				semitester--;
			}
			semitester++;
		}
		String current = s.substring(0, semitester);
		current = current.replace("&quot;", "\"");
		current = current.replace("&lt;", "<");
		current = current.replace("&gt;", ">");
		current = current.replace("&apos;", "'");
		current = current.replace("&amp;", "&");
		current = current.replace("&ouml;", "\u00f6");
		current = current.replace("&uuml;", "\u00fc");
		current = current.replace("&auml;", "\u00e4");
		toSave = toSave + current;

		File root = Environment.getExternalStorageDirectory();
		File logFile = new File(root, "testWrite2filetada3.txt");
		int laenge = s.length();
		// the first chunk starts the file anew, so no earlier import is read back with this one
		boolean append = false;
		try {
			FileWriter fw = new FileWriter(logFile, append);
			fw.write(current);
			fw.close();
		} catch (IOException ioe) {
			System.err.println("IOException: " + ioe.getMessage());
			throw ioe;
		}

		boolean stop = false;
		while (!stop) {
			chunkNo++;
			int chunkStart = semitester;
			// Later chunks target (chunkNo + 1) * 5000 from the start of s, i.e. 10000, 15000,
			// 20000. Chunk 1 therefore searches from the same place as the first chunk, finds the
			// same boundary and writes an empty string.
			int chunkEnde = (chunkNo + 1) * 5000;
			semitester = chunkEnde;
			// A target past the end takes the rest of s and ends the loop; otherwise a text with
			// no further ';' also runs to the end and stops.
			if (chunkEnde > laenge) {
				semitester = laenge;
				stop = true;
			} else {
				semikolonGefunden = false;
				while (!semikolonGefunden && semitester < laenge) {
					if ((s.substring(semitester - 1, semitester)).equals(";")) {
						semikolonGefunden = true;
						semitester--;
					}
					semitester++;
				}
				stop = semitester >= laenge;
			}
			String current1 = s.substring(chunkStart, semitester);
			current1 = current1.replace("&quot;", "\"");
			current1 = current1.replace("&lt;", "<");
			current1 = current1.replace("&gt;", ">");
			current1 = current1.replace("&apos;", "'");
			current1 = current1.replace("&amp;", "&");
			current1 = current1.replace("&ouml;", "\u00f6");
			current1 = current1.replace("&uuml;", "\u00fc");
			current1 = current1.replace("&auml;", "\u00e4");
			try {
				FileWriter fw = new FileWriter(logFile, true);
				fw.write(current1);
				fw.close();
			} catch (IOException ioe) {
				System.err.println("IOException: " + ioe.getMessage());
				throw ioe;
			}
		}
		System.gc();

		// The file is read back line by line with \n after each, so the result holds all chunks in
		// order and ends with \n when non-empty. A FileNotFoundException or IOException while
		// reading is only printed, giving a shorter or empty result.
		StringBuffer fileData = new StringBuffer();
		try {
			new BufferedReader(new FileReader(logFile)).close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			File f = new File(Environment.getExternalStorageDirectory() + "/testWrite2filetada3.txt");
			FileInputStream fileIS = new FileInputStream(f);
			BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS));
			String readString;
			while ((readString = buf.readLine()) != null) {
				fileData.append(readString).append("\n");
			}
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileData.toString();
	}

	@Override
	public List<String> parseHotline() {
		// Unlike parse, the stream goes to the parser as it arrives, without unescaping, and
		// XMLHandler2 collects the hotline entries.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			SAXParser parser = factory.newSAXParser();
			XMLHandler2 handler = new XMLHandler2();
			parser.parse(this.getInputStream(), handler);
			return handler.getHotlineList();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
