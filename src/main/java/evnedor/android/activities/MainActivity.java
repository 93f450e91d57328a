/*
 * Hosts a WebView that loads the server's mobile pages, signs in with the stored phone number and
 * access token, and exposes this activity to page scripts as "handler". Notification extras become
 * a relative redirect path that doLogin carries inside the login URL. Registered broadcast
 * receivers turn clip-state, upload-progress and login events into JavaScript calls on the current
 * page. Pickers, QR reading, chosen-file uploads and file viewing go through
 * startActivityForResult and permission prompts, with the pending state kept in fields between
 * request and result. The WebViewClient callbacks set the loading, redirecting and inError flags,
 * which decide when the splash or progress dialog is hidden.
 */
package evnedor.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.core.AppVersion;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.Constants;
import evnedor.android.core.StoredFile;
import evnedor.android.core.UploadFileProgressListener;
import evnedor.android.core.ViewFileException;
import evnedor.android.core.ViewFileProgressListener;
import evnedor.android.data.ClipAlbum;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.DateUtils;
import evnedor.android.utils.ImageUtils;
import evnedor.android.utils.ProgressDialog;
import evnedor.android.utils.WebViewUtils;
import evnedor.commons.utils.DigestUtils;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.NumberUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.enums.UsuarioTipo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vimeo.enums.TranscodeStatus;
import com.vimeo.responses.VideoResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Implements OnCancelListener so cancelling a dialog finishes the activity, and
 * UploadFileProgressListener so storage uploads report their percentage to the page.
 */
public class MainActivity extends EvneDorActivity implements DialogInterface.OnCancelListener, UploadFileProgressListener {

  private static final String TAG = "MainActivity";

  /**
   * Guards progress, firstProgress and firstShow inside the runnables posted by startWait and
   * stopWait.
   */
  private final Object lock = new Object();

  /**
   * Activity request codes, routed in onActivityResult; REQUEST_CHEGADA has no case there, so a
   * ChegadaActivity result takes no action.
   */
  private static final int REQUEST_LEITOR_QRCODE = 5;
  private static final int REQUEST_FILE_CHOOSER = 4;
  private static final int REQUEST_CHEGADA = 3;
  private static final int REQUEST_VERIFICA_NUMERO = 1;
  private static final int REQUEST_WEBVIEW_FILE_CHOOSER = 2;

  /**
   * Permission request codes, a separate numbering from the activity codes, routed in
   * onRequestPermissionsResult.
   */
  private static final int PERMISSION_REQUEST_CALENDAR = 1;
  private static final int PERMISSION_REQUEST_STORAGE_VIEW_FILE = 2;
  private static final int PERMISSION_REQUEST_STORAGE_WEBVIEW = 3;
  private static final int PERMISSION_REQUEST_FILE_CHOOSER = 4;

  private WebView web;
  private ProgressDialog progress;
  /**
   * Mirrors whether FLAG_KEEP_SCREEN_ON is set, so onPageStarted only touches the window flags
   * when the state changes.
   */
  private boolean keepScreenOn = false;
  /**
   * Last internal page that finished loading; used by back navigation from external pages and by
   * the retry after a host-lookup error.
   */
  private String lastUrl;
  /**
   * Set when a second onPageStarted arrives before onPageFinished; while true, onPageFinished
   * keeps the wait dialog up.
   */
  private boolean redirecting;
  /**
   * Set by load errors or the error-page title; while true, onPageFinished does not hide the wait
   * dialog.
   */
  private boolean inError;
  private boolean loading;
  /**
   * The page's file-input callback, held from onShowFileChooser until the REQUEST_FILE_CHOOSER
   * result or a denied permission.
   */
  private ValueCallback<Uri[]> mFilePathCallback;
  private List<EvneDorBroadcastReceiver> receivers;
  /**
   * Target of the camera capture intent in both pickers; deleted or marked for deletion once the
   * result is handled.
   */
  private File tmpPhotoFile;
  /**
   * Full-screen splash used only for the first wait; later waits use the progress dialog.
   */
  private Dialog firstProgress;
  private boolean firstShow;
  /**
   * Counter behind generateRequestCode.
   */
  private static int requestCode = 1;
  /**
   * id, hash, version, storage and preferredApps hold the arguments of the last doViewFile so
   * openFile() can run after the permission result.
   */
  private String id;
  private String hash;
  private int version;
  private long storage;
  private String preferredApps;
  /**
   * Picker options: allowPdf and allowMultiple feed showSelectFile, and types holds the page's
   * accept types for showSelectFileUpload.
   */
  private boolean allowPdf;
  private boolean allowMultiple;
  private String[] types;
  /**
   * Maintained by onResume and onPause; onPageFinished reads it before starting the message
   * service.
   */
  private boolean isInForeground;
  /**
   * Page refresh scripts queued by onClipRecebido and drained by EvaluateJavascriptQueueRunnable;
   * concurrent because the drain runs on the executor thread.
   */
  private final Queue<String> updateQueue = new ConcurrentLinkedQueue<String>();
  /**
   * Single thread, so scheduled queue drains never run in parallel.
   */
  private final ScheduledExecutorService clipRecebidoExecutor = Executors.newSingleThreadScheduledExecutor();
  /**
   * Pending drain, cancelled by the next onClipRecebido so bursts of received clips collapse into
   * one drain.
   */
  private ScheduledFuture<?> lastClipRecebido;
  /**
   * Kept apart from the list so onPageFinished can reset its progress cache.
   */
  private UploadProgressBroadcast uploadProgressReceiver;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // Configures the WebView, decides between number verification and login, then registers the
    // broadcast receivers.
    super.onCreate(savedInstanceState);

    EvneDorUtils.onAppCreate(this);

    // Limpando mensagens antigas
    DatabaseHandler.getInstance(this).clearOldClips();

    setContentView(R.layout.main);

    web = findViewById(R.id.webView);

    final WebSettings webviewSettings = web.getSettings();

    // JavaScript is required both for the handler bridge and for every evaluateJavascript call
    // this activity makes.
    webviewSettings.setJavaScriptEnabled(true);
    webviewSettings.setBuiltInZoomControls(true);
    webviewSettings.setDomStorageEnabled(true);
    // Lets the WebView load file and content URIs.
    webviewSettings.setAllowFileAccess(true);
    webviewSettings.setAllowContentAccess(true);

    // Every @JavascriptInterface method of this activity becomes callable as handler.method(...)
    // from the page; those calls arrive on the WebView's bridge thread, not the UI thread.
    web.addJavascriptInterface(this, "handler");
    web.setWebViewClient(new EvneDorWebViewClient());
    web.setWebChromeClient(new EvneDorWebChromeClient());
    web.setBackgroundColor(Color.WHITE);

    applyLayerType();

