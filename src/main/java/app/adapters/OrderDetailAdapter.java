/*
 * Shows the orders of a table or client as rows with description, quantity, price, unit, notes and
 * a state icon, and handles two kinds of tap. A tap on the confirm button, the cancel area or the
 * weight button shows the row's progress bar and forwards the view and position to
 * ItemClickListener. A tap on the row itself toggles one EmployeeTimesPopup, shared by all rows
 * and filled with that order's Change entries. Whether the cancel, confirm and state views show
 * depends on the static flag TableDetailFragment.validating when the row is bound.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.orders.articles.TableDetailFragment;
import app.listeners.ItemClickListener;
import app.models.Change;
import app.models.Order;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.popUpWindows.EmployeeTimesPopup;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adaptador responsável por mostrar a lista de pedidos de uma mesa/cliente
 * num fragment ou activity
 */
public class OrderDetailAdapter extends RecyclerView.Adapter<OrderDetailAdapter.OrderDetailHolder> {
    private Context context;
    private ItemClickListener listener;
    private ArrayList<Order> items;
    /**
     * One popup per adapter, shared by all rows, so a tap on any row while it is showing only
     * closes it.
     */
    private EmployeeTimesPopup popup = new EmployeeTimesPopup();
    /**
     * Stored as the caller's list and read only in onClick, so changes the caller makes show in
     * the next popup without a rebind.
     */
    private ArrayList<Change> entries;

