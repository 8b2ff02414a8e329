/*
 * Lists tables for administration. Each row shows the number, maximum guests, floor name, an
 * active checkbox and an edit button that is forwarded to the listener. Ticking the checkbox sends
 * a request at once with 0 hours. Unticking opens a dialog that either disables the table for a
 * chosen number of hours (at least 1, shown with the resulting end time) or takes the other radio
 * option, which is sent as -1 hours. The active flag is written to both this adapter's list and
 * BarManagementFragment.bars at the same index, so the two lists must stay aligned by position.
 * refreshCallback parses each reply and, when the value is below 1, turns the table back to active
 * through lastCheckBox.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.BarListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;
import pt.tous.tousfuncionarios.fragments.admin.BarManagementFragment;

public class TableAdapter extends RecyclerView.Adapter<TableAdapter.TableHolder> {

    private ArrayList<BarListItem> items;
    private Context context;
    private ItemClickListener listener;
    /**
     * Hour count of the dialog that is open. It is reset to 1 whenever a dialog opens and is one
     * field shared by all rows.
     */
    private int hoursSelected;
    /**
     * Set by every updateBarState call and read by refreshCallback to turn the checkbox back on.
     */
    private CheckBox lastCheckBox;

    private ResponseCallback refreshCallback = (response, bundle) -> {
        // The position comes from the bundle built in updateBarState, not from a holder.
        int posicao = bundle.getInt("Posicao");
        String namespace = "http://service.example/";
        // The value starts after the namespace and the closing "> of the xmlns attribute
        int resposta = Integer.parseInt(response.substring(
                response.indexOf(namespace) + namespace.length() + 2,
                response.lastIndexOf("</int>")));
        // For example, a body ending in the namespace, then "\">0</int>", parses to 0 and the row
        // is reactivated, while 1 or more leaves it inactive. A body without the namespace, or
        // with a non-number, makes parseInt throw.
        if (resposta < 1) {
            Toast.makeText(context, "Esta mesa possui reserva(s) no horário selecionado não pode ser desativada",
                    Toast.LENGTH_LONG).show();
            lastCheckBox.setChecked(true);
            lastCheckBox.setTextColor(context.getResources().getColor(R.color.black2us));
            lastCheckBox.setText(context.getString(R.string.ativada));
            // Both lists are updated at the same index, and notifyItemChanged rebinds the row so
            // its checkbox matches the flags.
            BarManagementFragment.bars.get(posicao).setActive(true);
            items.get(posicao).setActive(true);
            notifyItemChanged(posicao);
        }
    };

    public TableAdapter(Context context, ArrayList<BarListItem> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TableHolder holder, int position) {
        BarListItem bar = items.get(position);
        holder.tableNumber.setText(String.valueOf(bar.getNumber()));
        holder.maxGuests.setText(String.valueOf(bar.getMaxGuests()));
        holder.floorName.setText(bar.getFloorName());
        if (bar.isActive()) {
            holder.activeCheckBox.setChecked(true);
            holder.activeCheckBox.setTextColor(context.getResources().getColor(R.color.black2us));
            holder.activeCheckBox.setText(context.getString(R.string.ativada));
        } else {
            holder.activeCheckBox.setChecked(false);
            holder.activeCheckBox.setTextColor(context.getResources().getColor(R.color.vermelho));
            holder.activeCheckBox.setText(context.getString(R.string.desativada));
        }

        // The listener is set again on every bind and captures this bind's position and item. By
        // the time onClick runs the checkbox has already toggled, so isChecked gives the new
        // state.
        holder.activeCheckBox.setOnClickListener(v -> {
            if (holder.activeCheckBox.isChecked()) {
                holder.activeCheckBox.setChecked(true);
                holder.activeCheckBox.setTextColor(context.getResources().getColor(R.color.black2us));
                holder.activeCheckBox.setText(context.getString(R.string.ativada));
                items.get(position).setActive(true);
                notifyItemChanged(position);
                // Reactivation sends 0 hours, and the server reply still goes through
                // refreshCallback.
                updateBarState(0, bar.getId(), holder.activeCheckBox, position, holder.itemView);
            } else {
                holder.activeCheckBox.setChecked(false);
                holder.activeCheckBox.setTextColor(context.getResources().getColor(R.color.vermelho));
                holder.activeCheckBox.setText(context.getString(R.string.desativada));
                //create alert
                final View alertLayout = LayoutInflater.from(context).inflate(R.layout.alert_desativar_bar, (ViewGroup) holder.itemView, false);
                // Each dialog starts at one hour. calendar holds the end time, now plus the chosen
                // hours.
                hoursSelected = 1;
                TextView tvAlertHoras = alertLayout.findViewById(R.id.tvHorasAlertDesativarBar);
                TextView tvAlertHorario = alertLayout.findViewById(R.id.tvHorarioAlertDesativarBar);
                RadioButton rbDesativarBar = alertLayout.findViewById(R.id.rbDesativarBar);
                RadioButton rbEliminarBar = alertLayout.findViewById(R.id.rbEliminarBar);
                ImageView ivAlertMenos = alertLayout.findViewById(R.id.ivMenosHorasAlertDesativar);
                ImageView ivAlertMais = alertLayout.findViewById(R.id.ivMaisHorasAlertDesativar);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR, 1);
                SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                // The two radio buttons act as a pair: checking one unchecks the other. Setting a
                // state the button already has does not fire its listener again.
                rbDesativarBar.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (rbDesativarBar.isChecked()) {
                        rbEliminarBar.setChecked(false);
                        rbDesativarBar.setChecked(true);
                    }
                });
                rbEliminarBar.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (rbEliminarBar.isChecked()) {
                        rbEliminarBar.setChecked(true);
                        rbDesativarBar.setChecked(false);
                    }
                });
                tvAlertHoras.setText(context.getString(R.string.alertHora));
                tvAlertHorario.setText(myFormat.format(calendar.getTime()));
                ivAlertMenos.setOnClickListener(v1 -> {
                    decrementHours(calendar, tvAlertHoras, tvAlertHorario, myFormat, v1);
                });
                ivAlertMais.setOnClickListener(v12 -> {
                    // For example, at 14:20 with 1 hour selected, two taps give 3 hours and an end
                    // time of 17:20.
                    hoursSelected++;
                    calendar.add(Calendar.HOUR, 1);
                    tvAlertHoras.setText(context.getString(R.string.alertHoras, hoursSelected));
                    tvAlertHorario.setText(myFormat.format(calendar.getTime()));
                });
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setCancelable(false);
                alert.setView(alertLayout);
                alert.setPositiveButton(R.string.confirmar, (dialog, which) -> {
                    // Both options mark the table inactive in both lists. The only difference is
                    // the hours sent: the chosen count, or -1 for the other radio.
                    if (rbDesativarBar.isChecked()) {
                        BarManagementFragment.bars.get(position).setActive(false);
                        items.get(position).setActive(false);
                        notifyItemChanged(position);
                        updateBarState(hoursSelected, bar.getId(), holder.activeCheckBox, position, holder.itemView);
                    } else {
                        updateBarState(-1, bar.getId(), holder.activeCheckBox, position, holder.itemView);
                        BarManagementFragment.bars.get(position).setActive(false);
                        items.get(position).setActive(false);
                        notifyItemChanged(position);
                    }
                });
                alert.setNegativeButton(R.string.cancelar, (dialog, which) -> {
                    dialog.dismiss();
                    // Cancel only restores the checkbox look. The item flags were never changed
                    // when the box was unticked, so they need no reset.
                    holder.activeCheckBox.setChecked(true);
                    holder.activeCheckBox.setTextColor(context.getResources().getColor(R.color.black2us));
                    holder.activeCheckBox.setText(context.getString(R.string.ativada));
                });
                alert.create().show();
            }
        });
    }

    @Override
    public TableHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_mesa_administrador, parent, false);
        return new TableHolder(view);
    }

    /**
     * The row position goes into the bundle so that refreshCallback knows which row to revert.
     */
    private void updateBarState(int hours, int barId, CheckBox activeCheckBox, int position, View itemView) {
        lastCheckBox = activeCheckBox;
        SharedPreferences preferences = context.getSharedPreferences("Dados", Context.MODE_PRIVATE);
        // A missing token falls back to "=" and a missing id to 0.
        String cred = preferences.getString("Token", "=");
        int id = preferences.getInt("Id_Funcionario", 0);

        RequestPackage pack = new RequestPackage();
        pack.setUri("https://api.service.example/WebServiceFuncionario.asmx/AlterarEstadoBar");
        pack.putParam("Token", cred);
        pack.putParam("Id_Funcionario", String.valueOf(id));
        pack.putParam("Id_Bar", String.valueOf(barId));
        pack.putParam("Horas", String.valueOf(hours));

        Bundle bundle = new Bundle();
        bundle.putInt("Posicao", position);
        ConnectionTokenManager.getInstance().start(context, pack, refreshCallback, bundle, itemView, false);
    }

    public void decrementHours(Calendar calendar, TextView tvAlertHoras, TextView tvAlertHorario, SimpleDateFormat sdf, View v) {
        // One hour is the lower limit. For example, going from 2 to 1 moves the end time back one
        // hour and switches to the singular string.
        if (hoursSelected != 1) {
            hoursSelected--;
            calendar.add(Calendar.HOUR, -1);
            if (hoursSelected == 1) {
                tvAlertHoras.setText(context.getString(R.string.alertHora));
            } else {
                tvAlertHoras.setText(context.getString(R.string.alertHoras, hoursSelected));
            }
            tvAlertHorario.setText(sdf.format(calendar.getTime()));
        }
    }

    /**
     * Implementação da classe RecyclerView.ViewHolder que irá conter as views da célula da lista e custom listener dos cliques.
     */
    class TableHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tableNumber, floorName, maxGuests;
        private CheckBox activeCheckBox;
        private ImageButton editButton;

        TableHolder(View itemView) {
            super(itemView);
            tableNumber = itemView.findViewById(R.id.tvNumeroMesaAdministrador);
            floorName = itemView.findViewById(R.id.tvNomePisoAdministrador);
            maxGuests = itemView.findViewById(R.id.tvMaximoMesaAdministrador);
            activeCheckBox = itemView.findViewById(R.id.cbSingleMesaAtiva);
            editButton = itemView.findViewById(R.id.ibEditar);
            editButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only the edit button has this listener; the checkbox's clicks are handled in
            // onBindViewHolder.
            if (v.getId() == R.id.ibEditar) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
