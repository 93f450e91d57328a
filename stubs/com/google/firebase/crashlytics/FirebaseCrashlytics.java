/*
 * Stand-in for the Firebase Crashlytics client: the real service needs the maker's Firebase project,
 * so this one writes what the app reports to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

	private static final String TAG = "Crashlytics";
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void recordException(Throwable e) {
		Log.e(TAG, "recordException", e);
	}

	public void log(String message) {
		Log.i(TAG, message);
	}

	public void setUserId(String id) {
		Log.i(TAG, "userId=" + id);
	}
}
