/*
 * Checks the recovery code emailed to the employee and, when it is right, moves on to
 * NovaPasswordActivity. The email comes in through the intent and is sent with every request. The
 * code must be exactly six characters before ConfirmarRecuperacaoPassword is called, and the
 * returned id decides the next screen. The employee can also ask for the email to be resent or
 * cancel back to LoginActivity.
 */
package pt.tous.tousfuncionarios.activity.registro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.listeners.ResponseCallback;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class RecuperacaoActivity extends AppCompatActivity {

    private EditText codigoField;
    private ProgressBar progressBar;
    private Button btnConfirmarCodigo;
    private Button btnReenviarEmail;
    private ConstraintLayout rootLayout;
    /**
     * Read once from the Email extra in onCreate and reused by both the confirmation and the
     * resend requests.
     */
    private String email;

    
    /**
     * The response content is not read. Any answer counts as the email having been resent and
     * re-enables the resend button.
     */
    private ResponseCallback onResendEmailResponse = (result, bundle) -> {
        //Tratar do resultado do servidor
        Toast.makeText(RecuperacaoActivity.this, R.string.codigoReenviadoEmail, Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
        btnReenviarEmail.setClickable(true);
        btnReenviarEmail.setEnabled(true);
    };

    private ResponseCallback onConfirmCodeResponse = (result, bundle) -> {
        //Tratar do resultado do servidor
        String idFuncionario = result.substring(result.indexOf("http://service.example/") + 25,
                result.lastIndexOf("</int>"));

        // The id is kept as the raw text between the marker offset and the last closing int tag.
        // "-1" means a wrong code; any other text, such as "57", is forwarded as a String extra
        // that NovaPasswordActivity parses.
        if (idFuncionario.equals("-1")) {
            //O código está errado
            Toast.makeText(RecuperacaoActivity.this, getString(R.string.codigoErrado), Toast.LENGTH_LONG).show();
        } else {
            //O código está certo
            Intent intent = new Intent(RecuperacaoActivity.this, NovaPasswordActivity.class);
            intent.putExtra("Id_Funcionario", idFuncionario);
            startActivity(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            }
            finish();
        }
        // Also runs after finishing on success. On failure it restores the button that
        // sendConfirmationCode disabled.
        progressBar.setVisibility(View.GONE);
        btnConfirmarCodigo.setEnabled(true);
        btnConfirmarCodigo.setClickable(true);
    };

    /**
     * Disables the confirm button until onConfirmCodeResponse re-enables it. Both the button
     * handler and the keyboard Send action call this method after the length check.
     */
    private void sendConfirmationCode() {
        progressBar.setVisibility(View.VISIBLE);
        btnConfirmarCodigo.setEnabled(false);
        btnConfirmarCodigo.setClickable(false);
        //Preparar a mensagem a enviar para a internet
        RequestPackage packageCodigoRecuperacao = new RequestPackage();
        packageCodigoRecuperacao.setUri("https://funcionario.service.example/WebServiceFuncionario.asmx/ConfirmarRecuperacaoPassword");
        packageCodigoRecuperacao.putParam("Codigo", codigoField.getText().toString());
        packageCodigoRecuperacao.putParam("Email", email);
        //Enviar a mensagem à internet
        ConnectionTokenManager.getInstance().start(this, packageCodigoRecuperacao, onConfirmCodeResponse, null, rootLayout,false);
    }

    /**
     * The same length check is repeated in the keyboard Send handler in onCreate. A 5- or
     * 7-character entry gets the codigoNaoPreenchido toast without contacting the server.
     */
    public void ConfirmarCodigoRecuperacao(View view) {
        //Verificar se o código tem 6 caracteres
        if (codigoField.getText().toString().length() == 6) {
            //Pedido ao servidor para confirmar o código
            sendConfirmationCode();
        } else {
            //O código não está correto
            Toast.makeText(this, getString(R.string.codigoNaoPreenchido), Toast.LENGTH_LONG).show();
        }
    }

    public void ReenviarEmail(View view) {
        progressBar.setVisibility(View.VISIBLE);
        btnReenviarEmail.setClickable(false);
        btnReenviarEmail.setEnabled(false);
        //Reenviar o Email
        //Preparar a mensagem a enviar para a internet
        RequestPackage packageResetPagePassword = new RequestPackage();
        // Uses the same RestaurarPassword endpoint that LoginActivity calls for a forgotten
        // password.
        packageResetPagePassword.setUri("https://funcionario.service.example/WebServiceFuncionario.asmx/RestaurarPassword");
        packageResetPagePassword.putParam("Email", email);
        //Enviar a mensagem à internet
        ConnectionTokenManager.getInstance().start(this, packageResetPagePassword, onResendEmailResponse, null, rootLayout,false);
    }

    public void cancelarNovaPassword(View view) {
        // Opens LoginActivity, then finishes this screen and, on API 16+, the rest of its task
        // affinity.
        Intent intent = new Intent(RecuperacaoActivity.this, LoginActivity.class);
        startActivity(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recuperacao);

        //Tornar as seguintes variáveis visiveis para o resto do Activity
        codigoField = findViewById(R.id.etCodigoRecuperacao);
        progressBar = findViewById(R.id.pbRecuperacao);
        btnConfirmarCodigo = findViewById(R.id.btnConfirmarCodigo);
        btnReenviarEmail = findViewById(R.id.btnReenviarEmail);
        rootLayout = findViewById(R.id.activity_recuperacao);

        //Ir buscar o email que vem através da intent
        email = getIntent().getStringExtra("Email");

        //Ao pressionar o "Enviar" no teclado confirmar o código
        codigoField.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                //Verificar se o código tem 6 caracteres
                if (codigoField.getText().toString().length() == 6) {
                    //Pedido ao servidor para confirmar o código
                    sendConfirmationCode();
                } else {
                    //O código não está correto
                    Toast.makeText(this, getString(R.string.codigoNaoPreenchido), Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            return handled;
        });
    }
}
