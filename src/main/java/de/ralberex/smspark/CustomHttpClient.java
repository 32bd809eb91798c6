/*
 * Sends one HTTP request through the client that SaxFeedParser.getThreadSafeClient() returns and
 * gives back the response body, decoded as UTF-8. sendPost turns any exception, or any status of
 * 300 or more, into null. executeHttpGet returns the body whatever the status and lets exceptions
 * reach the caller. Both methods shut down that client's connection manager in finally, so this
 * happens on success and on failure alike.
 */
package de.ralberex.smspark;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/*
 * Einfacher HTTP-Client: GET und POST, liefert den Antworttext.
 */

public class CustomHttpClient {

	// Liefert den Antworttext oder null bei einem Fehler
	public String sendPost(String url, String body, String contentType) {
		DefaultHttpClient client = SaxFeedParser.getThreadSafeClient();
		try {
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType(contentType);
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			// The body is read before the status is checked, so the entity is consumed even when a
			// 3xx, 4xx or 5xx status then makes the method return null.
			String text = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() >= 300) {
				return null;
			}
			return text;
		} catch (Exception e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	// Liefert den Antworttext der URL
	public static String executeHttpGet(String url) throws Exception {
		DefaultHttpClient client = SaxFeedParser.getThreadSafeClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
