/*
 * Collects a payment method and optional invoice details (tax number, name, address) to close a
 * table, posts them to the server, and then locks the form. onCreateView reads the table number,
 * amount and card id from the arguments and session values from "Dados". It also wires listeners
 * that recolor the chosen payment option, show a check or cross for the tax number, and count the
 * name's characters. The pay button validates the form and sends the close request, and
 * paymentCallback disables everything once the server answers. payButton, cashRadio, cardId and
 * screenActive are public static fields; screenActive is true from onCreateView until
 * onDestroyView.
 */
package app.orders.articles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.listeners.ResponseCallback;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

/**
 * Table closing fragment.
 * <p>
 *     This fragment processes the payment and closes the table.
 * </p>
 */

public class CloseTableFragment extends Fragment {

    /* Closing table button */
    @SuppressLint("StaticFieldLeak")
    public static Button payButton;
    /* Cash payment option */
    @SuppressLint("StaticFieldLeak")
    public static RadioButton cashRadio;
    /* Card identifier */
    public static int cardId;
    /* Checks whether the screen is active or not*/
    public static boolean screenActive;
    /* Request Progress Bar*/
    private ProgressBar progressBar;
    /* Character Counter (Customer Name)*/
    private TextView charCounter;
    /**
     * Tax number field, checked with AppHelper.isValidNif as it is typed and again on payment.
     */
    private EditText taxNumberInput;
    /* Customer Address*/
    private EditText addressInput;
    /**
     * Customer name, whose length is shown in charCounter.
     */
    private EditText nameInput;
    /* RadioGroup Container of the different payment methods*/
    private RadioGroup paymentGroup;
    private RadioButton atmRadio;

    private RadioButton creditCardRadio;
    /* Employee identification (Number)*/
    private int employeeId;
    /* Customer identification (Number)*/
    private int clientId;
    private String token;
    /**
     * Sent as Contribuinte. It keeps this starting value unless the field holds a number accepted
     * by isValidNif, so a blank field sends 999999999.
     */
    private int taxNumber = 999999999;

    /* Table Number*/
    private int tableNumber = 0;
    /* Amount to be paid*/
    private String amountText = "";

    /* Confirms payment of the order, closing up the table */
    private ResponseCallback paymentCallback = (response, bundle) -> {
        // Runs on the server's response: shows the table-closed toast, then makes every input
        // read-only.
        Toast.makeText(getActivity(), getString(R.string.mesaTerminada),
                Toast.LENGTH_LONG).show();
        // A null key listener stops editing but keeps the entered text visible.
        taxNumberInput.setKeyListener(null);
        addressInput.setKeyListener(null);
        nameInput.setKeyListener(null);
        cashRadio.setClickable(false);
        cashRadio.setEnabled(false);
        atmRadio.setClickable(false);
        atmRadio.setEnabled(false);
        creditCardRadio.setClickable(false);
        creditCardRadio.setEnabled(false);
        // Hiding the button removes the only way to send another close request from this screen.
        payButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    };

    public CloseTableFragment() {
    }

