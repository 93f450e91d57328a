/*
 * Tests MessageService through MainActivity's WebView under Robolectric. Messages pushed by
 * AppHost.server must turn into JavaScript calls that depend on the page shown, login replies must
 * reach preferences and the WebView, and a refused login must send the user back to number
 * verification. One test needs no app and round-trips two messages through write and Message.read.
 * startLoggedIn must run before show or lastScriptIs, because it sets the activity and web fields
 * they use; loginOf replaces both fields.
 */
package evnedor.android.service;

import static evnedor.core.net.MessageTag.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import evnedor.android.AppHost;
import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.activities.MainActivity;
import evnedor.android.core.Constants;
import evnedor.android.data.DatabaseHandler;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.net.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

	private MainActivity activity;
	private WebView web;

	@After
	public void tearDown() {
		AppHost.stop();
	}

	private void startLoggedIn(String phone, String token) throws IOException {
		AppHost.login(phone, token);
		AppHost.start();
		// Waits up to 5 s for the service to log in before building the activity, so the page
		// loads with a live session.
		assertTrue(AppHost.until(AppHost.service::isLogged, 5000));
		activity = Robolectric.setupActivity(MainActivity.class);
		web = activity.findViewById(R.id.webView);
	}

	private void show(String page) {
		// Pages live under mobile/ on the app's web server; the script the service calls depends
		// on which of them is current.
		web.loadUrl(Constants.getAppVersion().getWebServer(BuildConfig.APP_SKIN) + "mobile/" + page);
	}

	private boolean lastScriptIs(String js) {
		// Exact match on the WebView's last evaluated script, polled for up to 5 s.
		return AppHost.until(() -> js.equals(shadowOf(web).getLastEvaluatedJavascript()), 5000);
	}

	@Test
	public void pushedClipsReachThePageAsJavaScript() throws IOException {
		startLoggedIn("+5511999990001", "tok-demo-1");
		show("grupos.xhtml");
		// A new clip 7 in group 3 of type MENSAGENS must call updateCount() and be stored with
		// that group type in the local database.
		AppHost.server.push(new ReceiverPostClipMessage().putLong(TAG_CLIP_ID, 7).putLong(TAG_GRUPO, 3)
				.putInt(TAG_GRUPO_TIPO, GrupoTipo.MENSAGENS.getValue()).putLong(TAG_DATA, System.currentTimeMillis()));
		assertTrue(lastScriptIs("updateCount();"));
		assertEquals(GrupoTipo.MENSAGENS, DatabaseHandler.getInstance(activity).getClipRecebido(7).getGrupoTipo());

		// On the groups page a read confirmation calls updateGrupos(); on chat.xhtml for group 3,
		// an answer change calls updateChat().
		AppHost.server.push(new SenderConfirmReadClipMessage().putLong(TAG_CLIP_ID, 8).putLong(TAG_GRUPO, 3));
		assertTrue(lastScriptIs("updateGrupos();"));
		show("chat.xhtml?grupo=3");
		AppHost.server.push(new SenderAnswerChangeMessage().putLong(TAG_GRUPO, 3));
		assertTrue(lastScriptIs("updateChat();"));
	}

	@Test
	public void messageRoundTripKeepsTypeAndValues() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// TAG_LAYER_TYPE is put as null and must come back absent; the message text checks that
		// non-ASCII characters survive.
		new LoginResponseMessage().putResult(OperationResult.ERROR).putString(TAG_MESSAGE, "Acesso negado ção")
				.putString(TAG_LAYER_TYPE, null).putInt(TAG_TIPO, -2).putBoolean(TAG_CLEAR_CACHE, true).write(bytes);
		// The lists must keep their order and edge values: Long.MIN_VALUE and an empty string.
		new RequestAlunosResponseMessage().addLong(TAG_ALUNOS_IDS, 1).addLong(TAG_ALUNOS_IDS, Long.MIN_VALUE)
				.addString(TAG_ALUNOS_NOMES, "Ana").addString(TAG_ALUNOS_NOMES, "").write(bytes);
		// Both messages share one stream, so each read must consume exactly one message; the third
		// read hits end of stream and throws EOFException.
		InputStream in = new ByteArrayInputStream(bytes.toByteArray());

		Message login = Message.read(in);
		assertEquals(MessageType.LOGIN_RESPONSE, login.getType());
		assertEquals(OperationResult.ERROR, login.getResult());
		assertEquals("Acesso negado ção", login.getString(TAG_MESSAGE));
		assertFalse(login.has(TAG_LAYER_TYPE));
		assertEquals(-2, login.getInt(TAG_TIPO));
		assertTrue(login.getBoolean(TAG_CLEAR_CACHE));
		Message alunos = Message.read(in);
		assertEquals(Arrays.asList(1L, Long.MIN_VALUE), alunos.getLongList(TAG_ALUNOS_IDS));
		assertEquals(Arrays.asList("Ana", ""), alunos.getStringList(TAG_ALUNOS_NOMES));
		assertThrows(EOFException.class, () -> Message.read(in));
	}

	@Test
	public void refusedLoginClearsNumberAndOpensVerificaNumero() throws IOException {
		startLoggedIn("+5511999990001", "tok-demo-1");
		// Replacing the stored token and restarting the service makes the next login be refused.
		AppHost.prefs().edit().putString("access_token", "revogado").commit();
		MessageService.restartService(activity);
		assertTrue(AppHost.until(() -> {
			Intent i = shadowOf(activity).getNextStartedActivity();
			return (i != null) && String.valueOf(i.getComponent()).contains("VerificaNumeroActivity");
		}, 5000));
		// Both phone_number and access_token must be gone after the refusal.
		assertFalse(AppHost.prefs().contains("phone_number") || AppHost.prefs().contains("access_token"));
	}

	@Test
	public void loginReplyIsStoredAndALostConnectionReloadsTheWebLogin() throws IOException {
		startLoggedIn("+5511999990002", "tok-catraca-2");
		// This account's login reply gives tipo 1, clear_cache true and a hardware layer type: the
		// first two end up in preferences and the third is applied to the WebView.
		assertEquals(1, AppHost.prefs().getInt("usuario_tipo", 0));
		assertTrue(AppHost.prefs().getBoolean("clear_cache", false));
		assertEquals(View.LAYER_TYPE_HARDWARE, web.getLayerType());

		show("feed.xhtml");
		// Once every connection is dropped, the page must reload through /login? within 8 s and
		// the service must be logged in again.
		AppHost.server.dropConnections();
		assertTrue(AppHost.until(() -> shadowOf(web).getLastLoadedUrl().contains("/login?"), 8000));
		assertTrue(AppHost.service.isLogged());
	}

	@Test
	public void notificationsLoadTheirPageAndOldClipsAreCleared() throws IOException {
		AppHost.login("+5511999990001", "tok-demo-1");
		AppHost.start();
		// Clip 1 in group 3 is saved first so that the test can see it removed once the app is
		// opened from a notification.
		DatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).saveClipRecebido(1, 3, GrupoTipo.MENSAGENS.getValue(), 0);
		// The notification's extras become the redirect of the login URL: GRUPO_MENSAGENS for
		// group 3 and school 3046 opens chat.xhtml with 0 for the ids it lacks, plus the gaa and
		// notification flags.
		assertTrue(loginOf(new Intent().putExtra("dest", "GRUPO_MENSAGENS").putExtra("grupo.id", 3L).putExtra("escola.id", "3046"))
				.endsWith("&redirect=" + StringUtils.encodeUrlParam("mobile/chat.xhtml?grupo=3&escola=3046&periodo=0&colaborador=0&gaa=true&notification=true")));
		assertNull(DatabaseHandler.getInstance(activity).getClipRecebido(1));
		// NOTIFICACOES with type EVENTOS and id 9 maps to the feed with evento=9; ENTRADA_SAIDA
		// with aluno.id 5 maps to catraca.xhtml with aluno=5.
		assertTrue(loginOf(new Intent().putExtra("dest", "NOTIFICACOES").putExtra("grupo.tipo", GrupoTipo.EVENTOS.getValue()).putExtra("grupo.id", 9L))
				.contains(StringUtils.encodeUrlParam("mobile/feed.xhtml?dest=EVENTOS&evento=9&")));
		assertTrue(loginOf(new Intent().putExtra("dest", "ENTRADA_SAIDA").putExtra("aluno.id", 5L))
				.contains(StringUtils.encodeUrlParam("mobile/catraca.xhtml?dest=CATRACA&responsavel=0&escola=0&aluno=5&")));

		show("feed.xhtml?dest=agenda");
		// On the feed page, a seen-change for clip 4 must call updateFeed().
		AppHost.server.push(new SenderVistoChangeMessage().putLong(TAG_CLIP_ID, 4));
		assertTrue(lastScriptIs("updateFeed();"));
	}

	private String loginOf(Intent notification) {
		// Builds a fresh MainActivity from the notification intent, repoints activity and web at
		// it, and returns the last URL its WebView loaded.
		activity = Robolectric.buildActivity(MainActivity.class, notification.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		web = activity.findViewById(R.id.webView);
		return shadowOf(web).getLastLoadedUrl();
	}
}
