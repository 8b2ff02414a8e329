/*
 * Form for creating a promotion. onCreateView binds the widgets, reads the employee id, customer
 * id and token from the "Dados" preferences, and adds a watcher that flags percentages outside 1
 * to 100. onClick serves the start date, end date and add button. Both date pickers share one
 * Calendar, which a start pick moves two weeks ahead so the end picker opens there and cannot go
 * earlier. The add button validates the form, then posts every field to InserirPromocao, and
 * responseListener returns to the previous screen.
 */
package app.promotions;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.listeners.ResponseCallback;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

//------------------------------------------------------------------------------------ Adicionar Promoçoes -------------------------------------------------------------------------------------
public class AddPromotionFragment extends Fragment implements View.OnClickListener {
    private int employeeId, customerId;
    private String token;
    /**
     * Shared by both date pickers: it sets the day each dialog opens on and, for the end picker,
     * the earliest day that can be chosen. It holds the present until the first pick.
     */
    private Calendar calendar;
    private TextView startDateView, endDateView;
    private View rootView;
    private TextInputLayout percentageLayout;
    private EditText promotionEditText;
    /**
     * The five menu categories; at least one must be checked before the form can be sent.
     */
    private CheckBox alaCarteCheckBox, drinksCheckBox, dessertCheckBox, coffeeCheckBox, wineCardCheckBox;
    /**
     * Day and meal slots, sent as <day>1 for the lunch box and <day>2 for the dinner box; none of
     * them is required.
     */
    private CheckBox sundayLunchCheckBox, sundayDinnerCheckBox, mondayLunchCheckBox, mondayDinnerCheckBox;
    private CheckBox tuesdayLunchCheckBox, tuesdayDinnerCheckBox, wednesdayLunchCheckBox, wednesdayDinnerCheckBox;
    private CheckBox thursdayLunchCheckBox, thursdayDinnerCheckBox, fridayLunchCheckBox, fridayDinnerCheckBox;
    private CheckBox saturdayLunchCheckBox, saturdayDinnerCheckBox;
    /**
     * Shown when the request is sent.
     */
    private ProgressBar progressBar;
    /**
     * Neither result nor bundle is read. Any response returns to the previous screen and
     * then hides the progress bar.
     */
    private ResponseCallback responseListener = (result, bundle) -> { //para a resposta
        //Regressa ao fragmento anterior
        getActivity().onBackPressed();
        progressBar.setVisibility(View.GONE);
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Infla o layout para este fragmento
        rootView = inflater.inflate(R.layout.fragment_adicionar_promocao, container, false);

        startDateView = rootView.findViewById(R.id.tvDataInicio);
        endDateView = rootView.findViewById(R.id.tvDataFim);
        percentageLayout = rootView.findViewById(R.id.tilPercentagem);
        promotionEditText = rootView.findViewById(R.id.etPromocao);
        alaCarteCheckBox = rootView.findViewById(R.id.cbAlaCart);
        drinksCheckBox = rootView.findViewById(R.id.cbBebidas);
        dessertCheckBox = rootView.findViewById(R.id.cbSobremesa);
        coffeeCheckBox = rootView.findViewById(R.id.cbCafe);
        wineCardCheckBox = rootView.findViewById(R.id.cbVinhos);
        sundayLunchCheckBox = rootView.findViewById(R.id.cbDomingo1);
        sundayDinnerCheckBox = rootView.findViewById(R.id.cbDomingo2);
        mondayLunchCheckBox = rootView.findViewById(R.id.cbSegunda1);
        mondayDinnerCheckBox = rootView.findViewById(R.id.cbSegunda2);
        tuesdayLunchCheckBox = rootView.findViewById(R.id.cbTerca1);
        tuesdayDinnerCheckBox = rootView.findViewById(R.id.cbTerca2);
        wednesdayLunchCheckBox = rootView.findViewById(R.id.cbQuarta1);
        wednesdayDinnerCheckBox = rootView.findViewById(R.id.cbQuarta2);
        thursdayLunchCheckBox = rootView.findViewById(R.id.cbQuinta1);
        thursdayDinnerCheckBox = rootView.findViewById(R.id.cbQuinta2);
        fridayLunchCheckBox = rootView.findViewById(R.id.cbSexta1);
        fridayDinnerCheckBox = rootView.findViewById(R.id.cbSexta2);
        saturdayLunchCheckBox = rootView.findViewById(R.id.cbSabado1);
        saturdayDinnerCheckBox = rootView.findViewById(R.id.cbSabado2);
        Button addPromotionButton = rootView.findViewById(R.id.btnAdicionar);
        progressBar = rootView.findViewById(R.id.progressBar);

        promotionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank text is skipped, so clearing the field keeps the last error state; the add
                // button checks for blank text on its own.
                if (!s.toString().trim().isEmpty()) {
                    int n = Integer.parseInt(s.toString());

                    // Example: "0" or "150" turns the error on, while "25" turns it off.
                    if (!(n >= 1 && n <= 100)) { //Percentagem nao correta
                        percentageLayout.setErrorEnabled(true);
                        percentageLayout.setError(getString(R.string.erroPromocao));
                        promotionEditText.setError(getString(R.string.erroPromocao));
                    } else {
                        // The add button reads isErrorEnabled as the out-of-range flag, so this
                        // valid branch must clear it.
                        percentageLayout.setErrorEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same preference file and keys as the promotions list. Missing values fall back to 0 and
        // an empty token, and those are still sent.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE); //Preferencias
        employeeId = sharedPreferences.getInt("Id_Funcionario", 0);
        token = sharedPreferences.getString("Token", "");
        customerId = sharedPreferences.getInt("Id_Cliente", 0);

        // Records this screen as the current one in MainActivity's static state.
        MainActivity.currentFragment = MainActivity.FragmentoVisivel.AdicionarPromocao;
        MainActivity.toolbar.setTitle(getString(R.string.adicionarPromocao));

        // The add button compares each date view's text with this string to decide whether a date
        // was chosen. The end view gets the same text when a start date is picked.
        startDateView.setText(R.string.selecioneData);

        addPromotionButton.setOnClickListener(this);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);

        // Holds the present, so the first picker opens on today.
        calendar = Calendar.getInstance();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Stays null for the add button, so the dialog block at the end is skipped.
        DatePickerDialog datePickerDialog = null;
        Locale locale = Locale.getDefault();
        // The formatted text is sent as DataInicio and DataFim, so this pattern sets the date
        // format of the request.
        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", locale);
        DatePickerDialog.OnDateSetListener dateListener;
        int year, month, day;

        switch (v.getId()) {
            case R.id.tvDataInicio: //Data de Inicio
                // Picking start day D sets it to 00:00 and shows it, then resets the end view to
                // the placeholder so a new end must be chosen, and then moves the calendar
                // forward.
                dateListener = (view, year1, month1, dayOfMonth) -> { //Data
                    calendar.set(year1, month1, dayOfMonth, 0, 0);
                    startDateView.setText(simpleDateFormatter.format(calendar.getTime()));
                    endDateView.setText(R.string.selecioneData);
                    // Must follow the format call; if it ran earlier, the start text would show D
                    // + 14 instead of D.
                    calendar.add(Calendar.WEEK_OF_YEAR, 2);
                };

                // The dialog opens on the calendar's day: today at first, D + 14 after a start
                // pick, or the last end day after an end pick.
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                datePickerDialog = new DatePickerDialog(getActivity(), dateListener, year, month, day);
                break;
            case R.id.tvDataFim: //Data de Fim
                    dateListener = (view, year12, month12, dayOfMonth) -> { //Data
                        // The end is set to 23:59 so the chosen day is included. The calendar is
                        // not moved on, so reopening the end picker opens on this day and also
                        // cannot go before it; a new start pick moves it again.
                        calendar.set(year12, month12, dayOfMonth, 23, 59);
                        endDateView.setText(simpleDateFormatter.format(calendar.getTime()));
                    };

                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    datePickerDialog = new DatePickerDialog(getActivity(), dateListener, year, month, day);
                break;
            case R.id.btnAdicionar: //Adicionar Promocao
                // Checks run in this order: both dates, then percentage not blank and within the
                // 1 to 100 range the text watcher checked, then at least one category.
                if (startDateView.getText().toString().equals(getString(R.string.selecioneData)) || endDateView.getText().toString().equals(getString(R.string.selecioneData))) {
                    // The same message appears whether the start, the end or both are missing.
                    Toast.makeText(getActivity(), R.string.selecioneData, Toast.LENGTH_LONG).show();
                } else if (promotionEditText.getText().toString().trim().isEmpty()) { //trim() retira espacos no inicio e no fim
                    // The watcher clears this error once a value from 1 to 100 is typed.
                    percentageLayout.setErrorEnabled(true);
                    percentageLayout.setError(getString(R.string.insirirPromocao));
                    promotionEditText.setError(getString(R.string.insirirPromocao));
                } else if (percentageLayout.isErrorEnabled()) { // the text watcher found the percentage outside 1 to 100
                    promotionEditText.setError(getString(R.string.erroPromocao));
                } else if (!(alaCarteCheckBox.isChecked() || drinksCheckBox.isChecked() || dessertCheckBox.isChecked() || coffeeCheckBox.isChecked()
                        || wineCardCheckBox.isChecked())) {
                    Toast.makeText(getActivity(), R.string.selecioneCategoria, Toast.LENGTH_LONG).show();
                } else { //Preenchimento Correto
                    // Stays visible until responseListener runs.
                    progressBar.setVisibility(View.VISIBLE);

                    RequestPackage requestPackage = new RequestPackage();
                    requestPackage.setUri("https://service.example/WebServiceFuncionario.asmx/InserirPromocao");
                    requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
                    requestPackage.putParam("Token", token);
                    requestPackage.putParam("Id_Cliente", String.valueOf(customerId));
                    requestPackage.putParam("DataInicio", startDateView.getText().toString());
                    requestPackage.putParam("DataFim", endDateView.getText().toString());
                    // Sent as typed, without trimming. The checks above only make sure it is not
                    // blank and that the watcher's range check passed.
                    requestPackage.putParam("Promocao", promotionEditText.getText().toString());
                    // Each box is sent as "1" when checked and "0" otherwise.
                    requestPackage.putParam("ALaCart", alaCarteCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Bebida", drinksCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Sobremesa", dessertCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Cafe", coffeeCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("CartaVinhos", wineCardCheckBox.isChecked() ? "1" : "0");
                    // Not tied to any widget; it is always "0".
                    requestPackage.putParam("Menu", "0");
                    requestPackage.putParam("Domingo1", sundayLunchCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Domingo2", sundayDinnerCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Segunda1", mondayLunchCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Segunda2", mondayDinnerCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Terca1", tuesdayLunchCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Terca2", tuesdayDinnerCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Quarta1", wednesdayLunchCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Quarta2", wednesdayDinnerCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Quinta1", thursdayLunchCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Quinta2", thursdayDinnerCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Sexta1", fridayLunchCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Sexta2", fridayDinnerCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Sabado1", saturdayLunchCheckBox.isChecked() ? "1" : "0");
                    requestPackage.putParam("Sabado2", saturdayDinnerCheckBox.isChecked() ? "1" : "0");

                    // The reply goes to responseListener, which leaves this screen.
                    ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, responseListener, null, rootView, false);
                }

                break;
        }

        // Only the two date branches create a dialog.
        if (datePickerDialog != null) {
            // The lower bound is one second before the calendar's current time. After a start on
            // day D, the calendar holds D + 14 at 00:00, so the end's bound is 23:59:59 on D + 13.
            // The start picker's bound stays the present, so a start can be moved earlier again.
            datePickerDialog.getDatePicker().setMinDate((v.getId() == R.id.tvDataInicio ? Calendar.getInstance() : calendar).getTimeInMillis() - 1000); //1000 -> 1 s
            datePickerDialog.show();
        }
    }
}
