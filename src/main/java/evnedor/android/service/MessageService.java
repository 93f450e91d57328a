/*
 * A single background thread connects a socket to the message server of the current app version,
 * logs in, then reads messages until a read throws or the service is destroyed, and reconnects
 * after a pause. The handle method routes each incoming message by type: it updates preferences,
 * the database or the storage config, wakes a waiting getAlunos call or the sync thread, and sends
 * broadcasts limited to this package. Each message this class writes goes through send, which
 * writes under writeLock to the current socket's stream. A command receiver queues the
 * phone-number check and confirm messages on a single-thread sender. The restart method closes the
 * socket to force a fresh connection and login.
 */
package evnedor.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import evnedor.android.BuildConfig;
import evnedor.android.core.AppVersion;
import evnedor.android.core.Constants;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.Storage;
import evnedor.android.core.StorageConfig;
import evnedor.android.core.StoredFile;
import evnedor.android.data.Aluno;
import evnedor.android.data.DatabaseHandler;
import evnedor.core.enums.ClipType;
import evnedor.core.net.CheckPhoneNumberMessage;
import evnedor.core.net.ConfirmPhoneNumberMessage;
import evnedor.core.net.LoginMessage;
import evnedor.core.net.Message;
import evnedor.core.net.MessageTag;
import evnedor.core.net.OperationResult;
import evnedor.core.net.RequestAlunosMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Keeps a socket to the message server, logs in with the stored number and token, and turns the
 * server's replies and pushes into broadcasts. All the work starts in onCreate.
 */
public class MessageService extends Service {

	private static final String TAG = "MessageService";
	/**
	 * Milliseconds allowed for the TCP connect. A slower connect throws and goes down the retry
	 * path.
	 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	/**
	 * Pause in milliseconds before reconnecting after any connection end that a restart did not
	 * cause.
	 */
	private static final long RETRY_DELAY = 1500;
	/**
	 * The longest time getAlunos waits for the server's reply, in milliseconds.
	 */
	private static final long ALUNOS_TIMEOUT = 30 * 1000;

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this object.
	 * startService uses it to skip a running service, and restartService uses it to reach that
	 * service.
	 */
	private static volatile MessageService instance;

	public final Storage storage = new Storage();

	private final IBinder binder = new LocalBinder();
	/**
	 * Guards out: send writes under this lock and connectionLoop replaces or clears out under it,
	 * so a message never goes to a stream that is being swapped.
	 */
	private final Object writeLock = new Object();
	/**
	 * Guards alunosReply. getAlunos waits on this lock and handle notifies it.
	 */
	private final Object alunosLock = new Object();
	/**
	 * A single worker, so queued sends are written in the order they arrive.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	private SharedPreferences preferences;
	private BroadcastReceiver commandReceiver;
	private AlunosSincThread sincThread;
	private Thread connectionThread;

	private volatile boolean destroyed;
	private volatile Socket socket;
	/**
	 * The buffered output of the current socket, null between connections. It is read and written
	 * only under writeLock.
	 */
	private OutputStream out;
	/**
	 * True from a successful LOGIN_RESPONSE until the connection ends.
	 */
	private volatile boolean logged;
	/**
	 * Set by restart(): the next connection end is no loss and reconnects at once.
	 */
	private volatile boolean restarted;
	/**
	 * True while the current connection follows a lost one, until its login succeeds.
	 */
	private volatile boolean relogin;
	/**
	 * The number from the last check command. The confirm command and a successful confirm reply
	 * reuse it, so a confirm sent before any check carries null.
	 */
	private volatile String phone;
	/**
	 * The last REQUEST_ALUNOS_RESPONSE, cleared before each request.
	 */
	private Message alunosReply;

	/**
	 * Skips the call once onCreate has set instance.
	 */
	public static void startService(Context context) {
		if (instance == null) {
			context.startService(new Intent(context, MessageService.class));
		}
	}

