/*
 * Checked exception carrying a status code. For example, status 404 gives a message starting "HTTP
 * 404: " followed by the url.
 */
package evnedor.commons.exception;

/**
 * An HTTP answer outside 2xx.
 */
public class HttpException extends Exception {

	private final int statusCode;

	public HttpException(int statusCode, String url) {
		super("HTTP " + statusCode + ": " + url);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
