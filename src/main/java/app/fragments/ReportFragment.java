/*
 * Shows a form where staff type a message and send it, as one of two report types chosen with a
 * switch. Both the send button and the keyboard's send action go through sendReport, which rejects
 * a blank message and otherwise posts the message with the stored employee id and token. When
 * ConnectionTokenManager invokes sendCallback, it confirms with a toast and closes the screen.
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.util.Objects;

import app.listeners.ResponseCallback;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class ReportFragment extends Fragment {

    private EditText messageField;
    private SwitchCompat typeSwitch;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reportar, container, false);

        MainActivity.toolbar.setTitle(R.string.reportarErroSugestao);

        messageField = rootView.findViewById(R.id.etReportar);

        // The button and the keyboard action below share sendReport, so the same validation
        // applies to both.
        rootView.findViewById(R.id.btnEnviarReportar).setOnClickListener(view -> sendReport());

        typeSwitch = rootView.findViewById(R.id.switchReportar);

        messageField.setOnEditorActionListener((textView, actionId, keyEvent) -> {

            boolean result = false;

            // Only the send action is handled and consumed; returning false for any other action
            // leaves it to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendReport();
                result = true;
            }
            return result;
        });

        return rootView;
    }

    private void sendReport() {
        // Blank checking uses the trimmed text, so a message of only spaces is rejected, while the
        // untrimmed text is what gets sent.
        if (messageField.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.preencherCampoMensagem), Toast.LENGTH_LONG).show();
        } else {
            SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("Dados", Context.MODE_PRIVATE);
            RequestPackage requestPackage = new RequestPackage();
            requestPackage.setUrl("https://staff-api.example/WebServiceFuncionario.asmx/ReportarErroSugestao");

            requestPackage.addParam("Id_Funcionario", String.valueOf(sharedPreferences.getInt("Id_Funcionario", 0)));
            requestPackage.addParam("Token", sharedPreferences.getString("Token", "="));
            requestPackage.addParam("Mensagem", messageField.getText().toString());
            requestPackage.addParam("Aplicacao", "2");
            // A checked switch sends type "1" and an unchecked one sends "2".
            requestPackage.addParam("Tipo", typeSwitch.isChecked() ? "1" : "2");

            // No bundle is needed because sendCallback does not use one; rootView is handed to the
            // manager along with the request.
            ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, sendCallback, null, rootView, false);
        }
    }

    /**
     * After the confirmation toast, onBackPressed pops this screen off the activity's stack.
     */
    private ResponseCallback sendCallback = (response, bundle) -> {
        Toast.makeText(getActivity(), R.string.mensagemEnviadaComSucesso, Toast.LENGTH_SHORT).show();
        Objects.requireNonNull(getActivity()).onBackPressed();
    };
}
