/*
 * Picks the DEBUG or RELEASE server settings from the build type once, when the class loads.
 */
package evnedor.android.core;

import evnedor.android.BuildConfig;

public final class Constants {

	public static final AppVersion APP_VERSION = BuildConfig.DEBUG ? AppVersion.DEBUG : AppVersion.RELEASE;

	private Constants() {
	}

	public static AppVersion getAppVersion() {
		return APP_VERSION;
	}
}