    public OrderDetailAdapter(Context context, ItemClickListener listener, ArrayList<Order> items, ArrayList<Change> entries) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.entries = entries;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull OrderDetailHolder holder, final int position) {
        // Hides the progress bar that onClick showed, so a rebound row no longer shows it.
        holder.progressBar.setVisibility(View.GONE);
        final Order item = items.get(position);
        // The weight button shows only for a zero-priced order whose description does not contain
        // "Desconto". For example, price 0 with "Sopa" shows it, and price 0 with "Desconto 10%"
        // hides it.
        holder.pesoButton.setVisibility(item.getPrice() == 0 && !item.getDescription().contains("Desconto")
                ? View.VISIBLE
                : View.GONE);
        // A tapped control is disabled until its row is rebound (see onClick); rebinding enables it again.
        holder.pesoButton.setEnabled(true);
        holder.pesoButton.setClickable(true);
        holder.itemView.findViewById(R.id.viewCancelar).setEnabled(true);
        holder.itemView.findViewById(R.id.viewCancelar).setClickable(true);
        // The info button shows when the order was placed by another employee than the one who
        // holds the table's card. INVISIBLE rather than GONE keeps its space, so rows stay aligned.
        if (item.getEmployeeId() == item.getCardEmployeeId()) {
            holder.infoButton.setVisibility(View.INVISIBLE);
        } else {
            holder.infoButton.setVisibility(View.VISIBLE);
        }

        // validating is static and read only here, so rows must be rebound to follow a change to
        // it. INVISIBLE keeps the views' space, so the row layout does not shift.
        if (TableDetailFragment.validating) {
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.confirmButton.setVisibility(View.INVISIBLE);
            holder.stateText.setVisibility(View.INVISIBLE);
        } else {
            holder.cancelButton.setVisibility(View.VISIBLE);
            holder.confirmButton.setVisibility(View.VISIBLE);
            holder.stateText.setVisibility(View.VISIBLE);
        }

        switch (item.getUnitType()) {
            case 1:
                // Type 1 keeps only the text before the first '.', so a value printed as 2.0 gives
                // "2" and " P" as the two format arguments. The printed value must contain a '.',
                // or indexOf returns -1 and substring throws.
                holder.unitText.setText(context.getString(R.string.doisParametros,String.valueOf(item.getUnitValue()).substring(0, String.valueOf(item.getUnitValue()).indexOf(".")), " P"));
                break;
            case 2:
                holder.unitText.setText(context.getString(R.string.doisParametros, String.valueOf(item.getUnitValue()), " l"));
                break;
            case 3:
                String unitValue;
                // A unit value of 1 leaves the number out, so only " Kg" is passed. A value of 1.5
                // passes "1.5".
                if (item.getUnitValue() == 1) {
                    unitValue = "";
                } else {
                    unitValue = String.valueOf(item.getUnitValue());
                }
                holder.unitText.setText(context.getString(R.string.doisParametros, unitValue, " Kg"));
                break;
            // Type 0 and unknown types clear unitText, which a recycled row may still show.
            case 0:
            default:
                holder.unitText.setText("");
                break;
        }

        // Only "Pendente" and "Pronto" leave confirmButton clickable, and "Terminado" shows the
        // entregue string instead of the raw state. There is no default branch, so for any other
        // state confirmButton and stateText keep what the recycled row last showed.
        switch (item.getState()) {
            case "Pendente":
                holder.confirmButton.setImageResource(R.drawable.ic_pendente_branco);
                holder.confirmButton.setEnabled(true);
                holder.confirmButton.setClickable(true);
                holder.stateText.setText(item.getState());
                break;
            case "Pedido":
                holder.confirmButton.setImageResource(R.drawable.ic_espera_branco);
                holder.confirmButton.setEnabled(false);
                holder.confirmButton.setClickable(false);
                holder.stateText.setText(item.getState());
                break;
            case "Iniciado":
                holder.confirmButton.setImageResource(R.drawable.ic_cozinha_dourado);
                holder.confirmButton.setEnabled(false);
                holder.confirmButton.setClickable(false);
                holder.stateText.setText(item.getState());
                break;
            case "Pronto":
                holder.confirmButton.setImageResource(R.drawable.ic_check_dourado);
                holder.confirmButton.setEnabled(true);
                holder.confirmButton.setClickable(true);
                holder.stateText.setText(item.getState());
                break;
            case "Terminado":
                holder.confirmButton.setImageResource(R.drawable.ic_check_verde);
                holder.confirmButton.setEnabled(false);
                holder.confirmButton.setClickable(false);
                holder.stateText.setText(context.getString(R.string.entregue));
                break;
        }

        holder.descriptionText.setText(item.getDescription());
        holder.quantityText.setText(String.valueOf(item.getQuantity()));
        // "#.00" with US symbols gives a dot separator and exactly two decimals: 3.5 gives "3.50",
        // 12 gives "12.00", and 0.5 gives ".50", because # drops a leading zero.
        holder.priceText.setText(context.getString(R.string.valorEuro, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(item.getPrice())));
        // Null or empty notes use GONE, so the row shrinks. Otherwise the notes go through the
        // observacoesTexto2 format.
        if (item.getNotes() == null || item.getNotes().equals("")) {
            holder.notesText.setVisibility(View.GONE);
        } else {
            holder.notesText.setVisibility(View.VISIBLE);
            holder.notesText.setText(context.getString(R.string.observacoesTexto2, item.getNotes()));
        }
    }

    @NonNull
    @Override
    public OrderDetailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_lista_detalhe_mesa, parent, false);
        return new OrderDetailHolder(view, listener);
    }

    class OrderDetailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageButton confirmButton;
        private ImageButton cancelButton;
        private TextView stateText;
        private TextView descriptionText;
        private TextView quantityText;
        private TextView priceText;
        private TextView notesText;
        private ItemClickListener listener;
        private ProgressBar progressBar;
        private TextView unitText;
        private ImageButton infoButton;
        private Button pesoButton;

        OrderDetailHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            confirmButton = itemView.findViewById(R.id.imgConfirmarPedido);
            cancelButton = itemView.findViewById(R.id.imgCancelarPedido);
            stateText = itemView.findViewById(R.id.tvEstadoPedido);
            descriptionText = itemView.findViewById(R.id.tvDescricaoListaDetalhe);
            quantityText = itemView.findViewById(R.id.tvQuantidadListaDetalhe);
            priceText = itemView.findViewById(R.id.tvValorListaDetalhe);
            unitText = itemView.findViewById(R.id.tvUnidadeMedida);
            notesText = itemView.findViewById(R.id.tvObservacoes);
            progressBar = itemView.findViewById(R.id.pbAlteracoes);
            infoButton = itemView.findViewById(R.id.imgInfo);
            // The row, the cancel area, confirmButton and pesoButton all use this holder as their
            // listener, and onClick tells them apart by view id.
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.viewCancelar).setOnClickListener(this);
            confirmButton.setOnClickListener(this);
            progressBar.setOnClickListener((view) -> {
                // Consome os cliques sobre a barra de progresso
            });
            pesoButton = itemView.findViewById(R.id.btnPeso);
            pesoButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row being removed or rebound has no position: the tap is ignored
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            Order item = items.get(getAdapterPosition());
            // Any view whose id is not single_lista_detalhe_mesa counts as an action control. It
            // is disabled before the listener runs, so repeated taps on it are blocked, and the
            // visible progress bar consumes its own clicks.
            if (v.getId() != R.id.single_lista_detalhe_mesa) {
                progressBar.setVisibility(View.VISIBLE);
                v.setClickable(false);
                v.setEnabled(false);
                listener.onItemClick(v, getAdapterPosition());
            } else {
                // Mostrar os tempos todos
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                } else {
                    // Construir a lista de alterações
                    ArrayList<Change> changes = new ArrayList<>();
                    // entries can hold changes of other orders. Only those with the tapped
                    // order's id go to the popup.
                    for (Change c : entries) {
                        if (c.getOrderId() == item.getOrderId()) {
                            changes.add(c);
                        }
                    }
                    // The popup gets the order's date and employee name plus the card holder's
                    // photo, update date and name. If no entry matches, changes is empty and the
                    // popup still shows.
                    popup.show(v, context, item.getDate(), item.getEmployeeName(), item.getCardEmployeePhoto(), item.getCardEmployeeUpdateDate(), changes, item.getCardEmployeeName());
                }
            }
        }
    }
}
