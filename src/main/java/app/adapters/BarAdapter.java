/*
 * Binds rows of a database Cursor to a RecyclerView list. Each row shows an image loaded by Glide
 * from column 1 and a name from column 2. Tapping a row passes the tapped view and its adapter
 * position to the ItemClickListener given to the constructor. The adapter keeps the cursor it
 * receives and moves it on every bind, so the cursor's current position is state shared by all
 * bind calls.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.listeners.ItemClickListener;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class BarAdapter extends RecyclerView.Adapter<BarAdapter.BarHolder> {

    private Cursor cursor;
    private Context context;
    private ItemClickListener itemClickListener;

    public BarAdapter(Cursor cursor, Context context, ItemClickListener itemClickListener) {
        this.cursor = cursor;
        this.context = context;
        this.itemClickListener = itemClickListener;
        // The cursor is placed on its first row here, but onBindViewHolder still moves it to each
        // row's position before reading.
        cursor.moveToFirst();
    }

    @Override
    public BarHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_item_bar, parent, false);
        return new BarHolder(view, itemClickListener);
    }

    @Override
    public int getItemCount() {
        // The list has one item per cursor row, so an empty cursor gives an empty list.
        return cursor.getCount();
    }

    @Override
    public void onBindViewHolder(BarHolder holder, int position) {

        // Column reads use the cursor's current row, so the cursor must move to this position
        // first or the row would show another row's data.
        cursor.moveToPosition(position);
        try {
            // A Glide failure is caught and logged, so the name below is still set when the image
            // cannot load.
            Glide.with(context).load(cursor.getString(1)).into(holder.barImage);
        } catch (Exception e) {
            Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
        }
        holder.barName.setText(String.valueOf(cursor.getString(2)));
    }

    class BarHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView barName;
        private ImageView barImage;
        private ItemClickListener clickListener;

        BarHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            clickListener = itemClickListener;
            itemView.setOnClickListener(this);

            barImage = itemView.findViewById(R.id.ivImagemItemBar);
            barName = itemView.findViewById(R.id.tvNomeItemBar);
        }

        @Override
        public void onClick(View view) {

            // The position comes from the holder at tap time; RecyclerView reports NO_POSITION
            // (-1) if the holder is no longer bound to an item.
            clickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
