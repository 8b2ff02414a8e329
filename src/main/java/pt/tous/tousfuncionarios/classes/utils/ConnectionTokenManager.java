/*
 * Runs one HTTP POST described by a RequestPackage and handles loss of connectivity around it.
 * start stores the request, callback and UI context in shared fields, registers a local broadcast
 * receiver, and either launches a RequestTask at once or, when offline, queues the request and
 * shows a dialog pointing to Wi‑Fi or mobile data settings. The receiver restarts the task when
 * the network returns and cancels it when the network drops. An Unauthorized reply triggers
 * requestToken, whose TokenUpdateTask stores and broadcasts a new token and then reruns the
 * request. When a RequestTask completes, it unregisters the receiver and clears the singleton, so
 * start must be called on each manager before anything else.
 */
package pt.tous.tousfuncionarios.classes.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.listeners.ResponseCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.services.ValidacaoProjecoes;

/**
 * The one instance is shared through getInstance, and its fields are reset only by the next start
 * call.
 */
public class ConnectionTokenManager {

    /**
     * Static, so requests queued while offline build up across managers; this class only ever adds
     * to it, in start and in the receiver, and only when hasToBeSaved is true.
     */
    public static ArrayList<RequestPackage> pendingRequests = new ArrayList<>();

    @SuppressLint("StaticFieldLeak")
    private static ConnectionTokenManager instance = null;
    /**
     * Static request currently owned by the manager; the receiver and the token retry both rerun
     * this object, not the package held by a running task.
     */
    private static RequestPackage validRequest;
    private View rootView;
    private AlertDialog networkDialog;
    private Context context;
    private Bundle savedInstanceState;
    private ResponseCallback callback;
    private RequestTask requestTask;
    /**
     * True from onPreExecute until onPostExecute; the receiver uses it to decide whether a network
     * loss interrupts work in progress and needs the dialog.
     */
    private boolean isLoading = false;
    private boolean hasToBeSaved=false;

    /**
     * Registered in start and unregistered when a RequestTask completes; it reads the current
     * network state itself rather than relying on the broadcast's extras.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            // Back online: any dialog is closed and validRequest is sent again; a new RequestTask
            // is always built, because an AsyncTask instance can be executed only once.
            if (isConnected) {
                if (networkDialog != null)
                    if (networkDialog.isShowing())
                        networkDialog.dismiss();
                if (validRequest != null) {
                    // A task still loading is cancelled first so two copies of the same request
                    // don't run together.
                    if(isLoading) {
                        if (requestTask != null) {
                            requestTask.cancel(true);
                            requestTask = null;
                        }
                        requestTask = new RequestTask(savedInstanceState, validRequest, callback);
                        requestTask.execute();
                    }else {
                        requestTask = null;
                        requestTask = new RequestTask(savedInstanceState, validRequest, callback);
                        requestTask.execute();
                    }
                }

            } else {
                // Offline: the request is queued if wanted and the task cancelled; the dialog
                // appears only if a request was loading, and isLoading is cleared so later offline
                // broadcasts don't open the dialog again.
                if (validRequest != null) {
                    if (hasToBeSaved) {
                        pendingRequests.add(validRequest);
                    }
                    if(requestTask!=null)
                        requestTask.cancel(true);
                    requestTask=null;
                    if (isLoading) {
                        showNetworkDialog();
                        isLoading = false;
                    }
                }
            }
        }
    };

    @SuppressLint("PackageManagerGetSignatures")
    private void requestToken(int Id) {

        Signature[] signatures = new Signature[0];
        try {
            signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d("Assinatura", String.valueOf(signatures[0]));

        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUri("https://funcionario.vendor.example/WebServiceFuncionario.asmx/GetToken");
        requestPackage.putParam("Id_Funcionario", String.valueOf(Id));
        requestPackage.putParam("Dado", String.valueOf(signatures[0]));

        TokenUpdateTask updateTask = new TokenUpdateTask(Id);
        updateTask.execute(requestPackage);
    }

    /**
     * Because onPostExecute sets instance to null, a call made after a request finishes returns a
     * new manager whose fields are all unset until start runs.
     */
    public static ConnectionTokenManager getInstance(){
        if (instance == null) {
            instance = new ConnectionTokenManager();
        }
        return instance;
    }

