/*
 * Runs the phone-number verification screen: the user picks a country and types a number, and the
 * activity broadcasts numbered commands to a background service and reacts to the service's
 * step-numbered replies. The number request (cmd 2) starts once the SMS retriever start attempt
 * ends, whether it succeeds or fails. A reply may then ask the app to send an SMS to listed
 * servers and wait, show a code field, or fill and validate a code on its own (cmd 3). A success
 * reply at step 3 restarts the service and closes with RESULT_OK. UI changes are posted to the
 * main thread because most work runs on plain worker threads.
 */
package evnedor.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.adapter.CountryAdapter;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.service.EvneDorClient;
import evnedor.android.service.MessageService;
import evnedor.android.service.SmsRetrieverBroadcastReceiver;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.Country;
import evnedor.android.widget.PhoneEditText;
import evnedor.commons.utils.StringUtils;
import evnedor.core.net.OperationResult;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class VerificaNumeroActivity extends EvneDorActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Two minutes in milliseconds; startWait uses it both to bound its waiting loop and to scale
     * the progress bar from 0 to 100.
     */
    private static final long SMS_TIMEOUT = 120000;
    private static final String TAG = "VerificaNumeroActivity";

    private Button btValidar;
    private EditText edCodigo;
    private TextView tvData;
    private PhoneEditText edPhone;
    private Spinner spPais;
    private Button btSolicitarConf;
    private EditText edLegenda;
    private CountryAdapter adapter;
    private SmsRetrieverBroadcastReceiver smsReceiver;
    /**
     * Makes each fill-and-validate pair atomic, because validarCodigo runs from the button click
     * and from receiver steps 2 and 5.
     */
    private final Object validarLock = new Object();
    private CheckPhoneNumberBroadcastReceiver checkPhoneNumberReceiver;
    /**
     * Used when the dialog after a failed country-list fetch is cancelled: the form reset calls
     * updateCountryList again, which retries because adapter is still null.
     */
    private final DialogInterface.OnCancelListener backToStartCancelListener = dialog -> solicitarConfirmacao();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verifica_numero);
        tvData = findViewById(R.id.tvData);
        edLegenda = findViewById(R.id.edLegenda);
        edPhone = findViewById(R.id.edPhone);
        spPais = findViewById(R.id.spPais);
        edCodigo = findViewById(R.id.edCodigo);
        btSolicitarConf = findViewById(R.id.btSolicitarConf);
        btSolicitarConf.setOnClickListener(this);
        btValidar = findViewById(R.id.btValidar);
        btValidar.setOnClickListener(this);
        spPais.setOnItemSelectedListener(this);
        checkPhoneNumberReceiver = new CheckPhoneNumberBroadcastReceiver();
        // Not exported, so only broadcasts from inside the app reach it; onDestroy unregisters it,
        // tying its lifetime to the activity.
        ActivityCompat.registerReceiver(this, checkPhoneNumberReceiver, new IntentFilter(EvneDorUtils.getBroadcastCheckPhoneNumber(this)),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // The retriever receiver exists only on devices with telephony; otherwise smsReceiver
        // stays null, which onDestroy checks before unregistering.
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            smsReceiver = new SmsRetrieverBroadcastReceiver();
            // Exported because SMS_RETRIEVED_ACTION is delivered by Google Play services, which
            // runs outside this app's process.
            ActivityCompat.registerReceiver(this, smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), ContextCompat.RECEIVER_EXPORTED);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Puts the form in its number-entry state and triggers the first country-list fetch.
        solicitarConfirmacao();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        onPaisChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        onPaisChanged();
    }

    /**
     * Hands the selected Country to the phone field; it also runs after the adapter is first set,
     * so the field matches the default selection.
     */
    private void onPaisChanged() {
        edPhone.setCountry((Country) spPais.getSelectedItem());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(checkPhoneNumberReceiver);
        if (smsReceiver != null) unregisterReceiver(smsReceiver);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);//nothing to save   
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);//nothing to restore
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until both phone_number and access_token are stored, so the user cannot
        // leave before verification has completed once.
        String phone = preferences.getString("phone_number", null);
        String token = preferences.getString("access_token", null);
        if (StringUtils.isBlank(phone) || StringUtils.isBlank(token)) return;//não dá para retornar enquanto não estiver com tudo OK
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Called on each click before any command is broadcast, so a receiver for the command
        // broadcasts is running.
        MessageService.startService(this);//garante que o MessageService está ativo
        if (v == btSolicitarConf) solicitarConfirmacaoClick();
        else if (v == btValidar) {
            // Same lock the receiver takes, so a manual validation cannot interleave with an
            // automatic fill and validate.
            synchronized (validarLock) {
                validarCodigo();
            }
        }
    }

    private void validarCodigo() {
        String codigo = edCodigo.getText().toString().trim();
        if (codigo.length() == 0) showDialog(getString(R.string.informe_codigo_confirmacao));
        else {
            String cod = StringUtils.filtraNumeros(codigo);
            // Only a digit string of length 6 or 9 is sent; for example, a code that filters down
            // to 7 characters gets the codigo_invalido dialog instead.
            if (cod.length() != 6 && cod.length() != 9) showDialog(getString(R.string.codigo_invalido));//não posso validar códigos com tamanho diferente de 6 ou 9
            else {
                // The button stays disabled while the request is in flight; it is re-enabled if
                // there is no connection or when solicitarConfirmacao resets the form.
                setEnabled(btValidar, false);
                createProgress(getString(R.string.conectando));
                // The connection check runs off the UI thread; setEnabled and
                // dismissProgressOnThread are then used because this thread cannot touch views.
                new Thread(() -> {
                    try {
                        if (verificaConexao()) broadcastValidaCodigo(cod);
                        else setEnabled(btValidar, true);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        dismissProgressOnThread();
                        showDialog(t.getMessage());
                    }
                }).start();
            }
        }
    }

    private void solicitarConfirmacaoClick() {
        if (!edPhone.isValid()) showDialog(getString(R.string.celular_invalido));
        else {
            String numero = StringUtils.filtraNumeros(edPhone.getText());
            if (numero.length() == 0) showDialog(getString(R.string.celular_requerido));
            else {
                // The dialling code is put in front of the bare digits; if getCodigo returns "55"
                // and the digits are "11987654321", num is "5511987654321".
                String num = ((Country) spPais.getSelectedItem()).getCodigo() + numero;
                setEnabled(btSolicitarConf, false);
                createProgress(getString(R.string.conectando));//aqui, inicia a barra de progresso
                new Thread(() -> {
                    try {
                        if (verificaConexao()) tryStartSmsRetriever(num);
                        else setEnabled(btSolicitarConf, true);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // On any failure the form goes back to number entry before the progress is
                        // closed and the error text shown.
                        solicitarConfirmacao();
                        dismissProgressOnThread();
                        showDialog(t.getMessage());
                    }
                }).start();
            }
        }
    }

    private void tryStartSmsRetriever(String num) {
        // Play services task listeners run on the main thread, so both broadcasts are sent from
        // the UI thread.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        // The number request is sent whether or not the retriever starts. The app hash goes
        // under "app_hash" only on success, and null is sent on failure.
        task.addOnSuccessListener(unused -> broadcastVerificaNumero(num, BuildConfig.APP_HASH));
        task.addOnFailureListener(e -> {
            Timber.tag(TAG).e(e, "SmsRetrieverClient.onFailure");
            broadcastVerificaNumero(num, null);
        });
    }

    /**
     * Posts to the UI thread so worker threads can toggle buttons.
     */
    private void setEnabled(Button bt, boolean enabled) {
        runOnUiThread(() -> bt.setEnabled(enabled));
    }

    /**
     * Command 3 carries the filtered code; the service's answer comes back to
     * CheckPhoneNumberBroadcastReceiver.
     */
    private void broadcastValidaCodigo(String codigo) {
        Intent intent = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
        intent.putExtra("cmd", 3);
        intent.putExtra("codigo", codigo);
        this.sendBroadcast(intent);
    }

    /**
     * Command 2 carries the full international number and the app hash, or null when the retriever
     * failed to start.
     */
    private void broadcastVerificaNumero(String num, String appHash) {
        Intent intent = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
        intent.putExtra("cmd", 2);
        intent.putExtra("phone", num);
        intent.putExtra("app_hash", appHash);
        this.sendBroadcast(intent);
    }

    /**
     * Reports success to the caller; reached only from a successful step 3 reply.
     */
    private void close() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Swaps the connecting dialog for a waiting dialog while the user sends the SMS; the worker
     * thread below only tracks time and cancellation.
     */
    private void startWait() {
        try {
            synchronized (progressLock) {
                progress.dismiss();
                progress = null;
            }
            createProgress(getString(R.string.aguardando_confirmacao), false, false);
            new Thread(() -> {
                try {
                    boolean timeout = false;
                    long ini = System.currentTimeMillis();
                    // Polls every 100 ms and leaves early once the dialog is cleared elsewhere or
                    // progressCanceled is set.
                    while (System.currentTimeMillis() - ini < SMS_TIMEOUT) {
                        synchronized (progressLock) {
                            if (progress == null || progressCanceled) break;//foi cancelado pelo usuário
                        }
                        Thread.sleep(100);
                        // Elapsed share of the timeout as a percentage; after 60000 ms it gives
                        // 60000 / 120000 * 100 = 50.
                        int pos = (int) ((System.currentTimeMillis() - ini) / (float) SMS_TIMEOUT * 100);
                        setProgressValue(pos);
                    }
                    // True when the loop ended with the dialog still present, after the full two
                    // minutes or on cancellation; then the form resets. If a step-5 reply already
                    // dismissed it, progress is null and the code field stays shown.
                    timeout = progress != null;
                    dismissProgressOnThread();
                    if (timeout) solicitarConfirmacao();
                } catch (Throwable t) {
                    t.printStackTrace();
                    dismissProgressOnThread();
                }
            }).start();
        } catch (Throwable t) {
            t.printStackTrace();
            dismissProgressOnThread();
        }
    }

    private void solicitarConfirmacao() {
        // Posted because this is called from worker threads, task listeners and the receiver.
        runOnUiThread(() -> {
            btValidar.setVisibility(View.GONE);
            setEnabled(btValidar, true);
            edCodigo.setVisibility(View.GONE);
            edCodigo.setText("");
            tvData.setVisibility(View.VISIBLE);
            edLegenda.setText(R.string.aviso_conf_phone);
            edLegenda.setVisibility(View.VISIBLE);
            btSolicitarConf.setVisibility(View.VISIBLE);
            edPhone.setVisibility(View.VISIBLE);
            spPais.setVisibility(View.VISIBLE);
            setEnabled(btSolicitarConf, true);
            edPhone.requestFocus();
            // Only fetches when adapter is null, so repeated resets after a successful load do not
            // refetch.
            updateCountryList();
        });
    }

    private void sendSms(String mensagem, String[] smsServers) {
        try {
            // With no server to text, the flow cannot go on, so the form just returns to number
            // entry.
            if (smsServers == null || smsServers.length == 0) {
                dismissProgressOnThread();
                solicitarConfirmacao();
            } else {
                // Joins all recipients into one URI; servers "111" and "222" give "smsto:111;222".
                StringBuilder s = new StringBuilder("smsto:");
                for (int i = 0; i < smsServers.length; i++) {
                    if (i > 0) s.append(';');
                    s.append(smsServers[i]);
                }
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(s.toString()));
                // Prefills the message body with the text from the step-1 reply; exit_on_sent asks
                // the messaging app to return after sending.
                i.putExtra("sms_body", mensagem);
                i.putExtra("exit_on_sent", true);
                startActivity(i);
                // Runs right after the SMS screen is opened; the service's later reply ends the
                // wait by dismissing the dialog.
                startWait();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            dismissProgressOnThread();
            solicitarConfirmacao();
        }
    }

    private void updateCountryList() {
        if (adapter == null) {//busca a lista de países
            try {
                // If the dialog cannot be created, the fetch is skipped; adapter stays null, so
                // the next form reset tries again.
                createProgress(getString(R.string.conectando));//cria a barra de progresso
            } catch (Throwable t) {
                Timber.tag(TAG).e(t, "falha criando barra de progresso");
                return;
            }
            new Thread(() -> {
                try {
                    // Network call off the UI thread; the adapter and selection are then set on
                    // the UI thread.
                    List<Country> availableCountries = getAvailableCountries();
                    runOnUiThread(() -> {
                        spPais.setAdapter(adapter = new CountryAdapter(this, availableCountries));
                        // Selects the entry matching the device's country code, then syncs the
                        // phone field and closes the dialog.
                        spPais.setSelection(adapter.getPosition(AndroidUtils.getCountryCode(this)));
                        onPaisChanged();
                        dismissProgress();
                    });
                } catch (Throwable t) {
                    Timber.tag(TAG).e(t, "falha buscando lista de paises");
                    dismissProgressOnThread();
                    showDialog(getString(R.string.falha_conexao_tente_novamente), backToStartCancelListener);
                }
            }).start();
        }
    }

    private List<Country> getAvailableCountries() throws Throwable {
        // A missing countries array yields an empty list; each entry must have all seven keys, or
        // the lookup throws and updateCountryList shows the retry dialog.
        JsonArray countries = EvneDorClient.getInstance().getAvailableCountries(this, Locale.getDefault())
                .getAsJsonArray("countries");
        List<Country> list = new ArrayList<>();
        if (countries != null) {
            for (int i = 0; i < countries.size(); i++) {
                JsonObject country = countries.get(i).getAsJsonObject();
                list.add(new Country(country.get("name").getAsString(),
                        country.get("ddi").getAsString(),
                        country.get("iso").getAsString(),
                        StringUtils.hexToBin(country.get("flag").getAsString()),
                        country.get("min_formatted_length").getAsInt(),
                        country.get("max_formatted_length").getAsInt(),
                        country.get("max_length").getAsInt()));
            }
        }
        return list;
    }

    /**
     * Routes each service reply by its result and step; the message extra means something
     * different per step: SMS text at step 1, a code at step 2, a notice or token at step 5, an
     * error text on ERROR.
     */
    class CheckPhoneNumberBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int step = intent.getIntExtra("step", 0);
            // A missing result extra falls back to the byte 0xFF before lookup, which lands in the
            // final else branch unless it matches SUCCESS or ERROR.
            OperationResult result = OperationResult.get(intent.getByteExtra("result", (byte) 0xFF));
            String code = intent.getStringExtra("message");
            if (result == OperationResult.SUCCESS) {
                if (step == 1) {
                    synchronized (progressLock) {
                        if (progress != null) progress.setMessage(getString(R.string.enviando_sms));
                    }
                    String[] smsServers = intent.getStringArrayExtra("smsServers");
                    sendSms(code, smsServers);
                } else if (step == 2) {
                    // The code arriving here is filled in and validated at once, as if the user
                    // had typed it and pressed the button.
                    synchronized (validarLock) {
                        edCodigo.setText(code);
                        validarCodigo();
                    }
                } else if (step == 5) {
                    //mostra o campo para o código de confirmação
                    edPhone.setVisibility(View.GONE);
                    spPais.setVisibility(View.GONE);
                    btSolicitarConf.setVisibility(View.GONE);
                    edCodigo.setVisibility(View.VISIBLE);
                    btValidar.setVisibility(View.VISIBLE);
                    dismissProgressOnThread();
                    edCodigo.requestFocus();
                    // Cutting the prefix "EvneDor TOKEN: " (15 characters) keeps only the
                    // token after it, which is then filled in and validated at once.
                    if (StringUtils.startsWith(code, "EvneDor TOKEN: ")) {
                        String token = code.substring("EvneDor TOKEN: ".length());
                        edLegenda.setText(R.string.encaminhamos_codigo_por_sms);
                        edLegenda.setVisibility(View.VISIBLE);
                        synchronized (validarLock) {
                            edCodigo.setText(token);
                            validarCodigo();
                        }
                    } else {
                        edLegenda.setText(code);
                        edLegenda.setVisibility(View.VISIBLE);
                    }
                } else if (step == 3) {
                    // After a successful validation the service is restarted, then the activity
                    // closes with RESULT_OK.
                    MessageService.restartService(VerificaNumeroActivity.this);
                    dismissProgressOnThread();
                    close();
                }
            } else if (result == OperationResult.ERROR) {
                // Any error resets the form first; for steps 1 and 5 a storeLink turns the dialog
                // into one whose action opens that link.
                solicitarConfirmacao();
                dismissProgressOnThread();
                if (step == 5 || step == 1) {
                    final String storeLink = intent.getStringExtra("storeLink");
                    if (StringUtils.isNotBlank(storeLink))
                        showDialog(code, true, dialog -> openLink(Uri.parse(storeLink)));
                    else showDialogCentralized(code);
                } else {
                    showDialog(code);
                }
            } else {
                // Any other result only resets the form and closes the dialog, with no message.
                solicitarConfirmacao();
                dismissProgressOnThread();
            }
        }
    }
}
