/*
 * Helpers for platform and version differences: a FileProvider uri for a file, runtime permission
 * checks, the media permission set for the running SDK, the camera check, the app's version code
 * and clipboard text.
 */
package evnedor.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class CompatibilityUtils {

	/**
	 * getUriForFile throws IllegalArgumentException when no provider with this authority covers
	 * the file's directory.
	 */
	private static final String FILE_PROVIDER_AUTHORITY = "evnedor.android.fileprovider";

	private CompatibilityUtils() {
	}

	public static Uri getUriFromFile(Context context, File file) {
		return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
	}

	/**
	 * True when all permissions are granted; otherwise asks for the missing ones (the answer comes to
	 * onRequestPermissionsResult with requestCode) and returns false.
	 */
	public static boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
		// Only permissions that are not granted are requested. An empty input array returns true
		// with no request.
		List<String> missing = new ArrayList<>();
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
		return false;
	}

	/**
	 * The permissions to read the user's photos and videos on this Android version, plus the camera when there is one.
	 */
	public static String[] getStorageAndCameraPermission(Context context) {
		List<String> permissions = new ArrayList<>();
		// From API 33, reading media is split into image and video permissions. Older versions use
		// READ_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT >= 33) {
			permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
			permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
		} else {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		// The camera is asked for only when the device reports one, so devices without a camera
		// never prompt for it.
		if (supportCamera(context)) {
			permissions.add(Manifest.permission.CAMERA);
		}
		return permissions.toArray(new String[0]);
	}

	public static boolean supportCamera(Context context) {
		// FEATURE_CAMERA_ANY counts front, back and external cameras alike.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public static int getAppVersionCode(Context context) {
		try {
			// The long version code is narrowed to int, and 0 is returned when the package lookup
			// fails.
			return (int) PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static void setClipboardText(Context context, String label, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Replaces whatever primary clip was there before.
		clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
	}
}
