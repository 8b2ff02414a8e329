/*
 * Lists Partner entries as a logo and name for picking a client, using the same
 * single_escolha_cliente row as ClientAdapter, and forwards row taps with their adapter position
 * to ItemClickListener. The logo goes through Glide with a cache signature built from the
 * partner's photo timestamp, so a changed timestamp makes Glide fetch the image again instead of
 * reusing the cached copy. Any exception while binding a row is logged, and the row is left as it
 * was.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import app.listeners.ItemClickListener;
import app.models.Partner;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

import java.util.ArrayList;

/**
 * Adaptador responsável por mostrar o logótipo e nome de cada cliente para escolha
 */
public class ClientPhotoAdapter extends RecyclerView.Adapter<ClientPhotoAdapter.ClientPhotoHolder> {
    private ItemClickListener listener;
    private Context context;
    private ArrayList<Partner> items;

    public ClientPhotoAdapter(ArrayList<Partner> items, Context context, ItemClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ClientPhotoHolder holder, int position) {
        try {
            final Partner item = items.get(position);
            // MediaStoreSignature puts the mime type, the parsed timestamp as modification time
            // and orientation 0 into the cache key. Two partners with the same URL and timestamp
            // therefore share one cached image.
            Glide.with(context).load(item.getPhotoUrl()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(item.getPhotoTimestamp()), 0))).into(holder.photo);
            holder.nameText.setText(item.getName());
        } catch (Exception e) {
            // Only logged. If the throw comes before setText, a recycled row keeps the name and
            // image of the partner it showed before.
            Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
        }
    }

    @NonNull
    @Override
    public ClientPhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_escolha_cliente, parent, false);
        return new ClientPhotoHolder(view, items, context, listener);
    }

    class ClientPhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ItemClickListener listener;
        private ImageView photo;
        private TextView nameText;

        ClientPhotoHolder(View itemView, ArrayList<Partner> items, Context context, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            photo = itemView.findViewById(R.id.ivEscolhaCliente);
            nameText = itemView.findViewById(R.id.tvEscolhaNomeCliente);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position goes to the listener as is, so it is -1 while the row is being
            // removed.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
