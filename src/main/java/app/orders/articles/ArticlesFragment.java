/*
 * Shows a brand's articles in a grid and lets the user either open an article for editing or add
 * it to a table's order. The arguments pick the mode. In admin mode the list is fetched from the
 * web service and parsed into Article objects, which the search box filters by name. Otherwise the
 * list comes from a local catalogue cursor, and tapping an item opens a quantity dialog whose
 * confirmation posts the article to the server. Employee id and token come from
 * TableDetailFragment's static fields when set, else from shared preferences, and every request
 * sent here uses them.
 */
package app.orders.articles;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ArticleCursorAdapter;
import app.adapters.ProductListAdapter;
import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.Article;
import app.xml.parser.ArticleListParser;

import java.util.ArrayList;
import java.util.Objects;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;
import pt.tous.tousfuncionarios.fragments.admin.EditarArtigoFragment;

/**
 * Fragment to list articles
 */
public class ArticlesFragment extends Fragment implements SearchView.OnQueryTextListener,
        MenuItem.OnActionExpandListener, View.OnClickListener {

    /**
     * Set from the AdicionarArtigoAdmin argument; it chooses server list versus local cursor,
     * gates the search filter and decides what an item click does.
     */
    private boolean isAdmin = false;
    /**
     * Quantity chosen in the order dialog; reset to 1 each time the dialog opens and kept at 1 or
     * more by the minus button.
     */
    private int quantity;

    private RecyclerView articlesList;
    private ProductListAdapter adapter;
    /**
     * Only set in non-admin mode; the click handler moves it to the tapped row and later reads the
     * article id and price from that row.
     */
    private Cursor articlesCursor;
    /**
     * Rows shown by the admin adapter; the search clears and refills this same list object, so the
     * adapter sees the filtered rows and click positions index into them.
     */
    private ArrayList<Article> articles = new ArrayList<>();
    // Every article the server listed; the search filters articles from it
    private ArrayList<Article> loadedArticles = new ArrayList<>();
    private ProgressBar progressBar;

    private int type = 0, brandId, cardId, clientId, barId, userId, employeeId;
    private String token;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_artigos, container, false);
        MainActivity.toolbar.setTitle(R.string.artigos);
        setHasOptionsMenu(true);

        articlesList = rootView.findViewById(R.id.rvArtigos);
        progressBar = rootView.findViewById(R.id.progressBar);
        Button addButton = rootView.findViewById(R.id.btnAdicionar);

        addButton.setOnClickListener(this);
        articlesList.setLayoutManager(new GridLayoutManager(getActivity(), AppHelper.getColumnCount(getActivity(), 91)));
        articlesList.setHasFixedSize(true);

        // requireNonNull throws if the fragment has no activity, before any preference is read;
        // ids missing from preferences default to 0.
        SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("Dados", Context.MODE_PRIVATE);
        cardId = sharedPreferences.getInt("Id_Cartao", 0);
        clientId = sharedPreferences.getInt("Id_Cliente", 0);
        barId = sharedPreferences.getInt("Id_Bar", 0);
        userId = sharedPreferences.getInt("Id_Utilizador", 0);

        // A nonzero employee id left in TableDetailFragment overrides the stored login, so
        // requests are sent with that employee's id and token instead.
        if (TableDetailFragment.employeeId != 0) {
            employeeId = TableDetailFragment.employeeId;
            token = TableDetailFragment.token;
        } else {
            employeeId = sharedPreferences.getInt("Id_Funcionario", 0);
            token = sharedPreferences.getString("Token", "=");
        }

        CatalogDatabaseHelper catalogDatabaseHelper = new CatalogDatabaseHelper(getActivity());
        Bundle bundle = getArguments();

        // Without arguments nothing is loaded: the list stays empty, type stays 0 and isAdmin
        // stays false.
        if (bundle != null) {
            type = bundle.getInt("Tipo");
            isAdmin = bundle.getBoolean("AdicionarArtigoAdmin");
            brandId = bundle.getInt("Id_Marca");

            if (isAdmin) {
                addButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                RequestPackage requestPackage = new RequestPackage();
                requestPackage.setUri("https://api.example/WebServiceFuncionario.asmx/ObterArtigosMarca");
                requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
                requestPackage.putParam("Token", token);
                requestPackage.putParam("Id_Marca", String.valueOf(brandId));
                // The reply arrives in onArticlesLoaded, which builds the adapter and hides the
                // progress bar; until then adapter is null, so typing in the search box does
                // nothing.
                ConnectionTokenManager.getInstance().start(
                    getActivity(),
                    requestPackage,
                    onArticlesLoaded,
                    null,
                    rootView,
                    false
                );
            } else {
                // The cursor is kept in a field rather than only handed to the adapter because the
                // click handler needs it to read the tapped row.
                articlesCursor = catalogDatabaseHelper.getArticlesByBrandAndClient(brandId, sharedPreferences.getInt("Id_Cliente", 0));
                articlesList.setAdapter(new ArticleCursorAdapter(getActivity(), articlesCursor, onArticleClick));
            }
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.pesquisa);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);

        searchView.setQueryHint(getString(R.string.artigo));

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Refills the visible list from loadedArticles, then walks it from the end so each removal
     * never shifts an index still to be checked, dropping every article whose lower-cased name
     * lacks the lower-cased query; for example "Gin" keeps "Tonic gin" and drops "Vodka", and an
     * empty query keeps everything. In local mode nothing is filtered. Returning false leaves the
     * SearchView's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (isAdmin && adapter != null) {
            articles.clear();
            articles.addAll(loadedArticles);
            for (int i = articles.size() - 1; i > -1; i--) {
                if (!articles.get(i).getName().toLowerCase().contains(newText.toLowerCase())) {
                    articles.remove(i);
                }
            }
            adapter.notifyDataSetChanged();
        }

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled; filtering already happened as the text
        // changed.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Opens EditarArtigoFragment with Id_Artigo 0 and no article fields; the brand name is
        // taken from the first visible article, or left empty when the list is empty or not yet
        // loaded.
        if (v.getId() == R.id.btnAdicionar) {
            Bundle bundle = new Bundle();
            bundle.putInt("Tipo", type);
            bundle.putInt("Id_Marca", brandId);
            bundle.putInt("Id_Artigo", 0);
            String nome = "";
            if (articles.size() > 0) nome = articles.get(0).getBrandName();
            bundle.putString("Nome", nome);

            Fragment fragment = new EditarArtigoFragment();
            fragment.setArguments(bundle);

            // MainActivity's static marker is updated before the swap so it names the screen being
            // shown; both modes use the same fragment tag.
            MainActivity.currentFragment = isAdmin ? MainActivity.FragmentoVisivel.AdicionarArtigoAdmin :
                    MainActivity.FragmentoVisivel.AdicionarArtigoEmpregadoMesa;

            AppHelper.getInstance().replaceFragment(getActivity().getSupportFragmentManager(), fragment,
                    R.id.frameMain, "AdicionarArtigoAdmin", false);
        }
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
    }

    /**
     * Shared by both adapters. In admin mode the position indexes the filtered articles list and
     * opens the editor with that article's fields; otherwise it indexes articlesCursor and asks
     * for a quantity before posting the order line.
     */
    private final ItemClickListener onArticleClick = (view, position) -> {
        Bundle bundle = new Bundle();
        bundle.putInt("Tipo", type);
        bundle.putInt("Id_Marca", brandId);
        Fragment fragment;

        if (isAdmin) {
            Article article = articles.get(position);
            bundle.putInt("Id_Artigo", article.getId());
            bundle.putString("NomeArtigo", article.getName());
            bundle.putString("Descricao", article.getDescription());
            bundle.putBoolean("Alcool", article.isAlcohol());
            bundle.putString("Site", article.getSite());
            bundle.putString("Imagem", article.getImage());

            fragment = new EditarArtigoFragment();
            fragment.setArguments(bundle);

            MainActivity.currentFragment = isAdmin ? MainActivity.FragmentoVisivel.AdicionarArtigoAdmin :
                    MainActivity.FragmentoVisivel.AdicionarArtigoEmpregadoMesa;

            AppHelper.getInstance().replaceFragment(getActivity().getSupportFragmentManager(), fragment,
                    R.id.frameMain, "AdicionarArtigoAdmin", false);
        } else {
            // The cursor is left on this row so the positive button, pressed later, reads the
            // values sent as Id_Artigo (column 0) and the unit price (column 11) from it.
            articlesCursor.moveToPosition(position);

            View item = LayoutInflater.from(getActivity()).inflate(R.layout.alert_artigo_mesa, (ViewGroup) view, false);
            quantity = 1;

            EditText observacoes = item.findViewById(R.id.etObs);
            TextView tvQuant = item.findViewById(R.id.tvQuant);
            tvQuant.setText(String.valueOf(quantity));

            // The minus button stops at 1, so a quantity of zero is never sent.
            item.findViewById(R.id.imgMenos).setOnClickListener((View v1) -> {
                if (quantity != 1) {
                    quantity--;
                    tvQuant.setText(String.valueOf(quantity));
                }
            });

            item.findViewById(R.id.imgMais).setOnClickListener((View v1) -> {
                quantity++;
                tvQuant.setText(String.valueOf(quantity));
            });

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.quantidade);
            alert.setView(item);

            alert.setPositiveButton(R.string.terminar, (dialog1, which) -> {
                progressBar.setVisibility(View.VISIBLE);

                RequestPackage requestPackage = new RequestPackage();
                requestPackage.setUri("https://api.example/WebServiceFuncionario.asmx/InserirArtigoMesa");
                requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
                requestPackage.putParam("Token", token);
                requestPackage.putParam("Id_Cartao", String.valueOf(cardId));
                requestPackage.putParam("Id_Artigo", String.valueOf(articlesCursor.getInt(0)));
                requestPackage.putParam("Quantidade", String.valueOf(quantity));
                requestPackage.putParam("Id_Cliente", String.valueOf(clientId));
                // Valor is column 11 times the quantity; for example 2.5 with quantity 3 sends
                // 7.5.
                requestPackage.putParam("Valor", String.valueOf(articlesCursor.getDouble(11) * quantity));
                requestPackage.putParam("Id_Bar", String.valueOf(barId));
                requestPackage.putParam("Observacoes", observacoes.getText().toString());
                requestPackage.putParam("Id_Utilizador", String.valueOf(userId));
                // Orders placed from this screen always send Cozinha as 0.
                requestPackage.putParam("Cozinha", "0");

                // onInsertDone handles the reply; the tapped item view is passed to the connection
                // manager with the request.
                ConnectionTokenManager.getInstance().start(
                    getActivity(),
                    requestPackage,
                    this.onInsertDone,
                    null,
                    view,
                    false
                );

                dialog1.dismiss();
            });

            alert.setNegativeButton(R.string.cancelar, (dialog12, which) -> dialog12.dismiss());

            AlertDialog dialog = alert.create();
            dialog.show();
        }
    };

    /**
     * Runs after the insert request: it hides the progress bar and leaves this screen through the
     * back action, and requireNonNull throws if the fragment is no longer attached.
     */
    private final ResponseCallback onInsertDone = (response, args) -> {
        progressBar.setVisibility(View.GONE);

        Bundle bundle = new Bundle();
        bundle.putBoolean("AdicionarArtigoAdmin", false);
        Objects.requireNonNull(getActivity()).onBackPressed();
    };

    /**
     * Keeps a separate copy in loadedArticles as the search's unchanging source, then binds a new
     * adapter around articles itself so later in-place filtering shows on screen.
     */
    private final ResponseCallback onArticlesLoaded = (response, bundle) -> {
        articles = new ArticleListParser().parse(response);
        loadedArticles = new ArrayList<>(articles);
        adapter = new ProductListAdapter(getActivity(), articles, onArticleClick);
        articlesList.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
    };
}