    @Override
    public void onDestroyView() {
        // Clears the static flag so the screen no longer counts as active once its views are gone.
        screenActive = false;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terminar_mesa, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        TextView description = view.findViewById(R.id.tvDescricao);
        taxNumberInput = view.findViewById(R.id.etContribuinte);
        addressInput = view.findViewById(R.id.etMorada);
        nameInput = view.findViewById(R.id.etNome);
        final ImageView iv_contribuinte = view.findViewById(R.id.ivContribuinteCerto);
        paymentGroup = view.findViewById(R.id.rgMetodoPagamento);
        cashRadio = view.findViewById(R.id.rbNumerario);
        atmRadio = view.findViewById(R.id.rbMultibanco);
        creditCardRadio = view.findViewById(R.id.rbCartaoCredito);
        charCounter = view.findViewById(R.id.tvContador);
        payButton = view.findViewById(R.id.btnTerminar);


        Bundle args = getArguments();

        // Without arguments amountText stays "", tableNumber stays 0, and the static cardId keeps
        // whatever value it already had.
        if (args != null) {
            amountText = args.getString("Valor");
            tableNumber = args.getInt("NumeroMesa");
            cardId = args.getInt("Id_Cartao");
        }

        SharedPreferences settings = getActivity().getSharedPreferences(
                "Dados", Context.MODE_PRIVATE);

        employeeId = settings.getInt("Id_Funcionario", 0);
        token = settings.getString("Token", "=");
        clientId = settings.getInt("Id_Cliente", 0);
        // Set only after the views and session values are ready.
        screenActive = true;


        // The RadioGroup unchecks the others, so these listeners fire for both buttons. Only the
        // newly checked one passes its isChecked test and paints itself gold and the other two
        // white.
        cashRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cashRadio.isChecked()) {
                cashRadio.setTextColor(getActivity().getResources()
                        .getColor(R.color.gold2us));
                atmRadio.setTextColor(getActivity().getResources()
                        .getColor(R.color.branco));
                creditCardRadio.setTextColor(getActivity().getResources()
                        .getColor(R.color.branco));
            }
        });

        atmRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (atmRadio.isChecked()) {
                atmRadio.setTextColor(getActivity().getResources()
                        .getColor(R.color.gold2us));
                cashRadio.setTextColor(getActivity().getResources()
                        .getColor(R.color.branco));
                creditCardRadio.setTextColor(getActivity().getResources()
                        .getColor(R.color.branco));
            }
        });

        creditCardRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (creditCardRadio.isChecked()) {
                creditCardRadio.setTextColor(getActivity().getResources()
                        .getColor(R.color.gold2us));
                atmRadio.setTextColor(getActivity().getResources()
                        .getColor(R.color.branco));
                cashRadio.setTextColor(getActivity().getResources()
                        .getColor(R.color.branco));
            }
        });


        taxNumberInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            /** Resposta ao mudar o caracter do código pessoal do cliente*/
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                /*Indica se um caracter foi inserido*/
                iv_contribuinte.setVisibility((taxNumberInput.getText().toString().trim().isEmpty()) ? View.GONE : View.VISIBLE);
                // The icon is hidden while the field is blank; otherwise it shows a check for a
                // number accepted by isValidNif and a cross for anything else, updated on every
                // character.
                if (AppHelper.getInstance().isValidNif(taxNumberInput.getText().toString())) {
                    iv_contribuinte.setImageResource(R.drawable.ic_check_verde);

                } else {
                    iv_contribuinte.setImageResource(R.drawable.ic_fechar_vermelho);
                }
            }
        });

        nameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // The counter turns red above 15 characters, for example a 16-letter name; the
                // label shows the length next to the fixed text "20".
                int maxName = 15;
                int QtdeNome = s.toString().length();
                if (QtdeNome > maxName) {
                    charCounter.setTextColor(getResources().getColor(R.color.vermelho));

                } else {
                    charCounter.setTextColor(getResources().getColor(R.color.branco));
                }
                charCounter.setText(getString(R.string.contador,
                        String.valueOf(QtdeNome), "20"));
            }
        });

        payButton.setOnClickListener(v -> {
            // When the button's text equals the "voltar" string, it acts as Back. It is disabled
            // first so a second tap does nothing while the screen leaves.
            if (payButton.getText().equals(getString(R.string.voltar))) { /* Back button */
                payButton.setClickable(false); /* make button not clickable */
                payButton.setEnabled(false);
                getActivity().onBackPressed();
            } else {
                // No payment method chosen: only a toast, no request.
                if (paymentGroup.getCheckedRadioButtonId() == View.NO_ID) {
                    Toast.makeText(getActivity(),
                            getActivity()
                                    .getString(R.string.selecioneMetodoPagamento),
                            Toast.LENGTH_LONG).show();
                } else {
                    // A blank tax field counts as valid and keeps the default taxNumber. A
                    // non-blank one must pass isValidNif, so "123" gives false and shows the
                    // bad-tax-number toast instead of sending.
                    boolean validNumbers = true;
                    if (AppHelper.getInstance().isValidNif(taxNumberInput.getText().toString())) {
                        // Only text that isValidNif accepts is parsed into taxNumber.
                        taxNumber = Integer.parseInt(taxNumberInput.getText().toString());
                    }
                    if (taxNumberInput.getText().toString().trim().length() > 0) {
                        validNumbers = AppHelper.getInstance().isValidNif(taxNumberInput.getText().toString());
                    }
                    if (validNumbers) {
                        // Looks up the checked option inside this fragment's inflated view.
                        RadioButton selectedRadioButton =
                                view.findViewById(paymentGroup.getCheckedRadioButtonId());

                        progressBar.setVisibility(View.VISIBLE);
                        int payment = 0;
                        // Maps the chosen option to the code sent as MetodoPagamento: cash 2, ATM
                        // 3, credit card 4. It stays 0 if no id matches.
                        switch (selectedRadioButton.getId()) {

                            case R.id.rbNumerario:
                                payment = 2;
                                break;
                            case R.id.rbMultibanco:
                                payment = 3;
                                break;
                            case R.id.rbCartaoCredito:
                                payment = 4;
                                break;
                        }
                        RequestPackage requestPackage = new RequestPackage();
                        requestPackage.setUrl("https://service.example/WebServiceFuncionario.asmx/TerminarMesa");
                        requestPackage.addParam("Id_Funcionario", String.valueOf(employeeId));
                        requestPackage.addParam("Token", token);
                        requestPackage.addParam("Id_Cartao", String.valueOf(cardId));
                        requestPackage.addParam("MetodoPagamento", String.valueOf(payment));
                        requestPackage.addParam("Contribuinte", String.valueOf(taxNumber));
                        requestPackage.addParam("Morada", addressInput.getText().toString());
                        requestPackage.addParam("Nome", nameInput.getText().toString());
                        requestPackage.addParam("Id_Cliente", String.valueOf(clientId));

                        // On response paymentCallback hides the progress bar shown above and locks
                        // the form.
                        ConnectionTokenManager.getInstance().start(getActivity(),requestPackage, paymentCallback, null, view, false);

                    } else {
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.contribuinteMalPreenchido),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // Fills the description with the table number and the amount text from the arguments.
        description.setText(getActivity()
                .getString(R.string.descricaoTerminarMesa,
                        String.valueOf(tableNumber), amountText));
        return view;
    }
}
