/*
 * Lists a client's tables, lets the user add or edit one, and switches off every table on one
 * floor for a chosen number of hours. At startup the bar list loads first, and its callback then
 * requests the floors. The add button is enabled only after the floors arrive, because both popups
 * and the floor spinner read floors and floorNames. Each server call goes through
 * ConnectionTokenManager with a callback that parses the reply and patches the shared bars list
 * and its adapter. Floor deactivation sends one request per matching table, strictly one after
 * another, and then reloads the whole list.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.TableAdapter;
import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.BarListItem;
import app.models.Floor;
import app.xml.parser.BarListParser;
import app.xml.parser.FloorParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.AddTablePopup;
import pt.tous.tousfuncionarios.classes.popUpWindows.AddTablePopup.OnTableSavedListener;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProgressPopup;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

/**
 * bars is static, so every instance and the TableAdapter share one list. barsLoadedCallback
 * replaces the list outright, while the add and update callbacks change it by position.
 */
public class BarManagementFragment extends Fragment {
    // Lista de bares
    public static ArrayList<BarListItem> bars;
    // Adaptador para visualizar os bares
    private TableAdapter barsAdapter;
    // List de pisos
    private ArrayList<Floor> floors;

    // Nomes dos pisos
    private String[] floorNames;

    // Layout do fragmento
    private View mRootView;

    // ElementosVisuais
    private RecyclerView barsList;
    private ProgressBar progressBar;
    private Button addBarButton;

    /**
     * hoursToDeactivate holds the deactivation dialog's current count and is reset to 1 each time
     * that dialog opens. The ids and the token are read once from the "Dados" preferences in
     * onCreateView and copied into request parameters.
     */
    private int hoursToDeactivate, clientId, employeeId;
    private String token;

    // Progresso de alteracoes
    private int progress = 0;
    /**
     * requests and progress form a queue: progress is the index of the request in flight and also
     * the number of replies already received. Both are reset before each batch.
     */
    private ArrayList<RequestPackage> requests = new ArrayList<>();
    /**
     * One popup instance is reused for every batch, and its maximum is set to the batch size
     * before the first send.
     */
    private ProgressPopup progressDialog = new ProgressPopup();

    // Ao pressionar um bar
    private ItemClickListener onBarClicked =
            (view, position)
                    -> new AddTablePopup().show(mRootView, getActivity(), floorNames,
                    (v, floorIndex, tableNumber, maxSeats) -> {
                        // Edit request for the tapped row. The same position is carried in the
                        // Bundle so that the reply can patch that exact row.
                        RequestPackage request = new RequestPackage();
                        request.setUri("https://staff.example/WebServiceFuncionario.asmx/EditarBar");
                        request.putParam("Id_Funcionario", String.valueOf(employeeId));
                        request.putParam("Token", token);
                        request.putParam("Id_Cliente", String.valueOf(clientId));
                        request.putParam("NumeroMesa", String.valueOf(tableNumber));
                        request.putParam("Maximo", String.valueOf(maxSeats));
                        request.putParam("Id_Bar",
                                String.valueOf(bars.get(position).getId()));
                        // floorIndex counts the placeholder at floorNames[0], so it is one ahead
                        // of floors: popup choice 2 maps to floors.get(1). It must therefore be at
                        // least 1.
                        request.putParam("Id_Piso",
                                String.valueOf(floors.get(floorIndex - 1).getId()));

                        // The Bundle carries everything the callback needs to rebuild the row,
                        // because the reply carries only an id.
                        Bundle data = new Bundle();
                        data.putString("NomePiso", floors.get(floorIndex - 1).getName());
                        data.putInt("Id_Piso", floors.get(floorIndex - 1).getId());
                        data.putInt("NumeroMesa", tableNumber);
                        data.putInt("Maximo", maxSeats);
                        data.putInt("Id_Bar", bars.get(position).getId());
                        data.putInt("Posicao", position);
                        // Ativo is copied from the row as it was before the edit, so an edit never
                        // changes the active flag.
                        data.putBoolean("Ativo", bars.get(position).isActive());

                        // Iniciar atualizacao do servidor
                        ConnectionTokenManager.getInstance().start(getActivity(), request,
                                this.barUpdatedCallback, data, mRootView, false);
                    }, true, bars.get(position).getFloorName(), bars.get(position).getTableNumber(),
                            bars.get(position).getMaximum());

