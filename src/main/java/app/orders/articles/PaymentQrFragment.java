/*
 * Lets an employee enter an amount and build a QR-code payment request, with or without a fee,
 * then opens QrCodeUserFragment with the server's reply. When the view is created it fetches the
 * fee terms. feesCallback stores them and fires the value field's TextWatcher again, and that
 * watcher recomputes feeAmount and totalValue on every edit. The no-fee button and the three
 * amount buttons each build a fresh RequestPackage into the shared request field, with different
 * Valor, ValorFinal, ValorCobrar and ValorDevolver parameters. The generate button sends whichever
 * request was built last. qrCallback then passes the reply, identifier, value label and units text
 * to the next fragment.
 */
package app.orders.articles;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

import app.listeners.ResponseCallback;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

/**
 * Holds the views, the ids and token read from preferences, the fee terms, and the request last
 * built by an option button, which the generate button depends on.
 */
public class PaymentQrFragment extends Fragment {
    private View rootView;
    private ProgressBar progressBar;
    private EditText valueEditText, idEditText;
    private TextView valueTextView;
    private Button withFeeButton, withoutFeeButton, generateQrButton, valueButton, halfValueButton, oneValueButton;
    private TextInputLayout valueInputLayout;
    private Spinner unitsSpinner;
    private ImageView qrImageView;
    private int employeeId, clientId;
    /**
     * valueLabel is the text of the chosen amount, set by the option that built request and passed
     * on as "Valor" by qrCallback.
     */
    private String authToken, valueLabel;
    /**
     * fixedFee and feePercent stay 0 until feesCallback runs, which computes a value typed before
     * then again. feeAmount and totalValue are recomputed on every edit of the value field.
     */
    private double fixedFee, feePercent, feeAmount, totalValue;
    /**
     * Built anew by withoutFeeButton, valueButton, halfValueButton or oneValueButton, so the
     * parameters sent are those of the last option clicked.
     */
    private RequestPackage request;
    /**
     * Runs on the reply to the generate request: cuts the payload out of the reply and hands it to
     * QrCodeUserFragment with the identifier, value label and units text shown now.
     */
    private ResponseCallback qrCallback = (response, args) -> {
        // Payload sits between the namespace opening tag and the closing </string>
        String response_message = response.substring(response.indexOf("http://paygate.example/")+25, response.lastIndexOf("</string>"));
        // These keys must match those read by QrCodeUserFragment.onCreateView.
        Bundle bundle =  new Bundle();
        bundle.putString("Identificativo", idEditText.getText().toString());
        bundle.putString("Valor", valueLabel);
        bundle.putString("QrCode", response_message);
        // This is the spinner's display text, while the request sent the position plus one.
        bundle.putString("Quantidade", unitsSpinner.getSelectedItem().toString());
        Fragment fragment = new QrCodeUserFragment();
        fragment.setArguments(bundle);
        MainActivity.currentFragment = MainActivity.FragmentoVisivel.QrCodeUtilizador;
        FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // slide_left_enter : O fragmento está a entrar
        // slide_left_exit : O fragmento está a ser destruído
        ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
        // Adding to the back stack lets Back return to this form with its fields.
        ft.addToBackStack(null);
        ft.replace(R.id.frameMain, fragment,"");
        ft.commit();
        // The progress bar shown by the generate click is hidden here, on the reply path.
        progressBar.setVisibility(View.GONE);
    };
    /**
     * Runs on the reply to the fee lookup sent at the end of onCreateView.
     */
    private ResponseCallback feesCallback = (response, bundle) -> {
        // Payload has the form "fixedFee:feePercent"
        String response_message = response.substring(response.indexOf("http://paygate.example/")+25, response.lastIndexOf("</string>"));
        // Example: payload "0.25:2" gives fixedFee 0.25 and feePercent 2; the percent is divided
        // by 100 in onTextChanged.
        fixedFee = Double.parseDouble(response_message.substring(0,response_message.indexOf(":")));
        feePercent = Double.parseDouble(response_message.substring(response_message.indexOf(":")+1));
        // A value typed before the fees arrived is computed again with them
        valueEditText.setText(valueEditText.getText());
        // setText resets the cursor, so this puts it back after the last character and typing
        // continues at the end.
        valueEditText.setSelection(valueEditText.length());
        progressBar.setVisibility(View.GONE);
    };