    // setRendererPriorityPolicy exists from API 26; false keeps the important priority even while
    // the view is not visible.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
    }

    // The clear_cache preference wipes the WebView cache, including disk files, before the first
    // load.
    if (this.preferences.getBoolean("clear_cache", false)) {
      web.clearCache(true);
    }

    // Flags start cleared so the first onPageFinished can hide the splash.
    inError = false;
    loading = false;
    redirecting = false;
    firstShow = true;

    final Bundle extras = getIntent().getExtras();
    final String login = preferences.getString("phone_number", null);
    final String access_key = preferences.getString("access_token", null);

    // Without stored credentials the verification screen opens; its result in onActivityResult
    // then requests permissions and logs in.
    if (StringUtils.isBlank(login) || StringUtils.isBlank(access_key)) {
      doVerificaNumero();
    } else {
      checkPermissions();

      // doOpenNotificationFeed returns false only when it has already called doLogin with a
      // redirect; otherwise, or with no extras, a plain login runs.
      if ((extras == null) || doOpenNotificationFeed(extras)) {
        doLogin(null);
      }
    }

    // Each receiver supplies its own filter; registering them as not exported limits them to
    // broadcasts from this app.
    receivers = new ArrayList<EvneDorBroadcastReceiver>(4);
    receivers.add(new ClipStateChangeBroadCast());
    receivers.add(new LoginBroadcast());
    receivers.add(uploadProgressReceiver = new UploadProgressBroadcast());

    for (final EvneDorBroadcastReceiver r : receivers) {
      ActivityCompat.registerReceiver(this, r, r.getIntentFilter(), RECEIVER_NOT_EXPORTED);
    }
  }

  /**
   * Returns true when the extras name no known destination, meaning the caller should do a plain
   * login; returns false after starting a login with a redirect. A group of type EVENTOS wins over
   * dest. Example: dest "CLIPS_TAXA" with escola.id 7 calls doLoginClips with apenasTaxa true,
   * giving a redirect of
   * "mobile/feed.xhtml?dest=CLIPS&escola=7&...&exibeApenasTaxas=true&notification=true".
   */
  private boolean doOpenNotificationFeed(final Bundle extras) {
    if (!extras.containsKey("dest")) {
      return true;
    }

    if (extras.containsKey("grupo.tipo")) {
      // Values are read as Object and converted by NumberUtils, so extras sent either as strings
      // or as numbers are accepted.
      final int grupoTipo = NumberUtils.toInt(extras.get("grupo.tipo"));

      if (GrupoTipo.get(grupoTipo) == GrupoTipo.EVENTOS) {
        doLoginEvento(NumberUtils.toLong(extras.get("escola.id")), NumberUtils.toLong(extras.get("periodo.id")), NumberUtils.toLong(extras.get("grupo.id")), NumberUtils.toLong(extras.get("responsavel.id")), extras.getString("categorias"));
        return false;
      }
    }

    final String dest = extras.getString("dest");

    // Bundle.getString yields null when the value is missing or not a String; both cases fall back
    // to a plain login.
    if (dest == null) {
      return true;
    }
    
    // NOTIFICACOES and CLIPS_TAXA share the clips feed with only fees shown; CLIPS shows the full
    // feed.
    switch (dest) {
      case "NOTIFICACOES":
      case "CLIPS_TAXA":
        doLoginClips(NumberUtils.toLong(extras.get("escola.id")), NumberUtils.toLong(extras.get("periodo.id")), NumberUtils.toLong(extras.get("responsavel.id")), NumberUtils.toLong(extras.get("aluno.id")), true, extras.getString("categorias"));
        break;
      case "GRUPO_MENSAGENS":
        doLoginChat(NumberUtils.toLong(extras.get("escola.id")), NumberUtils.toLong(extras.get("periodo.id")), NumberUtils.toLong(extras.get("grupo.id")), NumberUtils.toLong(extras.get("colaborador.id")));
        break;
      case "EVENTOS":
        doLoginEvento(NumberUtils.toLong(extras.get("escola.id")), NumberUtils.toLong(extras.get("periodo.id")), NumberUtils.toLong(extras.get("grupo.id")), NumberUtils.toLong(extras.get("responsavel.id")), extras.getString("categorias"));
        break;
      case "COLAB_AGENDA":
        doLoginAgendaColaborador(NumberUtils.toLong(extras.get("escola.id")), NumberUtils.toLong(extras.get("periodo.id")), NumberUtils.toLong(extras.get("aluno.id")), NumberUtils.toLong(extras.get("grupo.id")), NumberUtils.toLong(extras.get("categoria.id")), NumberUtils.toLong(extras.get("colaborador.id")));
        break;
      case "CLIPS":
        doLoginClips(NumberUtils.toLong(extras.get("escola.id")), NumberUtils.toLong(extras.get("periodo.id")), NumberUtils.toLong(extras.get("responsavel.id")), NumberUtils.toLong(extras.get("aluno.id")), false, extras.getString("categorias"));
        break;
      case "ENTRADA_SAIDA":
        doLoginCatraca(NumberUtils.toLong(extras.get("escola.id")), NumberUtils.toLong(extras.get("periodo.id")), NumberUtils.toLong(extras.get("aluno.id")), NumberUtils.toLong(extras.get("responsavel.id")));
        break;
      case "AGENDA":
        doLoginAgenda(NumberUtils.toLong(extras.get("escola.id")), NumberUtils.toLong(extras.get("periodo.id")), NumberUtils.toLong(extras.get("aluno.id")), NumberUtils.toLong(extras.get("grupo.id")), NumberUtils.toLong(extras.get("categoria.id")), NumberUtils.toLong(extras.get("responsavel.id")), NumberUtils.toInt(extras.get("responsavel.tipo")), extras.getString("categorias"));
        break;
      case "DIARIO":
        doLoginDiario(NumberUtils.toLong(extras.get("escola.id")), NumberUtils.toLong(extras.get("periodo.id")), NumberUtils.toLong(extras.get("aluno.id")), NumberUtils.toLong(extras.get("grupo.id")), NumberUtils.toLong(extras.get("categoria.id")), NumberUtils.toLong(extras.get("responsavel.id")), NumberUtils.toInt(extras.get("responsavel.tipo")), extras.getString("categorias"));
        break;
      default:
        return true;
    }

    return false;
  }

  /**
   * The doLogin* helpers build relative redirect paths; doLogin URL-encodes them into the login
   * URL. categorias is appended only when not blank.
   */
  private void doLoginChat(final long escola, final long periodo, final long chat, final long colaborador) {
    doLogin("mobile/chat.xhtml?grupo=" + chat + "&escola=" + escola + "&periodo=" + periodo + "&colaborador=" + colaborador + "&gaa=true&notification=true");
  }

  private void doLoginEvento(final long escola, final long periodo, final long eventoId, final long responsavel, final String categorias) {
    doLogin("mobile/feed.xhtml?dest=EVENTOS&evento=" + eventoId + "&responsavel=" + responsavel + "&gotoresponsavel=1&escola=" + escola + "&periodo=" + periodo + "&notification=true" + (StringUtils.isNotBlank(categorias) ? ("&categorias=" + categorias) : ""));
  }

  private void doLoginCatraca(final long escola, final long periodo, final long aluno, final long responsavel) {
    doLogin("mobile/catraca.xhtml?dest=CATRACA&responsavel=" + responsavel + "&escola=" + escola + "&aluno=" + aluno + "&periodo=" + periodo + "&notification=true");
  }

  private void doLoginAgenda(final long escola, final long periodo, final long aluno, final long turma, final long categoria, final long responsavel, final int responsavelTipo, final String categorias) {
    doLogin("mobile/feed.xhtml?dest=AGENDA&aluno=" + aluno + "&turma=" + turma + "&tipo=" + responsavelTipo + "&categoria=" + categoria + "&responsavel=" + responsavel + "&escola=" + escola + "&periodo=" + periodo + "&notification=true" + (StringUtils.isNotBlank(categorias) ? ("&categorias=" + categorias) : ""));
  }

  private void doLoginAgendaColaborador(final long escola, final long periodo, final long aluno, final long turma, final long categoria, final long colaborador) {
    doLogin("mobile/colabAgenda.xhtml?dest=COLAB_AGENDA&aluno=" + aluno + "&grupo=" + turma + "&categoria=" + categoria + "&escola=" + escola + "&periodo=" + periodo + "&colaborador=" + colaborador + "&notification=true");
  }

  private void doLoginDiario(final long escola, final long periodo, final long aluno, final long turma, final long categoria, final long responsavel, final int responsavelTipo, final String categorias) {
    doLogin("mobile/feed.xhtml?dest=DIARIO&aluno=" + aluno + "&turma=" + turma + "&tipo=" + responsavelTipo + "&categoria=" + categoria + "&responsavel=" + responsavel + "&escola=" + escola + "&periodo=" + periodo + "&notification=true" + (StringUtils.isNotBlank(categorias) ? ("&categorias=" + categorias) : ""));
  }

  private void doLoginClips(final long escola, final long periodo, final long responsavel, final long aluno, final boolean apenasTaxa, final String categorias) {
    doLogin("mobile/feed.xhtml?dest=CLIPS&escola=" + escola + "&periodo=" + periodo + "&responsavel=" + responsavel + "&aluno=" + aluno + "&exibeApenasTaxas=" + apenasTaxa + "&notification=true" + (StringUtils.isNotBlank(categorias) ? ("&categorias=" + categorias) : ""));
  }

  /**
   * With no layer_type preference, or an unknown value, the WebView keeps its default layer type;
   * matching is case-insensitive.
   */
  private void applyLayerType() {
    final String layerType = this.preferences.getString("layer_type", null);

    if (layerType != null) {
      if (layerType.equalsIgnoreCase("software")) {
        Timber.tag(TAG).e("Ativando aceleração de software");
        web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      } else if (layerType.equalsIgnoreCase("hardware")) {
        Timber.tag(TAG).e("Ativando aceleração de hardware");
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      } else {
        Timber.tag(TAG).e("Layer não configurado");
      }
    } else {
      Timber.tag(TAG).e("Layer não configurado");
    }
  }

  private void checkPermissions() {
    // The check returns true when the permissions are already held; otherwise the answer arrives
    // in onRequestPermissionsResult, which calls doStartAfterPermissionResult whether or not they
    // were granted.
    if (CompatibilityUtils.checkPermissions(this, new String[]
    { Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR }, PERMISSION_REQUEST_CALENDAR)) {
      doStartAfterPermissionResult();
    }
  }

  private void doStartAfterPermissionResult() {
    // A stored user type matching APP_CATRACA opens the turnstile screen on top; the default 0 is
    // passed to match when no type is stored.
    if (UsuarioTipo.APP_CATRACA.match(this.preferences.getInt("usuario_tipo", 0))) {
      showAppCatraca();
    }
  }

  @Override
  protected void onDestroy() {
    // Unregisters each receiver registered in onCreate, and shutdownNow drops any drain still
    // scheduled on the executor.
    for (final EvneDorBroadcastReceiver r : receivers) {
      unregisterReceiver(r);
    }
    clipRecebidoExecutor.shutdownNow();

    super.onDestroy();
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    final Bundle extras = intent.getExtras();

    // Unlike onCreate, an intent with no extras reloads nothing here; extras without a known
    // destination trigger a plain login.
    if ((extras != null) && doOpenNotificationFeed(extras)) {
      doLogin(null);
    }

    super.onNewIntent(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();
    isInForeground = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    isInForeground = true;
  }

  private void doVerificaNumero() {
    startActivityForResult(new Intent(this, VerificaNumeroActivity.class), REQUEST_VERIFICA_NUMERO);
  }

  private void showAppCatraca() {
    final Intent i = new Intent(this, CatracaActivity.class);
    // SINGLE_TOP reuses an existing CatracaActivity that is already on top instead of stacking
    // another.
    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(i);
  }

  private void sair() {
    finish();
  }

  @Override
  public void onBackPressed() {
    // On an external page, back returns to lastUrl, or closes when none exists; on the root pages
    // index, perfil and update it closes; on other internal pages the page's own doBack() handles
    // it.
    final String url = web.getUrl();

    if (url != null) {
      if (isExternalPage(url)) {
        if (lastUrl != null) {
          web.loadUrl(lastUrl);
        } else {
          sair();
        }
      } else {
        if (url.contains("/index.xhtml") || url.endsWith("/perfil.xhtml") || url.endsWith("/update.xhtml")) {
          sair();
        } else {
          WebViewUtils.evaluateJavascript(web, "doBack();");
        }
      }
    } else {
      sair();
    }
  }

  /**
   * External means outside the server base URL, plus two server paths treated as external. With S
   * the server prefix: S+"mobile/feed.xhtml" is internal, S+"ticket..." and S+"boletoItau.xhtml"
   * are external, and any other host is external.
   */
  private boolean isExternalPage(final String url) {
    final String server = Constants.getAppVersion().getWebServer(BuildConfig.APP_SKIN);
    return !url.startsWith(server) || url.startsWith(server + "boletoItau.xhtml") || url.startsWith(server + "ticket");
  }

  @Override
  public void onCancel(final DialogInterface dialog) {
    sair();
  }

  /**
   * Routes each picker, verification and QR result back into the web flow; results for other codes
   * are ignored.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    switch (requestCode) {
      case REQUEST_VERIFICA_NUMERO:
        if (resultCode == RESULT_OK) {
          // Permissions are requested before logging in, matching the path onCreate takes when
          // credentials already exist.
          checkPermissions();
          doLogin(null);
        } else {
          sair();
        }
        break;
      case REQUEST_WEBVIEW_FILE_CHOOSER:
        // Native chosen-file upload started by doSelecionarArquivo; on cancel only the camera temp
        // file is removed.
        if (resultCode == RESULT_OK) {
          doWebViewUploadFile(intent);
        } else {
          FileUtils.delete(tmpPhotoFile);
        }
        break;
      case REQUEST_FILE_CHOOSER:
        if (resultCode == RESULT_OK) {
          // Page file-input flow; the callback is cleared afterwards so the next onShowFileChooser
          // starts fresh.
          doFileChooserUpload(intent);
        } else if (resultCode == RESULT_CANCELED) {
          doFileChooserCancel();
        }

        mFilePathCallback = null;
        break;
      case REQUEST_LEITOR_QRCODE:
        if (resultCode == RESULT_OK) {
          doQRCodeLido(intent);
        } else if (resultCode == RESULT_CANCELED) {
          doLeituraQRCodeCancelada();
        }
        break;
    }
  }

  private void doLeituraQRCodeCancelada() {
    WebViewUtils.evaluateJavascriptOnThread(this, web, "onLeituraQRCodeCancelada();");
  }

  /**
   * The code is URL-encoded before it goes into the single-quoted JS literal, so quotes and spaces
   * cannot break the script. Example: a b'c becomes a+b%27c. format and type default to 0 when
   * absent.
   */
  private void doQRCodeLido(final Intent data) {
    final Bundle b = data.getExtras();

    if (b != null) {
      final String qrcode = b.getString("qrcode");
      final int format = b.getInt("format");
      final int type = b.getInt("type");

      WebViewUtils.evaluateJavascriptOnThread(this, web, "onQRCodeLido('" + getEscapeQRCode(qrcode) + "', " + format + ", " + type + ");");
    }
  }

  /**
   * UTF-8 is always supported, so the raw-string fallback is not expected to run.
   */
  private static String getEscapeQRCode(final String qrcode) {
    try {
      return URLEncoder.encode(qrcode, "UTF-8");
    } catch (final UnsupportedEncodingException e) {
      Timber.tag(TAG).e(e);
      FirebaseCrashlytics.getInstance().recordException(e);
      return qrcode;
    }
  }

  /**
   * Passing null to the callback tells the WebView the selection was cancelled. If the temp file
   * cannot be deleted now, it is deleted at JVM exit.
   */
  private void doFileChooserCancel() {
    if (mFilePathCallback != null) {
      mFilePathCallback.onReceiveValue(null);
    }

    if ((tmpPhotoFile != null) && tmpPhotoFile.exists()) {
      if (!tmpPhotoFile.delete()) {
        tmpPhotoFile.deleteOnExit();
      }
    }
  }

  /**
   * Collects URIs from three result shapes: several ClipData items, a camera capture with no data
   * (taken from tmpPhotoFile), or a single data URI. Each goes through checkNormalizeImage, which
   * may drop it, so the page can receive an empty array.
   */
  private void doFileChooserUpload(final Intent intent) {
    if (mFilePathCallback != null) {
      final List<Uri> listUri = new ArrayList<Uri>();

      if ((intent != null) && (intent.getClipData() != null)) {
        for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
          final Uri uri = intent.getClipData().getItemAt(i).getUri();
          checkNormalizeImage(listUri, uri, null, null);
        }
      } else if (((intent == null) || ((intent.getData() == null) && (intent.getClipData() == null))) && (tmpPhotoFile != null)) {
        final Uri uri = CompatibilityUtils.getUriFromFile(this, tmpPhotoFile);
        // A camera capture has no provider metadata of its own, so image/jpeg and the temp file's
        // name are supplied as fallbacks.
        checkNormalizeImage(listUri, uri, "image/jpeg", FileUtils.getFileName(tmpPhotoFile.getName()));
      } else if ((intent != null) && (intent.getData() != null) && (intent.getDataString() != null)) {
        final Uri uri = Uri.parse(intent.getDataString());
        // The MIME type is guessed from the extension in the URI string; provider metadata in
        // checkNormalizeImage overrides it when present.
        final String ext = FileUtils.getFileExtensionWithoutDot(intent.getDataString());
        final String mimeType = FileUtils.getMimeTypeByExt(ext);
        checkNormalizeImage(listUri, uri, mimeType, FileUtils.getFileName(intent.getDataString()));
      }

      mFilePathCallback.onReceiveValue(listUri.toArray(new Uri[]
      {}));
    }

    // Only marked for deletion at exit; in the camera case the URI given to the page refers to
    // this file.
    if (tmpPhotoFile != null) {
      tmpPhotoFile.deleteOnExit();
    }
  }

  /**
   * Validates one URI through its provider's MIME type, size and display name, then adds either a
   * scaled JPEG copy or the original URI to listUri. Without a defaultMimeType (picker items),
   * missing columns, no row or a null cursor show an alert and skip the URI. A size of 0 or less
   * always rejects it. Any exception shows the not-accessible alert and skips it.
   */
  private void checkNormalizeImage(final List<Uri> listUri, final Uri uri, final String defaultMimeType, String fileName) {
    Timber.tag(TAG).e("CheckNormalizeImage: %s", uri);
    // Verifica se o tipo é imagem antes de executar o resize.
    try {
      String mimeType = defaultMimeType;

      try (Cursor cursor = getContentResolver().query(uri, new String[]
      { MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
        if (cursor != null) {
          if (cursor.moveToNext()) {
            final int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
            final int mimeTypeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            final int fileNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

            if ((defaultMimeType == null) && ((sizeIndex < 0) || (mimeTypeIndex < 0) || (fileNameIndex < 0))) {
              showFileNotSupportedAlert();
              return;
            }

            if ((sizeIndex >= 0) && (cursor.getLong(sizeIndex) <= 0L)) {
              showFileEmptyAlert();
              return;
            }

            // Provider values replace the defaults only when the column exists.
            mimeType = (mimeTypeIndex >= 0 ? cursor.getString(mimeTypeIndex) : defaultMimeType);
            fileName = (fileNameIndex >= 0 ? FileUtils.getFileName(cursor.getString(fileNameIndex)) : fileName);
          } else if (defaultMimeType == null) {
            showFileNotAccessibleAlert();
            return;
          }
        } else if (defaultMimeType == null) {
          showFileNotAccessibleAlert();
          return;
        }
      }

      // Images are capped at 1920 pixels; any other type passes through untouched.
      if ((mimeType != null) && mimeType.startsWith("image/")) {
        // Example: a display name "foto" gives NOR$1920_foto.jpg in the temp directory.
        final File imgFile = new File(EvneDorUtils.getEvneDorTempDir(this), "NOR$1920_" + fileName + ".jpg");
        imgFile.deleteOnExit();

        // When scaling reports false, the original URI is kept and the unused target file is
        // removed.
        if (ImageUtils.scaleMaxSize(getContentResolver(), uri, imgFile, 1920)) {
          listUri.add(CompatibilityUtils.getUriFromFile(this, imgFile));
        } else {
          listUri.add(uri);
          imgFile.delete();
        }
      } else {
        listUri.add(uri);
      }
    } catch (final Throwable t) {
      Timber.tag(TAG).e(t);
      showFileNotAccessibleAlert();
      FirebaseCrashlytics.getInstance().recordException(t);
    }
  }

  /**
   * Runs on a new thread because the upload and Vimeo polling block; the camera temp file is
   * cleaned up however the upload ends.
   */
  private void doWebViewUploadFile(final Intent data) {
    new Thread(() -> {
      try {
        execUploadFile(data);
      } catch (final Throwable t) {
        showError(t);
      } finally {
        if ((tmpPhotoFile != null) && tmpPhotoFile.exists()) {
          if (!tmpPhotoFile.delete()) {
            tmpPhotoFile.deleteOnExit();
          }
        }
      }
    }).start();
  }

  /**
   * getSelectedFile fills anexos and returns the clip type; the upload proceeds only with a type
   * and exactly one attachment, bracketed by the page's start and finish callbacks.
   */
  private void execUploadFile(final Intent data) throws Throwable {
    final ArrayList<ClipAlbum> anexos = new ArrayList<ClipAlbum>();
    final ClipType tipo = getSelectedFile(anexos, data, allowPdf, tmpPhotoFile);

    if ((tipo != null) && (anexos.size() == 1)) {
      onUploadFileStart(getString(R.string.anexando_arquivo));
      try {
        execUploadFile(tipo, anexos.get(0));
      } finally {
        onUploadFileFinish();
      }
    }
  }

  /**
   * Uploads by type, then hands the stored file's identifiers to the page as a JSON array of
   * name/value pairs through setArquivoSelecionado. For Vimeo, the file's MD5 is looked up first;
   * a known video is reused, takes the new hash and is not saved again, but still waits for
   * transcoding. Unsupported types throw, and doWebViewUploadFile reports the error.
   */
  private void execUploadFile(final ClipType tipo, final ClipAlbum anexo) throws Throwable {
    MessageService.startService(this);
    final File file = new File(anexo.getArquivo());
    final String hash = DigestUtils.md5Hex(file);
    StoredFile video = null;
    boolean save = true;

    switch (tipo) {
      case GDOC_IMAGEM:
        video = service.getService().storage.uploadFile(this, file, hash, "image/*", this);
        break;
      case VIMEO_VIDEO:
        video = service.getService().getVideoId(hash, ClipType.VIMEO_VIDEO);

        if (video == null) {
          video = service.getService().storage.uploadVimeoVideo(this, file, hash, this);
        } else {
          video.setHash(hash);
          save = false;
        }

        waitForProcessamento(video);

        // Only fresh Vimeo uploads are recorded in the local video table, then the database thread
        // is woken to process them.
        if (save) {
          DatabaseHandler.getInstance(this).insertVideoController(video);
          EvneDorUtils.broadcastWakeUpDatabaseThread(this);
        }
        break;
      case GDOC_PDF:
        video = service.getService().storage.uploadFile(this, file, hash, "application/pdf", this);
        break;
      default:
        throw new RuntimeException(getString(R.string.tipo_arquivo_nao_suportado));
    }

    final StringBuilder jsonBuilder = new StringBuilder();

    jsonBuilder.append("[").append("\n");
    // storage and storageSpace are written as bare numbers; the other values are quoted strings.
    jsonBuilder.append("  {\"name\":\"storage\", \"value\":").append(video.getStorage()).append("}, ").append("\n");
    jsonBuilder.append("  {\"name\":\"fileId\", \"value\":\"").append(video.getGDocId()).append("\"}, ").append("\n");
    jsonBuilder.append("  {\"name\":\"hash\", \"value\":\"").append(video.getHash()).append("\"}, ").append("\n");
    jsonBuilder.append("  {\"name\":\"tipo\", \"value\":\"").append(tipo.name()).append("\"}, ").append("\n");
    jsonBuilder.append("  {\"name\":\"vimeoPrivateId\", \"value\":\"").append(video.getVimeoPrivateId()).append("\"}, ").append("\n");
    jsonBuilder.append("  {\"name\":\"storageSpace\", \"value\":").append(file.length()).append("} ").append("\n");
    jsonBuilder.append("]").append("\n");

    WebViewUtils.evaluateJavascriptOnThread(this, web, "setArquivoSelecionado(" + jsonBuilder.toString() + ");");
  }

  /**
   * Polls Vimeo every 5 seconds until the transcode is COMPLETE and the video is playable. A
   * missing video or ERROR status throws at once. The time limit from the storage config is
   * checked only in the last branch, which runs while the status is IN_PROGRESS or the video is
   * not playable.
   */
  private void waitForProcessamento(final StoredFile video) throws Throwable {
    onUploadFileStart(getString(R.string.processando_video));
    final Date start = new Date();

    while (true) {
      final VideoResponse meta = service.getService().storage.getVimeoVideo(this, video.getStorage(), video.getGDocId());

      if (meta == null) {
        throw new RuntimeException(getString(R.string.video_nao_encontrado));
      } else if (meta.getTranscode().getStatus() == TranscodeStatus.ERROR) {
        throw new RuntimeException("Conversão falhou");
      } else if ((meta.getTranscode().getStatus() != TranscodeStatus.IN_PROGRESS) && meta.isPlayable()) {
        if (meta.getTranscode().getStatus() == TranscodeStatus.COMPLETE) {
          break;
        }
      } else if (DateUtils.expired(start, Calendar.MINUTE, service.getService().storage.getStorageConfig().getMaxTranscodeMinutes())) {
        throw new RuntimeException("Conversão falhou");
      }

      Thread.sleep(5000L);
    }
  }

  private void onUploadFileStart(final String status) {
    // The status text goes into a single-quoted JS literal.
    WebViewUtils.evaluateJavascriptOnThread(this, web, "onUploadFileStart('" + status + "');");
  }

  @Override
  public void onUploadFileProgress(final int percentage) {
    // Capped at 99 so the page never shows 100 until onUploadFileFinish. Example: 100 is reported
    // as 99.
    WebViewUtils.evaluateJavascriptOnThread(this, web, "onUploadFileProgress(" + Math.min(99, percentage) + ");");
  }

  private void onUploadFileFinish() {
    WebViewUtils.evaluateJavascriptOnThread(this, web, "onUploadFileFinish();");
  }

  /**
   * Loads the server login URL with the credentials and device data, or does nothing when either
   * credential is blank. A '+' in the phone number is sent as %2B, since a raw plus in a query
   * string decodes as a space. The redirect path is URL-encoded and the page opens it after login.
   */
  private void doLogin(final String redirect) {
    final String login = preferences.getString("phone_number", null);
    final String access_key = preferences.getString("access_token", null);

    if (StringUtils.isNotBlank(login) && StringUtils.isNotBlank(access_key)) {
      // Hides the WebView and shows the splash or progress dialog until onPageFinished calls
      // stopWait.
      startWait();

      web.loadUrl(Constants.getAppVersion().getWebServer(BuildConfig.APP_SKIN) + "login?os=ANDROID&phone=" + login.replaceAll("\\+", "%2B") + "&access_token=" + access_key + "&version=" + CompatibilityUtils.getAppVersionCode(this) + "&escola=" + BuildConfig.APP_ESCOLA + "&agrupamento=0" + "&skin=" + BuildConfig.APP_SKIN.ordinal() + "&parceiro=" + BuildConfig.APP_PARCEIRO.ordinal() + "&timezone=" + TimeZone.getDefault().getID() + "&locale=" + Locale.getDefault() + (redirect != null ? ("&redirect=" + StringUtils.encodeUrlParam(redirect)) : ""));
    }
  }

  /**
   * Posted to the UI thread because callers include bridge and background threads. A dialog is
   * created only when none is showing, so repeated calls do not stack. The first wait uses the
   * full-screen splash; later ones use a cancellable progress dialog whose cancel finishes the
   * activity.
   */
  private void startWait() {
    runOnUiThread(() ->
    {
      try {
        web.setVisibility(View.INVISIBLE);

        synchronized (lock) {
          if (firstShow) {
            if (firstProgress == null) {
              firstProgress = new Dialog(MainActivity.this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
              firstProgress.setContentView(R.layout.splash);

              firstProgress.show();
            }
          } else {
            if (progress == null) {
              progress = showDialog(MainActivity.this, getString(R.string.conectando_evnedor), getString(R.string.aguarde), dialogInterface -> sair());
            }
          }
        }
      } catch (final Throwable t) {
        t.printStackTrace();
      }
    });
  }

  /**
   * Dismisses whichever dialogs exist; firstShow turns false only when the splash is dismissed, so
   * every later wait uses the progress dialog.
   */
  private void stopWait() {
    runOnUiThread(() ->
    {
      web.setVisibility(View.VISIBLE);

      synchronized (lock) {
        if (progress != null) {
          try {
            progress.dismiss();
          } catch (final Throwable t) {
            t.printStackTrace();
          }

          progress = null;
        }

        if (firstProgress != null) {
          try {
            firstProgress.dismiss();
          } catch (final Throwable t) {
            t.printStackTrace();
          }

          firstProgress = null;
          firstShow = false;
        }
      }
    });
  }

  /**
   * Shows the wait at once, then retries the login after a one-second pause off the UI thread.
   */
  private void goToMainPage() {
    startWait();
    final Thread t = new Thread(() -> {
      try {
        Thread.sleep(1000);
        doLoginOnUiThread();
      } catch (final InterruptedException e) {
        e.printStackTrace();
      }
    });
    t.start();
  }

  /**
   * Like goToMainPage, but reloads lastUrl when one is known, so the user stays on the same page
   * after a transient failure.
   */
  private void goToLastPage() {
    startWait();
    final Thread t = new Thread(() -> {
      try {
        Thread.sleep(1000);

        if (StringUtils.isBlank(lastUrl)) {
          doLoginOnUiThread();
        } else {
          goToLastPageInUiThread();
        }
      } catch (final InterruptedException e) {
        e.printStackTrace();
      }
    });
    t.start();
  }

  private void goToLastPageInUiThread() {
    runOnUiThread(() ->
    {
      // The wait from goToLastPage is normally still showing; startWait only adds a dialog when
      // none exists.
      startWait();
      web.loadUrl(lastUrl);
    });
  }

  private void goPageInUiThread(final String url) {
    runOnUiThread(() -> web.loadUrl(url));
  }

  private void doLoginOnUiThread() {
    runOnUiThread(() -> doLogin(null));
  }

  /**
   * With both keys removed, doLogin does nothing and the next onCreate goes to number
   * verification.
   */
  private void resetAccessKey() {
    final SharedPreferences.Editor editor = preferences.edit();
    editor.remove("access_token");
    editor.remove("phone_number");
    editor.apply();
  }

  @JavascriptInterface
  public void doUpdateNovos(final int tipo) {
  }

  /**
   * Called by the page with an HTTP status. 400 and 403 discard the credentials, restart the
   * message service and reopen verification; 0 retries the last page; any other code returns to
   * the main page after a one-second delay.
   */
  @JavascriptInterface
  public void onStatusCode(final int statusCode) {
    Timber.e("onStatusCode %s", statusCode);

    if ((statusCode == 403) || (statusCode == 400)) {
      resetAccessKey();
      MessageService.restartService(this);
      doVerificaNumero();
    } else if (statusCode == 0) {
      goToLastPage();
    } else {
      goToMainPage();
    }
  }

  @JavascriptInterface
  public void doEstouChegandoWithPortarias(final long id, final int distancia, final String portarias, final String colorBg, final String colorText, final String icon, final boolean isPanicButtonEnabled) {
    try {
      if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
        final Intent i = new Intent(this, ChegadaActivity.class);
        i.putExtra("chegada", id);
        i.putExtra("distancia", distancia);
        i.putExtra("portarias", portarias);
        i.putExtra("bgColor", colorBg);
        i.putExtra("fgColor", colorText);
        i.putExtra("icone", icon);
        i.putExtra("showPanicButton", isPanicButtonEnabled);
        startActivityForResult(i, REQUEST_CHEGADA);
      } else {
        showDialog(getString(R.string.gps_requerido));
      }

      runOnUiThread(() -> WebViewUtils.evaluateJavascript(web, "doBack();"));
    } catch (final Throwable t) {
      showError(t);
    }
  }

  @JavascriptInterface
  public void doViewFile(final long storage, final String id, final String hash, final int version) {
    // preferredApps stays null here; openFile records it along with the other arguments.
    openFile(id, hash, version, storage, null);
  }

  @JavascriptInterface
  public void doViewFile(final long storage, final String id, final String hash, final int version, final String preferredApps) {
    openFile(id, hash, version, storage, preferredApps);
  }

  /**
   * Native picker with PDF allowed and a single file; the result goes to doWebViewUploadFile
   * through REQUEST_WEBVIEW_FILE_CHOOSER.
   */
  @JavascriptInterface
  public void doSelecionarArquivo() {
    try {
      showSelectImageVideoPdf(PERMISSION_REQUEST_STORAGE_WEBVIEW);
    } catch (final Throwable t) {
      t.printStackTrace();
    }
  }

  @JavascriptInterface
  public void doOpenExternalLink(final String url) {
    try {
      // Only the URL is given, so openLink uses AndroidUtils.openUri with no action or type.
      openLink(Uri.parse(url), null, null, null);
    } catch (final Throwable t) {
      t.printStackTrace();
    }
  }

  @JavascriptInterface
  public void doOpenExternalLink(final String url, final String action, final String type) {
    try {
      openLink(Uri.parse(url), action, type, null);
    } catch (final Throwable t) {
      t.printStackTrace();
    }
  }

  @JavascriptInterface
  public void doOpenExternalLink(final String url, final String action, final String type, final String target) {
    try {
      openLink(Uri.parse(url), action, type, target);
    } catch (final Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * No target, or an unknown one, opens the URI outside the WebView; "_self" loads it in this
   * WebView and "_blank" opens InAppWebViewActivity. A missing handler app shows a dialog.
   */
  private void openLink(final Uri uri, final String action, final String type, final String target) {
    try {
      if (target == null) {
        AndroidUtils.openUri(this, uri, action, type);
      } else {
        switch (target) {
          case "_self":
            goPageInUiThread(uri.toString());
            break;
          case "_blank":
            final Intent i = new Intent(this, InAppWebViewActivity.class);
            i.putExtra("url", uri.toString());
            startActivityForResult(i, 0);
            break;
          default:
            AndroidUtils.openUri(this, uri, action, type);
        }
      }
    } catch (final ActivityNotFoundException e) {
      e.printStackTrace();
      showDialog(getString(R.string.aplicativo_nao_encontrado));
    }
  }

  @JavascriptInterface
  public void doCopyText(final String label, final String text) {
    try {
      CompatibilityUtils.setClipboardText(this, label, text);
    } catch (final Throwable t) {
      t.printStackTrace();
    }
  }

  @JavascriptInterface
  public void doShareText(final String text) {
    try {
      final Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, text);
      // A chooser is always shown, even when only one app can handle plain text.
      startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
    } catch (final Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Compares the stored alias with the one wanted for this school or skin, and asks the user only
   * when that alias is declared in the package. Failures are only logged.
   */
  @JavascriptInterface
  public void setAlternativeIcon(final long escolaId, final int skinId) {
    try {
      final String currentAlias = getCurrentAlternativeIcon();
      final String newAlias = getNewAlias(escolaId, skinId);

      if (!currentAlias.equals(newAlias)) {
        if (aliasExists(newAlias)) {
          showAlert(escolaId, skinId, currentAlias, newAlias);
        }
      }
    } catch (final Throwable t) {
      Timber.tag(TAG).e(t);
    }
  }

  @JavascriptInterface
  public void doLeQRCode(final int formats, final int cameraSource, final boolean autoZoom) {
    try {
      if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
        final Intent i = new Intent(this, LeitorQRCodeActivity.class);
        i.putExtra("formats", formats);
        i.putExtra("cameraSource", cameraSource);
        i.putExtra("autoZoom", autoZoom);
        startActivityForResult(i, REQUEST_LEITOR_QRCODE);
      } else {
        showDialog(getString(R.string.camera_requerida));
      }
    } catch (final Throwable t) {
      showError(t);
    }
  }

  /**
   * School takes precedence over skin. Example: escolaId 12 with skinId 3 gives the base name plus
   * "_escola_12"; 0 and 3 give "_skin_3"; 0 and 0 give the base activity name.
   */
  private String getNewAlias(final long escolaId, final int skinId) {
    if ((escolaId > 0) || (skinId > 0)) {
      return "evnedor.android.activities.MainActivity" + "_" + (escolaId > 0 ? ("escola_" + escolaId) : ("skin_" + skinId));
    }

    return "evnedor.android.activities.MainActivity";
  }

  /**
   * Needs a mipmap with the same suffix; getIdentifier returns 0 when none exists, and then no
   * prompt is shown. On OK the new alias is enabled before the current one is disabled;
   * DONT_KILL_APP keeps the process alive, and the stored alias changes only then.
   */
  private void showAlert(final long escolaId, final int skinId, final String currentAlias, final String newAlias) {
    final int imgId = getImageResource(escolaId, skinId);

    if (imgId == 0) {
      return;
    }

    final View msg = LayoutInflater.from(this).inflate(R.layout.alerta_alteracao_icone, null);
    final ImageView ivIcone = msg.findViewById(R.id.ivIcone);
    ivIcone.setImageResource(imgId);

    final TextView tvMensagem = msg.findViewById(R.id.tvMensagem);
    tvMensagem.setText(getString(R.string.alerta_alteracao_icone, getString(R.string.app_name)));

    final String pkg = getPackageName();

    new AlertDialog.Builder(this).setView(msg).setCancelable(false).setPositiveButton(R.string.ok, (dialog, which) ->
    {
      getPackageManager().setComponentEnabledSetting(new ComponentName(pkg, newAlias), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      getPackageManager().setComponentEnabledSetting(new ComponentName(pkg, currentAlias), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      setCurrentAlternativeIcon(newAlias);
    }).create().show();
  }

  private int getImageResource(final long escolaId, final int skinId) {
    try {
      // Uses the same suffix rule as getNewAlias, falling back to ic_launcher.
      final String resName = (escolaId > 0 || skinId > 0 ? (escolaId > 0 ? ("escola_" + escolaId) : ("skin_" + skinId)) : "ic_launcher");
      return getResources().getIdentifier(resName, "mipmap", getPackageName());
    } catch (final Throwable t) {
      Timber.tag(TAG).e(t);
      return 0;
    }
  }

  private boolean aliasExists(final String alias) {
    try {
      final PackageManager packageManager = getPackageManager();
      // MATCH_DISABLED_COMPONENTS is needed because aliases not currently in use are disabled and
      // would otherwise be left out of the list.
      final PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS);

      for (final ActivityInfo actInfo : packageInfo.activities) {
        if (actInfo.name.equals(alias)) {
          return true;
        }
      }

      return false;
    } catch (final Throwable t) {
      Timber.tag(TAG).e(t);
      return false;
    }
  }

  private void setCurrentAlternativeIcon(final String currentAlias) {
    preferences.edit().putString("current_alias", currentAlias).apply();
  }

  private String getCurrentAlternativeIcon() {
    // Defaults to the base activity name when no alias was ever stored.
    return preferences.getString("current_alias", "evnedor.android.activities.MainActivity");
  }

  @JavascriptInterface
  public void setOrientation(final String orientation) {
    // An unrecognised value leaves the orientation unchanged; DEFAULT hands it back to the user's
    // rotation setting.
    switch (orientation) {
      case "LANDSCAPE":
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case "PORTRAIT":
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      case "DEFAULT":
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        break;
    }
  }

  /**
   * Stores the arguments in fields so openFile() can run either at once or later from
   * onRequestPermissionsResult under PERMISSION_REQUEST_STORAGE_VIEW_FILE.
   */
  private void openFile(final String id, final String hash, final int v, final long storage, final String preferredApps) {
    this.id = id;
    this.hash = hash;
    this.version = v;
    this.storage = storage;
    this.preferredApps = preferredApps;

    if (CompatibilityUtils.checkPermissions(this, CompatibilityUtils.getStorageAndCameraPermission(this), PERMISSION_REQUEST_STORAGE_VIEW_FILE)) {
      openFile();
    }
  }

  private void openFile() {
    // Downloads and opens the file off the UI thread, reading the pending fields when it runs.
    // Each failure maps to a user dialog, and onDownloadFinish always reaches the page, even when
    // id is blank and nothing was downloaded.
    final Thread t = new Thread(() ->
    {
      try {
        if (StringUtils.isNotBlank(id)) {
          service.getService().storage.viewFile(this, storage, id, hash, version, preferredApps, new OpenFileProgressListener(id));
        }
      } catch (final ViewFileException e) {
        e.printStackTrace();
        showDialog(e.getMessage());
      } catch (final UnknownHostException | SocketTimeoutException e) {
        e.printStackTrace();
        showDialog(getString(R.string.falha_baixando_arquivo));
      } catch (final FileNotFoundException e) {
        e.printStackTrace();
        showDialog(getString(R.string.falha_gravando_arquivo));
      } catch (final RuntimeException e) {
        e.printStackTrace();
        showDialog(getString(R.string.falha_baixando_arquivo));
      } catch (final Throwable t2) {
        FirebaseCrashlytics.getInstance().recordException(t2);
        showDialog(getString(R.string.falha_baixando_arquivo));
      } finally {
        runOnUiThread(() ->
        {
          try {
            WebViewUtils.evaluateJavascript(web, "onDownloadFinish('" + id + "');");
          } catch (final Throwable t2) {
            t2.printStackTrace();
          }
        });
      }
    });
    t.start();
  }

  private void showSelectImageVideoPdf(final int id) throws IOException {
    // Native flow: PDFs are allowed and only one file may be picked.
    allowPdf = true;
    allowMultiple = false;
    showSelectFile(id);
  }

  /**
   * The id argument is the permission request code, so a granted result re-enters this flow.
   * Without camera support a plain GET_CONTENT intent starts directly. Otherwise a titled chooser
   * adds photo capture into a new temp file and video capture.
   */
  private void showSelectFile(final int id) throws IOException {
    if (!CompatibilityUtils.checkPermissions(this, CompatibilityUtils.getStorageAndCameraPermission(this), id)) {
      return;
    }

    final String title = getString(allowPdf ? R.string.selecione_foto_video_pdf : R.string.selecione_foto_video);
    final Intent chooserIntent;
    final Intent intent = new Intent();
    intent.setAction(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");

    if (allowMultiple) {
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }

    // Adds EXTRA_MIME_TYPES, with or without PDF, since setType alone allows any file.
    AndroidUtils.addExtraMimeTypes(intent, allowPdf);

    if (!CompatibilityUtils.supportCamera(this)) {
      startActivityForResult(intent, REQUEST_WEBVIEW_FILE_CHOOSER);
      return;
    }

    chooserIntent = Intent.createChooser(intent, title);

    tmpPhotoFile = File.createTempFile("camera", ".tmp", EvneDorUtils.getEvneDorDir(this));
    final List<Intent> cameraList = new ArrayList<Intent>();
    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, CompatibilityUtils.getUriFromFile(this, tmpPhotoFile));
    cameraList.add(cameraIntent);
    cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    cameraList.add(cameraIntent);
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraList.toArray(new Intent[]
    {}));

    startActivityForResult(chooserIntent, REQUEST_WEBVIEW_FILE_CHOOSER);
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    try {
      // Treats the request as granted only when every result is granted. Example: {GRANTED,
      // DENIED} gives 1 & 1 & 0 = 0.
      int granted = 1;

      for (final int grantResult : grantResults) {
        granted &= (grantResult == PackageManager.PERMISSION_GRANTED ? 1 : 0);
      }

      if (requestCode == PERMISSION_REQUEST_STORAGE_WEBVIEW) {
        if (granted > 0) {
          showSelectImageVideoPdf(requestCode);
        } else {
          showDialog(getString(R.string.acesso_armazenamento, AndroidUtils.getApplicationName(this)));
        }
      } else if (requestCode == PERMISSION_REQUEST_STORAGE_VIEW_FILE) {
        if (granted > 0) {
          openFile();
        } else {
          showDialog(getString(R.string.acesso_armazenamento, AndroidUtils.getApplicationName(this)));
        }
      } else if (requestCode == PERMISSION_REQUEST_CALENDAR) {
        // The calendar and notification request continues the same way whatever the answer.
        doStartAfterPermissionResult();
      } else if (requestCode == PERMISSION_REQUEST_FILE_CHOOSER) {
        if (granted > 0) {
          showSelectFileUpload();
        } else {
          // A denied file-input request must still answer the page's callback, with null, so the
          // input is not left waiting.
          if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
          }
          showDialog(getString(R.string.acesso_armazenamento, AndroidUtils.getApplicationName(this)));
        }
      }
    } catch (final Throwable t) {
      showError(t);
    }
  }

  /**
   * Without video the photo-only title is used, even when PDFs are accepted.
   */
  private String getTitleFileUpload(final boolean allowVideo, final boolean allowPdf) {
    if (!allowVideo) {
      return getString(R.string.selecione_foto);
    }

    return (allowPdf ? getString(R.string.selecione_foto_video_pdf) : getString(R.string.selecione_foto_video));
  }

  public void showSelectFileUpload() throws IOException {
    boolean allowVideo = false;
    boolean allowPdf = false;

    for (final String s : types) {
      if (StringUtils.containsIgnoreCase(s, "video")) {
        allowVideo = true;
      } else if (StringUtils.containsIgnoreCase(s, "pdf")) {
        allowPdf = true;
      }
    }

    final String title = getTitleFileUpload(allowVideo, allowPdf);
    final Intent chooserIntent;
    final Intent intent = new Intent();
    intent.setAction(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_MIME_TYPES, types);

    if (allowMultiple) {
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }

    if (!CompatibilityUtils.supportCamera(this)) {
      startActivityForResult(intent, REQUEST_FILE_CHOOSER);
      return;
    }

    chooserIntent = Intent.createChooser(intent, title);

    tmpPhotoFile = File.createTempFile("camera", ".tmp", EvneDorUtils.getEvneDorDir(this));

    final List<Intent> cameraList = new ArrayList<Intent>();
    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, CompatibilityUtils.getUriFromFile(this, tmpPhotoFile));
    cameraList.add(cameraIntent);

    if (allowVideo) {
      cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
      cameraList.add(cameraIntent);
    }

    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraList.toArray(new Intent[]
    {}));

    startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER);
  }

  /**
   * Runs on the main thread from ClipStateChangeBroadCast. It cancels the pending drain without
   * interrupting a running one, queues the refresh that fits the current page plus updateCount,
   * and schedules a drain one second later. Example: three clips arriving within a second on a
   * feed page queue updateFeed and updateCount three times, but a single drain runs each once.
   */
  private void onClipRecebido(final long id) {
    try {
      if ((lastClipRecebido != null) && !lastClipRecebido.isDone()) {
        lastClipRecebido.cancel(false);
      }
    } catch (final Throwable t) {
      Timber.e(t, "Falha em MainActivity.onClipRecebido");
    }
    
    lastClipRecebido = null;
    
    final String url = web.getUrl();

    // These pages get no page-specific refresh, only the updateCount added below.
    if ((url != null) && !url.endsWith("index.xhtml") && !url.contains("autorizacao.xhtml") && !url.endsWith("confirmacao.xhtml") && !url.contains("novoClip.xhtml") && !url.contains("novoTerceiro.xhtml")) {
      final ClipRecebido clip = DatabaseHandler.getInstance(this).getClipRecebido(id);

      // Message-group clips refresh only the group list or the chat of that same group; other
      // pages get no specific refresh.
      if ((clip != null) && (clip.getGrupoTipo() == GrupoTipo.MENSAGENS)) {
        if (url.contains("grupos.xhtml")) {
          updateQueue.add("updateGrupos();");
        } else if (url.contains("chat.xhtml?grupo=" + clip.getGrupo())) {
          updateQueue.add("updateChat();");
        }
      } else {
        if (url.contains("alunos.xhtml")) {
          updateQueue.add("updateAlunos();");
        } else if (url.contains("turmas.xhtml")) {
          updateQueue.add("updateTurmas();");
        } else if (url.endsWith("diario.xhtml")) {
          updateQueue.add("updateCountDiario();");
        } else if (url.endsWith("calendario.xhtml")) {
          updateQueue.add("updateEventos();");
        } else if (url.contains("feed.xhtml")) {
          updateQueue.add("updateFeed();");
        } else if (url.contains("entradaSaida.xhtml")) {
          updateQueue.add("updateCountEntradaSaida();");
        } else if (url.contains("catraca.xhtml")) {
          updateQueue.add("updateCatraca();");
        } else if (url.contains("categorias.xhtml")) {
          updateQueue.add("updateCategorias();");
        }
      }
    }

    updateQueue.add("updateCount();");

    lastClipRecebido = clipRecebidoExecutor.schedule(new EvaluateJavascriptQueueRunnable(), 1, TimeUnit.SECONDS);
  }

  /**
   * Used from the executor thread, since the WebView must be called on the UI thread.
   */
  private void evaluateJavascriptOnThread(final String javascript) {
    runOnUiThread(() -> WebViewUtils.evaluateJavascript(web, javascript));
  }

  private void onClipEnviado(final long clipId) {
    updateClipEnviado(clipId);
  }

  /**
   * Called on the main thread by the receiver, so it can call the WebView directly; clips missing
   * from the local database change nothing.
   */
  private void updateClipEnviado(final long clipId) {
    if (web.getUrl() != null) {
      final ClipEnviado clip = DatabaseHandler.getInstance(this).getClipEnviado(clipId);

      if (clip != null) {
        if (web.getUrl().contains("grupos.xhtml")) {
          WebViewUtils.evaluateJavascript(web, "updateGrupos();");
        } else if (web.getUrl().contains("chat.xhtml?grupo=" + clip.getGrupo())) {
          WebViewUtils.evaluateJavascript(web, "updateChat();");
        } else if (web.getUrl().contains("colabClips.xhtml") || web.getUrl().contains("colabDiario.xhtml")) {
          WebViewUtils.evaluateJavascript(web, "updateFeed();");
        }
      }
    }
  }

  private void onVistoChange() {
    final String url = web.getUrl();

    // Only URLs containing exactly "feed.xhtml?dest=agenda" are refreshed.
    if ((url != null) && url.contains("feed.xhtml?dest=agenda")) {
      WebViewUtils.evaluateJavascript(web, "updateFeed();");
    }
  }

  private void onAnswerChange(final long id) {
    final String url = web.getUrl();

    // The broadcast id is matched as the grupo parameter of the open chat.
    if ((url != null) && url.contains("chat.xhtml?grupo=" + id)) {
      WebViewUtils.evaluateJavascript(web, "updateChat();");
    }
  }

  public static int generateRequestCode() {
    // Returns the current value, then increments it; the first call returns 1.
    return requestCode++;
  }

  private void openPlayStore(final Uri uri) {
    try {
      final Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(uri);
      startActivity(i);
    } catch (final ActivityNotFoundException e) {
      e.printStackTrace();
      showDialog(getString(R.string.play_store_nao_encontrado));
    }
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    // Keeps the camera temp path and the pending view and picker options, which the camera and
    // permission results need after the activity is recreated.
    super.onSaveInstanceState(outState);

    if (tmpPhotoFile != null) {
      outState.putString("tmpPhotoFile", tmpPhotoFile.getAbsolutePath());
    }

    outState.putString("id", id);
    outState.putString("hash", hash);
    outState.putInt("version", version);
    outState.putLong("storage", storage);
    outState.putBoolean("allowPdf", allowPdf);
    outState.putBoolean("allowMultiple", allowMultiple);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // The path is restored only when one was saved; otherwise tmpPhotoFile keeps its current
    // value.
    final String temp = savedInstanceState.getString("tmpPhotoFile");

    if (temp != null) {
      tmpPhotoFile = new File(temp);
    }

    id = savedInstanceState.getString("id");
    hash = savedInstanceState.getString("hash");
    version = savedInstanceState.getInt("version");
    storage = savedInstanceState.getLong("storage");
    allowPdf = savedInstanceState.getBoolean("allowPdf");
    allowMultiple = savedInstanceState.getBoolean("allowMultiple");
  }

  /**
   * One instance per download; it turns byte progress into whole percentages and forwards only
   * changes to the page, tagged with the file id.
   */
  private final class OpenFileProgressListener implements ViewFileProgressListener {
    private final String id;
    private long length;
    private int lastPercent;

    OpenFileProgressListener(final String id) {
      this.id = id;
      this.length = 0L;
      this.lastPercent = 0;
    }

    @Override
    public void onDownloadConnecting() {
      // A reconnect restarts the counters, so the first progress event of the new attempt is not
      // discarded as a repeat.
      this.length = 0L;
      this.lastPercent = 0;
      runOnUiThread(() -> WebViewUtils.evaluateJavascript(web, "onDownloadConnecting('" + id + "');"));
    }

    @Override
    public void onDownloadStart(final long length) {
      this.length = length;

      runOnUiThread(() ->
      {
        try {
          // Reads the outer field when the runnable runs; a length of zero or less marks the
          // page's progress as indeterminate.
          final boolean indeterminate = (OpenFileProgressListener.this.length <= 0L);

          WebViewUtils.evaluateJavascript(web, "onDownloadStart('" + id + "', " + indeterminate + ");");
        } catch (final Throwable t) {
          t.printStackTrace();
        }
      });
    }

    @Override
    public void onDownloadProgress(final long progress) {
      int percent = 0;

      // Integer percent of a known length. Example: length 2000 and progress 1010 give 50; a
      // following 1019 also gives 50 and is skipped.
      if (this.length > 0L) {
        percent = (int) ((100L * progress) / this.length);
      }

      // With unknown length every progress event is reported
      if ((percent == lastPercent && length != 0L)) {
        return;
      }

      this.lastPercent = percent;

      runOnUiThread(() ->
      {
        try {
          final boolean indeterminate = (OpenFileProgressListener.this.length <= 0L);

          WebViewUtils.evaluateJavascript(web, "onDownloadProgress('" + id + "', " + indeterminate + ", " + lastPercent + ");");
        } catch (final Throwable t) {
          t.printStackTrace();
        }
      });
    }
  }

  /**
   * Each subclass supplies its own filter, so onCreate can register and onDestroy unregister them
   * all in one loop.
   */
  abstract static class EvneDorBroadcastReceiver extends BroadcastReceiver {
    abstract IntentFilter getIntentFilter();
  }

  class ClipStateChangeBroadCast extends EvneDorBroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent data) {
      // change 1 is a sent clip, 2 a received clip, 11 a seen-status change and 12 an answer in a
      // chat; other values are ignored.
      final long id = data.getLongExtra("id", 0);
      final int change = data.getIntExtra("change", 0);

      if (change == 1) {
        onClipEnviado(id);
      } else if (change == 2) {
        onClipRecebido(id);
      } else if (change == 11) {
        onVistoChange();
      } else if (change == 12) {
        onAnswerChange(id);
      }
    }

    @Override
    IntentFilter getIntentFilter() {
      return new IntentFilter(EvneDorUtils.getBroadcastClipStateChange(MainActivity.this));
    }
  }

  class UploadProgressBroadcast extends EvneDorBroadcastReceiver {
    /**
     * Last progress forwarded for each clip id; an event is forwarded only when its value differs.
     * Example: for clip 5, values 10, 10, 20 reach the page as 10 and 20.
     */
    final LongSparseArray<Integer> lasts = new LongSparseArray<Integer>();
    /**
     * Separate from the activity's lock; it only guards lasts.
     */
    private final Object lock = new Object();

    @Override
    public void onReceive(final Context context, final Intent data) {
      final long id = data.getLongExtra("clipid", 0);
      final int progress = data.getIntExtra("progress", 0);

      final boolean start;

      synchronized (lock) {
        final Integer last = lasts.get(id);
        start = ((last == null) || (last != progress));
        
        if (start) {
          lasts.put(id, progress);
        }
      }

      if (start) {
        runOnUiThread(() ->
        {
          try {
            // The page element id joins the install id and the clip id with an underscore.
            WebViewUtils.evaluateJavascript(web, "onUploadProgress('" + EvneDorUtils.getInstallId(preferences) + "_" + id + "', " + progress + ");");
          } catch (final Throwable t) {
            t.printStackTrace();
          }
        });
      }
    }

    /**
     * Called after each page load so the new page receives the next progress value even when it
     * equals the last one forwarded.
     */
    void clearCache() {
      synchronized (lock) {
        lasts.clear();
      }
    }

    @Override
    IntentFilter getIntentFilter() {
      return new IntentFilter(EvneDorUtils.getBroadcastUploadProgress(MainActivity.this));
    }
  }

  class LoginBroadcast extends EvneDorBroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent data) {
      // cmd 1 restarts the message service and reopens verification without clearing credentials;
      // cmd 2 reloads the login page; other values are ignored.
      final int cmd = data.getIntExtra("cmd", 0);

      if (cmd == 1) {
        MessageService.restartService(context);
        doVerificaNumero();
      } else if (cmd == 2) {
        doLoginOnUiThread();
      }
    }

    @Override
    IntentFilter getIntentFilter() {
      return new IntentFilter(EvneDorUtils.getBroadcastLogin(MainActivity.this));
    }
  }

  class EvneDorWebChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
      // Routes page console output to the log; returning true stops the WebView's default console
      // logging.
      Timber.tag(TAG).w(consoleMessage.messageLevel() + " " + consoleMessage.message() + " -- from line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
      return true;
    }

    @Override
    public void onReceivedTitle(final WebView view, final String title) {
      // A page whose title matches this error text counts as an error, so onPageFinished keeps the
      // wait dialog up.
      if ((title != null) && title.equalsIgnoreCase("página da web não disponível")) {
        inError = true;
      }
    }

    @Override
    public boolean onShowFileChooser(final WebView view, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams params) {
      try {
        // Stores the callback and options first, because a permission prompt may delay the picker
        // until onRequestPermissionsResult. Returning true promises that the callback will be
        // answered; false on failure tells the WebView the request was not handled.
        mFilePathCallback = filePathCallback;
        allowMultiple = (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        types = params.getAcceptTypes();

        if (!CompatibilityUtils.checkPermissions(MainActivity.this, CompatibilityUtils.getStorageAndCameraPermission(MainActivity.this), PERMISSION_REQUEST_FILE_CHOOSER)) {
          return true;
        }

        showSelectFileUpload();
        return true;
      } catch (final Exception e) {
        Timber.e(e, "Falha ao abrir fileuplaod");
        return false;
      }
    }
  }

  class EvneDorWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      Timber.tag(TAG).w("shouldOverrideUrlLoading %s", url);

      if (url.startsWith("https://play.google.com/store/apps/details?id")) {
        openPlayStore(Uri.parse(url));
      } else {
        if (isExternalPage(url)) {
          openLink(Uri.parse(url));
        } else {
          view.loadUrl(url);
        }
      }

      return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
      // inError stops the next onPageFinished from hiding the wait. A host-lookup failure retries
      // the last page; any other error returns to the login.
      Timber.tag(TAG).e("onReceivedError %d %s %s", errorCode, description, failingUrl);
      inError = true;

      if (errorCode == ERROR_HOST_LOOKUP) {
        goToLastPage();
      } else {
        goToMainPage();
      }
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
      Timber.tag(TAG).w("onPageFinished %s", url);

      try {
        // From API 26 a service cannot be started from the background, so the service starts only
        // in the foreground or on older versions.
        if (isInForeground || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          MessageService.startService(MainActivity.this);
        } else {
          Timber.tag(TAG).w("onPageFinished chamado em background");
        }
      } catch (final Throwable t) {
        Timber.e(t, "Falha ao iniciar serviço");
      }

      // Landing on the login page means the session was not accepted, so the login request runs
      // again.
      if (url.endsWith("/login.xhtml")) {
        doLoginOnUiThread();
      } else if (!redirecting && !inError) {
        stopWait();
        // Pending clips are sent only once a real page is shown, not during a redirect or after an
        // error.
        broadcastEnviaClipsPendentes();
      }

      // External pages are never stored, so back and retries always return to a server page.
      if (!isExternalPage(url)) {
        lastUrl = url;
      }

      // The flags are reset for the next navigation whatever the outcome of this one.
      loading = false;
      redirecting = false;
      inError = false;

      if (uploadProgressReceiver != null) {
        uploadProgressReceiver.clearCache();
      }
    }

    private boolean isAlwaysOnPage(final String url) {
      return url.startsWith(Constants.getAppVersion().getWebServer(BuildConfig.APP_SKIN) + "mobile/colabChegadas.xhtml");
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
      Timber.tag(TAG).w("onPageStarted %s", url);

      // The arrivals page keeps the screen on; leaving it clears the flag.
      if (isAlwaysOnPage(url)) {
        if (!keepScreenOn) {
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          keepScreenOn = true;
        }
      } else {
        if (keepScreenOn) {
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          keepScreenOn = false;
        }
      }

      // A second start before a finish marks a redirect, so the next onPageFinished does not hide
      // the wait.
      if (loading) {
        redirecting = true;
      }

      loading = true;
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
      Timber.tag(TAG).e("SSL Error: %s", error);

      // The load continues past a certificate error only in the DEBUG app version.
      if (Constants.APP_VERSION == AppVersion.DEBUG) {
        handler.proceed();
      }
    }

    @Override
    public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
      // RenderProcessGoneDetail's values are only logged from API 26; the exception is recorded on
      // every version, and the default handling decides the outcome.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        FirebaseCrashlytics.getInstance().log("onRenderProcessGone, didCrash=" + detail.didCrash() + " rendererPriorityAtExit=" + detail.rendererPriorityAtExit());
      }

      FirebaseCrashlytics.getInstance().recordException(new RuntimeException("RenderProcessGone"));
      return super.onRenderProcessGone(view, detail);
    }
  }

  /**
   * Drains the whole queue, running each distinct script once per drain on the UI thread. Scripts
   * added while it drains are picked up by the same loop. Example: updateFeed, updateCount,
   * updateFeed, updateCount give two calls.
   */
  class EvaluateJavascriptQueueRunnable implements Runnable {
    @Override
    public void run() {
      try {
        final Set<String> executed = new HashSet<String>();

        while (true) {
          final String javascript = updateQueue.poll();

          if (javascript == null) {
            break;
          } else if (!executed.contains(javascript)) {
            executed.add(javascript);
            evaluateJavascriptOnThread(javascript);
          }
        }
      } catch (final Throwable t) {
        Timber.e(t, "Falha em EvaluateJavascriptQueueRunnable");
      }
    }
  }
}