	/**
	 * Drops the socket; the service reconnects and logs in with the stored number and token.
	 */
	public static void restartService(Context context) {
		// Read once into a local, so an onDestroy clearing instance cannot make it null between
		// the check and the use.
		MessageService service = instance;
		if (service == null) {
			startService(context);
		} else {
			service.restart();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published first, so the static start and restart helpers see the running service.
		instance = this;
		preferences = getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE);
		commandReceiver = new CommandReceiver();
		// Registered as not exported, so only this app can send service commands.
		ContextCompat.registerReceiver(this, commandReceiver, new IntentFilter(EvneDorUtils.getBroadcastServiceCommand(this)), ContextCompat.RECEIVER_NOT_EXPORTED);
		// Created here, but handle starts it at the first successful login.
		sincThread = new AlunosSincThread(this);
		// All connecting, reading and reconnecting happens on this one thread.
		connectionThread = new Thread(this::connectionLoop, "MessageService");
		connectionThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so if the system kills the process it recreates the service and onCreate
		// connects again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Set before the socket is closed, so connectionLoop stops instead of reconnecting.
		destroyed = true;
		if (instance == this) {
			instance = null;
		}
		// Closing the socket makes the blocked read in connectionLoop throw and leave its inner
		// loop.
		closeSocket();
		// The interrupt ends a retry sleep at once.
		connectionThread.interrupt();
		sincThread.interrupt();
		sender.shutdownNow();
		unregisterReceiver(commandReceiver);
		super.onDestroy();
	}

	/**
	 * A socket that connected and was later closed counts as not connected.
	 */
	public boolean isConnected() {
		Socket s = socket;
		return (s != null) && s.isConnected() && !s.isClosed();
	}

	public boolean isLogged() {
		return logged;
	}

	/**
	 * Asks the server for the students and waits for the reply; null when not connected or on timeout.
	 */
	public List<Aluno> getAlunos() throws InterruptedException {
		Message reply;
		// The lock is held from clearing the reply through the wait. A reply that arrives in
		// between therefore cannot be lost: handle blocks on the lock until wait releases it.
		synchronized (alunosLock) {
			alunosReply = null;
			if (!send(new RequestAlunosMessage())) {
				return null;
			}
			// The deadline loop survives spurious wakeups. For example, if it wakes after 12 s
			// with no reply, it waits the 18 s that are left.
			long end = System.currentTimeMillis() + ALUNOS_TIMEOUT;
			long left;
			while ((alunosReply == null) && ((left = end - System.currentTimeMillis()) > 0)) {
				alunosLock.wait(left);
			}
			reply = alunosReply;
		}
		if (reply == null) {
			return null;
		}
		// The four lists are read as parallel lists: entry i of each one describes the i-th
		// student, and ids sets the count.
		List<Long> ids = reply.getLongList(MessageTag.TAG_ALUNOS_IDS);
		List<String> nomes = reply.getStringList(MessageTag.TAG_ALUNOS_NOMES);
		List<String> carteirinhas = reply.getStringList(MessageTag.TAG_ALUNOS_CARTEIRINHAS);
		List<Long> fotos = reply.getLongList(MessageTag.TAG_ALUNOS_FOTOS);
		List<Aluno> alunos = new ArrayList<>(ids.size());
		for (int i = 0; i < ids.size(); i++) {
			alunos.add(new Aluno(ids.get(i), nomes.get(i), carteirinhas.get(i), fotos.get(i)));
		}
		return alunos;
	}

	/**
	 * The stored video controller of that hash, or null.
	 */
	public StoredFile getVideoId(String hash, ClipType type) {
		return DatabaseHandler.getInstance(this).getVideoController(hash);
	}

	/**
	 * Does nothing while no socket exists, as during a retry pause. Otherwise the flag makes
	 * connectionLoop reconnect without pausing and treat the drop as no loss, so no relogin
	 * broadcast follows.
	 */
	private void restart() {
		if (socket != null) {
			restarted = true;
			closeSocket();
		}
	}

