/*
 * Sets a new password after recovery and then logs the employee straight in. The employee id
 * arrives as a string extra. attemptPasswordChange checks that both fields match and are
 * non-empty, then posts AtualizarPassword. Its callback stores the id and new password and
 * requests a token with the app's signing certificate. onTokenResponse stores that token and
 * requests the partner records, which onPartnerLoginResponse turns into MainActivity, the partner
 * popup or an error toast. Every step relies on idFuncionario and preferences, both assigned in
 * onCreate before any request can start.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.listeners.ResponseCallback;
import app.models.Partner;
import app.xml.parser.FuncionarioXmlParser;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.PartnerChoicePopup;
import pt.tous.tousfuncionarios.classes.services.CarregamentoParceiro;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class NovaPasswordActivity extends AppCompatActivity {

    private EditText passwordField;
    private EditText repeatPasswordField;
    private Button btnNovaPassword;
    private TextView tvMensagem;
    private ProgressBar progressBar;
    private ConstraintLayout rootLayout;

    private SharedPreferences preferences;
    /**
     * Parsed in onCreate from the String extra sent by RecuperacaoActivity and reused in every
     * request of the chain.
     */
    private int idFuncionario;

    private ResponseCallback onPartnerLoginResponse = (XMLString, bundle) -> {
        //Tratar do resultado do XML
        FuncionarioXmlParser parser = new FuncionarioXmlParser();
        ArrayList<Partner> listaParceiros = parser.parseFuncionarios(NovaPasswordActivity.this, XMLString);
        //Dependendo do número de parceiros que encontrou nos seus registos:
        switch (listaParceiros.size()) {
            case 0:
                //O Email não está associado a um funcionário de um parceiro
                Toast.makeText(NovaPasswordActivity.this, getString(R.string.emailSemParceiro), Toast.LENGTH_LONG).show();
                break;
            case 1:
                //É um funcionário de apenas uma empresa parceira
                Partner partner = listaParceiros.get(0);
                //Guardar nas Shared Preferences os dados relativos ao parceiro
                SharedPreferences.Editor editor = preferences.edit();
                // Only the partner id, permission flags and client type are stored here, not the
                // email, logo or partner name.
                editor.putInt("Id_Cliente", partner.getIdCliente());
                editor.putInt("Administrador", partner.getAdministrador());
                editor.putInt("Bar", partner.getBar());
                editor.putInt("Projecoes", partner.getProjecoes());
                editor.putInt("Caixa", partner.getCaixa());
                editor.putInt("Porteiro", partner.getPorteiro());
                editor.putInt("TipoCliente", partner.getTipoCliente());
                editor.apply();

                Intent carregamento = new Intent(NovaPasswordActivity.this, CarregamentoParceiro.class);
                carregamento.putExtra("Id_Cliente", partner.getIdCliente());
                startService(carregamento);

                //Mudar para a Space de funcionário (Main)
                Intent intent = new Intent(this, MainActivity.class);
                // Clears the back stack so that Back cannot return to the recovery screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                }
                finish();
                break;
            default:
                //O email está associado a várias empresas parceiras, vai ter de escolher uma
                PartnerChoicePopup partnerChoice = new PartnerChoicePopup();
                partnerChoice.show(rootLayout, this, listaParceiros);
        }
        // Runs after every branch, including the one that starts MainActivity and finishes this
        // activity.
        progressBar.setVisibility(View.GONE);
    };

    /**
     * Cuts the token from 25 characters past the marker up to the last closing string tag, as
     * LoginActivity does, but keeps it in a local variable rather than a field.
     */
    private ResponseCallback onTokenResponse = (tokenXML, bundle) -> {
        //Obter o Token do servidor
        String token = tokenXML.substring(tokenXML.indexOf("http://service.example/") + 25,
                (tokenXML.lastIndexOf("</string>")));
        //Obter as Shared Preferences
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("Token", token);
        preferencesEditor.apply();
        //Preparar a mensagem a enviar para a internet
        RequestPackage packageToPartnersLogin = new RequestPackage();
        packageToPartnersLogin.setUri("https://funcionario.service.example/WebServiceFuncionario.asmx/DadosFuncionario");
        packageToPartnersLogin.putParam("Id_Funcionario", String.valueOf(idFuncionario));
        packageToPartnersLogin.putParam("Token", token);
        // The Firebase token is read from the preferences where LoginActivity saves it. If none
        // was stored, the getString default is sent.
        packageToPartnersLogin.putParam("FirebaseToken", preferences.getString("FirebaseToken", ""));
        //Enviar a mensagem à internet
        ConnectionTokenManager.getInstance().start(this, packageToPartnersLogin, onPartnerLoginResponse, null, rootLayout,false);
    };

    /**
     * The result text is not examined: reaching this callback is treated as the password having
     * been changed, and the new password is saved before the token request.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private ResponseCallback onPasswordChangeResponse = (XMLString, bundle) -> {
        //A password foi alterada
        Toast.makeText(NovaPasswordActivity.this, R.string.passwordAlterada, Toast.LENGTH_LONG).show();
        //Obter as Shared Preferences
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putInt("Id_Funcionario", idFuncionario);
        preferencesEditor.putString("Password", passwordField.getText().toString());
        preferencesEditor.apply();
        //Obter a assinatura do Package da aplicação
        Signature[] assinaturas = new Signature[0];
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            assinaturas = info.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only the first certificate's String.valueOf text is logged and sent as Dado. The
        // incoming bundle is passed on to the token request.
        Log.d("Assinatura", String.valueOf(assinaturas[0]));
        //Preparar a mensagem a enviar para a internet
        RequestPackage packageObterToken = new RequestPackage();
        packageObterToken.setUri("https://funcionario.service.example/WebServiceFuncionario.asmx/GetToken");
        packageObterToken.putParam("Id_Funcionario", String.valueOf(idFuncionario));
        packageObterToken.putParam("Dado", String.valueOf(assinaturas[0]));
        //Enviar a mensagem à internet
        ConnectionTokenManager.getInstance().start(this, packageObterToken, onTokenResponse, bundle, rootLayout,false);
    };

    /**
     * Both fields must be equal and non-empty. For example, "abc"/"abc" proceeds, while
     * "abc"/"abd" or two empty fields clear both inputs and show the mismatch toast.
     */
    private void attemptPasswordChange() {
        //Verifica se ambas as palavras passe coincidem e não são vazias
        if (passwordField.getText().toString().equals(repeatPasswordField.getText().toString()) && passwordField.getText().toString().length() != 0) {
            //Passwords sucessfully confirmed
            progressBar.setVisibility(View.VISIBLE);
            //Send Password to server
            RequestPackage packageNovaPassword = new RequestPackage();
            packageNovaPassword.setUri("https://funcionario.service.example/WebServiceFuncionario.asmx/AtualizarPassword");
            packageNovaPassword.putParam("Id_Funcionario", String.valueOf(idFuncionario));
            packageNovaPassword.putParam("Password", passwordField.getText().toString());
            ConnectionTokenManager.getInstance().start(this, packageNovaPassword, onPasswordChangeResponse,null, rootLayout,false);
        } else {
            passwordField.setText("");
            repeatPasswordField.setText("");
            Toast.makeText(this, getString(R.string.passwordsErradas), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Button handler that a layout can bind to. The keyboard Done action on the repeat field calls
     * the same method.
     */
    public void confirmarAlteracaoPassword(View view) {
        attemptPasswordChange();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nova_password);

        //Tornar as seguintes variáveis visiveis para o resto do Activity
        passwordField = findViewById(R.id.etNovaPassword);
        repeatPasswordField = findViewById(R.id.etRepetirPassword);
        btnNovaPassword = findViewById(R.id.btnNovaPassword);
        tvMensagem = findViewById(R.id.tvMensagemNovaPassword);
        progressBar = findViewById(R.id.pbNovaPassword);
        rootLayout = findViewById(R.id.activity_nova_password);
        // The id extra parsed just below must be a numeric string such as "57". Integer.parseInt
        // throws NumberFormatException if it is missing or not a number.
        preferences = getSharedPreferences("Dados", Context.MODE_PRIVATE);

        //Ir buscar o Id do funcionário que vem pela intent
        idFuncionario = Integer.parseInt(getIntent().getStringExtra("Id_Funcionario"));

        //Ao escrever na TextView com a confirmação da palavra-passe:
        repeatPasswordField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Only the repeat field is watched, so the feedback updates when that field changes
            // but not when the first field is edited. The button is recoloured yet stays enabled,
            // leaving attemptPasswordChange to enforce the rule.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Se ambas as palavras passe não forem vazias e coincidirem:
                if (s.length() != 0 && passwordField.getText().toString().equals(repeatPasswordField.getText().toString())) {
                    //Passwords coincidem
                    tvMensagem.setText(R.string.passwordsCertas);
                    tvMensagem.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                    btnNovaPassword.setBackgroundColor(getResources().getColor(R.color.black2us));
                } else {
                    //Passwords não coincidem
                    tvMensagem.setText(R.string.passwordsErradas);
                    tvMensagem.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    btnNovaPassword.setBackgroundColor(getResources().getColor(R.color.inativo));
                }
            }
        });

        //Ao pressionar o "Done" no teclado efetuar a alteração da password
        repeatPasswordField.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptPasswordChange();
                handled = true;
            }
            return handled;
        });
    }
}
