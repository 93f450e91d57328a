package evnedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.core.content.FileProvider;

import evnedor.android.service.MessageService;
import evnedor.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests and the launcher: Robolectric creates no service by itself, so the real
 * MessageService is created here and handed to bindService; the tests' stand-in server runs in-process.
 */
public final class AppHost {

	public static StandInServer server;
	public static MessageService service;
	private static ServiceController<MessageService> controller;

	private AppHost() {
	}

	public static void start() throws IOException {
		try {
			// FileProvider keeps the roots of the first test's data folder in a static cache.
			Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		server = new StandInServer(0, 0);
		server.start();
		server.useAsAppServer();
		bindService();
	}

	static void bindService() {
		Application app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildService(MessageService.class).create();
		service = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class),
				service.onBind(new Intent(app, MessageService.class)));
	}

	public static void stop() {
		if (controller != null) {
			controller.destroy();
		}
		if (server != null) {
			server.stop();
		}
		controller = null;
		service = null;
		server = null;
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE);
	}

	public static void login(String phone, String token) {
		prefs().edit().putString("phone_number", phone).putString("access_token", token).commit();
	}

	/**
	 * Runs the main looper's work until cond holds or ms pass; returns cond's last value.
	 */
	public static boolean until(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return cond.getAsBoolean();
			}
		}
	}
}
