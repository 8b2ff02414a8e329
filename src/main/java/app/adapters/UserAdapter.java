/*
 * Lists contacts as rows of a name and an avatar, and passes a tap anywhere on the row to the
 * listener along with the row's position. The avatar is loaded with Glide and tied to the
 * contact's photo date through a cache signature. When there is no photo URL, the avatar is
 * cleared instead. The adapter reads the caller's list by reference, so the caller must notify the
 * adapter after changing that list.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import app.listeners.ItemClickListener;
import app.models.Contact;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserHolder> {

    private ArrayList<Contact> items;
    private Context context;
    private ItemClickListener listener;

    public UserAdapter(Context context, ArrayList<Contact> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(UserHolder holder, int position) {
        Contact contact = items.get(position);
        holder.userName.setText(contact.getName());
        // Without a URL no request is made, and the avatar is cleared.
        // The photo-date signature changes Glide's cache key, so an updated photo is fetched
        // again.
        if (contact.getPhotoUrl() != null) {
            try {
                Glide.with(context).load(contact.getPhotoUrl()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(contact.getPhotoDate()), 0))).into(holder.userAvatar);
            } catch (Exception e) {
                // The exception is only logged. The view keeps whatever image it showed before,
                // and binding of later rows goes on.
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(e));
            }
        } else {
            // Clearing cancels any pending load on the recycled view, so a photo meant for another
            // contact cannot show up in this row.
            Glide.with(context).clear(holder.userAvatar);
        }
    }

    @Override
    public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_foto_nome, parent, false);
        return new UserHolder(view, listener);
    }

    /**
     * Implementação da classe RecyclerView.ViewHolder que irá conter as views da célula da lista e custom listener dos cliques.
     */
    class UserHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView userAvatar;
        private TextView userName;
        private ItemClickListener itemListener;

        UserHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            this.itemListener = itemClickListener;
            // The whole row view listens for clicks, not only the name or the avatar.
            itemView.setOnClickListener(this);
            userName = itemView.findViewById(R.id.tvNomeUtilizador);
            userAvatar = itemView.findViewById(R.id.civUtilizador);
        }

        @Override
        public void onClick(View v) {
            // Sends the current adapter position, which stays correct after rows are inserted or
            // removed above this one.
            itemListener.onItemClick(v, getAdapterPosition());
        }
    }
}
