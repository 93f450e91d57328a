/*
 * Fetches the country list for a locale from the web server of the current app version and skin,
 * and returns the response body parsed as a JSON object.
 */
package evnedor.android.service;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evnedor.android.BuildConfig;
import evnedor.android.core.Constants;
import evnedor.commons.exception.HttpException;
import evnedor.commons.utils.StringUtils;
import evnedor.commons.utils.UrlUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class EvneDorClient {

	/**
	 * The download timeout passed to UrlUtils.download, in milliseconds.
	 */
	private static final int TIMEOUT = 30000;
	/**
	 * Created when the class loads, and every caller shares this one object.
	 */
	private static final EvneDorClient INSTANCE = new EvneDorClient();

	public static EvneDorClient getInstance() {
		return INSTANCE;
	}

	public JsonObject getAvailableCountries(Context context, Locale locale) throws IOException, HttpException {
		// The locale string, such as pt_BR, is URL-encoded as the only query parameter.
		String url = Constants.getAppVersion().getWebServer(BuildConfig.APP_SKIN) + "countries?locale=" + StringUtils.encodeUrlParam(locale.toString());
		// The bytes are decoded as UTF-8, and a body that is not a JSON object makes
		// getAsJsonObject throw.
		return JsonParser.parseString(new String(UrlUtils.download(url, TIMEOUT), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
