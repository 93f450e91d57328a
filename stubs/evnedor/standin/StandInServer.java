/*
 * Stand-in for the school's servers (message server, web server, file storage, video host),
 * for running and testing the app on this machine.
 */
package evnedor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import evnedor.commons.utils.CryptoUtils;
import evnedor.core.net.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static evnedor.core.net.MessageTag.*;

public class StandInServer {

	private static final String STORE_LINK = "market://details?id=evnedor.android.stpauleducconf";

	private final int httpPortAsked;
	private final int socketPortAsked;
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private ExecutorService executor;
	private ServerSocket serverSocket;
	private Thread acceptor;
	private volatile String codeMode;
	/** Codes made by CHECK, by the number's digits. */
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	/** Connections whose user must send the SMS holding the code, by the number's digits. */
	private final Map<String, Conn> smsWaiting = new ConcurrentHashMap<>();
	/** Tokens issued by CONFIRM, as "digits;token". */
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private final List<String> arrivals = new CopyOnWriteArrayList<>();
	/** Uploaded files, by "/storage/1/" or "/video/2/" followed by the id. */
	private final Map<String, Upload> files = new ConcurrentHashMap<>();

	public StandInServer(int httpPort, int socketPort) {
		this.httpPortAsked = httpPort;
		this.socketPortAsked = socketPort;
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		serverSocket = new ServerSocket(socketPortAsked, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, httpPortAsked), 0);
		http.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool(StandInServer::daemon);
		http.setExecutor(executor);
		http.start();
		acceptor = daemon(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Conn conn = new Conn(serverSocket.accept());
					conns.add(conn);
					daemon(conn).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		acceptor.start();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		try {
			serverSocket.close();
			// The accept under way may still take one connection: dropConnections() closes it too.
			acceptor.join();
		} catch (IOException e) {
			// already closed
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		dropConnections();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getSocketPort() {
		return serverSocket.getLocalPort();
	}

	public void useAsAppServer() {
		System.setProperty("evnedor.host", "localhost");
		System.setProperty("evnedor.http.port", String.valueOf(getHttpPort()));
		System.setProperty("evnedor.socket.port", String.valueOf(getSocketPort()));
	}

	public void setCodeMode(String mode) {
		codeMode = mode;
	}

	public String getLastCode(String phone) {
		return codes.get(digits(phone));
	}

	public void push(Message m) {
		int sent = 0;
		for (Conn conn : conns) {
			if (conn.phone != null) {
				conn.send(m);
				sent++;
			}
		}
		print("push " + m.getType() + " para " + sent + " conexão(ões)");
	}

	public void dropConnections() {
		for (Conn conn : conns) {
			conn.close();
		}
	}

	public void receiveSms(String from, String text) {
		String digits = digits(from);
		String code = codes.get(digits);
		Conn conn = smsWaiting.get(digits);
		print("SMS recebido de " + from + ": " + text);
		if (code != null && conn != null && text != null && text.contains(code)) {
			smsWaiting.remove(digits);
			conn.send(confirmed(digits));
		}
	}

	public List<String> getArrivals() {
		return new ArrayList<>(arrivals);
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(Integer.parseInt(setting("http.port", "8480")), Integer.parseInt(setting("socket.port", "8481")));
		server.start();
		print("servidor de mensagens na porta " + server.getSocketPort() + "; web, arquivos e vídeos em http://localhost:" + server.getHttpPort() + "/");
		print("dados em " + setting("standin.data", "stubs/data") + "; códigos por " + server.mode());
		// Runs until killed.
		Thread.currentThread().join();
	}

	private void handle(Conn conn, Message m) throws IOException {
		String phone = m.getString(TAG_PHONE_NUMBER);
		String digits = digits(phone);
		Message r;
		switch (m.getType()) {
		case CHECK_PHONE_NUMBER:
			r = new CheckPhoneNumberResponseMessage();
			if (digits.length() < 11) {
				r.putResult(OperationResult.ERROR).putString(TAG_MESSAGE, "Número inválido").putString(TAG_STORE_LINK, STORE_LINK);
				print("CHECK " + phone + ": número inválido");
				break;
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(digits, code);
			r.putResult(OperationResult.SUCCESS);
			String mode = mode();
			if (mode.equals("sms")) {
				String hash = m.getString(TAG_APP_HASH);
				print("SMS para " + phone + ": EvneDor código " + code + (hash == null ? "" : " " + hash));
				r.putString(TAG_MESSAGE, "Digite o código que enviamos por SMS para " + phone + ".");
			} else if (mode.equals("send")) {
				smsWaiting.put(digits, conn);
				r.putString(TAG_MESSAGE, "EvneDor " + code);
				for (String server : setting("standin.smsServers", "5511900000001").split(",")) {
					r.addString(TAG_SMS_SERVERS, server.trim());
				}
				print("CHECK " + phone + ": aguardando o SMS \"EvneDor " + code + "\" para " + r.getStringList(TAG_SMS_SERVERS));
			} else {
				r.putString(TAG_MESSAGE, "EvneDor TOKEN: " + code);
				print("CHECK " + phone + ": código " + code + " na resposta");
			}
			break;
		case CONFIRM_PHONE_NUMBER:
			String expected = codes.get(digits);
			if (expected != null && expected.equals(m.getString(TAG_SMS_TOKEN))) {
				r = confirmed(digits);
			} else {
				r = new ConfirmPhoneNumberResponseMessage().putResult(OperationResult.ERROR).putString(TAG_MESSAGE, "Código inválido");
				print("CONFIRM " + phone + ": código inválido");
			}
			break;
		case LOGIN:
			String token = m.getString(TAG_ACCESS_TOKEN);
			boolean known = tokens.contains(digits + ";" + token);
			String[] user = null;
			for (String[] row : csv("usuarios.csv")) {
				if (digits(row[0]).equals(digits)) {
					user = row;
					known |= row[1].equals(token);
				}
			}
			r = new LoginResponseMessage();
			if (known && !digits.isEmpty()) {
				conn.phone = phone;
				r.putResult(OperationResult.SUCCESS).putString(TAG_MESSAGE, "Bem-vindo")
						.putInt(TAG_TIPO, user == null ? 0 : Integer.parseInt(user[2]))
						.putBoolean(TAG_CLEAR_CACHE, user != null && Boolean.parseBoolean(user[3]))
						.putString(TAG_LAYER_TYPE, user == null || user[4].isEmpty() ? null : user[4]);
				conn.send(r);
				r = storages();
				print("LOGIN " + phone + ": ok");
			} else {
				conn.phone = null;
				r.putResult(OperationResult.ERROR).putString(TAG_MESSAGE, "Acesso negado");
				print("LOGIN " + phone + ": acesso negado");
			}
			break;
		case REQUEST_ALUNOS:
			r = new RequestAlunosResponseMessage();
			List<String[]> alunos = csv("alunos.csv");
			for (String[] row : alunos) {
				r.addLong(TAG_ALUNOS_IDS, Long.parseLong(row[0])).addString(TAG_ALUNOS_NOMES, row[1])
						.addString(TAG_ALUNOS_CARTEIRINHAS, row[2]).addLong(TAG_ALUNOS_FOTOS, Long.parseLong(row[3]));
			}
			print("REQUEST_ALUNOS: " + alunos.size() + " alunos");
			break;
		default:
			print("mensagem " + m.getType() + " ignorada");
			return;
		}
		conn.send(r);
	}

	private Message confirmed(String digits) {
		String token = UUID.randomUUID().toString();
		tokens.add(digits + ";" + token);
		print("número +" + digits + " confirmado, token " + token);
		return new ConfirmPhoneNumberResponseMessage().putResult(OperationResult.SUCCESS)
				.putString(TAG_MESSAGE, "Número confirmado").putString(TAG_ACCESS_TOKEN, token);
	}

	private Message storages() {
		String base = "http://" + setting("host", "localhost") + ":" + getHttpPort() + "/";
		return new RequestAvailableStoragesResponseMessage()
				.addLong(TAG_STORAGES_ID, 1).addString(TAG_STORAGES_ROOT_FOLDER, base + "storage/1/").addLong(TAG_STORAGES_FLAGS, 0)
				.addLong(TAG_STORAGES_ID, 2).addString(TAG_STORAGES_ROOT_FOLDER, base + "video/2/").addLong(TAG_STORAGES_FLAGS, 1)
				.putInt(TAG_MAX_TRANSCODE_MINUTES, (int) (transcodeMillis() / 60000) + 1);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String folder = path.substring(0, path.lastIndexOf('/') + 1);
			Upload upload = files.get(folder + q.get("id"));
			switch (ex.getRequestMethod() + " " + path) {
			case "GET /countries":
				reply(ex, 200, "application/json; charset=utf-8", countries(q.get("locale")).getBytes(StandardCharsets.UTF_8));
				break;
			case "GET /imagem":
				for (String[] row : csv("alunos.csv")) {
					long foto = Long.parseLong(row[3]);
					if (foto > 0 && CryptoUtils.encryptHex(String.valueOf(foto)).equals(q.get("id"))) {
						reply(ex, 200, "image/jpeg", Files.readAllBytes(data(foto + ".jpg")));
						return;
					}
				}
				reply(ex, 404, null, new byte[0]);
				break;
			case "POST /standin/push":
				Message m = MessageType.valueOf(q.get("type")).createMessage();
				if (q.containsKey("clipId")) m.putLong(TAG_CLIP_ID, Long.parseLong(q.get("clipId")));
				if (q.containsKey("grupo")) m.putLong(TAG_GRUPO, Long.parseLong(q.get("grupo")));
				if (q.containsKey("grupoTipo")) m.putInt(TAG_GRUPO_TIPO, Integer.parseInt(q.get("grupoTipo")));
				if (m.getType() == MessageType.RECEIVER_POST_CLIP) m.putLong(TAG_DATA, System.currentTimeMillis());
				push(m);
				reply(ex, 200, null, new byte[0]);
				break;
			case "POST /standin/sms":
				receiveSms(q.get("from"), new String(body, StandardCharsets.UTF_8));
				reply(ex, 200, null, new byte[0]);
				break;
			case "POST /standin/drop":
				print("derrubando " + conns.size() + " conexão(ões)");
				dropConnections();
				reply(ex, 200, null, new byte[0]);
				break;
			case "POST /chegada":
				Map<String, String> p = params(new String(body, StandardCharsets.UTF_8));
				String line = "chegada=" + p.get("chegada") + "&portaria=" + p.get("portaria") + "&panic=" + p.get("panic")
						+ (p.containsKey("lat") ? "&lat=" + p.get("lat") + "&lng=" + p.get("lng") : "");
				arrivals.add(line);
				print("chegada: " + line);
				reply(ex, 200, null, new byte[0]);
				break;
			case "POST /storage/1/upload":
			case "POST /video/2/upload":
				String id = UUID.randomUUID().toString().replace("-", "");
				files.put(folder + id, new Upload(body, q.get("mime")));
				print("upload em " + folder + ": " + id + ", " + body.length + " bytes, " + q.get("mime"));
				reply(ex, 200, "text/plain; charset=utf-8", id.getBytes(StandardCharsets.UTF_8));
				break;
			case "GET /storage/1/file":
			case "GET /video/2/file":
				if (upload == null) reply(ex, 404, null, new byte[0]);
				else reply(ex, 200, upload.mime == null ? "application/octet-stream" : upload.mime, upload.bytes);
				break;
			case "GET /video/2/status":
				if (upload == null) {
					reply(ex, 404, null, new byte[0]);
					break;
				}
				boolean mp4 = upload.bytes.length >= 8 && new String(upload.bytes, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp");
				String status = System.currentTimeMillis() - upload.time < transcodeMillis() ? "in_progress" : mp4 ? "complete" : "error";
				reply(ex, 200, "application/json", ("{\"status\":\"" + status + "\",\"playable\":" + status.equals("complete") + "}").getBytes(StandardCharsets.UTF_8));
				break;
			default:
				reply(ex, 404, null, new byte[0]);
			}
		} catch (Exception e) {
			print(ex.getRequestURI() + ": " + e);
			reply(ex, 400, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/**
	 * Each country of the data file, named in the locale's language (Portuguese when the file has
	 * no name in it).
	 */
	private String countries(String locale) throws IOException {
		String language = locale == null ? "pt" : locale.split("_")[0];
		JsonArray list = new JsonArray();
		for (JsonElement e : JsonParser.parseString(Files.readString(data("countries.json"))).getAsJsonObject().getAsJsonArray("countries")) {
			JsonObject country = e.getAsJsonObject().deepCopy();
			JsonObject names = country.remove("names").getAsJsonObject();
			country.add("name", names.has(language) ? names.get(language) : names.get("pt"));
			list.add(country);
		}
		JsonObject json = new JsonObject();
		json.add("countries", list);
		return json.toString();
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) {
		try {
			if (type != null) ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
		} catch (IOException e) {
			// the client went away
		}
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					params.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private static List<String[]> csv(String name) throws IOException {
		List<String> lines = Files.readAllLines(data(name), StandardCharsets.UTF_8);
		List<String[]> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			if (!line.isBlank()) rows.add(line.split(";", -1));
		}
		return rows;
	}

	private static Path data(String name) {
		return Paths.get(setting("standin.data", "stubs/data"), name);
	}

	private static String setting(String name, String defaultValue) {
		return System.getProperty("evnedor." + name, defaultValue);
	}

	private String mode() {
		return codeMode != null ? codeMode : setting("standin.codeMode", "token");
	}

	private static long transcodeMillis() {
		return Long.parseLong(setting("standin.transcodeMillis", "3000"));
	}

	private static String digits(String phone) {
		return phone == null ? "" : phone.replaceAll("\\D", "");
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "stand-in");
		t.setDaemon(true);
		return t;
	}

	private static void print(String s) {
		System.out.println("[stand-in] " + s);
	}

	private static class Upload {
		final byte[] bytes;
		final String mime;
		final long time = System.currentTimeMillis();

		Upload(byte[] bytes, String mime) {
			this.bytes = bytes;
			this.mime = mime;
		}
	}

	/** One app connection: a thread reads its messages; sends are one frame at a time. */
	private class Conn implements Runnable {
		final Socket socket;
		final OutputStream out;
		/** The number logged in on this connection, null until a good LOGIN. */
		volatile String phone;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(Message m) {
			try {
				m.write(out);
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			conns.remove(this);
			smsWaiting.values().remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		public void run() {
			print("app conectada");
			try {
				InputStream in = socket.getInputStream();
				while (true) {
					handle(this, Message.read(in));
				}
			} catch (IOException e) {
				print("conexão encerrada (" + e + ")");
			} finally {
				close();
			}
		}
	}
}
