/*
 * Builds a two-level cart list: an outer RecyclerView of brand sections, each holding a nested
 * RecyclerView of its articles. The inner adapter shares selection state through static members of
 * WineListFragment. There, selectedArticleIds holds one entry per unit picked, and
 * observationsByArticle holds one note per article id. In selecting mode a tap opens the article
 * editor. Otherwise a tap adds one unit, shows a removal counter and a note field, and reveals the
 * finish button, and tapping the counter takes one unit back. Each item holder owns an
 * ObservationWatcher that writes typed notes into the shared observations.
 */
package app.adapters;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.orders.articles.WineListFragment;

import app.models.Article;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;
import pt.tous.tousfuncionarios.fragments.admin.EditarArtigoFragment;

public class CartSectionAdapter extends RecyclerView.Adapter<CartSectionAdapter.CartHeaderViewHolder>
{
    /**
     * Each inner list is one section, and its first article supplies the brand name and image, so
     * no section may be empty.
     */
    private ArrayList<ArrayList<Article>> sections;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * This value is passed unchanged to every inner adapter.
     */
    private boolean selecting;

    public CartSectionAdapter(ArrayList<ArrayList<Article>> sections, Context context, FragmentManager fragmentManager, boolean selecting)
    {
        this.sections = sections;
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.selecting = selecting;
    }

    @Override
    public int getItemCount()
    {
        return sections.size();
    }

