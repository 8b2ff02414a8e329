package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import app.models.Order;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Binds Order rows into single_pedido_bar cells, each with cancel, edit and confirm buttons.
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderHolder> {

    private ArrayList<Order> items;
    private Context context;

    public OrderAdapter(Context context, ArrayList<Order> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(OrderHolder holder, int position) {
        Order order = items.get(position);
        holder.userName.setText(order.getUserName());
        holder.orderNumber.setText(String.valueOf(order.getNumber()));
        holder.observations.setText(order.getNotes());
        holder.itemName.setText(order.getItemName());
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols(Locale.US);
        // Locale.US keeps a dot as the decimal separator whatever the device locale. "#.00" always
        // shows two decimals and may leave the integer part empty: 3.5 gives "3.50", 0.5 gives
        // ".50".
        DecimalFormat decimalFormat = new DecimalFormat("#.00", simbolos);
        String preco = decimalFormat.format(order.getPrice());
        holder.priceText.setText(context.getString(R.string.valorEuro, preco));
        // Unlike the other adapters, this load has no null-URL check. Exceptions are logged under
        // "GlideError" and the row is still shown.
        try {
            Glide.with(context).load(order.getPhotoUrl()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png",
                    AppHelper.getInstance().parseTimestamp(order.getPhotoDate()), 0))).into(holder.userAvatar);
        } catch (Exception e) {
            Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
        }
        // A price of exactly 0 hides the edit button, and any other price shows it. Both branches
        // are set because holders are recycled.
        if (order.getPrice() == 0){
            holder.editButton.setVisibility(View.GONE);
        }else{
            holder.editButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public OrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_pedido_bar, parent, false);
        // The holder gets the adapter's own list object, so a click reads the list as it is at
        // that moment.
        return new OrderHolder(view, context, items);
    }

    /**
     * Called after an order was appended to the list; size is the list's new size.
     */
    public void notifyOrderAdded(int size) {
        notifyItemInserted(size - 1);
    }

    class OrderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView userName, orderNumber, observations, itemName, priceText;
        private ImageView userAvatar;
        private ImageButton cancelButton, editButton, confirmButton;
        private ArrayList<Order> orders;

        OrderHolder(View view, Context context, ArrayList<Order> items) {
            super(view);
            this.orders = items;
            userName = (TextView) view.findViewById(R.id.tvNomeUtilizador);
            itemName = (TextView) view.findViewById(R.id.tvNomeArtigo);
            orderNumber = (TextView) view.findViewById(R.id.tvNumeroPedido);
            observations = (TextView) view.findViewById(R.id.tvObs);
            priceText = (TextView) view.findViewById(R.id.tvValor);
            userAvatar = (ImageView) view.findViewById(R.id.civUtilizador);
            cancelButton = (ImageButton) view.findViewById(R.id.imgCancelar);
            editButton = (ImageButton) view.findViewById(R.id.imgAlterar);
            confirmButton = (ImageButton) view.findViewById(R.id.imgConfirmar);
            cancelButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
            confirmButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The Order at the clicked row is read before the button is identified.
            Order order = orders.get(getAdapterPosition());
            switch (v.getId()) {
                case R.id.imgAlterar:
                    break;
                case R.id.imgConfirmar:
                    break;
                case R.id.imgCancelar:
                    break;
            }
        }
    }
}
