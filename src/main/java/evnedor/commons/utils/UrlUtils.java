/*
 * Fetches a URL's whole body into memory over HttpURLConnection, using one timeout for both
 * connecting and reading.
 */
package evnedor.commons.utils;

import evnedor.commons.exception.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlUtils {

	private UrlUtils() {
	}

	/**
	 * GETs the url; an answer outside 2xx throws HttpException.
	 */
	public static byte[] download(String url, int timeout) throws IOException, HttpException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		try {
			// getResponseCode sends the request and waits for the status line.
			int status = con.getResponseCode();
			if (status < 200 || status > 299) {
				throw new HttpException(status, url);
			}
			try (InputStream in = con.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			// The connection is released on every path, including the HttpException thrown for a
			// status outside 200 to 299.
			con.disconnect();
		}
	}
}
