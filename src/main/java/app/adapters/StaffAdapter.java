/*
 * Lists logged-in employees as photo and name tiles. It marks the selected one with a check icon
 * and busy ones with a badge, both taken from static fields of EmployeeTableFragment. A tap
 * forwards the position and then rebinds every row. A long press on any tile after the first opens
 * a tooltip whose tap logs that employee out. The logout marks the matching entries in the
 * "ListaFuncionarios" preferences as "nulo", removes the employee from the list and resets the
 * selection to index 0.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import app.fragments.EmployeeTableFragment;
import app.listeners.ItemClickListener;
import app.models.Employee;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

import java.util.ArrayList;

/**
 * Adaptador responsável por mostrar os funcionários que iniciaram sessão
 */
public class StaffAdapter extends RecyclerView.Adapter<StaffAdapter.StaffHolder> {
    private Context context;
    private ArrayList<Employee> staff;
    private ItemClickListener listener;

    public StaffAdapter(Context context, ArrayList<Employee> staff, ItemClickListener listener) {
        this.context = context;
        this.staff = staff;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return staff.size();
    }

    @Override
    public void onBindViewHolder(@NonNull StaffHolder holder, int position) {
        Employee staffAtPosition = staff.get(position);
        boolean changedIcon = false;

        // Necessário para mostrar cracha ou não
        for (Integer id : EmployeeTableFragment.idFuncionariosOcupados) {
            // Scans every busy id on each bind, and a duplicate id in that list just sets the
            // badge again.
            if (id == staffAtPosition.getId()) {
                holder.badgeText.setVisibility(View.VISIBLE);
                changedIcon = true;
            }
        }
        holder.nameText.setText(staffAtPosition.getName());

        // A row not found among the busy ids must hide the badge here, since a recycled view may
        // still show it.
        if (!changedIcon) {
            holder.badgeText.setVisibility(View.GONE);
        }

        // "Balcao" and "Rest" use local icons. Any other photo value is passed to Glide as the
        // image source, with the photo timestamp as its cache signature.
        switch (staffAtPosition.getPhoto()) {
            case "Balcao":
                holder.photo.setImageResource(R.drawable.ic_bar_branco);
                break;
            case "Rest":
                holder.photo.setImageResource(R.drawable.ic_restaurante_branco);
                break;
            default:
                Glide.with(context).load(staffAtPosition.getPhoto()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(staffAtPosition.getPhotoTimestamp()), 0))).into(holder.photo);
                break;
        }

        // The selection is compared with the adapter position, not the employee id, so it has to
        // change when rows are removed. The logout path sets it to 0.
        if (EmployeeTableFragment.funcionarioSelecionado == position) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public StaffHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_funcionario_foto, parent, false);
        return new StaffHolder(view);
    }

    class StaffHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView photo;
        private ImageView checkIcon;
        private TextView badgeText;
        private ui.tooltip.Tooltip logoutTooltip;
        private TextView nameText;

        StaffHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.civSingleFuncionario);
            checkIcon = itemView.findViewById(R.id.ivCheckFuncionario);
            badgeText = itemView.findViewById(R.id.tvCrachaSingleFuncionario);
            nameText = itemView.findViewById(R.id.tvNome);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
            // Rebinds all rows after the listener returns, so each check icon is redrawn from
            // funcionarioSelecionado as it stands then.
            StaffAdapter.this.notifyDataSetChanged();
        }

        @Override
        public boolean onLongClick(View v) {
            // The first entry never gets the log-out action, nor a row being removed (-1).
            if (getAdapterPosition() > 0) {
                final Employee employee = staff.get(getAdapterPosition());
                // A second long press while the tooltip is showing only closes it. Each holder
                // keeps its own tooltip reference.
                if (logoutTooltip != null && logoutTooltip.isShowing()) {
                    logoutTooltip.dismiss();
                } else {
                    ui.tooltip.Tooltip.Builder logoutTooltipBuilder = new ui.tooltip.Tooltip.Builder(photo);
                    logoutTooltipBuilder.setDismissOnOutsideTouch(true);
                    logoutTooltipBuilder.setColor(context.getResources().getColor(R.color.vermelho));
                    logoutTooltipBuilder.setTextColor(context.getResources().getColor(R.color.branco));
                    logoutTooltipBuilder.setDismissOnInsideTouch(true);
                    logoutTooltipBuilder.setText("Log-out (clique aqui)");
                    logoutTooltipBuilder.setOnClickListener(tooltip -> {
                        // Employees are stored in slots "Funcionario0" up to "Funcionario" plus
                        // (Quantidade - 1). With no Quantidade stored the count is 0 and no slot
                        // is touched.
                        SharedPreferences preferences = context.getSharedPreferences("ListaFuncionarios", Context.MODE_PRIVATE);
                        int quantity = preferences.getInt("Quantidade", 0);
                        for (int i = 0; i < quantity; i++) {
                            // Desativar Início de Sessão
                            String employeeData = preferences.getString("Funcionario" + i, "");
                            // A slot already holding "nulo" is skipped before parsing. A missing
                            // key gives the default "", which is not "nulo", so it goes to
                            // Employee.parse.
                            if (!employeeData.equals("nulo")) {
                                Employee storedEmployee = new Employee().parse(employeeData);
                                if (storedEmployee.getId() == employee.getId()) {
                                    // A logged-out slot is overwritten rather than removed, so
                                    // Quantidade and the other slot indexes stay the same. Every
                                    // slot with the same id is cleared, and apply writes in the
                                    // background.
                                    preferences.edit().putString("Funcionario" + i, "nulo").apply();
                                }
                            }
                        }
                        // The entry is removed from the list first. The selection is then reset to
                        // 0 and reported to the listener with position 0 before the adapter is
                        // notified.
                        staff.remove(getAdapterPosition());
                        EmployeeTableFragment.funcionarioSelecionado = 0;
                        listener.onItemClick(v, 0);
                        notifyItemRemoved(getAdapterPosition());
                        // every row rebinds, so the check mark moves to index 0
                        notifyItemRangeChanged(0, staff.size());
                    });
                    logoutTooltip = logoutTooltipBuilder.show();
                }
            }
            // Returning true consumes the long press, so no click follows it, even at position 0,
            // where nothing else happens.
            return true;
        }
    }
}
