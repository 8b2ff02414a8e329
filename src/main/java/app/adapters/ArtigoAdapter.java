/*
 * Binds a shared list of Article objects to RecyclerView rows showing an image, reference, name,
 * price, a quantity with its unit and an active checkbox. The adapter holds the list by reference,
 * so the owner changes it and then calls refreshItem or removeItem to rebind. Clicks on the
 * checkbox and on the delete and edit buttons all go to one ItemClickListener with the row
 * position, and the row then shows its progress bar until the next bind hides it. The delete and
 * edit buttons appear only when the adapter was built as editable.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import app.listeners.ItemClickListener;
import app.models.Article;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class ArtigoAdapter extends RecyclerView.Adapter<ArtigoAdapter.ArtigoHolder>{

    /**
     * Assigned directly in the constructor rather than copied, so getItemCount and
     * onBindViewHolder always read the caller's current list.
     */
    private ArrayList<Article> artigos;
    private Context context;
    private boolean editavel;
    private ItemClickListener listener;

    public ArtigoAdapter(ArrayList<Article> artigos, Context context, boolean editavel, ItemClickListener listener) {
        this.artigos = artigos;
        this.context = context;
        this.editavel = editavel;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return artigos.size();
    }

    // Rebinds the row after its article changed (or a dialog was cancelled), hiding its progress bar
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    // The caller has already removed the article from the shared list
    public void removeItem(int position) {
        // The list must already be one shorter when this runs, because notifyItemRemoved expects
        // the item count to have dropped by one.
        notifyItemRemoved(position);
    }

    @Override
    public void onBindViewHolder(@NonNull ArtigoHolder holder, int position) {
        Article artigo = artigos.get(position);


        // Every bind hides the progress bar, which is how refreshItem and later rebinds clear the
        // spinner that onClick turned on.
        holder.progresso.setVisibility(View.GONE);

        holder.botaoApagar.setVisibility(editavel ? View.VISIBLE : View.GONE);
        holder.botaoEditar.setVisibility(editavel ? View.VISIBLE : View.GONE);

        // The edit button's tag is set to this drawable's resource id again on every bind.
        holder.botaoEditar.setTag(R.drawable.ic_editar_dourado);

        // The value "Imagem" selects a bundled cuisine icon, chosen from getIcon, instead of a
        // Glide load; null or any other value goes to Glide.
        if (artigo.getImage() != null && artigo.getImage().equals("Imagem")) {
            holder.imagem.setImageResource(AppHelper.getInstance().getCuisineIcon(artigo.getIcon()));
        } else {
            try{
                // The signature puts the parsed image version into Glide's cache key, so a changed
                // version loads the image again instead of reusing the cached copy; exceptions
                // while starting the load are only logged.
                Glide.with(context).load(artigo.getImage())
                        .apply(new RequestOptions()
                                .signature(new MediaStoreSignature("image/png",
                                        AppHelper.getInstance().parseTimestamp(artigo.getImageVersion()), 0)))
                        .into(holder.imagem);
            }catch (Exception e){
                Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
            }


        }

        // A null or empty reference clears the text, so a recycled row does not keep the previous
        // article's reference.
        if(artigo.getReference() != null && !artigo.getReference().equals(""))
            holder.referencia.setText(context.getString(R.string.ref, artigo.getReference()));
        else
            holder.referencia.setText("");

        holder.nome.setText(artigo.getName());
        holder.valor.setText(context.getString(R.string.valorEuro,String.valueOf(artigo.getPrice())));

        // Unit type 2 adds litres, 3 adds kilograms and 1 adds people; any other type shows no
        // quantity.
        switch (artigo.getUnitType()) {
            case 2:
                holder.quantidade.setText(context.getString(R.string.doisParametros, String.valueOf(artigo.getQuantity()), " l"));
                break;
            case 3:
                // A quantity of exactly 1 passes an empty string, so only " Kg" is shown; 2.5 is
                // shown together with " Kg".
                holder.quantidade.setText(context.getString(R.string.doisParametros, artigo.getQuantity() !=1 ? artigo.getQuantity() : "", " Kg"));
                break;
            case 1:
                // Quantities of 1 or less show nothing; 4.0 becomes "4.0", is cut before the dot
                // to "4", and is shown with " Pax".
                if(artigo.getQuantity() > 1) {
                    // only the integer part of the number of people is shown
                    holder.quantidade.setText(context.getString(R.string.doisParametros, String.valueOf(artigo.getQuantity()).substring(0, String.valueOf(artigo.getQuantity()).indexOf(".")), " Pax"));
                } else {
                    holder.quantidade.setText("");
                }
                break;
            default:
                holder.quantidade.setText("");
                break;
        }
        holder.ativado.setChecked(artigo.isActive());
    }

    @NonNull
    @Override
    public ArtigoHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ArtigoHolder(LayoutInflater.from(context)
                .inflate(R.layout.single_artigo, viewGroup,false));
    }



    class ArtigoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imagem;
        private TextView nome, referencia, valor, quantidade;
        private ImageButton botaoApagar, botaoEditar;
        private CheckBox ativado;
        private ProgressBar progresso;

        ArtigoHolder(View view){
            super(view);
            imagem = view.findViewById(R.id.ivArtigo);
            nome = view.findViewById(R.id.tvNomeArtigo);
            valor= view.findViewById(R.id.tvValorArtigo);
            quantidade = view.findViewById(R.id.tvQuantidade);
            botaoApagar = view.findViewById(R.id.imgApagar);
            botaoEditar = view.findViewById(R.id.imgEditarArtigo);
            referencia = view.findViewById(R.id.tvReferencia);
            ativado = view.findViewById(R.id.cbAtivado);
            // The checkbox and both buttons share this holder's onClick, so the listener tells
            // them apart by the view it receives.
            ativado.setOnClickListener(this);
            progresso = view.findViewById(R.id.progressBar);

            botaoApagar.setOnClickListener(this);
            botaoEditar.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            // The listener runs before the progress bar is shown, and the position is read at
            // click time so it matches the row's current place in the list.
            listener.onItemClick(v, getAdapterPosition());
            progresso.setVisibility(View.VISIBLE);
        }
    }

}
