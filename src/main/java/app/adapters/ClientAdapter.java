/*
 * Shows a list of BarListItem entries, each as a photo loaded by Glide from its URL with the
 * item's id as text, and reports row taps through ItemClickListener. onCreateViewHolder inflates
 * the single_escolha_cliente row and gives it the shared listener, and onBindViewHolder fills that
 * row from the item at its position. The constructor stores the caller's list itself, so the
 * caller must call the notify methods after changing it.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.listeners.ItemClickListener;
import app.models.BarListItem;
import pt.tous.tousfuncionarios.R;

import java.util.ArrayList;

/**
 * Adaptador responsável por mostrar a imagem e o texto de cada cliente para escolha
 */
public class ClientAdapter extends RecyclerView.Adapter<ClientAdapter.ClientHolder> {
    private ItemClickListener listener;
    private ArrayList<BarListItem> items;
    private Context context;

    public ClientAdapter(ItemClickListener listener, ArrayList<BarListItem> items, Context context) {
        this.listener = listener;
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ClientHolder holder, int position) {
        final BarListItem item = items.get(position);
        // Glide loads the photo asynchronously into the ImageView, and a new request for a
        // recycled view replaces the earlier one.
        Glide.with(context).load(item.getPhotoUrl()).into(holder.photo);
        // The text is the numeric id, not a name. String.valueOf makes it a String, because
        // setText with an int would be read as a string resource id.
        holder.nameText.setText(String.valueOf(item.getId()));
    }

    @NonNull
    @Override
    public ClientHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_escolha_cliente, parent, false);
        return new ClientHolder(view, listener);
    }

    class ClientHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ItemClickListener listener;
        private ImageView photo;
        private TextView nameText;

        ClientHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            photo = itemView.findViewById(R.id.ivEscolhaCliente);
            nameText = itemView.findViewById(R.id.tvEscolhaNomeCliente);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // While the row is being removed the position can be NO_POSITION (-1), and that value
            // reaches the listener unchanged.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
