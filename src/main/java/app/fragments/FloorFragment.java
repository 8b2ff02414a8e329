/*
 * Builds an interactive floor plan: it loads the plan image with Glide and, once the bitmap
 * arrives, places a marker and a number label for every table on this floor that passes the filter
 * from the arguments. Each marker is coloured from the reservations and occupations in the
 * arguments, judged against the time in the "Calendar" argument. The shift lengths come from
 * SharedPreferences. Tapping a marker opens a popup, and tapping the popup either warns that the
 * table is occupied, offers to remove the current reservation, or opens AddReservationFragment for
 * that table.
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.android.material.snackbar.Snackbar;

import app.listeners.ResponseCallback;
import app.models.Bar;
import app.models.Occupation;
import app.models.Reservation;
import app.reservations.ui.AddReservationFragment;
import app.reservations.ui.ReservationsFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.TableReservationPopup;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class FloorFragment extends Fragment {

    /**
     * Set from "Id_Piso" only once the image has loaded; tables whose getFloorId() differs are
     * never placed.
     */
    private int floorId;
    private ConstraintLayout layoutContainer;
    /**
     * The moment the plan refers to, parsed from the "Calendar" argument. findClosestReservation
     * reads this field, so it must be assigned before that method runs, as it is at the top of the
     * image callback.
     */
    private Calendar currentTime;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_piso, container, false);
        ImageView photoView = view.findViewById(R.id.SelectBarImageView);
        layoutContainer = view.findViewById(R.id.SelectBarConstraintLayout);
        progressBar = view.findViewById(R.id.pbImagem);
        // The "Dados" preferences supply the lunch and dinner durations, which are read again for
        // each table.
        SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("Dados", Context.MODE_PRIVATE);

        Bundle args = getArguments();

        // Without arguments the inflated layout is returned as it is: no image request is made and
        // no tables are added.
        if (args != null) {
            final String floorImage = args.getString("Planta");
            // The spinner stays visible until onResourceReady hides it. The Glide signature built
            // from "DataAtualizacao" becomes part of the cache key, so a changed timestamp makes
            // Glide fetch the image again instead of reusing a cached bitmap.
            progressBar.setVisibility(View.VISIBLE);

            //Obter a imagem
            Glide.with(Objects.requireNonNull(getActivity())).asBitmap().load(floorImage).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", args.getLong("DataAtualizacao"), 0))).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                    // All table placement happens inside this callback, so markers appear only
                    // after the plan bitmap is set, and their positions are relative to the same
                    // container.
                    photoView.setImageBitmap(resource);
                    progressBar.setVisibility(View.GONE);
                    floorId = args.getInt("Id_Piso");
                    // If "Bares" is null nothing is placed. "Reservas" is iterated directly by
                    // findClosestReservation, so it has to be present whenever tables are.
                    ArrayList<Bar> bares = args.getParcelableArrayList("Bares");
                    ArrayList<Reservation> reservas = args.getParcelableArrayList("Reservas");
                    ArrayList<Occupation> ocupacoes = args.getParcelableArrayList("Ocupacoes");

                    if (bares != null) {
                        // One try block wraps the whole table loop, so a parse failure or a bad
                        // position string on any table stops every remaining table from being
                        // placed; the exception is only logged.
                        try {
                            //Para calcular as reservas de acordo com a hora a que foi carregado o mapa
                            currentTime = Calendar.getInstance();
                            // The "Calendar" argument must match this pattern exactly, for example
                            // "2000-01-01 20:00"; seconds are dropped, so currentTime always falls
                            // on a whole minute.
                            SimpleDateFormat simpleDateFormatofTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                            //Definir a data atual de acordo com o calendar enviado através do Bundle
                            currentTime.setTime(simpleDateFormatofTime.parse(args.getString("Calendar")));

                            for (Bar bar : bares) {
                                String tipoBar = args.getString("Filtro", "");
                                if (tipoBar.equals(String.valueOf(bar.getMaxPeople())) || tipoBar.equals(getString(R.string.todos))) {
                                    if (floorId == bar.getFloorId()) {

                                        // Every marker starts green, meaning free. The checks
                                        // below may switch it to red (in a reservation), gold
                                        // (reservation coming up) or black (occupied).
                                        ImageView viewMesa = new ImageView(getActivity());
                                        viewMesa.setImageResource(R.drawable.ic_mesa_planta_verde);
                                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(32, 32);
                                        viewMesa.setLayoutParams(params);

                                        //Popup ao clicar numa mesa onde 'e mostrado o numero da mesa e o máximo de pessoas
                                        final TableReservationPopup tableReservationPopup = new TableReservationPopup();
                                        // Each table gets its own popup. Its labels are filled
                                        // here and then changed in place by the reservation and
                                        // occupation checks, so the popup always matches the
                                        // marker's final colour.
                                        View tableViewPopup = tableReservationPopup.inflate(view, getActivity());

                                        View indicadorView = tableViewPopup.findViewById(R.id.viewMesa);
                                        indicadorView.setBackgroundColor(getResources().getColor(R.color.verde));
                                        final TextView tvNumeroMesa = tableViewPopup.findViewById(R.id.tvNumeroMesa);
                                        tvNumeroMesa.setText(String.valueOf(bar.getNumber()));
                                        final TextView tvMaximoPessoas = tableViewPopup.findViewById(R.id.tvMaximoPessoas);
                                        tvMaximoPessoas.setText(String.valueOf(bar.getMaxPeople()));
                                        final TextView tvHoraReserva = tableViewPopup.findViewById(R.id.tvHoraReserva);
                                        // The reservation hour is shown only in the red and gold
                                        // cases.
                                        tvHoraReserva.setVisibility(View.INVISIBLE);

                                        // Both calendars start at the current instant. If no
                                        // reservation matches they stay equal, which leaves the
                                        // click-time reservation window empty.
                                        final Calendar startDate = Calendar.getInstance();
                                        final Calendar endDate = Calendar.getInstance();
                                        // Server timestamps carry a zone offset (the Z pattern),
                                        // so reservation and occupation times are converted into
                                        // the device's time zone before they are compared.
                                        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

                                        //Obter a hora a que a photo da planta foi feita
                                        final int hourOfDay = currentTime.get(Calendar.HOUR_OF_DAY);

                                        // timesOccupation is a number of hours that is added to
                                        // the start times. timesLitle only matters when it equals
                                        // 1, which turns on the occupation rounding below.
                                        int timesOccupation;
                                        int timesLitle;

                                        //Verificar se está a utilizar a aplicação durante o almoço ou jantar
                                        if (hourOfDay < 17) {
                                            timesOccupation = sharedPreferences.getInt("OcupacaoAlmoco", 0);
                                            timesLitle = sharedPreferences.getInt("ReservaAlmoco", 0);
                                        } else {
                                            timesOccupation = sharedPreferences.getInt("OcupacaoJantar", 0);
                                            timesLitle = sharedPreferences.getInt("ReservaJantar", 0);
                                        }
                                        //Para encontrar a reserva mais próxima da hora a que a planta foi obtida
                                        final Reservation reservation = findClosestReservation(hourOfDay, reservas, bar);
                                        if (reservation != null) {
                                            final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                            // Start and end are computed for any matched
                                            // reservation, but the colours change only when
                                            // getState() is 0. A reservation in any other state
                                            // still defines the window that the click handler
                                            // checks.
                                            startDate.setTime(simpleDateFormat.parse(reservation.getDate()));
                                            endDate.setTime(startDate.getTime());
                                            //Colocar a data final de acordo com o tempo de ocupação
                                            endDate.add(Calendar.HOUR_OF_DAY, timesOccupation);

                                            final Calendar startDateLitle = Calendar.getInstance();
                                            startDateLitle.setTime(startDate.getTime());

                                            // The look-ahead window opens one shift length before
                                            // the reservation: 18:00 in the example above.
                                            startDateLitle.add(Calendar.HOUR_OF_DAY, (-timesOccupation));

                                            //Verificar a situação da reserva
                                            if (reservation.getState() == 0) {
                                                //Caso o utilizador tenha utilizado a aplicação por volta da hora em que a reserva começou
                                                if (currentTime.compareTo(startDate) > -1 && currentTime.compareTo(endDate) < 0) {
                                                    //Reserva
                                                    tvHoraReserva.setVisibility(View.VISIBLE);
                                                    // Red when start <= currentTime < end (compareTo >
                                                    // -1 means "not before"). In the example, 20:00
                                                    // through 21:59 is red. The popup then shows the
                                                    // reservation's party size against the table's
                                                    // capacity.
                                                    viewMesa.setImageResource(R.drawable.ic_mesa_planta_vermelho);
                                                    indicadorView.setBackgroundColor(getResources().getColor(R.color.vermelho));
                                                    tvHoraReserva.setText(hourFormat.format(startDate.getTime()));
                                                    //Mostrar o número de pessoas da reserva e o máximo da mesa
                                                    tvMaximoPessoas.setText(Objects.requireNonNull(getActivity()).getString(R.string.contador, String.valueOf(reservation.getPeopleCount()), String.valueOf(bar.getMaxPeople())));
                                                //Caso o utilizador n tenha utilizado aplicação por volta da hora em que a reserva começou
                                                } else if (currentTime.compareTo(startDate) < 0 && currentTime.compareTo(startDateLitle) > 0) {
                                                    //A mesa tem uma reserva proxima da hora atual
                                                    tvHoraReserva.setVisibility(View.VISIBLE);
                                                    // Gold when currentTime lies strictly between the
                                                    // look-ahead start and the reservation start: in the
                                                    // example 19:00 is gold, but 18:00 is not.
                                                    viewMesa.setImageResource(R.drawable.ic_mesa_planta_dourado);
                                                    indicadorView.setBackgroundColor(getResources().getColor(R.color.gold2us));
                                                    tvHoraReserva.setText(hourFormat.format(startDate.getTime()));
                                                    tvMaximoPessoas.setText(Objects.requireNonNull(getActivity()).getString(R.string.contador, String.valueOf(reservation.getPeopleCount()), String.valueOf(bar.getMaxPeople())));
                                                } else {
                                                    // Any other time, such as 17:30 or 22:00 in the
                                                    // example, leaves the table green.
                                                    viewMesa.setImageResource(R.drawable.ic_mesa_planta_verde);
                                                    indicadorView.setBackgroundColor(getResources().getColor(R.color.verde));
                                                }
                                            }
                                        }
                                        //Janela da reserva, para o clique na mesa (as ocupações abaixo reutilizam startDate e endDate)
                                        final Calendar reservationStart = (Calendar) startDate.clone();
                                        // The clones freeze the reservation window for the click
                                        // listener, because the occupation loop below overwrites
                                        // startDate and endDate. Without them the listener would
                                        // see the last occupation's times.
                                        final Calendar reservationEnd = (Calendar) endDate.clone();
                                        //Verificar as ocupações da mesa
                                        if (ocupacoes != null) {
                                            for (Occupation ocupacao : ocupacoes) {
                                                // Every occupation for this table is checked in
                                                // turn. The marker turns black if any one of them
                                                // covers currentTime, and it never turns back within
                                                // this loop.
                                                if (ocupacao.getBarId() == bar.getId()) {
                                                    startDate.setTime(simpleDateFormat.parse(ocupacao.getDate()));
                                                    endDate.setTime(startDate.getTime());
                                                    //Colocar a data final de acordo com o tempo de ocupação
                                                    endDate.add(Calendar.HOUR_OF_DAY, timesOccupation);
                                                    // The difference in minutes is positive when the
                                                    // occupation started before currentTime, and it is
                                                    // truncated toward zero, so 14 min 59 s counts as
                                                    // 14.
                                                    final long diff = TimeUnit.MINUTES.convert(currentTime.getTimeInMillis() - startDate.getTimeInMillis(), TimeUnit.MILLISECONDS);
                                                    // Rounding applies only with the flag set and when
                                                    // the occupation is within -14 to 14 whole minutes
                                                    // of currentTime.
                                                    if (timesLitle == 1 && diff < 15 && diff > -15) {
                                                        // The start is snapped to the nearest quarter-slot
                                                        // boundary: 19:10 becomes 19:00, 19:20 and 19:40
                                                        // become 19:30, and 19:50 becomes 20:00. The
                                                        // milliseconds are not cleared.
                                                        if (startDate.get(Calendar.MINUTE) < 15 || startDate.get(Calendar.MINUTE) >= 45) {
                                                            if (startDate.get(Calendar.MINUTE) < 15) {
                                                                startDate.set(Calendar.MINUTE, 0);
                                                                startDate.set(Calendar.SECOND, 0);
                                                            } else {
                                                                // Calendar is lenient by default, so hour 24 rolls
                                                                // over: 23:50 becomes 00:00 of the next day.
                                                                startDate.set(Calendar.HOUR_OF_DAY, startDate.get(Calendar.HOUR_OF_DAY) + 1);
                                                                startDate.set(Calendar.MINUTE, 0);
                                                                startDate.set(Calendar.SECOND, 0);
                                                            }
                                                        } else {
                                                            startDate.set(Calendar.MINUTE, 30);
                                                            startDate.set(Calendar.SECOND, 0);
                                                        }
                                                    }
                                                    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                                    Log.d("Teste", simpleDate.format(startDate.getTime()));
                                                    //Caso dentro do horário do turno
                                                    if (currentTime.compareTo(startDate) > -1 && currentTime.compareTo(endDate) < 0) {
                                                        viewMesa.setImageResource(R.drawable.ic_mesa_planta_preto);
                                                        indicadorView.setBackgroundColor(getResources().getColor(R.color.black2us));
                                                        //Alterar informação do popup
                                                        tvMaximoPessoas.setText(getString(R.string.ocupada));
                                                        tvMaximoPessoas.setTextColor(getResources().getColor(R.color.branco));
                                                        tvNumeroMesa.setTextColor(getResources().getColor(R.color.branco));
                                                    }
                                                }
                                            }
                                        }

                                        //Definir o formato de visualização da mesa na layout
                                        final ConstraintLayout.LayoutParams viewParams = new ConstraintLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics()));
                                        // Constraining all four sides to the parent makes the
                                        // biases act as fractions of the free space: a bias of
                                        // 0.25 places the marker a quarter of the way across.
                                        viewParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                                        viewParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                                        viewParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                                        viewParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                                        // The positions are stored as strings. A value that cannot
                                        // be parsed throws NumberFormatException, which the outer
                                        // catch logs, and no further tables are placed.
                                        viewParams.horizontalBias = Float.parseFloat(bar.getPositionX());
                                        viewParams.verticalBias = Float.parseFloat(bar.getPositionY());

                                        //Reservar mesa quando clicada no popup
                                        indicadorView.setOnClickListener(v -> {

                                            // The popup is dismissed first in every branch,
                                            // including the one that navigates away.
                                            tableReservationPopup.dismiss();

                                            Snackbar snackbar;

                                            //Mesa ocupada
                                            if (tableReservationPopup.isOccupied()) {
                                                snackbar =
                                                        Snackbar.make(view, "Esta mesa encontra-se ocupada", Snackbar.LENGTH_INDEFINITE);
                                                // The indefinite length is replaced by the 7000 ms
                                                // duration, so the message disappears on its own.
                                                snackbar.setDuration(7000);
                                                //Se o utilizador estiver a utilizar a aplicação tendo em conta o horário atual e o tempo de ocupação
                                            } else if (currentTime.compareTo(reservationStart) > -1 && currentTime.compareTo(reservationEnd) < 0) {
                                                //Perguntar se deseja remover a reserva atual
                                                snackbar =
                                                        Snackbar.make(view, "Esta mesa já contém uma reserva. Deseja remover a atual?", Snackbar.LENGTH_INDEFINITE);
                                                // This uses the frozen reservation window. When no
                                                // reservation matched, the window is empty, so a
                                                // free table always falls through to the add branch.
                                                snackbar.setDuration(7000);
                                                // The snackbar action asks for confirmation in a
                                                // dialog before any request is sent.
                                                snackbar.setAction(R.string.remover, snackbarView -> {

                                                    // Remover reserva atual
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
                                                    builder.setTitle(R.string.aviso);
                                                    builder.setMessage(R.string.mensagemEliminar);
                                                    builder.setPositiveButton(R.string.sim, (dialog, id) -> {

                                                        SharedPreferences preferences = Objects.requireNonNull(getActivity()).getSharedPreferences("Dados", Context.MODE_PRIVATE);

                                                        RequestPackage requestPackage = new RequestPackage();
                                                        // The removal request is authenticated with the
                                                        // employee id and the token kept in "Dados".
                                                        requestPackage.setUrl("https://staff-api.example/WebServiceFuncionario.asmx/RemoverReserva");

                                                        requestPackage.addParam("Id_Funcionario", String.valueOf(preferences.getInt("Id_Funcionario", 0)));
                                                        requestPackage.addParam("Token", preferences.getString("Token", "="));
                                                        // If no reservation was matched, 0 is sent as the
                                                        // reservation id.
                                                        requestPackage.addParam("Id_Reserva", String.valueOf(reservation != null ? reservation.getId() : 0));

                                                        final Bundle bundle = new Bundle();
                                                        // The table travels in this bundle, which is handed
                                                        // to ConnectionTokenManager together with
                                                        // reservationCallback.
                                                        bundle.putParcelable("Bar", bar);

                                                        // Whatever bundle reservationCallback receives
                                                        // becomes the arguments of AddReservationFragment,
                                                        // so the flow goes on to booking this table.
                                                        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, reservationCallback, bundle, view, false);
                                                    });
                                                    builder.setNegativeButton(R.string.nao, (dialog, id) -> dialog.dismiss());
                                                    builder.create().show();
                                                });
                                            } else {

                                                //Adicionar reserva
                                                ReservationsFragment.firstRun = true;
                                                // These static fields on ReservationsFragment are
                                                // shared state: the flag is raised and the currently
                                                // selected day tab of its static tabLayout is
                                                // recorded before navigating.
                                                ReservationsFragment.selectedDayPage = ReservationsFragment.tabLayout.getSelectedTabPosition();
                                                final Fragment fragment = new AddReservationFragment();
                                                //Dados da mesa
                                                final Bundle bundle = new Bundle();
                                                bundle.putParcelable("Bar", bar);

                                                fragment.setArguments(bundle);

                                                final FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                                                transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
                                                transaction.addToBackStack(null);
                                                // The transaction replaces the main frame and is
                                                // added to the back stack, so pressing back returns
                                                // to this plan.
                                                transaction.replace(R.id.frameMain, fragment, "");
                                                transaction.commit();
                                                MainActivity.currentFragment = MainActivity.FragmentoVisivel.FragmentoReservas;
                                                // The early return skips snackbar.show(), because no
                                                // snackbar is created on this path.
                                                return;
                                            }
                                            snackbar.show();
                                        });

                                        // Tapping the marker anchors the popup to it. The popup is
                                        // the only way to reach the reservation actions.
                                        viewMesa.setOnClickListener(v -> {
                                            tableReservationPopup.show(viewMesa);
                                        });

                                        //Colocar o número da mesa por cima da imagem da mesa
                                        TextView floorTableNumber = new TextView(getActivity());
                                        // The label repeats the table number so it can be read on
                                        // the plan without opening the popup.
                                        floorTableNumber.setText(String.valueOf(bar.getNumber()));
                                        floorTableNumber.setGravity(Gravity.CENTER);
                                        floorTableNumber.setTextSize(12);

                                        //Definir o formato de visualização do n'umero da mesa na layout
                                        final ConstraintLayout.LayoutParams numberParams = new ConstraintLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()));
                                        numberParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                                        numberParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                                        numberParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                                        numberParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                                        // The label is nudged off the marker's centre. For
                                        // example, x = 0.3 gives 0.31 and x = 0.6 stays 0.6; y =
                                        // 0.6 gives 0.56 and y = 0.3 gives 0.27.
                                        numberParams.horizontalBias = Float.parseFloat(bar.getPositionX()) >= 0.5f ? Float.parseFloat(bar.getPositionX()) : Float.parseFloat(bar.getPositionX()) + 0.01f;
                                        numberParams.verticalBias = Float.parseFloat(bar.getPositionY()) >= 0.5f ? (Float.parseFloat(bar.getPositionY()) - 0.04f) : (Float.parseFloat(bar.getPositionY()) - 0.03f);

                                        //Adicionar a mesa e número da mesa à layout já definida
                                        layoutContainer.addView(viewMesa, viewParams);
                                        layoutContainer.addView(floorTableNumber, numberParams);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // The error is only logged. Tables added before the failure stay on
                            // screen and the rest are missing.
                            Log.e("PisoError", AppHelper.getInstance().getStackTraceString(e));
                        }
                    }
                }
            });
        }
        return view;
    }

    /**
     * Runs with whatever bundle it is given and opens AddReservationFragment with it, using the
     * same transaction and back-stack setup as the add branch. getActivity() is read when the
     * callback runs, not when it is created.
     */
    private ResponseCallback reservationCallback = (response, bundle) -> {
        ReservationsFragment.firstRun = true;
        final Fragment fragment = new AddReservationFragment();
        fragment.setArguments(bundle);
        final FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
        transaction.addToBackStack(null);
        transaction.replace(R.id.frameMain, fragment, "");
        transaction.commit();
        MainActivity.currentFragment = MainActivity.FragmentoVisivel.FragmentoReservas;
    };

    //Procurar a reserva mais próxima da hora em que foi feita a obtenção da imagem do mapa do bar
    public Reservation findClosestReservation(int hourOfDay, ArrayList<Reservation> reservations, Bar bar) {
        // The hour gap between a reservation and hourOfDay, compared in whole hours only.
        int times;
        Reservation reserve = null;
        // Starting at MAX_VALUE means the first same-day reservation for the table is always
        // accepted.
        int smallestTimeDiff = Integer.MAX_VALUE;
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        for (Reservation reservation : reservations) {
            if (reservation.getBarId() == bar.getId()) {
                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTime(simpleDateFormat.parse(reservation.getDate()));
                    // Only reservations on currentTime's calendar day count. This is why
                    // currentTime has to be set before this method is called.
                    if (currentTime.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && currentTime.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) && currentTime.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {
                        // Minutes are ignored. With hourOfDay 20, reservations at 13:00 and 21:45
                        // give gaps of 7 and 1, so 21:45 is chosen. On a tie the earlier one in
                        // the list is kept, because the comparison is strict.
                        times = Math.abs(calendar.get(Calendar.HOUR_OF_DAY) - hourOfDay);
                        if (times < smallestTimeDiff) {
                            smallestTimeDiff = times;
                            reserve = reservation;
                        }
                    }
                } catch (ParseException e) {
                    // A reservation whose date cannot be parsed is skipped, and the search goes
                    // on.
                    e.printStackTrace();
                }
            }
        }
        // Returns null when the list has no same-day reservation for this table.
        return reserve;
    }
}
