/*
 * Edits an employee's profile in a full-screen popup: name, email, password and a numeric quick
 * code, each revealed and checked by text watchers that show or hide the save button. Saving
 * builds a batch of RequestPackage calls in requests: the password first if confirmed, the quick
 * code next if confirmed, and always the profile update last. The batch is sent one call at a time
 * through ConnectionTokenManager, and responseCallback advances requestIndex after each reply and
 * starts the next call. Only the last reply decides success, after which the name and email are
 * copied into MainActivity statics and the "Dados" preferences.
 */
package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ui.tooltip.Tooltip;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import app.listeners.ResponseCallback;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class ProfileEditPopup {

    /**
     * Assigned at the end of show; dismiss and the close icon read it, so neither may run before
     * show has completed.
     */
    private PopupWindow popup;
    /**
     * nameInput and emailInput are fields rather than locals because responseCallback reads them
     * when the final reply arrives.
     */
    private EditText nameInput;
    private EditText emailInput;
    /**
     * Anchor for ConnectionTokenManager calls and for the Snackbar shown after a successful save.
     */
    private View anchorView;
    private Context context;
    private SharedPreferences prefs;

    /**
     * Set by the repeat-code watcher when both quick code fields hold the same number; it decides
     * whether the quick-code request joins the batch.
     */
    private boolean quickCodeMatches = false;
    /**
     * Set by the repeat-password watcher when the repeat equals the new password; it decides
     * whether the password request joins the batch.
     */
    private boolean passwordMatches = false;

    /**
     * Position in requests of the call currently in flight; responseCallback increments it after
     * each reply.
     */
    private int requestIndex = 0;
    private ArrayList<RequestPackage> requests = new ArrayList<>();

    /**
     * Sends requests.get(requestIndex), so requestIndex must point at an unsent entry; every reply
     * comes back to the same responseCallback.
     */
    private void sendNextRequest() {
        ConnectionTokenManager.getInstance().start(context, requests.get(requestIndex),
                responseCallback, null, anchorView, false);
    }

    private Tooltip tooltip;

    /**
     * Copied from the repeat field when the password request is queued, so the callback can store
     * it only after the service has accepted it.
     */
    private String newPassword;

    /**
     * Runs once per reply. Example with a password and a quick code change: replies arrive for the
     * password call at index 0, the quick code call at 1 and the profile update at 2. Only after
     * the third reply does requestIndex reach the list size of 3 and the else branch run.
     */
    private ResponseCallback responseCallback = (response, c) -> {
        // The new password is kept once the service has taken it
        if (requests.get(requestIndex).getUri().endsWith("/AtualizarPassword") && response.contains(">1</int>")) {
            prefs.edit().putString("Password", newPassword).apply();
            MainActivity.password = newPassword;
        }
        requestIndex++;

        // Remaining entries are started only from here, so the batch always runs strictly in order
        // and never in parallel.
        if(requestIndex < requests.size())
            sendNextRequest();
        else {
            // The return code is read only from the final reply. The text from 23 characters past
            // the start of the marker string up to the last closing int tag is parsed as an int,
            // so earlier replies never affect this branch.
            int retorno = Integer.parseInt(response.substring(
                    response.indexOf("http://staff.example/") + 23,
                    response.lastIndexOf("</int>")));

            // 1 means the profile update was accepted; any other value shows the
            // R.string.emailJaExiste toast and leaves the popup open.
            if(retorno == 1) {
                // Read again from the field, so the stored email is whatever the field holds when
                // the reply arrives.
                String email = emailInput.getText().toString();

                Toast.makeText(context, R.string.dadosAtualizadosComSucesso, Toast.LENGTH_LONG).show();

                MainActivity.userName = nameInput.getText().toString();
                MainActivity.email = email;
                MainActivity.userNameView.setText(nameInput.getText().toString());

                prefs.edit().putString("Email", email)
                        .putString("Nome", nameInput.getText().toString())
                        .apply();

                popup.dismiss();

                // The Snackbar is created as indefinite and then given a 7000 ms duration, so it
                // shows for seven seconds.
                Snackbar snackbar = Snackbar.make(anchorView, R.string.mensagemDelayFoto, Snackbar.LENGTH_INDEFINITE);
                snackbar.setDuration(7000);
                snackbar.show();
            } else Toast.makeText(context, R.string.emailJaExiste, Toast.LENGTH_LONG).show();
        }
    };

    public ProfileEditPopup() { }

    /**
     * oldPassword is compared with the typed text to unlock the new-password fields, and userName
     * and funcEmail are the baselines for the change checks. funcionarioId and accessToken go into
     * every request, and passwordMod opens the popup straight into new-password entry.
     */
    public void show(final View view, Context c, String imageUrl, String userName,
                          String oldPassword, String funcEmail, int funcionarioId, String accessToken,
                          String lastModified, boolean passwordMod, final androidx.fragment.app.FragmentManager fragmentManager) {

        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Saved for the callback and the watchers, which run long after this call has returned.
        context = c;
        anchorView = view;

        // Without an inflater nothing is built and no popup is shown.
        if (inflater == null) return;

        final View popupView = inflater.inflate(R.layout.popup_perfil_funcionario,
                (ViewGroup) view.getParent(), false);
        popupView.findViewById(R.id.ivClosePopUpPagamento).setOnClickListener(v -> popup.dismiss());

        ImageView profileImage = popupView.findViewById(R.id.civPerfilFuncionario);
        nameInput = popupView.findViewById(R.id.etNomeFuncionario);
        emailInput = popupView.findViewById(R.id.etEmailFuncionario);
        EditText oldInput = popupView.findViewById(R.id.etPasswordAntiga);
        EditText passwordInput = popupView.findViewById(R.id.etPasswordNova);
        EditText codInput = popupView.findViewById(R.id.etCodigoRapido);
        EditText codInput2 = popupView.findViewById(R.id.etCodigoRapido2);
        EditText passwordRepeatInput = popupView.findViewById(R.id.etPasswordRepetir);
        TextView changePass = popupView.findViewById(R.id.tvAlterarPalavaPasse);
        TextView changeCod = popupView.findViewById(R.id.tvAlterarCodigoRapido);
        Button changeFunc = popupView.findViewById(R.id.btnGuardarFuncionario);
        TextInputLayout nomeLayout = popupView.findViewById(R.id.tilNome);
        TextInputLayout emailLayout = popupView.findViewById(R.id.tilEmail);
        TextInputLayout oldPasswordLayout = popupView.findViewById(R.id.tilPasswordAntiga);
        TextInputLayout newPasswordLayout = popupView.findViewById(R.id.tilPasswordNova);
        TextInputLayout codigoLayout = popupView.findViewById(R.id.tilCodigoRapido);
        TextInputLayout codigoLayout2 = popupView.findViewById(R.id.tilCodigoRapido2);
        TextInputLayout passwordRepeatLayout = popupView.findViewById(R.id.tilPasswordRepetir);

        ImageButton infoButton = popupView.findViewById(R.id.ibInfo);
        // Toggles the tooltip: the first tap builds and shows one, a tap while it is showing
        // dismisses it, and a tap after that builds a fresh one.
        infoButton.setOnClickListener(view1 -> {
            if(tooltip == null) {
                Tooltip.Builder tooltipBuilder = new Tooltip.Builder(infoButton);
                tooltipBuilder.setText("Código pessoal que usará para registar todos os pedidos.\nSe não colocar nenhum, fica por defeito o 0 (zero)");
                tooltipBuilder.setColor(context.getResources().getColor(R.color.cinzentoClaro));
                tooltipBuilder.setOnClickListener(t -> tooltip.dismiss());
                tooltip = tooltipBuilder.build();
                tooltip.show();
            } else if (tooltip.isShowing()) tooltip.dismiss(); else {
                Tooltip.Builder tooltipBuilder = new Tooltip.Builder(infoButton);
                tooltipBuilder.setText("Código pessoal que usará para registar todos os pedidos.\nSe não colocar nenhum, fica por defeito o 0 (zero)");
                tooltipBuilder.setColor(context.getResources().getColor(R.color.cinzentoClaro));
                tooltipBuilder.setOnClickListener(t -> tooltip.dismiss());
                tooltip = tooltipBuilder.build();
                tooltip.show();
            }
        });

        // The "Dados" preferences hold the quick code, password, email and name that the watchers
        // and the callback read and write.
        prefs = context.getSharedPreferences("Dados", Context.MODE_PRIVATE);

        try {
            // The signature built from lastModified changes the cache key whenever the timestamp
            // changes, so an updated photo is fetched again; load errors are only logged.
            Glide.with(view).load(imageUrl).apply(new RequestOptions()
                    .signature(new MediaStoreSignature("image/png",
                            AppHelper.getInstance().parseTimestamp(lastModified), 0)))
                    .into(profileImage);
        }catch(Exception e){
            Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
        }
        // String.valueOf turns a null userName into the text "null" instead of throwing.
        nameInput.setText(String.valueOf(userName));
        emailInput.setText(funcEmail);

        // With passwordMod the old-password step is skipped and only the new and repeat password
        // fields show, with the photo, name and email hidden.
        if (passwordMod) {
            changePass.setText(R.string.insiraNovaPassword);
            changePass.setTextColor(context.getResources().getColor(R.color.amarelo));
            oldPasswordLayout.setVisibility(View.GONE);
            newPasswordLayout.setVisibility(View.VISIBLE);
            passwordRepeatLayout.setVisibility(View.VISIBLE);
            profileImage.setVisibility(View.GONE);
            nomeLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
        }

        //Listeners
        codInput.addTextChangedListener(new TextWatcher() { // Alterar código rápido
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares the typed number with the stored quick code, which defaults to 0 when
                // none is saved. On a match the same field is cleared for the new code and the
                // repeat field appears. Clearing re-enters this watcher with empty text, and the
                // length check stops it before parseInt.
                if (s.toString().length() > 0 && prefs.getInt("CodigoRapido", 0) == Integer.parseInt(s.toString())) {
                    codInput.setHint(c.getString(R.string.insiraNovoCodigoRapido));
                    codInput.setText("");
                    changeCod.setText(c.getString(R.string.insiraNovoCodigoRapido));
                    changeCod.setTextColor(c.getResources().getColor(R.color.amarelo));
                    codigoLayout2.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Unused
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Unused
            }
        });
        codInput2.addTextChangedListener(new TextWatcher() { // repetir código rápido
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both fields must be non-empty before parsing, so clearing either one falls
                // through to the else branch. The values are compared as ints, so "07" and "7"
                // count as equal.
                if (s.toString().length() > 0 && codInput.getText().toString().length() > 0 &&
                        Integer.parseInt(s.toString()) == Integer.parseInt(codInput.getText().toString())) {

                    changeFunc.setVisibility(View.VISIBLE);
                    changeCod.setText(R.string.codigoRapidoCoincidem);
                    changeCod.setTextColor(c.getResources().getColor(R.color.verde));
                    quickCodeMatches = true;

                    // The new code is written to preferences and broadcast as soon as both fields
                    // match, before the save button is pressed.
                    prefs.edit().putInt("CodigoRapido",
                            Integer.parseInt(s.toString())).apply();

                    Intent i = new Intent();
                    // A local broadcast carrying the new code under the "Codigo" extra, received
                    // only inside this app.
                    i.setAction("pt.tous.tousfuncionarios.NotificacaoFuncionario");
                    i.putExtra("Codigo", Integer.parseInt(codInput.getText().toString()));

                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                } else {
                    changeFunc.setVisibility(View.GONE);
                    changeCod.setText(R.string.codigoRapidoNaoCoincidem);
                    changeCod.setTextColor(c.getResources().getColor(R.color.vermelho));
                    quickCodeMatches = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Unused
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Unused
            }
        });

        nameInput.addTextChangedListener(new TextWatcher() { // alterar o nome
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows save only for a non-blank name that differs from userName. Each watcher
                // sets the save button's visibility on its own, so the field edited last decides
                // it.
                if (!nameInput.getText().toString().trim().isEmpty()
                        && !nameInput.getText().toString().equals(userName)) {
                    changeFunc.setVisibility(View.VISIBLE);

                } else changeFunc.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Unused
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Unused
            }
        });

        emailInput.addTextChangedListener(new TextWatcher() { // Alterar o email
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Needs an address that differs from funcEmail and also matches Android's email
                // pattern; typing the original email back hides the save button.
                if (!emailInput.getText().toString().equals(funcEmail)
                        && Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {

                    changeFunc.setVisibility(View.VISIBLE);

                } else changeFunc.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Unused
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Unused
            }
        });

        //alterar a password
        oldInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exact match against the oldPassword argument; on a match the old field is hidden
                // and the new and repeat fields take its place.
                if (oldInput.getText().toString().equals(oldPassword)) {
                    changePass.setText(R.string.insiraNovaPassword);
                    changePass.setTextColor(c.getResources().getColor(R.color.amarelo));
                    oldPasswordLayout.setVisibility(View.GONE);
                    newPasswordLayout.setVisibility(View.VISIBLE);
                    passwordRepeatLayout.setVisibility(View.VISIBLE);
                    passwordInput.requestFocus();
                } else {
                    // Each keystroke that does not match keeps the old-password field shown and
                    // the new fields hidden.
                    changePass.setText(c.getString(R.string.passwordIgualAtual));
                    oldPasswordLayout.setVisibility(View.VISIBLE);
                    newPasswordLayout.setVisibility(View.GONE);
                    passwordRepeatLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Unused
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Unused
            }
        });
        passwordRepeatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A blank repeat never counts as a match, even when the new password field is also
                // blank.
                if (!passwordRepeatInput.getText().toString().trim().isEmpty()
                        && passwordRepeatInput.getText().toString().equals(
                        passwordInput.getText().toString())) {

                    changeFunc.setVisibility(View.VISIBLE);
                    changePass.setText(R.string.passwordCoincidem);
                    changePass.setTextColor(c.getResources().getColor(R.color.verde));
                    passwordMatches = true;

                } else {
                    changeFunc.setVisibility(View.GONE);
                    changePass.setText(R.string.passwordNaoCoincidem);
                    changePass.setTextColor(c.getResources().getColor(R.color.vermelho));
                    passwordMatches = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Unused
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Unused
            }
        });

        //Listeners
        changeCod.setOnClickListener(v -> {
            // Only reveals the first code field; the repeat field appears once the current code
            // has been matched.
            codigoLayout.setVisibility(View.VISIBLE);
            codInput.requestFocus();
        });

        changePass.setOnClickListener(v -> {
            oldPasswordLayout.setVisibility(View.VISIBLE);
            changePass.setText(R.string.insiraPasswordAtual);
            // The label is disabled so further taps cannot reset its text while the current
            // password is being typed.
            changePass.setClickable(false);
            changePass.setEnabled(false);
            oldInput.requestFocus();
        });

        changeFunc.setOnClickListener(view13 -> {

            String email = emailInput.getText().toString();

            // The email is checked again here because the name or password watchers can show the
            // save button while the email field holds an invalid address.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(context, R.string.emailMalPreenchido, Toast.LENGTH_LONG).show();
            } else {
                // Start a fresh batch of requests on every save
                requests.clear();
                // Resetting the index together with the list makes a second save start at its
                // first request instead of past the end of the list.
                requestIndex = 0;

                // Calls are queued in a fixed order: password, then quick code, then the profile
                // update.
                if (passwordMatches) {
                    RequestPackage request = new RequestPackage();
                    request.setUri("https://funcionario.staff.example/WebServiceFuncionario.asmx/AtualizarPassword");
                    request.putParam("Token", accessToken);
                    request.putParam("Id_Funcionario", String.valueOf(funcionarioId));
                    request.putParam("Password", passwordRepeatInput.getText().toString());

                    // Kept aside until the password reply reports success, while the fields are
                    // hidden right away, before any reply.
                    newPassword = passwordRepeatInput.getText().toString();

                    newPasswordLayout.setVisibility(View.GONE);
                    passwordRepeatLayout.setVisibility(View.GONE);
                    changePass.setText(R.string.passwordAlterada);

                    requests.add(request);
                }

                if (quickCodeMatches) {
                    RequestPackage request = new RequestPackage();
                    request.setUri("https://funcionario.staff.example/WebServiceFuncionario.asmx/AlterarCodigoRapidoFuncionario");
                    request.putParam("Id_Funcionario", String.valueOf(funcionarioId));
                    request.putParam("Token", accessToken);
                    // The code is sent as typed text, unlike the parsed int stored in preferences
                    // by the repeat watcher.
                    request.putParam("CodigoRapido", codInput.getText().toString());

                    requests.add(request);
                }

                // The profile update is always queued last, so its reply is the one the callback
                // parses for the final result.
                RequestPackage request = new RequestPackage();
                request.setUri("https://funcionario.staff.example/WebServiceFuncionario.asmx/AtualizarDadosFuncionario");
                request.putParam("Token", accessToken);
                request.putParam("Id_Funcionario", String.valueOf(funcionarioId));
                request.putParam("Email", email);
                request.putParam("Nome", nameInput.getText().toString());
                // "1" marks an email that differs from the one the popup opened with.
                request.putParam("EmailAlterado", (funcEmail.equals(email) ? "0" : "1"));

                requests.add(request);
                // Only the first request is sent here; responseCallback sends the rest in turn.
                ConnectionTokenManager.getInstance().start(context, requests.get(0), responseCallback, null, anchorView, false);
            }
        });

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        popup = new PopupWindow(popupView, width, height, focusable);

        popup.setAnimationStyle(android.R.style.Animation_InputMethod);

        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        popup.showAtLocation(view, Gravity.FILL, 0, 0);
    }

    public void dismiss() {
        // popup must already have been set by show, since this call does not check it for null.
        popup.dismiss();
    }
}
