/*
 * Shows a list of Article objects as cards with an image and a name, using the same card layout as
 * the cursor-based article list. Taps on a card go to the supplied listener with the card's
 * adapter position.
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

import app.listeners.ItemClickListener;
import app.models.Article;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder>
{
    private Context context;
    private ArrayList<Article> products;
    private ItemClickListener itemClickListener;

    public ProductListAdapter(Context context, ArrayList<Article> products, ItemClickListener itemClickListener)
    {
        this.context = context;
        this.products = products;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount()
    {
        // The list is read directly, so changes to it appear only after a notify call on the
        // adapter.
        return products.size();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position)
    {
        Article item = products.get(position);
        try
        {
            // The image URL goes to Glide unchanged, and a failure to start the load is only
            // logged.
            Glide.with(context).load(item.getImageUrl()).into(holder.productImage);
        }
        catch (Exception exception)
        {
            Log.e("GlideError", AppHelper.getInstance().getStackTraceString(exception));
        }
        holder.nameText.setText(item.getName());

    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Only the card's image and name views are bound here, and its price and unit fields are
        // never set by this adapter.
        View itemView = LayoutInflater.from(context).inflate(R.layout.single_artigo_card_view, parent, false);
        return new ProductViewHolder(itemView);
    }

    class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ImageView productImage;
        private TextView nameText;

        ProductViewHolder(View view)
        {
            super(view);

            productImage = view.findViewById(R.id.ivArtigo);
            nameText     = view.findViewById(R.id.tvNomeArtigo);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position indexes the products list, so the listener can look up the tapped
            // Article there.
            itemClickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
