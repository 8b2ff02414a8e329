/*
 * Shows the reservation-blocking periods the web service returns and lets the employee delete one
 * or add a new one, either starting now for a whole number of hours or between a picked start and
 * end date and time. onCreateView reads the employee id, client id and token from shared
 * preferences, and every request sends them through ConnectionTokenManager with a callback.
 * loadListener rebuilds the list from the parsed response. reloadListener, used after each insert
 * or delete, calls loadCancellations to fetch the list again. The dialogs write the fields
 * selectedHours, startDate, periodStart and periodEnd, and the confirm buttons read them later, so
 * these values persist from one opening of a dialog to the next.
 */
package app.reservations.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ClosingAdapter;
import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.Cancellation;
import app.xml.parser.CancellationListParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class BlockReservationsFragment extends Fragment{
    /**
     * Set in onCreateView; inflating the dialogs and every ConnectionTokenManager.start call use
     * it, so none of them may run before onCreateView.
     */
    private View rootView;
    /**
     * Read from the "Dados" preferences in onCreateView, with 0 when a key is missing.
     */
    private int employeeId, clientId;
    private RecyclerView recyclerView;
    /**
     * The three dates use the "yyyy-MM-dd HH:mm:ss" pattern; token defaults to the empty string
     * when not stored.
     */
    private String token, startDate, periodStart, periodEnd;
    /**
     * Replaced by a new list on every load; deleteListener looks indexes up in it, and they match
     * the adapter because both use the same list.
     */
    private ArrayList<Cancellation> cancellations;
    private ProgressBar progressBar;
    // Number of hours for which the reservations are disabled
    private int selectedHours = 0;

    public BlockReservationsFragment(){
        cancellations = new ArrayList<>();
    }

    /**
     * The response text is ignored: any completed insert or delete simply triggers a fresh load of
     * the list.
     */
    private ResponseCallback reloadListener = (responseText, data) -> {
        loadCancellations();
        progressBar.setVisibility(View.GONE);
    };

    /**
     * Asks for confirmation first; only the Yes button sends the delete request for the clicked
     * row.
     */
    private ItemClickListener deleteListener = (view, index) -> {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.aviso);
        builder.setMessage(R.string.mensagemEliminar);
        builder.setPositiveButton(R.string.sim, (dialog, which) -> {
            progressBar.setVisibility(View.VISIBLE);
            // index is the adapter position, which points into the current cancellations list
            // built by loadListener.
            Cancellation cancellation = cancellations.get(index);
            String url = "https://api.example/WebServiceFuncionario.asmx/EliminarCancelamentoReserva";
            RequestPackage requestPackage = new RequestPackage();
            requestPackage.setUri(url);
            requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
            requestPackage.putParam("Token",token);
            requestPackage.putParam("Id_Cancelamento",String.valueOf(cancellation.getId()));
            ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, reloadListener, null, rootView,false);
        });
        builder.setNegativeButton(R.string.nao, (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    };

    /**
     * Each response replaces the list, layout manager and adapter rather than updating the old
     * adapter, so a reload always shows exactly what the server returned.
     */
    private ResponseCallback loadListener = (responseText, data) -> {
        cancellations = new CancellationListParser().parse(responseText);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        ClosingAdapter adapter = new ClosingAdapter(getActivity(),deleteListener, cancellations);
        recyclerView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
    };

    /**
     * Needs progressBar and rootView, so it may only run after onCreateView has set them.
     */
    private void loadCancellations(){
        progressBar.setVisibility(View.VISIBLE);
        String url = "https://api.example/WebServiceFuncionario.asmx/ConsultarCancelamentosReservas";
        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUri(url);
        requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
        requestPackage.putParam("Id_Cliente", String.valueOf(clientId));
        requestPackage.putParam("Token",token);
        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, loadListener, null, rootView,false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bloqueio_reservas, container, false);
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        // Missing keys fall back to 0 and the empty string, so those values are what the requests
        // send.
        SharedPreferences dados = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        employeeId = dados.getInt("Id_Funcionario", 0);
        clientId = dados.getInt("Id_Cliente", 0);
        token = dados.getString("Token", "");

        // "Now" flow: confirm, then a dialog where the employee picks how many hours, starting at
        // this moment, reservations stay disabled.
        rootView.findViewById(R.id.btnAgora).setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.aviso);
            String alertDesativarReservas = "Ao continuar irá desativar as reservas dos seus clientes pelos seus dispositivos móveis.\nDeseja continuar?";
            builder.setMessage(alertDesativarReservas);
            builder.setPositiveButton(R.string.sim, (dialog, which) -> {
                // The same pattern formats both startDate and the end time sent as DataFim.
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                final View dialogLayout = LayoutInflater.from(getActivity())
                        .inflate(R.layout.alert_desativar, (ViewGroup) rootView, false);
                // Reset to one hour each time, because the field keeps its value from any earlier
                // dialog.
                selectedHours = 1;

                // UI elements: text views and the buttons that change the number of hours
                TextView tvHoras = dialogLayout.findViewById(R.id.tvHorasAlertDesativarBar);
                TextView tvHorario = dialogLayout.findViewById(R.id.tvHorarioAlertDesativarBar);
                ImageView ivMenos = dialogLayout.findViewById(R.id.ivMenosHorasAlertDesativar);
                ImageView ivMais = dialogLayout.findViewById(R.id.ivMaisHorasAlertDesativar);

                // The minus and plus buttons and the Terminar button share this calendar, and it
                // always equals the start plus selectedHours hours. Example: opened at 14:20, two
                // taps on plus give selectedHours 3 and calendar 17:20, which is shown and sent as
                // DataFim.
                Calendar calendar = Calendar.getInstance();
                // The current date is the start of this period
                startDate = format.format(calendar.getTime());

                calendar.add(Calendar.HOUR, 1);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

                // Start with one hour and display the time at which the period ends
                tvHoras.setText(getString(R.string.alertHora));
                tvHorario.setText(sdf.format(calendar.getTime()));

                ivMenos.setOnClickListener(v -> {
                    // Taps at one hour are ignored, so the end is always at least one hour after
                    // the start; the plus button has no upper limit.
                    if(selectedHours!=1){
                        selectedHours--;
                        calendar.add(Calendar.HOUR, -1);
                        // The singular text is used at exactly one hour; otherwise the plural text
                        // is formatted with the count.
                        tvHoras.setText(selectedHours ==1
                                ? getString(R.string.alertHora)
                                : getString(R.string.alertHoras, selectedHours));
                        tvHorario.setText(sdf.format(calendar.getTime()));
                    }
                });

                ivMais.setOnClickListener(v -> {
                    selectedHours++;
                    calendar.add(Calendar.HOUR,1);
                    tvHoras.setText(getString(R.string.alertHoras, selectedHours));
                    tvHorario.setText(sdf.format(calendar.getTime()));
                });

                // Closes the confirmation before the hours dialog opens.
                dialog.dismiss();
                AlertDialog.Builder dialogCancelamentoReservas = new AlertDialog.Builder(getActivity());
                dialogCancelamentoReservas.setTitle(R.string.aviso);
                // Sends the start taken earlier and the end as the calendar stands at the moment
                // Terminar is pressed.
                dialogCancelamentoReservas.setPositiveButton(R.string.terminar, (dialogInterface, i) -> {
                    String url = "https://api.example/WebServiceFuncionario.asmx/InserirCancelamentoReservas";
                    RequestPackage requestPackage = new RequestPackage();
                    requestPackage.setUri(url);
                    requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
                    requestPackage.putParam("Id_Cliente", String.valueOf(clientId));
                    requestPackage.putParam("Token",token);
                    requestPackage.putParam("DataInicio",startDate);
                    requestPackage.putParam("DataFim",format.format(calendar.getTime()));
                    ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, reloadListener, null, rootView,false);
                });
                dialogCancelamentoReservas.setView(dialogLayout);
                dialogCancelamentoReservas.setNegativeButton(R.string.cancelar, (dialogInterface, i) -> dialog.dismiss());
                AlertDialog d = dialogCancelamentoReservas.create();
                d.show();
            });
            builder.setNegativeButton(R.string.nao, (dialog, which) -> {
                dialog.dismiss();
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        });

        // "Later" flow: confirm, then a dialog with two text views that open chained date and time
        // pickers for the start and end of the period.
        rootView.findViewById(R.id.btnMaisTarde).setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.aviso);
            String alertDesativarReservas = "Ao continuar irá desativar as reservas dos seus clientes pelos seus dispositivos móveis.\nDeseja continuar?";
            builder.setMessage(alertDesativarReservas);
            builder.setPositiveButton(R.string.sim, (dialog, which) -> {
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                final TextView dateInicio;
                final TextView dataFim;
                final View dialogLayout = LayoutInflater.from(getActivity())
                        .inflate(R.layout.alert_datas_cancelamentos_reservas, (ViewGroup) rootView, false);

                dateInicio = dialogLayout.findViewById(R.id.tvDataInicio);
                dataFim = dialogLayout.findViewById(R.id.tvDataFim);

                // output holds the last date and time picked, whether start or end; begin keeps a
                // copy of the picked start, and the Terminar button compares the two.
                final Calendar output = Calendar.getInstance();
                final Calendar begin = Calendar.getInstance();
                // Placeholder text for the start date
                dateInicio.setText(R.string.selecioneData);
                // No start is picked yet in this dialog; one from an earlier dialog must not be sent.
                periodStart = null;
                // Picking a date opens a time picker right away; both pickers open at the values
                // in output.
                dateInicio.setOnClickListener(v -> {
                    DatePickerDialog selectDatePicker = new DatePickerDialog(getActivity(),
                            (datePicker, year, month, day) -> {
                                TimePickerDialog selectTimePicker = new TimePickerDialog(getActivity(),
                                        (timePicker, hourOfDay, minute) -> {
                                            // set leaves seconds and milliseconds as they were, so
                                            // the formatted string carries the seconds from when
                                            // the dialog opened.
                                            output.set(year, month, day, hourOfDay, minute);
                                            periodStart = format.format(output.getTime());
                                            begin.setTime(output.getTime());
                                            dateInicio.setText(periodStart);
                                            // Choosing a start resets the end label, so the end is
                                            // chosen again after the start.
                                            dataFim.setText(R.string.selecioneData);
                                        }, output.get(Calendar.HOUR_OF_DAY), output.get(Calendar.MINUTE), true);

                                selectTimePicker.show();
                            }, output.get(Calendar.YEAR), output.get(Calendar.MONTH), output.get(Calendar.DATE));
                    // Dates before output's day cannot be picked; the one second taken off keeps
                    // output's own day selectable.
                    selectDatePicker.getDatePicker().setMinDate(output.getTimeInMillis() - 1000);
                    selectDatePicker.show();
                });

                dataFim.setOnClickListener(v -> {
                    DatePickerDialog selectDatePicker = new DatePickerDialog(getActivity(),
                            (datePicker, year, month, day) -> {
                                TimePickerDialog selectTimePicker = new TimePickerDialog(getActivity(),
                                        (timePicker, hourOfDay, minute) -> {
                                            // After this, output holds the end while begin still
                                            // holds the start, so the Terminar check compares end
                                            // with start.
                                            output.set(year, month, day, hourOfDay, minute);
                                            periodEnd = format.format(output.getTime());
                                            dataFim.setText(periodEnd);
                                        }, output.get(Calendar.HOUR_OF_DAY), output.get(Calendar.MINUTE), true);

                                selectTimePicker.show();
                            }, output.get(Calendar.YEAR), output.get(Calendar.MONTH), output.get(Calendar.DATE));
                    // Since output holds the start once one is picked, the end picker offers no
                    // day before the start's day.
                    selectDatePicker.getDatePicker().setMinDate(output.getTimeInMillis() - 1000);
                    selectDatePicker.show();
                });

                dialog.dismiss();
                // Show the dialog in which the period without reservations is selected
                AlertDialog.Builder periodDialogBuilder = new AlertDialog.Builder(getActivity());
                periodDialogBuilder.setTitle("Selecione o período sem reservas Exemplo");
                periodDialogBuilder.setPositiveButton(R.string.terminar, (dialogInterface, i) -> {
                    // A start must have been picked and output must be later than begin. Example:
                    // start 10:00 and end 09:00 on the same day gives a negative comparison and
                    // the toast. If no end is picked after the last start, output equals begin,
                    // the result is 0, and the toast shows as well.
                    if (periodStart != null && output.compareTo(begin) > 0) {
                        String url = "https://api.example/WebServiceFuncionario.asmx/InserirCancelamentoReservas";
                        RequestPackage requestPackage = new RequestPackage();
                        requestPackage.setUri(url);
                        requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
                        requestPackage.putParam("Id_Cliente", String.valueOf(clientId));
                        requestPackage.putParam("Token",token);
                        requestPackage.putParam("DataInicio",periodStart);
                        // periodEnd holds the end chosen in the end picker.
                        requestPackage.putParam("DataFim",periodEnd);
                        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, reloadListener, null, rootView,false);
                    } else {
                        // Nothing is sent in this case; the dialog still closes after the button
                        // is pressed.
                        Toast.makeText(getActivity(), R.string.dataInicialMaiorDataFinal,
                                Toast.LENGTH_LONG).show();
                    }
                });
                periodDialogBuilder.setView(dialogLayout);
                periodDialogBuilder.setNegativeButton(R.string.cancelar, (dialogInterface, i) -> dialog.dismiss());
                AlertDialog periodPickerDialog = periodDialogBuilder.create();
                periodPickerDialog.show();
            });
            builder.setNegativeButton(R.string.nao, (dialog, which) -> {
                dialog.dismiss();
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        });

        // The first load runs only after the views and credentials above are set, since
        // loadCancellations uses them.
        loadCancellations();
        return rootView;
    }
}
