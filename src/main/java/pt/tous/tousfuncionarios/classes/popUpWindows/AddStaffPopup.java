/*
 * Collects a name, email, password and optional photo for a new employee and sends them to the
 * staff web service. When the service returns a new id, it uploads the photo under that id before
 * closing. show keeps the anchor view, activity and listener in fields because staffAddedCallback
 * and finish run later, after the request answers. The photo is chosen outside this class: the
 * caller picks the image and hands it back through setImageUri. Every successful path ends in
 * finish, either straight from the callback or from the upload's callback.
 */
package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.FileUploadTask;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

/**
 * Popup para adicionar um funcionário ao cliente: foto (opcional), nome, email e password.
 * O listener recebe a posição 0 quando o utilizador toca na foto (o ecrã que abriu o popup
 * escolhe a imagem e devolve-a com setImageUri) e a posição 1 quando o funcionário foi adicionado.
 */
public class AddStaffPopup {

    private PopupWindow popup;
    private ImageView photoView;
    /**
     * Set by setImageUri and kept across calls to show on the same instance; null means no photo
     * is uploaded.
     */
    private Uri imageUri;

    private View rootView;
    private Activity activity;
    private ItemClickListener listener;

    // Resposta do servidor: o id do novo funcionário, ou -1 se o email já está registado
    private ResponseCallback staffAddedCallback = (response, bundle) -> {
        String namespace = "http://service.example/";
        // Takes the text between the namespace and the closing int tag; the +2 skips the closing
        // quote and the '>' after the namespace, so a reply like <int xmlns="...">42</int> gives
        // 42. A reply not in that form throws NumberFormatException here.
        int newEmployeeId = Integer.parseInt(response.substring(
                response.indexOf(namespace) + namespace.length() + 2, response.lastIndexOf("</int>")));

        // A -1 reply only shows a toast and leaves the popup open so the email can be changed.
        // Otherwise a chosen photo is uploaded named by the new id, and finish runs only from the
        // upload's callback, which FileUploadTask calls only on success. A failed upload therefore
        // shows its error toast and leaves the popup open.
        if (newEmployeeId == -1) {
            Toast.makeText(activity, R.string.emailJaRegistado, Toast.LENGTH_LONG).show();
        } else if (imageUri != null) {
            // A foto é guardada com o id do funcionário
            new FileUploadTask(activity, rootView, String.valueOf(newEmployeeId),
                    "http://service.example/Imagens/Funcionarios/uploadImagem.php",
                    (uploadResponse, uploadBundle) -> finish()).execute(imageUri);
        } else {
            // Without a photo the flow ends here, right after the id comes back.
            finish();
        }
    };

    /**
     * Confirms with a toast, closes the popup and reports position 1, so the caller learns only
     * after the employee exists on the service.
     */
    private void finish() {
        Toast.makeText(activity, R.string.funcionarioAdicionado, Toast.LENGTH_LONG).show();
        popup.dismiss();
        listener.onItemClick(rootView, 1);
    }

    /** Mostra a foto escolhida para o novo funcionário. */
    public void setImageUri(Uri uri) {
        // The uri is stored even before show has created photoView, so it is still uploaded, but
        // it appears on screen only if photoView already exists.
        imageUri = uri;
        if (photoView != null) {
            photoView.setImageURI(uri);
        }
    }

    public void show(final View view, Activity activity, ItemClickListener listener, FragmentManager fragmentManager) {
        // Read later by staffAddedCallback and finish, which run after the request answers.
        this.rootView = view;
        this.activity = activity;
        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            final View popupView = inflater.inflate(R.layout.popup_novo_funcionario,
                    (ViewGroup) view.getParent(), false);

            photoView = popupView.findViewById(R.id.civFotoAdicionarFuncionario);
            EditText nameInput = popupView.findViewById(R.id.etNomeAdicionarFuncionario);
            EditText emailInput = popupView.findViewById(R.id.etEmailAdicionarFuncionario);
            EditText passwordInput = popupView.findViewById(R.id.etPasswordAdicionarFuncionario);

            popupView.findViewById(R.id.ivFecharAdicionarFuncionario).setOnClickListener(v -> popup.dismiss());

            // Escolher a foto
            photoView.setOnClickListener(v -> listener.onItemClick(v, 0));

            popupView.findViewById(R.id.btnAdicionarFuncionario).setOnClickListener(v -> {
                String name = nameInput.getText().toString().trim();
                String email = emailInput.getText().toString().trim();
                String password = passwordInput.getText().toString();

                // Checks run in the order name, email, password and stop at the first failure, so
                // only one field shows an error at a time; the name and email are trimmed, the
                // password is not.
                if (name.isEmpty()) {
                    nameInput.setError(activity.getString(R.string.nomeMalPreenchido));
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailInput.setError(activity.getString(R.string.emailMalPreenchido));
                } else if (password.isEmpty()) {
                    passwordInput.setError(activity.getString(R.string.passwordMalPreenchida));
                } else {
                    // Alongside the new employee's data, the request carries the stored
                    // Id_Funcionario, Id_Cliente and Token from the "Dados" preferences.
                    SharedPreferences preferences = activity.getSharedPreferences("Dados", Context.MODE_PRIVATE);

                    RequestPackage requestPackage = new RequestPackage();
                    requestPackage.setUri("https://staff-service.example/WebServiceFuncionario.asmx/InserirFuncionario");
                    requestPackage.putParam("Id_Funcionario", String.valueOf(preferences.getInt("Id_Funcionario", 0)));
                    requestPackage.putParam("Id_Cliente", String.valueOf(preferences.getInt("Id_Cliente", 0)));
                    requestPackage.putParam("Token", preferences.getString("Token", "="));
                    requestPackage.putParam("Nome", name);
                    requestPackage.putParam("Email", email);
                    requestPackage.putParam("Password", password);

                    // The reply goes to staffAddedCallback, and the popup stays open until that
                    // callback decides.
                    ConnectionTokenManager.getInstance().start(activity, requestPackage, staffAddedCallback, null, v, false);
                }
            });

            // create the popup window
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.MATCH_PARENT;
            boolean focusable = true; // the inputs need the keyboard
            // With MATCH_PARENT sizes and Gravity.FILL the popup covers the whole window; it is
            // focusable so the inputs get the keyboard.
            popup = new PopupWindow(popupView, width, height, focusable);

            popup.setAnimationStyle(android.R.style.Animation_InputMethod);

            popup.showAtLocation(view, Gravity.FILL, 0, 0);
        }
    }
}