    // Ao atualizar bar no servidor
    private ResponseCallback barUpdatedCallback = (result, data) -> {
        // The id is the reply text from a fixed offset past the namespace marker up to the last
        // closing int tag, parsed as an integer. Text that is not a plain integer throws
        // NumberFormatException here.
        int barId = Integer.parseInt(result.substring(
                result.indexOf("http://ws.example/") + 20, result.lastIndexOf("</int>")));

        // -1 is handled as a rejection: the row is left untouched and only the
        // jaTemNumeroMesaInserido message is shown.
        if (barId == -1) {
            Toast.makeText(getActivity(),
                    getString(R.string.jaTemNumeroMesaInserido), Toast.LENGTH_LONG)
                    .show();
        } else {
            // The existing object is patched in place at the stored position, so the adapter,
            // which holds the same list, only needs notifyItemChanged.
            BarListItem bar = bars.get(data.getInt("Posicao"));
            bar.setFloorName(data.getString("NomePiso"));
            bar.setFloorId(data.getInt("Id_Piso"));
            // The id is taken from the reply rather than from the Bundle.
            bar.setId(barId);
            bar.setTableNumber(data.getInt("NumeroMesa"));
            bar.setMaximum(data.getInt("Maximo"));
            bar.setActive(data.getBoolean("Ativo"));
            // Atualizar bar
            barsAdapter.notifyItemChanged(data.getInt("Posicao"));
            Toast.makeText(getActivity(),
                    "Mesa atualizada com sucesso", Toast.LENGTH_LONG)
                    .show();
        }

        progressBar.setVisibility(View.GONE);
    };

    /**
     * Runs at startup and after every deactivation batch. It replaces bars with a fresh parse,
     * rebuilds the layout manager and adapter, and then chains the floors request, so floors and
     * floorNames are refreshed every time the list is.
     */
    private ResponseCallback barsLoadedCallback = (result, data) -> {
        bars = new BarListParser().parse(result);
        barsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        barsAdapter = new TableAdapter(getActivity(), bars, onBarClicked);
        barsList.setHasFixedSize(true);
        barsList.setAdapter(barsAdapter);

        // Shown again because the floors are still loading; floorsLoadedCallback hides it.
        progressBar.setVisibility(View.VISIBLE);
        RequestPackage request = new RequestPackage();
        request.setUri("https://staff.example/WebServiceFuncionario.asmx/ObterPisos");
        request.putParam("Id_Funcionario", String.valueOf(employeeId));
        request.putParam("Token", token);
        request.putParam("Id_Cliente", String.valueOf(clientId));
        // Obter pisos
        ConnectionTokenManager.getInstance().start(getActivity(), request,
                this.floorsLoadedCallback, null,
                mRootView, false);
    };

    // Ao receber os pisos do servidor
    private ResponseCallback floorsLoadedCallback = (result, data) -> {
        // Passar lista de pisos aqui
        floors = new FloorParser().parseFloors(result);
        // For dialogs
        floorNames = new String[floors.size() + 1];
        // Slot 0 is a prompt, so floorNames has floors.size() + 1 entries. With floors A and B it
        // is [prompt, A, B], and any index chosen from it must be reduced by one before indexing
        // floors.
        floorNames[0] = getString(R.string.escolhaUmEspaco);
        int floorsIndex = 1;
        for (Floor floor : floors) {
            floorNames[floorsIndex] = floor.getName();
            floorsIndex++;
        }

        // Enabled only now, because tableSavedListener and the add popup read floors and
        // floorNames, which stay null until this callback has run.
        addBarButton.setClickable(true);
        addBarButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    };

    // Ao adicionar um bar
    private ResponseCallback barAddedCallback = (result, data) -> {
        // Obter id da bar
        int barId = Integer.parseInt(
                result.substring(result.indexOf("http://ws.example/") + 20,
                        result.lastIndexOf("</int>")));
        // Uses the same reply parsing and -1 rejection rule as barUpdatedCallback; on rejection
        // nothing is added.
        if (barId == -1) {
            Toast.makeText(getActivity(),
                    getString(R.string.jaTemNumeroMesaInserido), Toast.LENGTH_LONG).show();
        } else {
            // Criar
            BarListItem bar = new BarListItem();
            bar.setFloorName(data.getString("NomePiso"));
            bar.setFloorId(data.getInt("Id_Piso"));
            bar.setId(barId);
            bar.setTableNumber(data.getInt("NumeroMesa"));
            bar.setMaximum(data.getInt("Maximo"));
            // New rows always start active, since the Bundle built by tableSavedListener has no
            // Ativo entry.
            bar.setActive(true);
            // Adicionar ao array
            bars.add(bar);
            // Atualziar visualmente
            barsAdapter.notifyItemInserted(bars.size() - 1);
        }

        // Hides the spinner that tableSavedListener showed, on both outcomes.
        progressBar.setVisibility(View.GONE);
    };

