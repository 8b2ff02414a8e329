/*
 * Signs an employee in through a chain of web-service calls, each started by
 * ConnectionTokenManager and answered in a ResponseCallback that starts the next. attemptLogin
 * validates the form and posts the credentials. onLoginResponse reads the employee id and asks for
 * a session token, sending the app's signing certificate. onTokenResponse stores that token and
 * requests the employee's partner records, which onPartnerLoginResponse turns into MainActivity, a
 * partner choice popup or an error. The callbacks share idFuncionario, token, firebaseToken and
 * the "Dados" SharedPreferences through fields, so each step relies on the previous one having
 * filled them.
 */
package pt.tous.tousfuncionarios.activity.registro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.listeners.ResponseCallback;
import app.models.Partner;
import app.xml.parser.FuncionarioXmlParser;
import app.fragments.EmployeeTableFragment;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.PartnerChoicePopup;
import pt.tous.tousfuncionarios.classes.receivers.NetworkMonitor;
import pt.tous.tousfuncionarios.classes.services.CarregamentoParceiro;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class LoginActivity extends AppCompatActivity {

    private EditText emailField;
    private EditText passwordField;
    private TextView tvEsquecimePassword;
    private ImageButton ibMostrarPassword;
    private ProgressBar progressBar;
    private View loginLayout;
    private Button btnLogin;
    /**
     * Starts empty and is filled asynchronously by the Firebase instance-id listener in onCreate
     * or attemptLogin. onTokenResponse sends whatever this field holds at the moment it runs.
     */
    private String firebaseToken = "";

    //Variáveis para passar entre métodos
    private SharedPreferences preferences;
    private String token;
    /**
     * Set by onLoginResponse and read later by onTokenResponse, so the token step must follow a
     * login response in the same activity instance.
     */
    private int idFuncionario;
    private boolean passwordVisible = false;

    //Callback com os dados do funcionário
    private ResponseCallback onPartnerLoginResponse = (result, bundle) -> {
        //Tratar do resultado do XML
        FuncionarioXmlParser parser = new FuncionarioXmlParser();
        // The response XML is parsed into one Partner per partner company linked to the employee.
        // The size of this list picks the branch below; for example, 3 entries fall into the
        // default case.
        ArrayList<Partner> listaParceiros = parser.parseFuncionarios(LoginActivity.this, result);
        //Dependendo do número de parceiros que encontrou nos seus registos:
        switch (listaParceiros.size()){
            case 0:
                //O Email não está associado a um funcionário de um parceiro
                Toast.makeText(LoginActivity.this, getString(R.string.emailSemParceiro), Toast.LENGTH_LONG).show();
                // Failure branches hide the spinner and re-enable the button that attemptLogin
                // disabled, so the user can retry. The single-partner branch skips this because it
                // finishes the activity.
                progressBar.setVisibility(View.GONE);
                btnLogin.setEnabled(true);
                btnLogin.setClickable(true);
                break;
            case 1:
                //É um funcionário de apenas uma empresa parceira
                Partner partner = listaParceiros.get(0);
                //Guardar nas Shared Preferences os dados relativos ao parceiro
                SharedPreferences.Editor editor = preferences.edit();
                // These "Dados" keys hold the partner's id, permission flags, client type, logo
                // and name for later screens. The email and password typed in the form are stored
                // alongside them.
                editor.putInt("Id_Cliente", partner.getIdCliente());
                editor.putInt("Administrador", partner.getAdministrador());
                editor.putInt("Bar", partner.getBar());
                editor.putInt("Projecoes", partner.getProjecoes());
                editor.putInt("Caixa", partner.getCaixa());
                editor.putInt("Porteiro", partner.getPorteiro());
                editor.putInt("TipoCliente", partner.getTipoCliente());
                editor.putString("Email", emailField.getText().toString());
                editor.putString("Password", passwordField.getText().toString());
                editor.putString("Logotipo", partner.getLogotipo());
                editor.putString("DataAtualizacaoLogotipo", partner.getDataAtualizacaoLogotipo());
                editor.putString("NomeParceiro", partner.getNomeParceiro());
                editor.apply();
                
                // CarregamentoParceiro is started as a service, with the partner id as an extra,
                // before the screen switches.
                Intent carregamento = new Intent(LoginActivity.this, CarregamentoParceiro.class);
                carregamento.putExtra("Id_Cliente", partner.getIdCliente());
                startService(carregamento);

                //Mudar para a space de funcionário
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK discards the existing back stack, so Back from
                // MainActivity cannot return to the login form. finishAffinity (API 16+) and
                // finish also close this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                }
                finish();
                break;
            default:
                //O email está associado a várias empresas parceiras, vai ter de escolher uma
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the popup, which is anchored to loginLayout, is
                // shown. In this branch only the email and password are written to preferences.
                imm.hideSoftInputFromWindow(loginLayout.getWindowToken(), 0);
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putString("Email", emailField.getText().toString());
                preferencesEditor.putString("Password", passwordField.getText().toString());
                preferencesEditor.apply();
                PartnerChoicePopup partnerChoice = new PartnerChoicePopup();
                partnerChoice.show(loginLayout, this, listaParceiros);
                progressBar.setVisibility(View.GONE);
                btnLogin.setEnabled(true);
                btnLogin.setClickable(true);
        }
    };

    //Callback que recebe o Token e pede os dados do funcionário
    private ResponseCallback onTokenResponse = (result, bundle) -> {
        //Obter o Token do servidor
        token = result.substring(result.indexOf("http://service.example/") + 25,
                (result.lastIndexOf("</string>")));
        //Obter as Shared Preferences
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // The token is the text running from 25 characters past the start of the service.example
        // marker up to the last closing string tag. It is persisted as Token and then sent with
        // the employee id and the Firebase token.
        preferencesEditor.putString("Token", token);
        preferencesEditor.apply();
        //Preparar a mensagem a enviar para a internet
        RequestPackage packageToPartnersLogin = new RequestPackage();
        packageToPartnersLogin.setUri("https://funcionario.service.example/WebServiceFuncionario.asmx/DadosFuncionario");
        packageToPartnersLogin.putParam("Id_Funcionario", String.valueOf(idFuncionario));
        packageToPartnersLogin.putParam("Token", token);
        packageToPartnersLogin.putParam("FirebaseToken", firebaseToken);
        //Enviar a mensagem à internet
        ConnectionTokenManager.getInstance().start(this, packageToPartnersLogin, onPartnerLoginResponse, null, loginLayout, false);
    };

    /**
     * The suppression covers the GET_SIGNATURES request below. The body is cut the same way as the
     * token, up to the last closing int tag, and Integer.parseInt throws NumberFormatException if
     * that text is not a whole number.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private ResponseCallback onLoginResponse = (result, bundle) -> {
        //Tratar do resultado do servidor
        idFuncionario = Integer.parseInt(result.substring(result.indexOf("http://service.example/") + 25,
                result.lastIndexOf("</int>")));

        // The returned id encodes the outcome: -1 means the email is unknown, 0 means the password
        // is wrong, and any other value, such as 57, is the employee id that continues to the
        // token request.
        if (idFuncionario != -1) {
            if (idFuncionario != 0) {
                //Obter as Shared Preferences
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putInt("Id_Funcionario", idFuncionario);
                preferencesEditor.apply();
                //Obter a assinatura do Package da aplicação
                Signature[] assinaturas = new Signature[0];
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(
                            getPackageName(),
                            PackageManager.GET_SIGNATURES);
                    // Only the first certificate is used, in its String.valueOf form, both for the
                    // debug log and as the Dado parameter.
                    assinaturas = info.signatures;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                Log.d("Assinatura", String.valueOf(assinaturas[0]));
                //Preparar a mensagem a enviar para a internet
                RequestPackage packageObterToken = new RequestPackage();
                packageObterToken.setUri("https://funcionario.service.example/WebServiceFuncionario.asmx/GetToken");
                packageObterToken.putParam("Id_Funcionario", String.valueOf(idFuncionario));
                packageObterToken.putParam("Dado", String.valueOf(assinaturas[0]));
                //Enviar a mensagem à internet
                ConnectionTokenManager.getInstance().start(this, packageObterToken, onTokenResponse, null, loginLayout, false);
            } else {
                //A password está errada
                Toast.makeText(this, getString(R.string.passwordErrada), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                btnLogin.setEnabled(true);
                btnLogin.setClickable(true);
            }
        } else {
            //O email não existe
            Toast.makeText(this, getString(R.string.emailErrado), Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            btnLogin.setEnabled(true);
            btnLogin.setClickable(true);
        }
    };

    /**
     * Parsed like onLoginResponse. -1 means the email is unknown; any other value opens
     * RecuperacaoActivity with that id and the typed email, clearing the task.
     */
    private ResponseCallback onPasswordResetResponse = (result, bundle) -> {
        //Tratar do resultado do servidor
        int codigoFuncionario = Integer.parseInt(result.substring(result.indexOf("http://service.example/") + 25,
                result.lastIndexOf("</int>")));

        if (codigoFuncionario != -1) {
            //Passar para a Activity de recuperação
            Intent intent = new Intent(LoginActivity.this, RecuperacaoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("Id_Funcionario", codigoFuncionario);
            intent.putExtra("Email", emailField.getText().toString());
            startActivity(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            }
            finish();
        } else {
            //O email está errado
            Toast.makeText(LoginActivity.this, getString(R.string.emailErrado), Toast.LENGTH_LONG).show();
        }
        // Runs in both branches and undoes the spinner and link disabling done in
        // EsquecimePassword.
        progressBar.setVisibility(View.GONE);
        tvEsquecimePassword.setEnabled(true);
        tvEsquecimePassword.setClickable(true);
    };

    private void attemptLogin(){

        //Realizar o pedido à API para obter o Token Firebase
        //Caso o Token Firebase ainda não exista, tentar outra vez
        if (firebaseToken.trim().isEmpty()) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w("FirebaseError", "getInstanceId failed", task.getException());
                    return;
                }
                // Get new Instance ID token
                InstanceIdResult token = task.getResult();
                assert token != null;
                firebaseToken = token.getToken();
                //Guardar nas Shared Preferences o Token Firebase
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putString("FirebaseToken", firebaseToken);
                preferencesEditor.apply();
            });
        }

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        //Verifica se o email é válido
        if(email.length() == 0 || !email.contains("@")){
            //O email é inválido
            Toast.makeText(this, getString(R.string.emailMalPreenchido), Toast.LENGTH_LONG).show();

        } else {
            //O email é válido
            if(password.length() == 0){
                //A password é invalida
                Toast.makeText(this, getString(R.string.passwordMalPreenchido), Toast.LENGTH_LONG).show();
            } else {
                //A palavra passe é válida
                progressBar.setVisibility(View.VISIBLE);
                // The button stays disabled until a failure branch of a later callback re-enables
                // it, so a further tap cannot start a second login chain meanwhile.
                btnLogin.setEnabled(false);
                btnLogin.setClickable(false);
                //Preparar a mensagem a enviar para a internet
                RequestPackage packageLogin = new RequestPackage();
                packageLogin.setUri("https://funcionario.service.example/WebServiceFuncionario.asmx/Login_Funcionario");
                packageLogin.putParam("Email", email);
                packageLogin.putParam("Password", password);
                //Enviar a mensagem à internet
                ConnectionTokenManager.getInstance().start(this, packageLogin, onLoginResponse, null, loginLayout,false);
            }
        }
    }

    /**
     * Public with a View argument so it can be bound as a layout onClick handler. It only forwards
     * to attemptLogin, just as the keyboard Send action does.
     */
    public void Entrar(View view) {
        //Tentar realizar o login
        attemptLogin();
    }

    public void EsquecimePassword(View view) {
        //Verificar se o email preenchido é válido
        String email = emailField.getText().toString();
        // Same email check as attemptLogin: the text must be non-empty and contain @. For example,
        // "a@" passes and "ab" is rejected.
        if(email.length() == 0 || !email.contains("@")){
            //O email é inválido
            Toast.makeText(this, getString(R.string.emailMalPreenchido), Toast.LENGTH_LONG).show();
        } else {
            //O email é válido
            progressBar.setVisibility(View.VISIBLE);
            tvEsquecimePassword.setEnabled(false);
            tvEsquecimePassword.setClickable(false);
            //Preparar a mensagem a enviar para a internet
            RequestPackage packageRestaurarPassword = new RequestPackage();
            packageRestaurarPassword.setUri("https://funcionario.service.example/WebServiceFuncionario.asmx/RestaurarPassword");
            packageRestaurarPassword.putParam("Email", email);
            //Enviar a mensagem à internet
            ConnectionTokenManager.getInstance().start(this, packageRestaurarPassword, onPasswordResetResponse, null, view, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Inicializar o Fabric
        Fabric.with(this, new Crashlytics());
        // Obtaining the FirebaseAnalytics instance initialises analytics for this context. The
        // returned object is not kept.
        FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_login);

        //Impedir capturas de ecrã e pré-visualização nas aplicações recentes
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        //Guardar a quantidade na lista de funcionários
        SharedPreferences sharedPreferences = getSharedPreferences("ListaFuncionarios", MODE_PRIVATE);
        SharedPreferences.Editor editorShared = sharedPreferences.edit();
        // Quantidade in "ListaFuncionarios" is reset to 1 every time the login screen is created.
        editorShared.putInt("Quantidade", 1);
        editorShared.apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Registar o recetor
            NetworkMonitor networkMonitor = new NetworkMonitor();
            // NetworkMonitor is registered only on API 21 and above.
            networkMonitor.register(this);
        }

        //Limpar a lista de funcionários
        if (EmployeeTableFragment.funcionarios != null) {
            // The static employee list held by EmployeeTableFragment is emptied, when it exists,
            // every time this screen is created.
            EmployeeTableFragment.funcionarios.clear();
        }

        //Tornar as seguintes variáveis visiveis para o resto do Activity
        emailField = findViewById(R.id.etEmail);
        passwordField = findViewById(R.id.etPassword);
        ibMostrarPassword = findViewById(R.id.ibMostrarPalavraPasse);
        progressBar = findViewById(R.id.pbLogin);
        loginLayout = findViewById(R.id.activity_login);
        btnLogin = findViewById(R.id.btnLogin);
        TextView tvNovoParceiro = findViewById(R.id.tvNovoParceiro);
        tvEsquecimePassword = findViewById(R.id.tvEsquecimePassword);
        // preferences must be assigned here, before any callback runs, because every callback
        // writes through it.
        preferences = getSharedPreferences("Dados", Context.MODE_PRIVATE);

        //Ao clicar na seguinte TextView mudar de Activity
        tvNovoParceiro.setOnClickListener(view -> {
            Intent intent = new Intent(LoginActivity.this, RegistoActivity.class);
            startActivity(intent);
        });

        //Ao pressionar o "Enviar" no teclado efetuar o login
        passwordField.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                attemptLogin();
                handled = true;
            }
            return handled;
        });

        //Ao pressionar o ícone tornar a password visível
        ibMostrarPassword.setOnClickListener(view -> {
            if (passwordVisible) {
                passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                // HideReturnsTransformationMethod shows the characters as plain text.
                // passwordVisible tracks which method is active, so each tap swaps between the
                // two.
                passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

            }
            passwordVisible = !passwordVisible;
        });

        //Pedir ao Firebase um token para a aplicação e guardar nas Shared Preferences
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("FirebaseError", "getInstanceId failed", task.getException());
                return;
            }

            // Get new Instance ID token
            InstanceIdResult token = task.getResult();
            assert token != null;
            firebaseToken = token.getToken();
            //Guardar nas Shared Preferences o Token Firebase
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putString("FirebaseToken", firebaseToken);
            preferencesEditor.apply();
        });
    }
}