    /**
     * Relies on context and rootView set by start; rootView's parent is used only so the inflated
     * layout gets proper layout parameters.
     */
    private void showNetworkDialog() {
        View v = LayoutInflater.from(context).inflate(R.layout.popup_dialog_tres_botoes, (ViewGroup) rootView.getParent(), false);
        Button Btnwifi = v.findViewById(R.id.btnConfirmarTerminarCartao);
        Button Btndados = v.findViewById(R.id.btnNeutro);
        Button Btncancelar = v.findViewById(R.id.btnCancelarTerminarCartao);
        ImageButton closeButton = v.findViewById(R.id.ivClosePopUpPagamento);
        TextView titulo = v.findViewById(R.id.tvTituloPopUpPagmento);
        TextView mensagem = v.findViewById(R.id.tvMensagemTerminarCartao);

        Btnwifi.setText(context.getString(R.string.wifi));
        Btncancelar.setText(context.getString(R.string.sair));
        Btndados.setText(context.getString(R.string.dadosMoveis));
        titulo.setText(context.getString(R.string.aviso));
        mensagem.setText(context.getString(R.string.semNetMessagem));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);
        networkDialog = builder.create();
        networkDialog.show();

        closeButton.setOnClickListener(v1 -> networkDialog.dismiss());
        // Leaving ends the whole process rather than just closing the dialog.
        Btncancelar.setOnClickListener(v12 -> {
            System.exit(0);
            ((Activity)context).finish();
            networkDialog.dismiss();
        });
        Btndados.setOnClickListener(v13 -> {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Opens the system data usage screen by naming its component explicitly, since no
            // public action is used here for it.
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            networkDialog.dismiss();
        });
        Btnwifi.setOnClickListener(v14 -> {
            context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            networkDialog.dismiss();
        });
    }

    /**
     * Each call overwrites the shared fields used by the receiver and the token retry, while a
     * RequestTask that is already running keeps the package and callback it was built with.
     */
    public void start(Context c, RequestPackage r, ResponseCallback rc, Bundle b, View v, boolean hasToBeSaved){
        this.hasToBeSaved = hasToBeSaved;
        validRequest =r;
        context = c;
        callback = rc;
        rootView = v;
        savedInstanceState = b;

        // On Lollipop and later it listens for an app-defined action; before that, for
        // CONNECTIVITY_ACTION. Both go through LocalBroadcastManager, which delivers only intents
        // sent through it inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            LocalBroadcastManager.getInstance(context).registerReceiver(networkReceiver, new IntentFilter(
                    "pt.tous.tousfuncionarios.AlteracoesInternet"));
        else
            LocalBroadcastManager.getInstance(context).registerReceiver(networkReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        // Offline, no task is started here; the request waits until the receiver sees a
        // connection.
        if (isConnected) {
            requestTask = new RequestTask(b, r, rc);
            requestTask.execute();
        } else {
            if (hasToBeSaved) {
                pendingRequests.add(r);
            }
            showNetworkDialog();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class RequestTask extends AsyncTask<Void, Integer, String> {


        private RequestPackage requestPackage;
        private Bundle state;
        private ResponseCallback rc;

        RequestTask(Bundle s, RequestPackage r, ResponseCallback rc) {
            this.requestPackage = r;
            this.state=s;
            this.rc = rc;
        }

        @Override
        protected String doInBackground(Void... params) {
            String address = requestPackage.getUri();
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(address);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                // The body is the package's query string, sent as is without explicit headers.
                outputStreamWriter.write(requestPackage.buildQueryString());
                outputStreamWriter.flush();

                // The reply is read before its error stream is asked for; the JDK's connection gives none until then
                urlConnection.getResponseCode();
                InputStream errorStream = urlConnection.getErrorStream();

                // A non-null error stream means the server answered with an error status, so the
                // normal body is never read.
                if (errorStream != null) {
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream));

                    Log.e("CodigoErro", String.valueOf(urlConnection.getResponseCode()));
                    Log.e("ErroConeccao", "ERRO: " + requestPackage.getUri());
                    String erroServer = errorReader.readLine();
                    // Cancelling the task with cancel(true) makes AsyncTask call onCancelled
                    // instead of onPostExecute, so on this path neither the toast nor the
                    // unregistration runs; the token refresh's retry delivers the result instead.
                    if (erroServer.contains("Unauthorized")) {
                        // Expired token: fetch a new one and retry the request afterwards
                        Log.e("ErroConeccao", "Não Autorizado");
                        requestTask.cancel(true);
                        requestTask = null;
                        requestToken(requestPackage.getEmployeeId());
                    } else {
                        String error = "";
                        String linha;
                        // The first error line was already consumed by the Unauthorized check, so
                        // only the remaining lines are joined and logged.
                        while ( (linha = errorReader.readLine()) != null){
                            error +=linha;
                        }
                        Log.e("ErroConeccao",error);
                    }
                    urlConnection.disconnect();
                    return null;
                }

                // Each line gets a trailing newline, so a reply of lines "a" and "b" becomes
                // "a\nb\n".
                StringBuilder resultBuilder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    resultBuilder.append(line);
                    resultBuilder.append("\n");
                }

                Log.d("Resultado", resultBuilder.toString());
                urlConnection.disconnect();
                return resultBuilder.toString();
            } catch (Exception e) {
                Log.e("ErroConeccao", AppHelper.getInstance().getStackTraceString(e));
                return null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("TryReader", e.toString());
                        e.printStackTrace();
                    }
                }
            }

        }

        @Override
        protected void onPostExecute(String data) {
            try{
                super.onPostExecute(data);
                isLoading = false;
                if(data==null){
                    Toast.makeText(context, R.string.erro,Toast.LENGTH_SHORT).show();
                    ValidacaoProjecoes.running = false;
                }else {
                    rc.onResponse(data,state);
                }

                if (networkReceiver != null) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(networkReceiver);
                }
                // The reference comparison leaves a newer request set by a later start in place.
                if (validRequest == requestPackage) {
                    validRequest = null;
                }
                // Only the static reference is cleared; this object's fields stay valid for any
                // task that still holds it.
                instance = null;
            }catch (Exception e){
                Log.e("AsynkTaskError",AppHelper.getInstance().getStackTraceString(e));
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class TokenUpdateTask extends AsyncTask<RequestPackage, Void, String> {

        private int Id_Funcionario;

        TokenUpdateTask(int Id_Funcionario) {
            this.Id_Funcionario=Id_Funcionario;
        }

        @Override
        protected String doInBackground(RequestPackage... params) {
            // Goes through HttpRequestSender instead of RequestTask, so an error here cannot start
            // another token refresh.
            return HttpRequestSender.sendRequest(params[0],context);
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            // No token came (the request failed): the error is shown as for a failed request
            if (data == null || !data.contains("</string>")) {
                Toast.makeText(context, R.string.erro, Toast.LENGTH_SHORT).show();
                ValidacaoProjecoes.running = false;
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences("Dados", Context.MODE_PRIVATE);
            Toast.makeText(context, "Atualizando nova chave de encriptação de segurança", Toast.LENGTH_SHORT).show();
            // The token sits between the namespace (plus its closing quote and bracket) and the closing tag
            String token = data.substring(data.indexOf("http://vendor.example/") + 24, data.lastIndexOf("</string>"));
            // The token is saved only for the employee stored in preferences (0 when none is
            // stored); the broadcast below goes out in either case so listeners can use it.
            if (Id_Funcionario == prefs.getInt("Id_Funcionario", 0)) {
                prefs.edit().putString("Token", token).apply();
            }
            Intent intent = new Intent();
            intent.setAction("pt.tous.tousfuncionarios.AtualizarToken");
            intent.putExtra("Id_Funcionario", Id_Funcionario);
            intent.putExtra("Token", token);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // The retried request is the current validRequest with the shared state and callback,
            // as left by the latest start.
            validRequest.setToken(token);
            requestTask = new RequestTask(savedInstanceState,validRequest,callback);
            requestTask.execute();
        }
    }
}