    @Override
    public void onBindViewHolder(CartHeaderViewHolder holder, int position)
    {
        ArrayList<Article> section = sections.get(position);
        holder.arrowImage.setVisibility(View.GONE);

        try
        {
            // A new helper is created on each bind to look up the brand image by the first
            // article's brand id.
            CatalogDatabaseHelper databaseHelper = new CatalogDatabaseHelper(context);

            Glide.with(context).load(databaseHelper.getBrandImage(section.get(0).getBrandId())).into(holder.brandImage);
        }
        catch (Exception exception)
        {
            Log.e("GlideError", AppHelper.getInstance().getStackTraceString(exception));
        }

        holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.cinzentoClaro));

        holder.itemsList.setHasFixedSize(true);
        holder.itemsList.setLayoutManager(new LinearLayoutManager(context));

        holder.titleText.setText(section.get(0).getBrandName());

        // Each bind installs a fresh layout manager and a fresh inner adapter built from this
        // section's list, so a recycled header never keeps another section's articles.
        holder.itemsList.setAdapter(new CartArticleAdapter(section, context, fragmentManager, selecting));
    }

    @Override
    public CartHeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(context).inflate(R.layout.header_cart, parent, false);
        return new CartHeaderViewHolder(itemView);
    }

    class CartArticleAdapter extends RecyclerView.Adapter<CartArticleViewHolder>
    {
        private ArrayList<Article> articles;
        private Context context;
        private FragmentManager fragmentManager;
        private boolean selecting;


        CartArticleAdapter(ArrayList<Article> articles, Context context, FragmentManager fragmentManager, boolean selecting)
        {
            this.articles = articles;
            this.context = context;
            this.fragmentManager = fragmentManager;
            this.selecting = selecting;
        }

        @Override
        public int getItemCount()
        {
            return articles.size();
        }

        @Override
        public void onBindViewHolder(CartArticleViewHolder holder, int position)
        {
            Article item = articles.get(position);
            // The note suggestions come from a string-array resource and are rebuilt into a new
            // ArrayAdapter on each bind.
            String[] observacoes = context.getResources().getStringArray(R.array.autoCompleteObsArtigo);
            ArrayAdapter<String> obsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, observacoes);
            holder.obsAutoComplete.setAdapter(obsAdapter);

            // The counter is only restored when the shared observation store exists. Its value is
            // the number of times this article's id appears in selectedArticleIds, e.g. ids [5, 7,
            // 5] give a count of 2 for article 5.
            if (WineListFragment.observationsByArticle != null)
            {
                int count = 0;
                for (Integer currentItem : WineListFragment.selectedArticleIds)
                    if (currentItem == item.getId()) count++;

                if (count > 0)
                {
                    holder.countContainer.setVisibility(View.VISIBLE);
                    holder.countLabel.setVisibility(View.VISIBLE);
                    holder.countLabel.setText(context.getString(R.string.retirar, String.valueOf(count)));
                    holder.obsAutoComplete.setVisibility(View.VISIBLE);
                }
                else
                {
                    // With no units selected, the counter, its label and the note field are hidden
                    // and the label is cleared, so a recycled row shows no other article's count.
                    holder.countContainer.setVisibility(View.GONE);
                    holder.countLabel.setVisibility(View.GONE);
                    holder.countLabel.setText("");
                    holder.obsAutoComplete.setVisibility(View.GONE);
                }
            }

            // The watcher must be retargeted before the setText calls below. setText fires
            // onTextChanged, which would otherwise store this article's text under the previous
            // article's id.
            holder.observationWatcher.setArticleId(item.getId());

            // The stored note is restored if there is one. Otherwise the field is cleared, which
            // stores nothing because the watcher ignores blank text.
            if (WineListFragment.observationsByArticle != null
                    && WineListFragment.observationsByArticle.get(item.getId()) != null)
                holder.obsAutoComplete.setText(WineListFragment.observationsByArticle.get(item.getId()));
            else
                holder.obsAutoComplete.setText("");

            // Id 0 marks the add-new-article tile, which shows a centered plus icon and a fixed
            // label instead of an image and a name.
            if (item.getId() == 0)
            {
                holder.articleImage.setImageResource(R.drawable.ic_mais_dourado);
                holder.nameText.setText(context.getString(R.string.novoArtigo));
                holder.articleImage.setScaleType(ImageView.ScaleType.CENTER);
            }
            else
            {
                // "Imagem" selects the bundled bottle placeholder, and any other value goes to
                // Glide as the image source.
                if (item.getImageUrl().equals("Imagem"))
                {
                    holder.articleImage.setImageResource(R.drawable.ic_garrafa_sem_rotulo);
                }
                else
                {
                    try
                    {
                        Glide.with(context).load(item.getImageUrl()).into(holder.articleImage);
                    }
                    catch (Exception exception)
                    {
                        Log.e("GlideError", AppHelper.getInstance().getStackTraceString(exception));
                    }
                }

                holder.nameText.setText(item.getName());
            }

            holder.itemView.setOnClickListener(view ->
            {
                // In selecting mode the tap opens EditarArtigoFragment with type 3 plus the
                // article id, brand id and brand name. It replaces the content of frameMain and is
                // added to the back stack, so Back returns here.
                if (selecting)
                {
                    Bundle bundle = new Bundle();
                    bundle.putInt("Tipo", 3);
                    bundle.putInt("Id_Artigo", item.getId());
                    bundle.putInt("Id_Marca", item.getBrandId());
                    bundle.putString("Nome", item.getBrandName());

                    Fragment fragment = new EditarArtigoFragment();
                    fragment.setArguments(bundle);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frameMain, fragment, "findThisFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                    // The activity's static currentFragment is updated to match the screen just
                    // opened.
                    MainActivity.currentFragment = MainActivity.FragmentoVisivel.AdicionarArtigo;
                }
                else
                {
                    holder.countContainer.setVisibility(View.VISIBLE);
                    holder.countLabel.setVisibility(View.VISIBLE);

                    // Each tap appends one more copy of the id, so the label shows the earlier
                    // count plus one: two earlier taps give 3.
                    int currentCount = 0;
                    for (Integer currentItem : WineListFragment.selectedArticleIds)
                        if (currentItem == item.getId()) currentCount++;

                    WineListFragment.selectedArticleIds.add(item.getId());

                    holder.countLabel.setText(context.getString(R.string.retirar, String.valueOf(currentCount + 1)));
                    holder.obsAutoComplete.setVisibility(View.VISIBLE);
                    // The shared finish button becomes visible as soon as any unit is selected.
                    WineListFragment.btnFinish.setVisibility(View.VISIBLE);
                }
            });

            // Price and quantity are written only outside selecting mode.
            if (!selecting)
            {
                // "#.00" with US symbols gives two decimals with a dot, e.g. 12 becomes 12.00.
                DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
                holder.priceText.setText(context.getString(R.string.valorEuro, df.format(item.getPrice())));

                switch (item.getUnitType())
                {
                    case 1:
                        // Unit type 1 counts people. A quantity above 1 keeps only the digits
                        // before the decimal point, so 4.0 gives "4" with " Pessoas", while 1 or
                        // less clears the text.
                        if (item.getQuantity() > 1)
                            holder.quantityText.setText(context.getString(R.string.doisParametros,
                                    String.valueOf(item.getQuantity()).substring(0, String.valueOf(item.getQuantity()).indexOf(".")),
                                    " Pessoas"));
                        else
                            holder.quantityText.setText("");
                        break;

                    case 2:
                        // Unit type 2 shows the quantity as Java prints it, followed by " l", e.g.
                        // 0.75 gives 0.75 and " l".
                        holder.quantityText.setText(context.getString(R.string.doisParametros,
                                String.valueOf(item.getQuantity()), " l"));
                        break;

                    case 3:
                        // A quantity of exactly 1 kg shows only " Kg", while 2.5 shows "2.5 Kg".
                        // Unit types other than 1 to 3 clear quantityText.
                        holder.quantityText.setText(context.getString(R.string.doisParametros,
                                item.getQuantity() != 1 ? String.valueOf(item.getQuantity()) : "", " Kg"));
                        break;

                    default:
                        holder.quantityText.setText("");
                        break;
                }
            }

            // Tapping the counter takes back one unit of this article.
            holder.countContainer.setOnClickListener(view ->
            {
                int currentCount = 0;
                for (Integer currentItem : WineListFragment.selectedArticleIds)
                    if (currentItem == item.getId()) currentCount++;

                // remove is called with a position, so indexOf first finds the first occurrence of
                // the id. Passing the id to remove(int) directly would treat the id itself as a
                // list index.
                int index = WineListFragment.selectedArticleIds.indexOf(item.getId());
                WineListFragment.selectedArticleIds.remove(index);
                currentCount--;

                // When the last unit of this article is removed, its counter and note field are
                // hidden. The finish button is hidden too once no article is selected at all.
                if (currentCount == 0)
                {
                    holder.countContainer.setVisibility(View.GONE);
                    holder.countLabel.setVisibility(View.GONE);
                    holder.obsAutoComplete.setVisibility(View.GONE);

                    if (WineListFragment.selectedArticleIds.isEmpty())
                        WineListFragment.btnFinish.setVisibility(View.GONE);
                }


                // This runs in both cases, so a hidden label holds 0.
                holder.countLabel.setText(context.getString(R.string.retirar, String.valueOf(currentCount)));
            });
        }

        @Override
        public CartArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(context).inflate(R.layout.single_artigo_vinho, parent, false);
            // Every holder gets its own watcher, which stays attached for the holder's whole life
            // and is retargeted on each bind.
            return new CartArticleViewHolder(itemView, new ObservationWatcher());
        }
    }

    class CartArticleViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView articleImage;
        private TextView nameText, priceText, quantityText, countLabel ;
        private AutoCompleteTextView obsAutoComplete;
        private View countContainer;
        private ObservationWatcher observationWatcher;

        CartArticleViewHolder(View view, ObservationWatcher observationWatcher)
        {
            super(view);
            articleImage    = view.findViewById(R.id.ivArtigo);
            nameText        = view.findViewById(R.id.tvNomeArtigo);
            priceText       = view.findViewById(R.id.tvValor);
            quantityText    = view.findViewById(R.id.tvQuantidade);
            countLabel      = view.findViewById(R.id.tvContagem);
            countContainer  = view.findViewById(R.id.viewContagem);
            obsAutoComplete = view.findViewById(R.id.autocomplete);
            this.observationWatcher = observationWatcher;
            // The watcher is registered once, here. Binding only changes its target id through
            // setArticleId.
            obsAutoComplete.addTextChangedListener(observationWatcher);
        }
    }

    // Stores the observation typed for an article, keyed by the article id
    private class ObservationWatcher implements TextWatcher
    {
        /**
         * This is the id of the article currently bound to the holder, and every text change is
         * stored under it.
         */
        int articleId;

        void setArticleId(int articleId)
        {
            this.articleId = articleId;
        }

        public void afterTextChanged(Editable s) {}

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        /**
         * Non-blank text replaces any stored note for the article with the full current text, so
         * typing "ok" first stores "o" and then "ok". Blank text leaves the stored note untouched.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (WineListFragment.observationsByArticle.get(articleId) != null
                    && !s.toString().trim().isEmpty())
                WineListFragment.observationsByArticle.remove(articleId);

            if (!s.toString().trim().isEmpty())
                WineListFragment.observationsByArticle.append(articleId, s.toString());
        }
    }

    class CartHeaderViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView brandImage, arrowImage;
        private TextView titleText;
        private RecyclerView itemsList;

        CartHeaderViewHolder(View view)
        {
            super(view);
            titleText  = view.findViewById(R.id.tvNome);
            itemsList  = view.findViewById(R.id.rvItems);
            brandImage = view.findViewById(R.id.ivFotoMarca);
            arrowImage = view.findViewById(R.id.ivSeta);
        }
    }
}
