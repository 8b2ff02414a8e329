/*
 * Binds one card per table to a RecyclerView and colours each card by the table's reservation
 * nearest in hours on the current day. A card is red from the reservation time until an occupancy
 * window has passed. It is gold during the hour before the reservation, and green otherwise or
 * when no same-day reservation exists. The window length in hours comes from the "Dados" shared
 * preferences: the lunch key is used before 17:00 by the current clock, the dinner key otherwise.
 * Card clicks go to the listener with the card's adapter position.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.listeners.ItemClickListener;
import app.models.BarListItem;
import app.models.Reservation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;

public class MesasAdapter extends RecyclerView.Adapter<MesasAdapter.MesaViewHolder> {
    private Context context;
    /**
     * Held by reference, so callers that change these lists must notify the adapter themselves.
     */
    private ArrayList<BarListItem> mesas;
    /**
     * May hold reservations for many tables and days; each bind filters it by table id and today's
     * date.
     */
    private ArrayList<Reservation> reservas;
    private ItemClickListener listener;

    public MesasAdapter(ItemClickListener listener, Context context, ArrayList<BarListItem> mesas, ArrayList<Reservation> reservas) {
        this.listener = listener;
        this.context = context;
        this.mesas = mesas;
        this.reservas = reservas;
    }

    @Override
    public int getItemCount() {
        return mesas.size();
    }

    @Override
    public void onBindViewHolder(MesaViewHolder holder, int position) {
        BarListItem mesa = mesas.get(position);
        holder.numberView.setText(String.valueOf(mesa.getNumber()));
        // Null when no reservation for this table falls on today's date or none of them parse.
        Reservation reserva = findClosestReserva(reservas, mesa.getId());

        if (reserva != null) {
            // The pattern must match findClosestReserva's, or a reservation chosen there could
            // fail to parse here.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            Calendar now = Calendar.getInstance();
            Calendar calendarReservation = Calendar.getInstance();
            Calendar calendarEnd = Calendar.getInstance();
            Calendar calendarStart = Calendar.getInstance();

            try {
                calendarReservation.setTime(df.parse(reserva.getDate()));
                // For a date in this pattern, characters 11 to 15 are HH:mm, so the label shows
                // only the hour and minute.
                holder.timeView.setText(reserva.getDate().substring(reserva.getDate().indexOf("T") + 1, 16));
                holder.timeView.setVisibility(View.VISIBLE);

                SharedPreferences preferences = context.getSharedPreferences("Dados", Context.MODE_PRIVATE);
                // A missing key gives 0 hours. The window then ends at the reservation time, so
                // the red branch can never match.
                int ocupacao = preferences.getInt(now.get(Calendar.HOUR_OF_DAY) < 17 ? "OcupacaoAlmoco"
                        : "OcupacaoJantar", 0);

                // The end is the reservation time plus the occupancy hours, and the start is one
                // hour before the reservation.
                calendarEnd.setTime(calendarReservation.getTime());
                calendarEnd.add(Calendar.HOUR_OF_DAY, ocupacao);
                calendarStart.setTime(calendarReservation.getTime());
                calendarStart.add(Calendar.HOUR_OF_DAY, -1);

                // compareTo > -1 means now is at or after the reservation. For a 20:00 reservation
                // with ocupacao 2, the card is red from 20:00 up to but not including 22:00, and
                // gold strictly between 19:00 and 20:00.
                if (now.compareTo(calendarReservation) > -1 && now.compareTo(calendarEnd) < 0) {
                    holder.cardLayout.setBackgroundColor(context.getResources().getColor(R.color.vermelho));
                    holder.maxPeopleView.setText(context.getString(R.string.contador, String.valueOf(reserva.getPax()),
                            String.valueOf(mesa.getMaxPeople())));
                } else if (now.compareTo(calendarReservation) < 0 && now.compareTo(calendarStart) > 0) {
                    holder.cardLayout.setBackgroundColor(context.getResources().getColor(R.color.gold2us));
                    holder.maxPeopleView.setText(context.getString(R.string.contador, String.valueOf(reserva.getPax()),
                            String.valueOf(mesa.getMaxPeople())));
                } else {
                    // Hides the time label that was made visible above, because the reservation is
                    // outside both windows.
                    holder.cardLayout.setBackgroundColor(context.getResources().getColor(R.color.verde));
                    holder.timeView.setVisibility(View.GONE);
                    holder.maxPeopleView.setText(String.valueOf(mesa.getMaxPeople()));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // Sets all three fields, as a recycled holder may still show a previous table's
            // colour, time and count.
            holder.cardLayout.setBackgroundColor(context.getResources().getColor(R.color.verde));
            holder.timeView.setVisibility(View.GONE);
            holder.maxPeopleView.setText(String.valueOf(mesa.getMaxPeople()));
        }
    }

    @Override
    public MesaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.single_escolha_mesa, parent, false);
        return new MesaViewHolder(view, listener);
    }

    /**
     * Picks the reservation whose hour of day is closest to the current hour, comparing whole
     * hours and ignoring minutes.
     */
    private Reservation findClosestReserva(ArrayList<Reservation> reservas, int idMesa) {
        Reservation resultado = null;
        Calendar now = Calendar.getInstance();
        Calendar calendarReserva = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        int diferenca;
        int menor = Integer.MAX_VALUE;

        for (Reservation r : reservas) {
            if (r.getTableId() == idMesa) {
                try {
                    calendarReserva.setTime(df.parse(r.getDate()));

                    // Only reservations on the same year, month and day as now are considered.
                    if (now.get(Calendar.YEAR) == calendarReserva.get(Calendar.YEAR) &&
                        now.get(Calendar.MONTH) == calendarReserva.get(Calendar.MONTH) &&
                        now.get(Calendar.DAY_OF_MONTH) == calendarReserva.get(Calendar.DAY_OF_MONTH)) {
                        // With the current time at 14:40, reservations at 13:10 and 15:50 both
                        // give a difference of 1.
                        diferenca = Math.abs(calendarReserva.get(Calendar.HOUR_OF_DAY) - now.get(Calendar.HOUR_OF_DAY));

                        // The strict comparison keeps the earlier one in list order when two
                        // differences are equal.
                        if (diferenca < menor) {
                            resultado = r;
                            menor = diferenca;
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return resultado;
    }

    class MesaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView numberView, maxPeopleView, timeView;
        private ConstraintLayout cardLayout;

        private ItemClickListener listener;

        MesaViewHolder(View view, ItemClickListener listener) {
            super(view);
            this.listener = listener;
            numberView = view.findViewById(R.id.tvNumeroMesa);
            maxPeopleView = view.findViewById(R.id.tvMaximoPessoas);
            timeView = view.findViewById(R.id.tvHora);
            cardLayout = view.findViewById(R.id.constraintMesa);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time rather than stored at bind, so it follows the
            // item's current place in the adapter.
            listener.onItemClick(view, getAdapterPosition());
        }
    }
}
