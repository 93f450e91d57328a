package evnedor.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import evnedor.commons.utils.StringUtils;

import java.util.Locale;

public final class AndroidUtils {

	private AndroidUtils() {
	}

	/**
	 * Opens the uri with the given action (ACTION_VIEW when null) and mime type (none when null).
	 */
	public static void openUri(Context context, Uri uri, String action, String type) throws ActivityNotFoundException {
		Intent intent = new Intent(action == null ? Intent.ACTION_VIEW : action);
		if (type != null) intent.setDataAndType(uri, type);
		else intent.setData(uri);
		context.startActivity(intent);
	}

	public static String getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The device's ISO country in upper case: the SIM's, else the network's, else the default locale's.
	 */
	public static String getCountryCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = tm == null ? null : tm.getSimCountryIso();
		if (StringUtils.isBlank(iso) && tm != null) iso = tm.getNetworkCountryIso();
		if (StringUtils.isBlank(iso)) iso = Locale.getDefault().getCountry();
		return iso.toUpperCase(Locale.ROOT);
	}

	public static void addExtraMimeTypes(Intent intent, boolean allowPdf) {
		intent.putExtra(Intent.EXTRA_MIME_TYPES, allowPdf ? new String[]{"image/*", "video/*", "application/pdf"} : new String[]{"image/*", "video/*"});
	}
}