    // The typed value counts only when it reads as a number (a lone "." does not)
    private boolean hasValue() {
        // Empty text also throws NumberFormatException, so an empty field counts as no value.
        try {
            Double.parseDouble(valueEditText.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Inflates the form and wires every listener; the fee lookup is started last, after all view
     * fields are assigned, since its callback uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_qr_code_generator, container, false);
        MainActivity.toolbar.setTitle(R.string.qrCodePay);
        valueEditText = rootView.findViewById(R.id.etValor);
        idEditText = rootView.findViewById(R.id.etId);
        valueInputLayout = rootView.findViewById(R.id.tilValor);
        withFeeButton = rootView.findViewById(R.id.btnComTaxa);
        withoutFeeButton = rootView.findViewById(R.id.btnSemTaxa);
        generateQrButton = rootView.findViewById(R.id.btnQrCode);
        valueButton = rootView.findViewById(R.id.btnValor);
        halfValueButton = rootView.findViewById(R.id.btnValor50);
        oneValueButton = rootView.findViewById(R.id.btnValor1);
        progressBar = rootView.findViewById(R.id.progressBar);
        unitsSpinner = rootView.findViewById(R.id.spinner);
        qrImageView = rootView.findViewById(R.id.ivQrCode);
        valueTextView = rootView.findViewById(R.id.tvValor);

        // Employee id, client id and token fall back to 0 and the empty string when missing, and
        // go into the requests built below.
        SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("Dados", Context.MODE_PRIVATE);
        employeeId = sharedPreferences.getInt("Id_Funcionario",0);
        clientId = sharedPreferences.getInt("Id_Cliente",0);
        authToken = sharedPreferences.getString("Token","");

        // Runs on every edit of the value field, including the setText in feesCallback.
        valueEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit clears the error and drops the chosen option: the amount buttons, QR
                // image, generate button and label are hidden or cleared, so an option must be
                // picked again before the generate button shows.
                valueInputLayout.setErrorEnabled(false);
                valueButton.setVisibility(View.GONE);
                halfValueButton.setVisibility(View.GONE);
                oneValueButton.setVisibility(View.GONE);
                qrImageView.setVisibility(View.GONE);
                generateQrButton.setVisibility(View.GONE);
                valueTextView.setText("");
                if (hasValue()) {
                    // Gold background with black text is the unselected look for both fee buttons;
                    // withFeeButton's click swaps them to black with gold.
                    withFeeButton.setBackgroundColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.gold2us));
                    withFeeButton.setTextColor(getActivity().getResources().getColor(R.color.black2us));
                    withoutFeeButton.setBackgroundColor(getActivity().getResources().getColor(R.color.gold2us));
                    withoutFeeButton.setTextColor(getActivity().getResources().getColor(R.color.black2us));
                    // hasValue made sure the text parses as a double ("." does not).
                    totalValue = Double.parseDouble(valueEditText.getText().toString());
                    // Example: 10 typed, feePercent 2 and fixedFee 0.25 give feeAmount 10 × 0.02 +
                    // 0.25 = 0.45 and then totalValue 10.45.
                    feeAmount = totalValue * (feePercent/100) + fixedFee;
                    // Rounds the fee to at most two decimals; Locale.US gives a '.' separator, so
                    // Double.parseDouble can read the result back under any device locale.
                    feeAmount = Double.parseDouble(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)).format(feeAmount));
                    totalValue += feeAmount;
                    // The "#.00" pattern always prints two decimals, so the no-fee button shows
                    // 10.00 and the fee button 10.45.
                    withoutFeeButton.setText(getString(R.string.doisParametrosComEnter, getString(R.string.semTaxa), new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(Double.parseDouble(valueEditText.getText().toString()))+" €"));
                    withFeeButton.setText(getString(R.string.doisParametrosComEnter, getString(R.string.comTaxa), new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(totalValue)+" €"));
                } else {
                    // Without a number both buttons show only their plain labels.
                    withoutFeeButton.setText(getString(R.string.semTaxa));
                    withFeeButton.setText(getString(R.string.comTaxa));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });


        // The selected position of this list plus one is what the requests send as Unidades.
        String[] units = getResources().getStringArray(R.array.unidades);
        ArrayAdapter<String> unitsArrayAdapter = new ArrayAdapter<String>(Objects.requireNonNull(getActivity()), android.R.layout.simple_spinner_dropdown_item, units) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Only the closed spinner's view is recolored gold; dropdown rows keep the default
                // colors. The cast holds because simple_spinner_dropdown_item is a single text
                // view.
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColor(R.color.gold2us));
                return view;
            }
        };
        unitsSpinner.setAdapter(unitsArrayAdapter);

        // generateQrButton is made visible only by the four option handlers below, and each of
        // them assigns request first.
        generateQrButton.setOnClickListener(view -> {
            progressBar.setVisibility(View.VISIBLE);
            // Sends the request built by whichever option the user chose last, with the
            // identifier and units shown now.
            request.setParam("Identificativo", idEditText.getText().toString());
            // Position plus one, so the first entry sends 1.
            request.setParam("Unidades", String.valueOf(unitsSpinner.getSelectedItemPosition()+1));
            ConnectionTokenManager.getInstance().start(getActivity(), request, qrCallback, null, rootView,false);
        });

        // The typed value is the final value, and the fee is taken out of it rather than added.
        withoutFeeButton.setOnClickListener(view -> {
            if (hasValue()) {
                withFeeButton.setBackgroundColor(getActivity().getResources().getColor(R.color.gold2us));
                withFeeButton.setTextColor(getActivity().getResources().getColor(R.color.black2us));
                withoutFeeButton.setBackgroundColor(getActivity().getResources().getColor(R.color.gold2us));
                withoutFeeButton.setTextColor(getActivity().getResources().getColor(R.color.black2us));
                // Example: value 10 with feeAmount 0.45 leaves 9.55 to return; Valor and
                // ValorFinal are 10.00 and ValorCobrar 0.45.
                double refunded = Double.parseDouble(valueEditText.getText().toString()) - feeAmount;
                // The rounded amount buttons belong to the with-fee option, so they are hidden
                // here.
                valueButton.setVisibility(View.GONE);
                oneValueButton.setVisibility(View.GONE);
                halfValueButton.setVisibility(View.GONE);
                request = new RequestPackage();
                request.setUrl("https://staff.paygate.example/WebServiceFuncionario.asmx/InserirPagamentoQrCode");
                request.setParam("Id_Cliente", String.valueOf(clientId));
                request.setParam("Id_Funcionario", String.valueOf(employeeId));
                request.setParam("Token", authToken);
                request.setParam("Identificativo", idEditText.getText().toString());
                request.setParam("Valor", new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(Double.parseDouble(valueEditText.getText().toString())));
                request.setParam("ValorFinal", new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(Double.parseDouble(valueEditText.getText().toString())));
                request.setParam("ValorCobrar", new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(feeAmount));
                request.setParam("ValorDevolver", new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(refunded));
                request.setParam("Unidades", String.valueOf(unitsSpinner.getSelectedItemPosition()+1));
                qrImageView.setVisibility(View.VISIBLE);
                valueTextView.setText(getString(R.string.valorEuro, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(Double.parseDouble(valueEditText.getText().toString()))));
                generateQrButton.setVisibility(View.VISIBLE);
                // valueLabel keeps the same text as the label so qrCallback can pass it on.
                valueLabel = getString(R.string.valorEuro, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(Double.parseDouble(valueEditText.getText().toString())));
            }
        });


        // Builds no request; it shows the exact total and rounded-up totals, and clicking one of
        // those builds it.
        withFeeButton.setOnClickListener(view -> {
            if (hasValue()) {
                // Cents of the total value
                int decimals = (int) (Math.round(totalValue * 100) % 100);
                valueButton.setText(getString(R.string.valorEuro, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(totalValue)));
                valueButton.setVisibility(View.VISIBLE);
                // Rounds up to the next whole euro: totalValue 10.45 has decimals 45, giving 10.45
                // + 0.55 = 11.00; with 0 cents it adds a full euro, so 10.00 becomes 11.00.
                oneValueButton.setText(getString(R.string.valorEuro, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(totalValue + (1-decimals/100.0))));
                oneValueButton.setVisibility(View.VISIBLE);
                // The half-euro option appears only when the cents are below 50: 10.45 offers
                // 10.50 and 10.60 offers none, while 0 cents offers total + 0.50.
                if (decimals < 50)
                {
                    halfValueButton.setText(getString(R.string.valorEuro, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(totalValue + (0.5-decimals/100.0))));
                    halfValueButton.setVisibility(View.VISIBLE);
                }
                // Black background with gold text marks the with-fee option as chosen; any earlier
                // QR preview stays hidden until an amount button is clicked.
                withFeeButton.setBackgroundColor(getActivity().getResources().getColor(R.color.black2us));
                withFeeButton.setTextColor(getActivity().getResources().getColor(R.color.gold2us));
                withoutFeeButton.setBackgroundColor(getActivity().getResources().getColor(R.color.black2us));
                withoutFeeButton.setTextColor(getActivity().getResources().getColor(R.color.gold2us));
                valueTextView.setText("");
                qrImageView.setVisibility(View.GONE);
                generateQrButton.setVisibility(View.GONE);
            }
        });

        // Uses the exact total with fee; Valor and ValorDevolver are the typed text sent as is,
        // not reformatted.
        valueButton.setOnClickListener(view -> {
            request = new RequestPackage();
            request.setUrl("https://staff.paygate.example/WebServiceFuncionario.asmx/InserirPagamentoQrCode");
            request.setParam("Id_Cliente", String.valueOf(clientId));
            request.setParam("Id_Funcionario", String.valueOf(employeeId));
            request.setParam("Token", authToken);
            request.setParam("Identificativo", idEditText.getText().toString());
            request.setParam("Valor", valueEditText.getText().toString());
            request.setParam("ValorFinal", new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(totalValue));
            request.setParam("ValorCobrar", new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(feeAmount));
            request.setParam("ValorDevolver", valueEditText.getText().toString());
            request.setParam("Unidades", String.valueOf(unitsSpinner.getSelectedItemPosition()+1));
            qrImageView.setVisibility(View.VISIBLE);
            valueTextView.setText(getString(R.string.valorEuro, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(totalValue)));
            generateQrButton.setVisibility(View.VISIBLE);
            valueLabel = getString(R.string.valorEuro, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(totalValue));
        });

        halfValueButton.setOnClickListener(view -> {
            // Example with totalValue 10.45 and 10 typed: decimals 45, gap 50 − 45 = 5 cents,
            // toRefund floor(5 / 2) = 2 cents, so 0.02.
            int decimals = (int) (Math.round(totalValue * 100) % 100);
            int total = decimals;
            decimals = 50 - decimals;
            // The shift halves the gap in whole cents and drops any odd cent; that half goes back
            // in ValorDevolver and the rest counts as charged.
            double toRefund = Math.floor(decimals >> 1) / 100.0;
            // Continuing: finalValue 10.50, charged 10.50 − (10 + 0.02) = 0.48, and ValorDevolver
            // 10.02.
            double finalValue = totalValue + (0.5-total/100.0);
            double charged = finalValue - (Double.parseDouble(valueEditText.getText().toString()) + toRefund);

            request = new RequestPackage();
            request.setUrl("https://staff.paygate.example/WebServiceFuncionario.asmx/InserirPagamentoQrCode");
            request.setParam("Id_Cliente", String.valueOf(clientId));
            request.setParam("Id_Funcionario", String.valueOf(employeeId));
            request.setParam("Token", authToken);
            request.setParam("Identificativo", idEditText.getText().toString());
            request.setParam("Valor", valueEditText.getText().toString());
            request.setParam("ValorFinal", new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(finalValue));
            request.setParam("ValorCobrar", new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(charged));
            request.setParam("ValorDevolver", new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(Double.parseDouble(valueEditText.getText().toString()) + toRefund));
            request.setParam("Unidades", String.valueOf(unitsSpinner.getSelectedItemPosition()+1));
            qrImageView.setVisibility(View.VISIBLE);
            valueTextView.setText(getString(R.string.valorEuro, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(finalValue)));
            generateQrButton.setVisibility(View.VISIBLE);
            valueLabel = getString(R.string.valorEuro, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(finalValue));
        });

        oneValueButton.setOnClickListener(view -> {
            // Same split as halfValueButton, but against the next whole euro. With totalValue
            // 10.45 and 10 typed: gap 55, toRefund 0.27, finalValue 11.00, charged 0.73,
            // ValorDevolver 10.27.
            int decimals = (int) (Math.round(totalValue * 100) % 100);
            int total = decimals;
            // At 0 cents the gap is a full 100, so toRefund is 0.50 and finalValue adds one euro.
            decimals = 100 - decimals;
            double toRefund = Math.floor(decimals >> 1) / 100.0;
            double finalValue = totalValue + (1-total/100.0);
            double charged = finalValue - (Double.parseDouble(valueEditText.getText().toString()) + toRefund);

            request = new RequestPackage();
            request.setUrl("https://staff.paygate.example/WebServiceFuncionario.asmx/InserirPagamentoQrCode");
            request.setParam("Id_Cliente", String.valueOf(clientId));
            request.setParam("Id_Funcionario", String.valueOf(employeeId));
            request.setParam("Token", authToken);
            request.setParam("Identificativo", idEditText.getText().toString());
            request.setParam("Valor", valueEditText.getText().toString());
            request.setParam("ValorFinal", new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(finalValue));
            request.setParam("ValorCobrar", new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(charged));
            request.setParam("ValorDevolver", new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(Double.parseDouble(valueEditText.getText().toString()) + toRefund));
            request.setParam("Unidades", String.valueOf(unitsSpinner.getSelectedItemPosition()+1));
            qrImageView.setVisibility(View.VISIBLE);
            valueTextView.setText(getString(R.string.valorEuro, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(finalValue)));
            generateQrButton.setVisibility(View.VISIBLE);
            valueLabel = getString(R.string.valorEuro, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(finalValue));
        });

        // Fees stay 0 until this lookup answers, and the progress bar shows until feesCallback
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        RequestPackage levantarTaxasRequest = new RequestPackage();
        levantarTaxasRequest.setUrl("https://staff.paygate.example/WebServiceFuncionario.asmx/ConsultarTaxas");
        levantarTaxasRequest.setParam("Id_Funcionario", String.valueOf(employeeId));
        levantarTaxasRequest.setParam("Token", authToken);
        ConnectionTokenManager.getInstance().start(getActivity(), levantarTaxasRequest, feesCallback, null, rootView,false);

        return rootView;
    }
}
