package app.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.fragments.BarLabels;
import app.listeners.ItemClickListener;
import app.models.Order;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pt.tous.tousfuncionarios.R;

/**
 * Classe que mantém uma lista de items que representam os pedidos
 */
public class KitchenOrderAdapter extends RecyclerView.Adapter<KitchenOrderAdapter.OrderHolder> {
    /**
     * Holds the orders shown as buttons with the table number and the time elapsed since the
     * timestamp stored for each order. The list reference is kept as given, so any change to it
     * must be followed by a notify call.
     */
    private Context context;
    private ArrayList<Order> orders;
    private ItemClickListener listener;
    private Handler handler = new Handler();

    /**
     * Construtor do adaptador
     * @param context Contexto da classe que fez a chamada
     * @param listener Interface que implementa o método onClick
     * @param orders Lista de pedidos que constituem os items do adaptador
     */
    public KitchenOrderAdapter(Context context, ItemClickListener listener, ArrayList<Order> orders) {
        this.context = context;
        this.listener = listener;
        this.orders = orders;
    }

    /**
     * Conta o número de items existentes no adaptador
     * @return Número de items
     */
    @Override
    public int getItemCount() {
        return orders.size();
    }

    // The caller has already added the order at the end of the list; count is the new list size
    public void notifyOrderReceived(int count) {
        notifyItemInserted(count - 1);
    }

    /**
     * Dá bind aos elementos do item ao ViewHolder que o contém, para no final ser exibido
     * graficamente
     * @param holder ViewHolder que contém o item que será mostrado
     * @param position Posição do item na lista
     */
    @Override
    public void onBindViewHolder(OrderHolder holder, final int position) {
        Order currentOrder = orders.get(position);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        Calendar nowTime = Calendar.getInstance();
        Calendar otherTime = Calendar.getInstance();

        try {
            // A negative index means no timestamp is stored for this order, so the time is
            // measured from now and shows 0:00. Stored values must match dd/MM/yyyy HH:mm:ss, or
            // parsing throws and the button text is not updated.
            if(BarLabels.labels.indexOfKey(currentOrder.getOrderId()) > -1){
                otherTime.setTime(dateFormat.parse(BarLabels.labels.valueAt(BarLabels.labels.indexOfKey(currentOrder.getOrderId()))));
            }else{
                otherTime = Calendar.getInstance();
            }

            long millis = nowTime.getTimeInMillis() - otherTime.getTimeInMillis();

            // This is the minutes within the current hour. For 90 minutes elapsed, 90 - 60 * 1 =
            // 30, shown as "1:30".
            long minutesAux = TimeUnit.MINUTES.convert(millis, TimeUnit.MILLISECONDS) -
                    60 * TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS);
            int minutes = Integer.parseInt(String.valueOf(minutesAux));

            String hours;
            // Single-digit minutes are padded, so 65 minutes reads "1:05", not "1:5".
            if(minutes < 10){
                hours = String.valueOf(TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS)) + ":0" + String.valueOf(minutes);
            }else{
                hours = String.valueOf(TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS)) + ":" + String.valueOf(minutes);
            }

            holder.orderButton.setText(context.getString(R.string.mesaNumeroTempo, String.valueOf(currentOrder.getTableNumber()) , hours));

            // The rebind after 60 seconds schedules the next refresh, so the elapsed time keeps
            // advancing once a minute. Each row keeps one pending refresh, replaced on every bind.
            handler.removeCallbacks(holder.refresh);
            handler.postDelayed(holder.refresh, 60000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cria um ViewHolder que conterá o item posteriormente
     * @param parent ViewGroup que contem o ViewHolder
     * @param viewType Tipo de view, para o caso de existir views diferentes no mesmo ViewGroup
     * @return ViewHolder criado
     */
    @Override
    public OrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Infla o layout deste item
        View view = LayoutInflater.from(context).inflate(R.layout.single_pedido_fechado_cozinha, parent, false);
        return new OrderHolder(view, listener);
    }

    /**
     * Classe que contem todos os elementos de views existentes num item
     */
    class OrderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Button orderButton;
        private ItemClickListener listener;
        // Rebinds the row at its current position, not the one it had when it was bound
        private Runnable refresh = () -> {
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                notifyItemChanged(getAdapterPosition());
        };

        /**
         * Construtor
         * @param itemView View do item
         * @param listener Interface que implementa o método onClick
         */
        OrderHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);

            this.orderButton = itemView.findViewById(R.id.btnPedidoFechado);
        }

        /**
         * Método invocado sempre que houver um click válido na view onde está a ser usado este
         * ViewHolder
         * @param v A view que foi carregada
         */
        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is being
            // removed or updated, and the listener receives that value unchanged.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