    // Executa uma requisicao cada vez
    private ResponseCallback submitCallback = (result, data) -> {
        // progress is incremented before the comparison, so it now counts the replies received and
        // indexes the next request. With three requests, the first two replies move it to 1 and 2
        // and send get(1) and get(2). The third reply makes it 3, which equals the size and ends
        // the batch.
        progress++;
        if (progress < requests.size()) {
            progressDialog.setProgress(progress);
            // Submeter a proxima
            submitRequest();
        } else { // Final de alteracoes
            progressDialog.dismissWhenReady();
            // Update a interface
            progressBar.setVisibility(View.VISIBLE);
            // The batch always ends by reloading bars, which in turn reloads floors, so the list
            // shows the states the server now reports.
            RequestPackage request = new RequestPackage();
            request.setUri("https://staff.example/WebServiceFuncionario.asmx/ObterBares");
            request.putParam("Id_Funcionario", String.valueOf(employeeId));
            request.putParam("Token", token);
            request.putParam("Id_Cliente", String.valueOf(clientId));
            // Obter
            ConnectionTokenManager.getInstance().start(getActivity(), request, barsLoadedCallback,
                    null, mRootView, false);
        }
    };

    /**
     * Sends the request at index progress. Callers must fill requests and set progress first,
     * because this method never advances the index itself.
     */
    private void submitRequest() {
        ConnectionTokenManager.getInstance().start(getActivity(), requests.get(progress),
                submitCallback, null, mRootView, false);
    }

    // Inicializar o layout
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and preference values are bound before any listener can fire, and the initial bars
        // request is sent last.
        mRootView = inflater.inflate(R.layout.fragment_gestao_bares, container, false);

        MainActivity.toolbar.setTitle(R.string.gestaoMesas);

        addBarButton = mRootView.findViewById(R.id.btnAdicionarBar);
        Button disableFloorsButton = mRootView.findViewById(R.id.btnDesativarPiso);

        barsList = mRootView.findViewById(R.id.rvGestaoBares);
        progressBar = mRootView.findViewById(R.id.pbGestaoBares);
        SharedPreferences preferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        employeeId = preferences.getInt("Id_Funcionario", 0);
        clientId = preferences.getInt("Id_Cliente", 0);
        // Missing preferences fall back to ids of 0 and the token "=".
        token = preferences.getString("Token", "=");

        // The add button stays disabled until floorsLoadedCallback has filled floors and
        // floorNames.
        addBarButton.setClickable(false);
        addBarButton.setEnabled(false);

        // Called by the add popup with the chosen floor index (one ahead of floors, as in
        // onBarClicked), the table number and the seat count. It shows the spinner and sends a
        // create request whose reply goes to barAddedCallback.
        OnTableSavedListener tableSavedListener = (view, floorIndex, tableNumber, maxSeats) -> {
            progressBar.setVisibility(View.VISIBLE);
            RequestPackage request = new RequestPackage();
            request.setUri("https://staff.example/WebServiceFuncionario.asmx/AdicionarBar");
            request.putParam("Id_Funcionario", String.valueOf(employeeId));
            request.putParam("Token", token);
            request.putParam("Id_Cliente", String.valueOf(clientId));
            request.putParam("NumeroMesa", String.valueOf(tableNumber));
            request.putParam("Maximo", String.valueOf(maxSeats));
            request.putParam("Id_Piso", String.valueOf(floors.get(floorIndex - 1).getId()));

            Bundle data = new Bundle();
            data.putString("NomePiso", floors.get(floorIndex - 1).getName());
            data.putInt("Id_Piso", floors.get(floorIndex - 1).getId());
            data.putInt("NumeroMesa", tableNumber);
            data.putInt("Maximo", maxSeats);

            ConnectionTokenManager.getInstance().start(getActivity(), request, barAddedCallback, data, mRootView, false);
        };

        // Passes false, an empty floor name and zeros where onBarClicked passes true and the row's
        // current floor name, table number and maximum.
        addBarButton
                .setOnClickListener(view -> new AddTablePopup().show(view, getActivity(), floorNames, tableSavedListener, false, "", 0, 0));

