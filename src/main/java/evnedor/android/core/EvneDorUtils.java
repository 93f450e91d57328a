/*
 * Shared helpers for the app. They cover broadcast action names prefixed with the package name, so
 * each app build gets its own, and the app's private folders, created on demand. There are also a
 * per-install random id and start-up set-up for logging and crash reports.
 */
package evnedor.android.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.UUID;

import timber.log.Timber;

public final class EvneDorUtils {

	private EvneDorUtils() {
	}

	public static String getBroadcastServiceCommand(Context context) {
		// For example, package com.example.app gives com.example.app.SERVICE_COMMAND.
		return context.getPackageName() + ".SERVICE_COMMAND";
	}

	public static String getBroadcastCheckPhoneNumber(Context context) {
		return context.getPackageName() + ".CHECK_PHONE_NUMBER";
	}

	public static String getBroadcastClipStateChange(Context context) {
		return context.getPackageName() + ".CLIP_STATE_CHANGE";
	}

	public static String getBroadcastUploadProgress(Context context) {
		return context.getPackageName() + ".UPLOAD_PROGRESS";
	}

	public static String getBroadcastLogin(Context context) {
		return context.getPackageName() + ".LOGIN";
	}

	public static File getEvneDorDir(Context context) {
		return mkdirs(new File(context.getFilesDir(), "evnedor"));
	}

	public static File getEvneDorTempDir(Context context) {
		return mkdirs(new File(context.getCacheDir(), "tmp"));
	}

	private static File mkdirs(File dir) {
		// The folder is returned whether it was just created or already existed.
		dir.mkdirs();
		return dir;
	}

	/**
	 * A random id made on the first call and kept in the preferences.
	 */
	public static String getInstallId(SharedPreferences preferences) {
		String id = preferences.getString("install_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// apply writes to disk in the background, but the in-memory preferences already hold
			// the id, so later calls return the same one.
			preferences.edit().putString("install_id", id).apply();
		}
		return id;
	}

	/**
	 * Once per process: plants the log tree.
	 */
	public static synchronized void onAppCreate(Context context) {
		// Checking the tree count keeps a repeated call from planting a second tree, which would
		// log every line twice.
		if (Timber.treeCount() == 0) {
			Timber.plant(new Timber.DebugTree());
		}
	}

	public static void configureCrashlytics(SharedPreferences preferences) {
		// Crash reports are tagged with the install id rather than any user detail.
		FirebaseCrashlytics.getInstance().setUserId(getInstallId(preferences));
	}

	/**
	 * Asks MessageService to wake up its database thread (service command 4).
	 */
	public static void broadcastWakeUpDatabaseThread(Context context) {
		Intent intent = new Intent(getBroadcastServiceCommand(context));
		intent.putExtra("cmd", 4);
		context.sendBroadcast(intent);
	}
}
