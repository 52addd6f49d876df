/*
 * Opens an HTTP connection for a URL string and reads its status code; the cast assumes an http or
 * https URL.
 */
package app.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP connections of a download.
 */
public final class HttpConnector {

	public HttpURLConnection open(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	public int getStatusCode(HttpURLConnection conn) throws IOException {
		// Sends the request if it has not been sent yet, and returns -1 when the reply is not
		// valid HTTP.
		return conn.getResponseCode();
	}
}
