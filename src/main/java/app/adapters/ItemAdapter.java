/*
 * Shows kitchen items as a list of checkable text rows and passes row taps to the listener given
 * to the constructor. Each row shows the item's name. A second text appears only for a few fixed
 * item ids and is removed from the layout for every other item. The adapter keeps the caller's
 * list by reference, so after changing that list the caller must notify the adapter.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.listeners.ItemClickListener;
import app.models.KitchenItem;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemHolder> {

    /**
     * The caller's list itself, not a copy; getItemCount and onBindViewHolder read it on every
     * call.
     */
    private ArrayList<KitchenItem> items;
    private Context context;
    private ItemClickListener listener;

    public ItemAdapter(Context context, ArrayList<KitchenItem> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        KitchenItem kitchenItem = items.get(position);
        holder.item.setText(kitchenItem.getName());
        // Only these ids show the kitchen label
        if (kitchenItem.getId() == 72 || kitchenItem.getId() == 75 || kitchenItem.getId() == 77) {
            holder.kitchenText.setVisibility(View.VISIBLE);
        } else {
            // Needed because holders are recycled: a row that showed the label for an earlier item
            // must hide it again.
            holder.kitchenText.setVisibility(View.GONE);
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_item_text, parent, false);
        return new ItemHolder(view, listener);
    }

    /**
     * Implementação da classe RecyclerView.ViewHolder que irá conter as views da célula da lista e custom listener dos cliques.
     */
    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ItemClickListener itemListener;
        private CheckedTextView item;
        private TextView kitchenText;

        ItemHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            this.itemListener = itemClickListener;
            item = itemView.findViewById(R.id.ctvItem);
            kitchenText = itemView.findViewById(R.id.tvCozinha);
            // Only the checked text view listens for clicks, so a tap elsewhere on the row is not
            // forwarded.
            item.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Sends the holder's current adapter position, not the position it was bound at, so
            // the index stays correct after rows are inserted above it.
            itemListener.onItemClick(v, getAdapterPosition());
        }
    }
}