        disableFloorsButton.setOnClickListener(view -> {
            View alertLayout = LayoutInflater.from(getActivity()).inflate(R.layout.alert_desativar, (ViewGroup) mRootView, false);

            // Reset on every open so a previous dialog's count never carries over.
            hoursToDeactivate = 1;

            TextView descriptionText    = alertLayout.findViewById(R.id.tvMensagem);
            TextView hoursText          = alertLayout.findViewById(R.id.tvHorasAlertDesativarBar);
            TextView hoursTargetText    = alertLayout.findViewById(R.id.tvHorarioAlertDesativarBar);
            ImageView minusHoursButton  = alertLayout.findViewById(R.id.ivMenosHorasAlertDesativar);
            ImageView plusHoursButton   = alertLayout.findViewById(R.id.ivMaisHorasAlertDesativar);
            Spinner floorsSpinner       = alertLayout.findViewById(R.id.spnPisos);
            floorsSpinner.setVisibility(View.VISIBLE);
            // The spinner shares floorNames, so position 0 is the prompt and position n maps to
            // floors.get(n - 1).
            floorsSpinner.setAdapter(new GoldTextArrayAdapter(this, getActivity(), android.R.layout.simple_spinner_dropdown_item, floorNames));

            // calendar starts one hour ahead to match hoursToDeactivate = 1 and moves in step with
            // it, so the label shows the end time. Opened at 14:10 and pressed plus twice, the
            // count is 3 and the label reads 17:10.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR, 1);
            Locale locale = Locale.getDefault();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", locale);

            hoursText.setText(getString(R.string.alertHora));
            hoursTargetText.setText(simpleDateFormat.format(calendar.getTime()));
            descriptionText.setText(getString(R.string.mesagemDesativacaoBarPiso));

            minusHoursButton.setOnClickListener(minusView -> {
                // Stops at 1, so neither the count nor the calendar drops below one hour ahead.
                if (hoursToDeactivate != 1) {
                    hoursToDeactivate--;
                    calendar.add(Calendar.HOUR, -1);

                    hoursText.setText(hoursToDeactivate == 1 ? getString(R.string.alertHora) :
                            getString(R.string.alertHoras, hoursToDeactivate));

                    hoursTargetText.setText(simpleDateFormat.format(calendar.getTime()));
                }
            });

            plusHoursButton.setOnClickListener(plusView -> {
                hoursToDeactivate++;
                calendar.add(Calendar.HOUR, 1);

                // After a plus press the count is at least 2, so the plural string always applies
                // here.
                hoursText.setText(getString(R.string.alertHoras, hoursToDeactivate));

                hoursTargetText.setText(simpleDateFormat.format(calendar.getTime()));
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.aviso);
            builder.setView(alertLayout);
            builder.setPositiveButton(R.string.terminar,
                    (dialog, which) -> {
                        // Sem piso selecionado
                        if (floorsSpinner.getSelectedItemPosition() == 0) {
                            Toast.makeText(getActivity(),
                                    R.string.temSelecionarEspaco, Toast.LENGTH_LONG).show();
                        } else {
                            progressDialog.show(getActivity(), mRootView, 1,
                                    getString(R.string.carregandoDados));

                            // The spinner position minus one gives the floor, because position 0,
                            // the prompt, was rejected above.
                            Floor floor = floors.get(floorsSpinner.getSelectedItemPosition() - 1);
                            // each run sends only its own requests
                            requests.clear();
                            // Restarts the queue index so that submitRequest sends requests.get(0)
                            // first.
                            progress = 0;
                            // Para todos os bares do piso
                            for (BarListItem bar : bars) {
                                // No piso selecionado
                                if (bar.getFloorId() == floor.getId()) {
                                    // One request per table whose floor id matches; tables on
                                    // other floors are skipped. Every request carries the hour
                                    // count shown when the dialog was confirmed.
                                    RequestPackage request = new RequestPackage();
                                    request.setUri("https://staff.example/WebServiceFuncionario.asmx/AlterarEstadoBar");
                                    request.putParam("Token", token);
                                    request.putParam("Id_Funcionario", String.valueOf(employeeId));
                                    request.putParam("Id_Bar", String.valueOf(bar.getId()));
                                    request.putParam("Horas", String.valueOf(hoursToDeactivate));

                                    requests.add(request);
                                }
                            }

                            // Set before the first send, so the setProgress calls in
                            // submitCallback are measured against this batch's size.
                            progressDialog.setMaxProgress(requests.size());
                            if (requests.isEmpty()) {
                                // no tables on that floor: nothing to send
                                progressDialog.dismissWhenReady();
                            } else {
                                // Starts the chain; submitCallback sends the rest one at a time,
                                // so at most one state change is in flight.
                                submitRequest();
                            }
                        }
                    });

            builder.setNegativeButton(R.string.cancelar,
                    (dialog, which) -> dialog.dismiss());
            builder.create().show();
        });

        // Initial load: barsLoadedCallback builds the list and then requests the floors.
        progressBar.setVisibility(View.VISIBLE);

        RequestPackage request = new RequestPackage();
        request.setUri("https://staff.example/WebServiceFuncionario.asmx/ObterBares");
        request.putParam("Id_Funcionario", String.valueOf(employeeId));
        request.putParam("Token", token);
        request.putParam("Id_Cliente", String.valueOf(clientId));
        ConnectionTokenManager.getInstance().start(getActivity(), request, barsLoadedCallback, null, mRootView, false);

        return mRootView;
    }
}
