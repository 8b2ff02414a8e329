/*
 * Shows a list of reservations passed in the "Reservas" argument in one of two modes. With the
 * "Empregado" flag it is a flat list where tapping a row fetches the available tables and opens a
 * popup to move the reservation to another bar. Without the flag the rows are grouped into one
 * section per day, with buttons that mark whether the guest attended. The fragment removes
 * reservations from the shared list in two cases: when a local broadcast arrives with their id, or
 * when an attendance request completes. After each removal the list is redrawn. The receiver is
 * registered in onCreateView and unregistered in onDestroyView.
 */
package app.reservations.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ReservationAdapter;
import app.adapters.ReservasAdapter;
import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.Bar;
import app.models.BarListItem;
import app.models.Reservation;
import app.models.ReservationsData;
import app.xml.parser.FloorPlanParser;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.TableSelectPopup;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class ListReservationsFragment extends Fragment {

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Read from the "Dados" preferences; in employee mode the arguments replace the employee id
     * and token.
     */
    private int employeeId,clientId;
    private String token;
    /**
     * Taken from the arguments; the adapters are given this same list, so removing from it and
     * then redrawing updates the screen.
     */
    private ArrayList<Reservation> reservations;
    /**
     * One list per day, rebuilt from reservations by rebuildSections.
     */
    private ArrayList<ArrayList<Reservation>> sections;
    /**
     * Replaced by the tables parsed in tablesCallback and handed to the table popup.
     */
    private ArrayList<Reservation> availableTables;
    /**
     * Reused on every rebuild: its sections are removed and added again.
     */
    private SectionedRecyclerViewAdapter sectionAdapter;

    public ListReservationsFragment(){
        sections = new ArrayList<>();
        availableTables = new ArrayList<>();
        sectionAdapter = new SectionedRecyclerViewAdapter();
    }

    /**
     * Removes the reservation whose id arrives in the broadcast; the extra defaults to 0. If
     * several match, the last index wins. The list is redrawn even when nothing was removed.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int idReservaAltera = intent.getIntExtra("Id_Reserva", 0);
            int index = 0;
            int position = -1;
            for(Reservation reservation : reservations) {
                if(reservation.getId() == idReservaAltera) {
                    position = index;
                }
                index++;
            }
            if(position != -1) {
                reservations.remove(position);
            }
            // The employee's flat list keeps its adapter, which holds this same list
            if(getArguments() != null && getArguments().getBoolean("Empregado", false))
                recyclerView.getAdapter().notifyDataSetChanged();
            else
                rebuildSections();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView, so the receiver stops when the view is
        // destroyed and is registered again with the next view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    // Groups consecutive reservations of the same day into one section each
    private void rebuildSections() {
        // Only neighbours are compared, so the list must already be ordered by date. Example: date
        // parts A, A, B give sections [A, A] and [B], but A, B, A gives three sections.
        int index=0;
        sections.clear();
        sectionAdapter.removeAllSections();
        for(Reservation reservation : reservations){
            ArrayList<Reservation> section = null;
            if(index==0){
                section = new ArrayList<>();
                sections.add(section);
            } else {
                if(reservation.getDateTime().substring(0, reservation.getDateTime().indexOf("T")).
                        equals(reservations.get(index-1).getDateTime().substring(0, reservation.getDateTime().indexOf("T")))) {
                    section = sections.get(sections.size()-1);
                } else {
                    section = new ArrayList<>();
                    sections.add(section);
                }
            }
            section.add(reservation);
            index++;
        }

        // Each day section gets its own ReservasAdapter, and all of them share
        // attendanceButtonListener.
        for(ArrayList<Reservation> section : sections){
            ReservasAdapter adapter = new ReservasAdapter(getActivity(), section, attendanceButtonListener);
            sectionAdapter.addSection(adapter);
        }
        // Setting the adapter again makes the RecyclerView bind the rebuilt sections.
        recyclerView.setAdapter(sectionAdapter);
    }

    // Removes the reservation whose attendance was marked and rebuilds the list
    private ResponseCallback attendanceCallback = (responseText, data) -> {
        // Walking backwards means a removal never shifts an index still to be visited, and every
        // reservation whose id matches the extra is removed.
        for(int i=reservations.size()-1; i >= 0; i--) {
            Reservation reservation = reservations.get(i);
            if(reservation.getId() == data.getInt("Id_Reserva")) {
                reservations.remove(reservation);
            }
        }
        rebuildSections();
    };

    // Either marks a reservation as not attended (after confirmation) or as attended,
    // according to the specific button clicked
    private ItemClickListener attendanceButtonListener = (view,position) -> {
        // Not attended sends "-2" only after confirmation; attended sends "1" at once; clicks on
        // any other view do nothing.
        if(view.getId()==R.id.ibNaoVeio){
            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

            ad.setTitle("Confirmar não comparência")
                    .setMessage(getString(R.string.mensagemNaoComparencia))
                    .setPositiveButton(R.string.sim, (dialog, id) -> markAttendance(position, "-2"))
                    .setNegativeButton(R.string.nao, (dialog, id) -> dialog.dismiss());
            AlertDialog alert = ad.create();
            alert.show();
        } else if (view.getId() == R.id.ibVeio){
            // Confirm this reservation
            markAttendance(position, "1");
        }
    };

    /**
     * After the table change is stored, the screen goes back.
     */
    private ResponseCallback backCallback = (responseText, data) -> getActivity().onBackPressed();

    /**
     * Called upon obtaining a list of available tables. They are shown to the user in the form of a popup
     * in order for a new table to be selected for the client in question
     */
    private ResponseCallback tablesCallback = (responseText, data) -> {
        FloorPlanParser parser = new FloorPlanParser();
        ReservationsData reservationsData = parser.parse(responseText);
        availableTables.clear();
        final ArrayList<BarListItem> bars = new ArrayList<>();
        availableTables = reservationsData.getReservations();
        // Create the bar list
        for(Bar bar : reservationsData.getBars()){
            BarListItem bar2 = new BarListItem();
            bar2.setName(bar.getName());
            bar2.setId(bar.getId());
            bar2.setImage(bar.getImageUrl());
            bar2.setCode(bar.getCode());
            bar2.setDescription(bar.getDescription());
            bars.add(bar2);
        }
        final TableSelectPopup popup = new TableSelectPopup();
        // barIndex indexes bars in the same order they were built from the parsed response.
        ItemClickListener listener = (view, barIndex) -> {
            // Sends the chosen bar with the user and reservation ids that reservationClickListener
            // stored in the bundle, then closes the popup; backCallback leaves the screen when the
            // response arrives.
            BarListItem bar = bars.get(barIndex);
            String url = "https://api.example/WebServiceFuncionario.asmx/InserirCartaoMesa";
            RequestPackage requestPackage = new RequestPackage();
            requestPackage.setUri(url);
            requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
            requestPackage.putParam("Id_Cliente", String.valueOf(clientId));
            requestPackage.putParam("Token",token);
            requestPackage.putParam("Id_Bar",String.valueOf(bar.getId()));
            requestPackage.putParam("Id_Utilizador",String.valueOf(data.getInt("Id_Utilizador")));
            requestPackage.putParam("Id_Reserva",String.valueOf(data.getInt("Id_Reserva")));
            ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, backCallback, null, rootView,false);
            popup.dismiss();
        };
        // The popup receives the reservation's current table id, the free tables and the party
        // size from the same bundle.
        popup.show(rootView, getActivity(), bars, listener,data.getInt("Id_Mesa"),availableTables,data.getInt("Pax"));
    };

    private ItemClickListener reservationClickListener = (view, index) -> {
        // index is the adapter position in the flat list, which is this same reservations list.
        Reservation reservation = reservations.get(index);
        // Should ask for the list of currently available tables in case a change of table is made
        String url = "https://api.example/WebServiceFuncionario.asmx/ObterMesasDisponiveis";
        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUri(url);
        requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
        requestPackage.putParam("Token",token);
        requestPackage.putParam("Id_Cliente", String.valueOf(clientId));
        // Data of the reservation, used once the available tables arrive
        Bundle bundle = new Bundle();
        bundle.putInt("Id_Mesa", reservation.getTableId());
        bundle.putInt("Id_Utilizador", reservation.getUserId());
        bundle.putInt("Id_Reserva", reservation.getId());
        bundle.putInt("Pax", reservation.getPax());
        // The clicked row's view is passed here, where other requests pass rootView.
        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, tablesCallback, bundle, view, false);
    };

    /**
     * type is "1" or "-2". The value received as pos is sent as Id_Reserva and put into the
     * extras, where attendanceCallback compares it with reservation ids.
     */
    private void markAttendance(int pos, String type) {
        String url = "https://api.example/WebServiceFuncionario.asmx/MarcarAtendimentoReserva";
        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUri(url);
        requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
        requestPackage.putParam("Token",token);
        requestPackage.putParam("Id_Reserva", String.valueOf(pos));
        requestPackage.putParam("Atendido", type);
        Bundle extras = new Bundle();
        extras.putInt("Id_Reserva", pos);
        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, attendanceCallback,
                extras, rootView, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lista_reservas, container, false);
        // Sets the title through a static toolbar field on MainActivity.
        MainActivity.toolbar.setTitle(R.string.lista_de_reservas);
        recyclerView = rootView.findViewById(R.id.rvListaReservas);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        // Removes a reservation from the list whenever the list update is broadcast
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("pt.tous.tousfuncionarios.AtualizarLista"));

        SharedPreferences dados = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        employeeId = dados.getInt("Id_Funcionario", 0);
        clientId = dados.getInt("Id_Cliente", 0);
        // The token defaults to "0" when not stored.
        token = dados.getString("Token", "0");


        // Without arguments no adapter is set and reservations stays unset.
        Bundle b = getArguments();
        if(b != null) {
            reservations = b.getParcelableArrayList("Reservas");
            // Employee mode uses a flat adapter whose row clicks open table selection; otherwise
            // the list is grouped by day.
            if(b.getBoolean("Empregado",false)){
                ReservationAdapter adapter = new ReservationAdapter(getActivity(), reservations, reservationClickListener);
                recyclerView.setAdapter(adapter);
                // Use the employee and token passed in the arguments
                employeeId = b.getInt("Id_Funcionario");
                token = b.getString("Token");
            } else {
                rebuildSections();
            }
        }
        return rootView;
    }
}
