/*
 * Shows tables grouped per employee as a vertical list of groups, each with the group's name and a
 * nested grid of its tables. Every bind of a group creates a new GridLayoutManager and a new
 * GroupTableAdapter over that group's list, passing on the same ItemClickListener. In the inner
 * grid, a table's icon and number color depend on whether its id appears in
 * EmployeeTableFragment's static lists of open orders and calls.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.EmployeeTableFragment;
import app.listeners.ItemClickListener;
import app.models.TableDiner;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

import java.util.ArrayList;

/**
 * Adaptador responsável por mostrar as mesas agrupadas por empregado
 */
public class TableGroupAdapter extends RecyclerView.Adapter<TableGroupAdapter.TableGroupHolder> {
    private Context context;
    private ArrayList<ArrayList<TableDiner>> groups;
    private ItemClickListener listener;

    public TableGroupAdapter(Context context, ArrayList<ArrayList<TableDiner>> groups, ItemClickListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(@NonNull TableGroupHolder holder, int position) {
        ArrayList<TableDiner> group = groups.get(position);
        // The first group's name is drawn in gold2us and every other in branco. It is set on every
        // bind because the holder may be recycled.
        holder.nameText.setTextColor(position != 0 ? context.getResources().getColor(R.color.branco) : context.getResources().getColor(R.color.gold2us));
        // Each group must hold at least one table, because the name comes from the first entry and
        // an empty group throws IndexOutOfBoundsException.
        holder.nameText.setText(group.get(0).getGroupName());
        // context is cast to Activity, so this adapter must be built with an Activity.
        // AppHelper.getColumnCount gets the column count from that Activity and 91.
        holder.tablesList.setLayoutManager(new GridLayoutManager(context, AppHelper.getColumnCount((Activity) context, 91)));
        holder.tablesList.setHasFixedSize(true);
        // The nested adapter is rebuilt on every bind. It is given the group's list itself, so
        // changes to that list appear when the outer row is rebound.
        holder.tablesList.setAdapter(new GroupTableAdapter(group, context, listener));
    }

    @NonNull
    @Override
    public TableGroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.empregado_mesa, parent, false);
        return new TableGroupHolder(view);
    }

    class TableGroupHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private RecyclerView tablesList;

        TableGroupHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvNomeEmpregadoMesa);
            tablesList = itemView.findViewById(R.id.rvMesasEmpregadoMesa);
        }
    }

    /**
     * Adaptador responsável por mostrar as mesas num grupo
     */
    public class GroupTableAdapter extends RecyclerView.Adapter<GroupTableAdapter.TableHolder> {
        private ArrayList<TableDiner> items;
        private Context context;
        private ItemClickListener listener;

        GroupTableAdapter(ArrayList<TableDiner> items, Context context, ItemClickListener listener) {
            this.items = items;
            this.context = context;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull TableHolder holder, final int position) {
            TableDiner item = items.get(position);
            // The icon's visibility is set both ways because the holder may be recycled.
            if (item.isDoNotDisturb()) {
                holder.noDisturbIcon.setVisibility(View.VISIBLE);
            } else {
                holder.noDisturbIcon.setVisibility(View.GONE);
            }
            holder.numberText.setText(String.valueOf(item.getNumber()));

            // A table in idBaresPedidoAberto gets the gold table icon with a white number, and one
            // in idBaresChamada gets the gold notification icon. The call list is checked second,
            // so a table in both lists ends with the notification icon.
            boolean changedColor = false;
            for (Integer id : EmployeeTableFragment.idBaresPedidoAberto) {
                if (id == item.getTableId()) {
                    holder.tableIcon.setImageResource(R.drawable.ic_mesa_dourado);
                    holder.numberText.setTextColor(context.getResources().getColor(R.color.branco));
                    changedColor = true;
                }
            }

            for (Integer id : EmployeeTableFragment.idBaresChamada) {
                if (id == item.getTableId()) {
                    holder.tableIcon.setImageResource(R.drawable.ic_notificacoes_ativas_dourado);
                    holder.numberText.setTextColor(context.getResources().getColor(R.color.branco));
                    changedColor = true;
                }
            }
            // With no match in either list, the row shows the white table icon and a gold2us
            // number, undoing any highlight a recycled holder had.
            if (!changedColor) {
                holder.tableIcon.setImageResource(R.drawable.ic_mesa_branco);
                holder.numberText.setTextColor(context.getResources().getColor(R.color.gold2us));
            }
        }

        @NonNull
        @Override
        public TableHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.single_mesa, parent, false);
            return new TableHolder(view, listener);
        }

        class TableHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView noDisturbIcon;
            private TextView numberText;
            private ImageView tableIcon;
            private ItemClickListener listener;

            TableHolder(View itemView, ItemClickListener listener) {
                super(itemView);
                this.listener = listener;
                noDisturbIcon = itemView.findViewById(R.id.ivNaoIncomodar);
                numberText = itemView.findViewById(R.id.tvNumeroMesa);
                tableIcon = itemView.findViewById(R.id.ivSingleMesa);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Unlike the other adapters here, this passes the table's card id (which
                // EmployeeTableFragment looks the table up by) rather than the adapter position.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onItemClick(v, items.get(getAdapterPosition()).getCardId());
            }
        }
    }
}
