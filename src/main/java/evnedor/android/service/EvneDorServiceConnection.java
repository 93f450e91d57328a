/*
 * Holds the MessageService handed over by a local bind so callers can read it from any thread. It
 * is null before the connection and after a disconnect.
 */
package evnedor.android.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class EvneDorServiceConnection implements ServiceConnection {

	/**
	 * Volatile because the binder callbacks run on the main thread, while the getters may be
	 * called from elsewhere.
	 */
	private volatile MessageService service;

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// A binder that is not a LocalBinder leaves service unchanged.
		if (binder instanceof MessageService.LocalBinder) {
			service = ((MessageService.LocalBinder) binder).getService();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	public MessageService getService() {
		return service;
	}

	/**
	 * True until the bound service has a live socket to the message server.
	 */
	public boolean isNotConnected() {
		// Read once into a local, so a disconnect cannot null the field between the check and the
		// call.
		MessageService s = service;
		return (s == null) || !s.isConnected();
	}
}
