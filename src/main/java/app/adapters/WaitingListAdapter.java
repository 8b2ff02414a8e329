/*
 * Shows waiting entries, each with a name and a party size, in a RecyclerView. Taps on a row's
 * delete button go to the ItemClickListener with that row's adapter position, so the caller can
 * act on the entry at that index. The adapter keeps the list it is given and reads it on every
 * count and bind.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.listeners.ItemClickListener;
import app.models.WaitingEntry;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;

public class WaitingListAdapter extends RecyclerView.Adapter<WaitingListAdapter.WaitingHolder> {

    private ArrayList<WaitingEntry> entries;
    private Context context;
    private ItemClickListener itemClickListener;

    public WaitingListAdapter(Context context, ArrayList<WaitingEntry> list, ItemClickListener itemClickListener) {
        this.context = context;
        this.entries = list;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public WaitingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_lista_espera, parent, false);
        return new WaitingHolder(view, itemClickListener);
    }

    @Override
    public int getItemCount() {
        // The list has one row per entry, so an empty list shows no rows.
        return entries.size();
    }

    @Override
    public void onBindViewHolder(WaitingHolder holder, int position) {

        WaitingEntry entry = entries.get(position);
        holder.nameText.setText(entry.getName());
        // The party size is turned into text with String.valueOf before it is shown.
        holder.paxText.setText(String.valueOf(entry.getPax()));
    }

    class WaitingHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameText, paxText;
        private ItemClickListener clickListener;

        /**
         * The listener is stored in the holder, so each recycled holder keeps reporting to the
         * listener given when it was created.
         */
        WaitingHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);

            this.clickListener = itemClickListener;
            nameText = itemView.findViewById(R.id.tvNome);
            paxText = itemView.findViewById(R.id.tvPax);

            // Only the delete button reports clicks
            itemView.findViewById(R.id.imgApagar).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The view passed on is the delete button, not the whole row. The position may be
            // NO_POSITION (-1) if the holder is no longer bound to an item.
            clickListener.onItemClick(view, getAdapterPosition());
        }
    }

}
