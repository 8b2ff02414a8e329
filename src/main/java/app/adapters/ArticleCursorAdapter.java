/*
 * Shows the rows of a database cursor as article cards in a RecyclerView, one card per row. Each
 * bind moves the shared cursor to the requested row and reads fixed column indexes, so the cursor
 * must stay open and keep its column order while the adapter is in use. Taps on a card go to the
 * supplied listener along with the card's adapter position.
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
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import app.listeners.ItemClickListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class ArticleCursorAdapter extends  RecyclerView.Adapter<ArticleCursorAdapter.ArticleViewHolder>
{
    private Context context;
    /**
     * Every bind shares this cursor and repositions it, so its current row only has meaning during
     * a single bind.
     */
    private Cursor cursor;
    private ItemClickListener itemClickListener;


    public ArticleCursorAdapter(Context context, Cursor cursor, ItemClickListener itemClickListener)
    {
        this.context = context;
        this.cursor = cursor;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount()
    {
        // There is one item per cursor row, so a cursor with no rows gives an empty list.
        return cursor.getCount();
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position)
    {
        // Every column read below depends on this move, because the cursor keeps one current row
        // across binds.
        cursor.moveToPosition(position);

        // Column 2 holds either an image source or the literal "Imagem", which selects the bundled
        // bottle placeholder instead of a Glide load.
        if (cursor.getString(2).equals("Imagem"))
        {
            holder.articleImage.setImageResource(R.drawable.ic_garrafa_sem_rotulo);
        }
        else
        {
            try
            {
                // The value of column 8 signs the cached image so it reloads when that value changes
                Glide.with(context).load(cursor.getString(2))
                                  .apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(cursor.getString(8)), 0)))
                                  .into(holder.articleImage);
            }
            catch (Exception exception)
            {
                // A failure to build or start the Glide request is logged and the bind goes on to
                // fill the name and price.
                Log.e("GlideError", AppHelper.getInstance().getStackTraceString(exception));
            }
        }

        holder.nameText.setText(cursor.getString(3));

        // Only cursors with the extra columns carry price and volume
        if (cursor.getColumnCount() > 12)
        {
            // "#.00" with US symbols always prints two decimals and a dot separator: 3.5 gives
            // 3.50, and 0.5 gives .50 because the integer digit is optional.
            DecimalFormat df = new DecimalFormat("#.00",  new DecimalFormatSymbols(Locale.US));
            holder.priceText.setText(context.getString(R.string.valorEuro, df.format(cursor.getDouble(11))));
            // The volume uses Java's default double text, so 0.75 becomes "0.75 l" and 1 becomes
            // "1.0 l".
            holder.unitText.setText(cursor.getDouble(12) + " l");
        }
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(context).inflate(R.layout.single_artigo_card_view, parent, false);
        return new ArticleViewHolder(itemView);
    }

    class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ImageView articleImage;
        private TextView nameText, priceText;
        private TextView unitText;

        ArticleViewHolder(View view)
        {
            super(view);

            articleImage = view.findViewById(R.id.ivArtigo);
            nameText = view.findViewById(R.id.tvNomeArtigo);
            unitText = view.findViewById(R.id.tvUnidadeMedida);
            priceText = view.findViewById(R.id.tvValor);

            // The whole card is clickable, and the listener receives the clicked view and its
            // adapter position.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            itemClickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
