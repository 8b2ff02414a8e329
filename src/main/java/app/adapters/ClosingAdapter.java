/*
 * Shows Cancellation records as rows of dates. The only clickable part of each row is the
 * imgApagar view, and its tap is passed with the row's adapter position to ItemClickListener. Each
 * date is shown whole or cut, depending on its text.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.listeners.ItemClickListener;
import app.models.Cancellation;
import pt.tous.tousfuncionarios.R;

import java.util.ArrayList;

/**
 * Adaptador responsável por mostrar uma lista de encerramentos
 */
public class ClosingAdapter extends RecyclerView.Adapter<ClosingAdapter.ClosingHolder> {
    private Context context;
    private ItemClickListener listener;
    private ArrayList<Cancellation> items;

    public ClosingAdapter(Context context, ItemClickListener listener, ArrayList<Cancellation> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ClosingHolder holder, int position) {
        // A date containing "de" is shown in full with the agency_fb font. Any other date is cut
        // to its first ten characters, so it must be at least ten characters long, or substring
        // throws StringIndexOutOfBoundsException.
        if (items.get(position).getDate().contains("de")) {
            holder.dateText.setText(items.get(position).getDate());
            holder.dateText.setTypeface(ResourcesCompat.getFont(context, R.font.agency_fb));
        } else {
            holder.dateText.setText(items.get(position).getDate().substring(0, 10));
        }
    }

    @NonNull
    @Override
    public ClosingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_encerramento, parent, false);
        return new ClosingHolder(view, listener);
    }

    class ClosingHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView dateText;
        private ItemClickListener listener;

        ClosingHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            dateText = itemView.findViewById(R.id.tvData);
            // Only the delete image takes clicks, so a tap elsewhere in the row does nothing.
            itemView.findViewById(R.id.imgApagar).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
