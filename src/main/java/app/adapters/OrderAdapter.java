/*
 * Lists orders under way. Each row shows the customer name, order number, notes, item name, a
 * price with two decimals and an avatar, and has buttons to deliver or cancel the order through a
 * web request. The adapter and every holder share one list, so when a request succeeds the holder
 * removes the order from that list and notifies the adapter of the removal. Cancelling first opens
 * a dialog for a reason, and its confirm button stays disabled until the reason is complete. The
 * edit button is hidden for orders whose price is exactly zero.
 */
package app.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderHolder> {

    /**
     * Given by reference to every holder in onCreateViewHolder, so a removal made in a holder
     * changes what getItemCount reports.
     */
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
        // The "#.00" pattern with US symbols always gives a dot and two decimals: 3.5 becomes
        // "3.50", and 0.5 becomes ".50" because '#' drops a leading zero.
        DecimalFormat decimalFormat = new DecimalFormat("#.00", simbolos);
        String preco = decimalFormat.format(order.getPrice());
        // The formatted number fills the placeholder of the currency string resource.
        holder.priceText.setText(context.getString(R.string.valorEuro, preco));
        try {
            // Any exception raised while building or starting the load is caught and logged, so
            // one bad row does not stop the binding of the others.
            Glide.with(context).load(order.getPhotoUrl()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png",
                    AppHelper.getInstance().parseTimestamp(order.getPhotoDate()), 0))).into(holder.userAvatar);
        } catch (Exception e) {
            Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
        }
        // Exact comparison: only a price of exactly 0 hides the button. Both branches set
        // visibility because holders are reused between orders.
        if (order.getPrice() == 0){
            holder.editButton.setVisibility(View.GONE);
        }else{
            holder.editButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public OrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_pedido_bar, parent, false);
        return new OrderHolder(view, context, items);
    }

    /**
     * Called after an order was appended to the list; size is the list's new size.
     */
    public void notifyOrderAdded(int size) {
        // The appended order sits at the last index. For example, when the list grows from 3 to 4
        // elements, size 4 reports an insertion at index 3.
        notifyItemInserted(size - 1);
    }

    class OrderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView userName, orderNumber, observations, itemName, priceText;
        private ImageView userAvatar;
        private ImageButton cancelButton, editButton, confirmButton;
        /**
         * The same list object the adapter holds; onClick reads from it and remove changes it.
         */
        private ArrayList<Order> orders;

        OrderHolder(View view, Context context, ArrayList<Order> items) {
            super(view);
            this.orders = items;
            userName = view.findViewById(R.id.tvNomeUtilizador);
            itemName = view.findViewById(R.id.tvNomeArtigo);
            orderNumber = view.findViewById(R.id.tvNumeroPedido);
            observations = view.findViewById(R.id.tvObs);
            priceText = view.findViewById(R.id.tvValor);
            userAvatar = view.findViewById(R.id.civUtilizador);
            cancelButton = view.findViewById(R.id.imgCancelar);
            editButton = view.findViewById(R.id.imgAlterar);
            confirmButton = view.findViewById(R.id.imgConfirmar);
            cancelButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
            confirmButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // While a row is being removed its position is NO_POSITION (-1), and orders.get(-1)
            // would throw, so such clicks are ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // The order object is captured now, so the response callback removes this exact order
            // even if positions shift before the reply arrives.
            Order order = orders.get(getAdapterPosition());
            switch (v.getId()) {
                case R.id.imgAlterar:
                    break;
                case R.id.imgConfirmar:
                    // delivered, as the table screen confirms an order under way
                    RequestPackage request = request("EntregarPedido", order);
                    // The order leaves the list only when the response callback runs, not when the
                    // button is tapped.
                    ConnectionTokenManager.getInstance().start(context, request, (response, args) -> remove(order), null, v, false);
                    break;
                case R.id.imgCancelar:
                    // cancelled with its reason, as the table screen cancels an order
                    View reasonView = LayoutInflater.from(context).inflate(R.layout.alert_cancelamento_pedido, null, false);
                    RadioButton employeeMistake = reasonView.findViewById(R.id.rbEnganoFuncionario);
                    RadioButton other = reasonView.findViewById(R.id.rbOutro);
                    EditText otherReason = reasonView.findViewById(R.id.etOutro);
                    AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.aviso).setView(reasonView).setCancelable(false)
                            .setPositiveButton(R.string.sim, (d, which) -> {
                                RequestPackage cancel = request("RemoverPedidoMesa", order);
                                // The reason is picked in this order: the employee-mistake radio
                                // sends its fixed text, the other radio sends the typed text, and
                                // with neither checked the customer-mistake text is sent. For
                                // example, with the other radio checked and "late" typed, Motivo
                                // is "late".
                                cancel.addParam("Motivo", employeeMistake.isChecked() ? "Engano Funcionário" : other.isChecked() ? otherReason.getText().toString() : "Engano cliente");
                                ConnectionTokenManager.getInstance().start(context, cancel, (response, args) -> remove(order), null, v, false);
                            })
                            .setNegativeButton(R.string.nao, null).create();
                    dialog.show();
                    // getButton returns the button only after show() has built the dialog, so it
                    // is disabled here. It is re-enabled when any radio except the free-text one
                    // is checked, or when that one is checked and its text is not empty.
                    Button yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    yes.setEnabled(false);
                    ((RadioGroup) other.getParent()).setOnCheckedChangeListener((group, checkedId) ->
                            yes.setEnabled(checkedId != R.id.rbOutro || otherReason.length() > 0));
                    otherReason.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Typing into the field checks the other radio automatically, which
                            // also fires the group listener. Emptying the field disables confirm
                            // again only while that radio is checked.
                            if (s.length() > 0)
                                other.setChecked(true);
                            yes.setEnabled(!other.isChecked() || s.length() > 0);
                        }
                    });
                    break;
            }
        }

        // a request on the order, as the employee logged in
        private RequestPackage request(String method, Order order) {
            // Credentials come from the "Dados" preferences. A missing id falls back to 0 and a
            // missing token to "=".
            SharedPreferences settings = context.getSharedPreferences("Dados", Context.MODE_PRIVATE);
            RequestPackage request = new RequestPackage();
            request.setUrl("https://api.service.example/WebServiceFuncionario.asmx/" + method);
            request.addParam("Id_Funcionario", String.valueOf(settings.getInt("Id_Funcionario", 0)));
            request.addParam("Token", settings.getString("Token", "="));
            request.addParam("Id_Pedido", String.valueOf(order.getId()));
            return request;
        }

        // the order is no longer under way
        private void remove(Order order) {
            // The order is found by equality instead of by the tapped position, because earlier
            // removals may have shifted it. An order that is no longer in the list, for example
            // after a second reply, is ignored.
            int position = orders.indexOf(order);
            if (position >= 0) {
                orders.remove(position);
                notifyItemRemoved(position);
            }
        }
    }
}