	/**
	 * Reads the field once, because connectionLoop may null it at the same time. A failure to
	 * close is only logged.
	 */
	private void closeSocket() {
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Timber.tag(TAG).w(e, "Falha ao fechar o socket");
			}
		}
	}

	private void connectionLoop() {
		// Becomes true once a connected socket ends and stays true across retries until a restart,
		// so every later successful login broadcasts a relogin.
		boolean lost = false;
		while (!destroyed) {
			boolean connected = false;
			// try-with-resources closes the socket on every way out of the block.
			try (Socket s = new Socket()) {
				// Published before the connect, so restart and onDestroy can close the socket even
				// while it is still connecting.
				socket = s;
				AppVersion server = Constants.getAppVersion();
				s.connect(new InetSocketAddress(server.getMessageServerHost(), server.getMessageServerPort()), CONNECT_TIMEOUT);
				// Only a completed connect counts toward lost. A connect that fails just retries.
				connected = true;
				synchronized (writeLock) {
					out = new BufferedOutputStream(s.getOutputStream());
				}
				Timber.tag(TAG).i("Conectado");
				relogin = lost;
				// The login goes out before the first read, and its reply arrives through handle.
				login();
				InputStream in = new BufferedInputStream(s.getInputStream());
				// Reads until Message.read throws or the service is destroyed.
				while (!destroyed) {
					handle(Message.read(in));
				}
			} catch (Exception e) {
				// Any exception, including a connect timeout, ends the connection the same way.
				Timber.tag(TAG).w("Conexão encerrada: %s", e.toString());
			}
			// Cleared after the socket has closed, so send returns false until the next connection
			// sets out again.
			synchronized (writeLock) {
				out = null;
			}
			socket = null;
			logged = false;
			// A restart reconnects at once with lost reset. Any other end marks lost if the socket
			// had connected, then waits RETRY_DELAY.
			if (restarted) {
				restarted = false;
				lost = false;
			} else {
				lost |= connected;
				try {
					Thread.sleep(RETRY_DELAY);
				} catch (InterruptedException e) {
					// The interrupt from onDestroy ends the thread here.
					return;
				}
			}
		}
	}

	/**
	 * Without both a stored number and a stored token nothing is sent, and logged stays false on
	 * this connection.
	 */
	private void login() {
		String number = preferences.getString("phone_number", null);
		String token = preferences.getString("access_token", null);
		if ((number != null) && (token != null)) {
			send(new LoginMessage().putString(MessageTag.TAG_PHONE_NUMBER, number).putString(MessageTag.TAG_ACCESS_TOKEN, token)
					.putInt(MessageTag.TAG_PHONE_APP_VERSION_CODE, BuildConfig.VERSION_CODE).putLong(MessageTag.TAG_APP_ESCOLA, BuildConfig.APP_ESCOLA)
					.putInt(MessageTag.TAG_SKIN, BuildConfig.APP_SKIN.ordinal()));
		}
	}

	/**
	 * Returns false rather than throwing when there is no connection or the write fails. After a
	 * failed write, out stays set until the connection ends.
	 */
	private boolean send(Message message) {
		synchronized (writeLock) {
			if (out == null) {
				return false;
			}
			try {
				message.write(out);
				return true;
			} catch (IOException e) {
				Timber.tag(TAG).w("Falha ao enviar %s: %s", message.getType(), e.toString());
				return false;
			}
		}
	}

	/**
	 * Runs on the connection thread, one message at a time, in the order the server sent them.
	 */
	private void handle(Message m) {
		Timber.tag(TAG).d("Recebido %s", m.getType());
		boolean success = m.getResult() == OperationResult.SUCCESS;
		DatabaseHandler db = DatabaseHandler.getInstance(this);
		switch (m.getType()) {
			case LOGIN_RESPONSE:
				if (success) {
					// A successful login stores the user type, the cache flag and the layer type
					// before it marks the service logged in.
					preferences.edit().putInt("usuario_tipo", m.getInt(MessageTag.TAG_TIPO)).putBoolean("clear_cache", m.getBoolean(MessageTag.TAG_CLEAR_CACHE))
							.putString("layer_type", m.getString(MessageTag.TAG_LAYER_TYPE)).apply();
					logged = true;
					// Started at the first good login, so its first pass finds the service logged in and syncs at once.
					if (sincThread.getState() == Thread.State.NEW) {
						sincThread.start();
					} else {
						sincThread.wakeUp();
					}
					if (relogin) {
						relogin = false;
						broadcastLogin(2);
					}
				} else {
					// A refused login forgets the stored number and token, so later connections
					// skip login until a successful confirm stores new ones.
					preferences.edit().remove("phone_number").remove("access_token").apply();
					broadcastLogin(1);
				}
				break;
			case CHECK_PHONE_NUMBER_RESPONSE: {
				// Step 1 only when the server succeeded and listed SMS servers. Every other reply
				// becomes step 5.
				boolean sms = success && m.has(MessageTag.TAG_SMS_SERVERS);
				Intent intent = checkPhoneNumberIntent(sms ? 1 : 5, m);
				if (sms) {
					intent.putExtra("smsServers", m.getStringList(MessageTag.TAG_SMS_SERVERS).toArray(new String[0]));
				}
				intent.putExtra("storeLink", m.getString(MessageTag.TAG_STORE_LINK));
				broadcast(intent);
				break;
			}
			case CONFIRM_PHONE_NUMBER_RESPONSE:
				if (success) {
					// Stores the number from the last check command together with the token just
					// issued. Login happens only on a later connection, for example after
					// restartService.
					preferences.edit().putString("phone_number", phone).putString("access_token", m.getString(MessageTag.TAG_ACCESS_TOKEN)).apply();
				}
				// Broadcast for failures too, with step 3 and the server's result.
				broadcast(checkPhoneNumberIntent(3, m));
				break;
			case REQUEST_AVAILABLE_STORAGES_RESPONSE:
				storage.setStorageConfig(new StorageConfig(m));
				break;
			case REQUEST_ALUNOS_RESPONSE:
				synchronized (alunosLock) {
					// Set under the lock, so the waiting getAlunos sees the reply when it wakes.
					alunosReply = m;
					alunosLock.notifyAll();
				}
				break;
			case RECEIVER_POST_CLIP:
				// Saves the received clip with its group, group type and date before broadcasting
				// the change.
				db.saveClipRecebido(m.getLong(MessageTag.TAG_CLIP_ID), m.getLong(MessageTag.TAG_GRUPO), m.getInt(MessageTag.TAG_GRUPO_TIPO), m.getLong(MessageTag.TAG_DATA));
				broadcastClipState(m.getLong(MessageTag.TAG_CLIP_ID), 2);
				break;
			case RECEIVER_DELETE_CLIP:
				// The row stays, so MainActivity still finds the clip's group; clearOldClips removes it with age.
				broadcastClipState(m.getLong(MessageTag.TAG_CLIP_ID), 2);
				break;
			case SENDER_CONFIRM_READ_CLIP:
			case SENDER_LIKES_CHANGE:
				// Both types store the sent clip with its group and broadcast change 1.
				db.saveClipEnviado(m.getLong(MessageTag.TAG_CLIP_ID), m.getLong(MessageTag.TAG_GRUPO));
				broadcastClipState(m.getLong(MessageTag.TAG_CLIP_ID), 1);
				break;
			case SENDER_VISTO_CHANGE:
				broadcastClipState(m.getLong(MessageTag.TAG_CLIP_ID), 11);
				break;
			case SENDER_ANSWER_CHANGE:
				// This case passes the group id, not a clip id, as the broadcast's id.
				broadcastClipState(m.getLong(MessageTag.TAG_GRUPO), 12);
				break;
			// Other types get only the debug log above.
			default:
				break;
		}
	}

	/**
	 * Builds the check-phone-number broadcast shared by the steps, carrying the server's result
	 * value and message text.
	 */
	private Intent checkPhoneNumberIntent(int step, Message m) {
		Intent intent = new Intent(EvneDorUtils.getBroadcastCheckPhoneNumber(this));
		intent.putExtra("step", step);
		intent.putExtra("result", m.getResult().getValue());
		intent.putExtra("message", m.getString(MessageTag.TAG_MESSAGE));
		return intent;
	}

	private void broadcastLogin(int cmd) {
		broadcast(new Intent(EvneDorUtils.getBroadcastLogin(this)).putExtra("cmd", cmd));
	}

	private void broadcastClipState(long id, int change) {
		broadcast(new Intent(EvneDorUtils.getBroadcastClipStateChange(this)).putExtra("id", id).putExtra("change", change));
	}

	private void broadcast(Intent intent) {
		// Limited to this package, so only the app's own receivers get it.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Returned from onBind, so clients in the same process get the service object directly.
	 */
	class LocalBinder extends Binder {
		MessageService getService() {
			return MessageService.this;
		}
	}

	/**
	 * Service commands: 2 checks a number, 3 confirms it with the code, 4 wakes the database thread.
	 * Sends run off the main thread.
	 */
	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing cmd reads as 0 and is ignored.
			switch (intent.getIntExtra("cmd", 0)) {
				case 2:
					// Kept for the confirm command and for saving with the token on success.
					phone = intent.getStringExtra("phone");
					Message check = new CheckPhoneNumberMessage().putString(MessageTag.TAG_PHONE_NUMBER, phone).putString(MessageTag.TAG_APP_HASH, intent.getStringExtra("app_hash"));
					sender.execute(() -> send(check));
					break;
				case 3:
					Message confirm = new ConfirmPhoneNumberMessage().putString(MessageTag.TAG_PHONE_NUMBER, phone).putString(MessageTag.TAG_SMS_TOKEN, intent.getStringExtra("codigo"));
					sender.execute(() -> send(confirm));
					break;
				case 4:
					// Lets the sync thread run a pass without waiting for the next login.
					sincThread.wakeUp();
					break;
				default:
					break;
			}
		}
	}
}
