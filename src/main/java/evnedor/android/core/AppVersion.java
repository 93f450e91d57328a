package evnedor.android.core;

import evnedor.commons.core.enums.Skin;

/**
 * The servers' addresses come from the Java system properties evnedor.host, evnedor.http.port and
 * evnedor.socket.port, read at each call.
 */
public enum AppVersion {
	DEBUG,
	RELEASE;

	public String getWebServer(Skin skin) {
		return "http://" + getMessageServerHost() + ":" + System.getProperty("evnedor.http.port", "8480") + "/";
	}

	public String getMessageServerHost() {
		return System.getProperty("evnedor.host", "localhost");
	}

	public int getMessageServerPort() {
		return Integer.parseInt(System.getProperty("evnedor.socket.port", "8481"));
	}
}
