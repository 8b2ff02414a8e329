/*
 * Builds a two-level cart list. Each outer row is a header from sectionHeaders, and its nested
 * RecyclerView lists the articles in sections at the same index. When showSuggestions is set, the
 * first row is a suggestion block driven by SuggestionAdapter; all other rows use
 * ArticleListAdapter. In add mode a tap on an article opens EditarArtigoFragment. Otherwise a tap
 * pushes the article id into the static CartFragment.selectedIds list, a tap on the count view
 * takes one copy out, and ObservationWatcher stores typed notes in CartFragment.selectedNames.
 * Because those static fields outlive the views, each bind reads them back to restore counts and
 * notes.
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

import app.listeners.ItemClickListener;
import app.models.Article;
import app.models.KitchenItem;
import app.orders.articles.CartFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.fragments.admin.EditarArtigoFragment;

public class SectionedArticleAdapter extends RecyclerView.Adapter<SectionedArticleAdapter.SectionHolder> {

	/**
	 * Parallel to sectionHeaders: index n here holds the articles shown under header n.
	 */
	private ArrayList<ArrayList<Article>> sections;
	private Context context;
	private FragmentManager fragmentManager;
	/**
	 * addMode switches article taps from cart counting to opening the editor; showSuggestions
	 * turns position 0 into the suggestion layout.
	 */
	private boolean addMode, showSuggestions;
	private ItemClickListener itemClickListener;
	private ArrayList<KitchenItem> sectionHeaders;

	public SectionedArticleAdapter(ArrayList<ArrayList<Article>> sections, Context context, FragmentManager fragmentManager, boolean addMode, boolean showSuggestions, ItemClickListener itemClickListener, ArrayList<KitchenItem> sectionHeaders) {
		this.sections = sections;
		this.context = context;
		this.fragmentManager = fragmentManager;
		this.addMode = addMode;
		this.showSuggestions = showSuggestions;
		this.itemClickListener = itemClickListener;
		this.sectionHeaders = sectionHeaders;
	}

	@Override
	public int getItemCount() {
		// The row count comes from the headers, not from sections, so a header without a matching
		// article list still gets a row.
		return sectionHeaders.size();
	}

	@Override
	public void onBindViewHolder(SectionHolder holder, int position) {
		// Headers beyond the end of sections are inflated but left unbound.
		if (sections.size() > position) {
			ArrayList<Article> articles = sections.get(position);
			KitchenItem item = sectionHeaders.get(position);

			try {
				// A Glide failure is only logged, so the rest of the header still binds.
				Glide.with(context).load(item.getImageUrl()).into(holder.brandImage);
			}
			catch (Exception e) {
				Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
			}

			// A collapsed header hides its nested list. The layout manager and the inner adapter
			// are rebuilt on every bind, so inner state follows the current position.
			holder.itemsList.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);
			holder.itemsList.setHasFixedSize(true);
			holder.itemsList.setLayoutManager(new LinearLayoutManager(context));

			// The arrow uses the white drawables for the suggestion row and the black ones for
			// normal headers.
			if (showSuggestions && position == 0) {
				holder.arrow.setImageResource(item.isExpanded() ? R.drawable.ic_baixo_branco : R.drawable.ic_cima_branco);
				holder.itemsList.setAdapter(new SuggestionAdapter(context, articles, fragmentManager));
			}
			else {
				// The kitchen label is visible only for the three header ids listed here.
				holder.kitchen.setVisibility((item.getId() == 72 || item.getId() == 75 || item.getId() == 77) ? View.VISIBLE : View.GONE);
				holder.arrow.setImageResource(item.isExpanded() ? R.drawable.ic_baixo_preto : R.drawable.ic_cima_preto);

				holder.name.setText(item.getName());
				holder.itemsList.setAdapter(new ArticleListAdapter(articles, context, fragmentManager, addMode));
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The layout resource id doubles as the view type, so onCreateViewHolder can inflate it
		// directly.
		return (showSuggestions && position == 0) ? R.layout.sugestao_dia : R.layout.header_cart;
	}

	@Override
	public SectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is a layout id from getItemViewType, which yields sugestao_dia or header_cart.
		return new SectionHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
	}

	/**
	 * Holds the views of one header row; the same holder class serves both header layouts.
	 */
	class SectionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TextView name, kitchen;
		private RecyclerView itemsList;
		private ImageView arrow, brandImage;

		SectionHolder(View itemView) {
			super(itemView);

			name = itemView.findViewById(R.id.tvNome);
			itemsList = itemView.findViewById(R.id.rvItems);
			kitchen = itemView.findViewById(R.id.tvCozinha);

			// Only the name view forwards clicks; the arrow and image are not wired here.
			name.setOnClickListener(this);
			arrow = itemView.findViewById(R.id.ivSeta);
			brandImage = itemView.findViewById(R.id.ivFotoMarca);
		}

		@Override
		public void onClick(View view) {
			// Passes the current adapter position, so the listener sees the row's position at the
			// moment of the tap, even after reordering.
			itemClickListener.onItemClick(view, getAdapterPosition());
		}
	}

	/**
	 * Lists the articles of one normal section, with its own copy of addMode taken at
	 * construction.
	 */
	class ArticleListAdapter extends RecyclerView.Adapter<ArticleCardHolder> {

		private ArrayList<Article> articles;
		private Context context;
		private FragmentManager fragmentManager;
		private boolean addMode;

		ArticleListAdapter(ArrayList<Article> articles, Context context, FragmentManager fragmentManager, boolean addMode) {
			this.articles = articles;
			this.context = context;
			this.fragmentManager = fragmentManager;
			this.addMode = addMode;
		}

		@Override
		public int getItemCount() {
			return articles.size();
		}

		@Override
		public void onBindViewHolder(ArticleCardHolder holder, int position) {
			if (articles.size() > 0) {
				Article artigo = articles.get(position);
				Log.d("Teste", artigo.getDisplayName());
				// Autocomplete suggestions for the note field come from a string-array resource,
				// and a fresh ArrayAdapter is built on each bind.
				String[] autoCompleteItems = context.getResources().getStringArray(R.array.autoCompleteObsArtigo);
				ArrayAdapter autocompleteAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, autoCompleteItems);
				holder.observation.setAdapter(autocompleteAdapter);
				//Configura the controlos visuais do holder
				if (CartFragment.selectedNames != null) {
					// Counts how many times this id sits in selectedIds. Both branches set every
					// view because holders are recycled and may still show another article's
					// count.
					int count = 0;
					for (int i : CartFragment.selectedIds) {
						if (i == artigo.getId())
							count++;
					}
					if (count > 0) {
						holder.countContainer.setVisibility(View.VISIBLE);
						holder.count.setVisibility(View.VISIBLE);
						holder.count.setText(context.getString(R.string.retirar, String.valueOf(count)));
						holder.observation.setVisibility(View.VISIBLE);
					}
					else {
						holder.countContainer.setVisibility(View.GONE);
						holder.count.setVisibility(View.GONE);
						holder.count.setText("");
						holder.observation.setVisibility(View.GONE);
					}
				}

				// The id must be set before setText below, since setText fires the watcher and the
				// note has to be filed under this article, not the previously bound one.
				holder.watcher.setArticleId(artigo.getId());
				if (CartFragment.selectedNames != null && CartFragment.selectedNames.get(artigo.getId()) != null) {
					holder.observation.setText(CartFragment.selectedNames.get(artigo.getId()));
				} else {
					holder.observation.setText("");
				}

				// Id 0 marks the entry that shows the plus drawable and the novoArtigo string
				// instead of a loaded image.
				if (artigo.getId() == 0) {
					holder.image.setImageResource(R.drawable.ic_mais_dourado);
					holder.name.setText(context.getString(R.string.novoArtigo));
				}
				else {
					try {
						Glide.with(context).load(artigo.getImageUrl()).into(holder.image);
					}
					catch (Exception e) {
						Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
					}

					holder.name.setText(artigo.getDisplayName());
				}

				// The click handler reads addMode and the shared cart lists when tapped, not when
				// bound.
				holder.itemView.setOnClickListener((view) -> {
					//Se estiver a adicionar, abre o fragmento da adicao
					if (addMode) {
						// These keys and the Tipo value 3 are passed unchanged as the arguments of
						// EditarArtigoFragment.
						Bundle args = new Bundle();
						args.putInt("Tipo", 3);
						args.putInt("Id_Artigo", artigo.getId());
						args.putInt("Id_Marca", artigo.getBrandId());
						args.putString("Nome", artigo.getName());

						Fragment fragment = new EditarArtigoFragment();
						fragment.setArguments(args);

						FragmentTransaction trans = fragmentManager.beginTransaction();
						trans.replace(R.id.frameMain, fragment, "findThisFragment");
						trans.addToBackStack(null);
						trans.commit();
						MainActivity.currentFragment = MainActivity.FragmentoVisivel.AdicionarArtigo;
					}
					else {
						holder.countContainer.setVisibility(View.VISIBLE);
						holder.count.setVisibility(View.VISIBLE);
						int count = 0;
						for (int id : CartFragment.selectedIds) {
							if (id == artigo.getId())
								count++;
						}
						// Each tap adds one more copy of the id. For example, with the id already
						// present twice, the label shows 3 and the list holds three copies.
						CartFragment.selectedIds.add(artigo.getId());
						holder.count.setText(context.getString(R.string.retirar, String.valueOf(count + 1)));
						holder.observation.setVisibility(View.VISIBLE);
						// Any item in the cart makes the finish button visible.
						CartFragment.finishButton.setVisibility(View.VISIBLE);
					}
				});

				// Price and quantity are written only outside add mode.
				if (!addMode) {
					holder.price.setText(context.getString(R.string.valorEuro, String.valueOf(artigo.getPrice())));

					switch (artigo.getUnitType()) {
						case 1: {
							// Unit type 1 keeps the digits before the dot, so a quantity of 2.0
							// shows as "2" followed by " Pax".
							holder.quantity.setText(context.getString(R.string.doisParametros, String.valueOf(artigo.getQuantity()).substring(0, String.valueOf(artigo.getQuantity()).indexOf(".")), " Pax"));
							break;
						}
						case 2: {
							holder.quantity.setText(context.getString(R.string.doisParametros, String.valueOf(artigo.getQuantity()), " l"));
							break;
						}
						case 3: {
							// A quantity of exactly 1 leaves the number empty and shows only the
							// Kg unit, while 0.5 shows "0.5". Unit types other than 1 to 3 clear
							// the quantity text.
							holder.quantity.setText(context.getString(R.string.doisParametros, artigo.getQuantity() != 1f ? String.valueOf(artigo.getQuantity()) : "", " Kg"));
							break;
						}
						default: {
							holder.quantity.setText("");
							break;
						}
					}
				}

				// Undoes one tap: it counts the copies, removes the first one found, and updates
				// the label from the decremented count.
				holder.countContainer.setOnClickListener((view) -> {
					int count = 0;
					for (int id : CartFragment.selectedIds) {
						if (id == artigo.getId())
							count++;
					}
					// indexOf finds the first copy, and remove(int) removes by position, so
					// exactly one entry goes.
					int index = CartFragment.selectedIds.indexOf(artigo.getId());
					CartFragment.selectedIds.remove(index);
					// When the last copy goes, the count and note views hide. The finish button
					// hides only if no article at all remains in the cart.
					if (--count == 0) {
						holder.countContainer.setVisibility(View.GONE);
						holder.count.setVisibility(View.GONE);
						holder.observation.setVisibility(View.GONE);
						if (CartFragment.selectedIds.isEmpty())
							CartFragment.finishButton.setVisibility(View.GONE);
					}
					holder.count.setText(context.getString(R.string.retirar, String.valueOf(count)));
				});
			}
		}

		@Override
		public ArticleCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Each holder gets its own ObservationWatcher, which stays attached for the holder's
			// life while bind swaps its article id.
			return new ArticleCardHolder(LayoutInflater.from(context).inflate(R.layout.single_artigo_carta, parent, false), new ObservationWatcher());
		}
	}

	/**
	 * Views of one article card in single_artigo_carta.
	 */
	class ArticleCardHolder extends RecyclerView.ViewHolder {

		private ImageView image;
		private TextView name, price, quantity, count;
		private View countContainer;
		private AutoCompleteTextView observation;
		private ObservationWatcher watcher;

		ArticleCardHolder(View itemView, ObservationWatcher watcher) {
			super(itemView);

			image = itemView.findViewById(R.id.ivArtigo);
			name = itemView.findViewById(R.id.tvNomeArtigo);
			price = itemView.findViewById(R.id.tvValor);
			quantity = itemView.findViewById(R.id.tvQuantidade);
			count = itemView.findViewById(R.id.tvContagem);
			countContainer = itemView.findViewById(R.id.viewContagem);
			observation = itemView.findViewById(R.id.autocomplete);
			this.watcher = watcher;
			// The watcher is added once here; re-adding it on bind would stack several listeners
			// on the same field.
			observation.addTextChangedListener(watcher);
		}
	}

	/**
	 * Lists the articles of the suggestion row in single_sugestao_dia cards. It has no addMode
	 * field and reads the outer adapter's addMode.
	 */
	class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionHolder> {

		private ArrayList<Article> articles;
		private Context context;
		private FragmentManager fragmentManager;

		SuggestionAdapter(Context context, ArrayList<Article> articles, FragmentManager fragmentManager) {
			this.context = context;
			this.articles = articles;
			this.fragmentManager = fragmentManager;
		}

		@Override
		public int getItemCount() {
			return articles.size();
		}

		@Override
		public void onBindViewHolder(SuggestionHolder holder, int position) {
			// Same cart-count, note and image binding as ArticleListAdapter; differences are the
			// upper-cased name and the combined price and quantity text.
			if (articles.size() > 0) {
				Article artigo = articles.get(position);
				String[] autoCompleteItems = context.getResources().getStringArray(R.array.autoCompleteObsArtigo);
				ArrayAdapter autocompleteAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, autoCompleteItems);
				holder.observation.setAdapter(autocompleteAdapter);
				//Configura the controlos visuais do holder
				if (CartFragment.selectedNames != null) {
					int count = 0;
					for (int i : CartFragment.selectedIds) {
						if (i == artigo.getId())
							count++;
					}
					if (count > 0) {
						holder.countContainer.setVisibility(View.VISIBLE);
						holder.count.setVisibility(View.VISIBLE);
						holder.count.setText(context.getString(R.string.retirar, String.valueOf(count)));
						holder.observation.setVisibility(View.VISIBLE);
					}
					else {
						holder.countContainer.setVisibility(View.GONE);
						holder.count.setVisibility(View.GONE);
						holder.count.setText("");
						holder.observation.setVisibility(View.GONE);
					}
				}

				holder.watcher.setArticleId(artigo.getId());
				if (CartFragment.selectedNames != null && CartFragment.selectedNames.get(artigo.getId()) != null) {
					holder.observation.setText(CartFragment.selectedNames.get(artigo.getId()));
				} else {
					holder.observation.setText("");
				}

				if (artigo.getId() == 0) {
					holder.image.setImageResource(R.drawable.ic_mais_dourado);
					holder.name.setText(context.getString(R.string.novoArtigo));
				}
				else {
					try {
						Glide.with(context).load(artigo.getImageUrl()).into(holder.image);
					}
					catch (Exception e) {
						Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
					}

					holder.name.setText(artigo.getDisplayName().toUpperCase());
				}

				// addMode here is SectionedArticleAdapter's field.
				holder.itemView.setOnClickListener((view) -> {
					//Se estiver a adicionar, abre o fragmento da adicao
					if (addMode) {
						Bundle args = new Bundle();
						args.putInt("Tipo", 3);
						args.putInt("Id_Artigo", artigo.getId());
						args.putInt("Id_Marca", artigo.getBrandId());
						args.putString("Nome", artigo.getName());

						Fragment fragment = new EditarArtigoFragment();
						fragment.setArguments(args);

						FragmentTransaction trans = fragmentManager.beginTransaction();
						trans.replace(R.id.frameMain, fragment, "findThisFragment");
						trans.addToBackStack(null);
						trans.commit();
						MainActivity.currentFragment = MainActivity.FragmentoVisivel.AdicionarArtigo;
					}
					else {
						holder.countContainer.setVisibility(View.VISIBLE);
						holder.count.setVisibility(View.VISIBLE);
						int count = 0;
						for (int id : CartFragment.selectedIds) {
							if (id == artigo.getId())
								count++;
						}
						CartFragment.selectedIds.add(artigo.getId());
						holder.count.setText(context.getString(R.string.retirar, String.valueOf(count + 1)));
						holder.observation.setVisibility(View.VISIBLE);
						CartFragment.finishButton.setVisibility(View.VISIBLE);
					}
				});

				// Price and quantity go into one text view, separated by a line break, all
				// upper-cased.
				StringBuilder builder = new StringBuilder();
				if (!addMode) {
					// Two decimals with a dot whatever the device locale; for example, a price of
					// 3.5 becomes "3.50".
					DecimalFormat decimalFormat = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
					builder.append(context.getString(R.string.valorEuro, decimalFormat.format(artigo.getPrice())).toUpperCase());

					builder.append("\n");

					// No default branch: an unknown unit type leaves only the price and the line
					// break.
					switch (artigo.getUnitType()) {
						case 1: {
							builder.append(context.getString(R.string.doisParametros, String.valueOf(artigo.getQuantity()).substring(0, String.valueOf(artigo.getQuantity()).indexOf(".")), " Pax").toUpperCase());
							break;
						}
						case 2: {
							builder.append(context.getString(R.string.doisParametros, String.valueOf(artigo.getQuantity()), " l").toUpperCase());
							break;
						}
						case 3: {
							builder.append(context.getString(R.string.doisParametros, artigo.getQuantity() != 1f ? String.valueOf(artigo.getQuantity()) : "", " Kg").toUpperCase());
							break;
						}
					}
					holder.quantity.setText(builder.toString());
				}

				// Same one-copy removal as in ArticleListAdapter.
				holder.countContainer.setOnClickListener((view) -> {
					int count = 0;
					for (int id : CartFragment.selectedIds) {
						if (id == artigo.getId())
							count++;
					}
					int index = CartFragment.selectedIds.indexOf(artigo.getId());
					CartFragment.selectedIds.remove(index);
					if (--count == 0) {
						holder.countContainer.setVisibility(View.GONE);
						holder.count.setVisibility(View.GONE);
						holder.observation.setVisibility(View.GONE);
						if (CartFragment.selectedIds.isEmpty())
							CartFragment.finishButton.setVisibility(View.GONE);
					}
					holder.count.setText(context.getString(R.string.retirar, String.valueOf(count)));
				});
			}
		}

		@Override
		public SuggestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Suggestion cards use their own layout, but the count, count container and note
			// fields share ids with the normal card.
			return new SuggestionHolder(LayoutInflater.from(context).inflate(R.layout.single_sugestao_dia, parent, false), new ObservationWatcher());
		}

		class SuggestionHolder extends RecyclerView.ViewHolder {

			private ImageView image;
			private TextView name, quantity, count;
			private View countContainer;
			private AutoCompleteTextView observation;
			private ObservationWatcher watcher;

			SuggestionHolder(View itemView, ObservationWatcher watcher) {
				super(itemView);

				image = itemView.findViewById(R.id.ivArtigoSugestaoDia);
				name = itemView.findViewById(R.id.tvNomeSugestaoDia);
				quantity = itemView.findViewById(R.id.tvQuantidadeSugestaoDia);
				count = itemView.findViewById(R.id.tvContagem);
				countContainer = itemView.findViewById(R.id.viewContagem);
				observation = itemView.findViewById(R.id.autocomplete);
				this.watcher = watcher;
				observation.addTextChangedListener(watcher);
			}
		}
	}

	/**
	 * Saves the observation typed for an article into CartFragment.selectedNames, under the id
	 * last given to setArticleId.
	 */
	private class ObservationWatcher implements TextWatcher {
		/**
		 * The article whose note this watcher currently files; it changes each time its holder is
		 * rebound.
		 */
		int articleId;

		void setArticleId(int articleId) {
			this.articleId = articleId;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			// Replaces rather than adds: a stored note is dropped first, so only the latest
			// non-blank text stays for this id.
			if (CartFragment.selectedNames.get(articleId) != null && !charSequence.toString().trim().isEmpty()) {
				CartFragment.selectedNames.remove(articleId);
			}
			// Blank or whitespace-only text is not stored, so clearing the field leaves the last
			// saved note in selectedNames.
			if (!charSequence.toString().trim().isEmpty()) {
				CartFragment.selectedNames.append(articleId, charSequence.toString());
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {

		}
	}
}
