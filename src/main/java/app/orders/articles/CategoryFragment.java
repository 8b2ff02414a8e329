/*
 * Lists categories from the local catalog database for the "Tipo" argument and opens BrandFragment
 * for the tapped category. When search text is typed, the list becomes a grid of articles: in
 * admin mode through a remote request parsed into items, and otherwise through a local cursor.
 * Tapping a result either opens EditarArtigoFragment or shows a quantity and notes dialog whose
 * confirmation sends an add-article request built from the credentials stored in preferences.
 * loadCategories and searchProducts both reassign the shared cursor field, and the click listeners
 * read the clicked row from whichever cursor was assigned last.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ArticleCursorAdapter;
import app.adapters.ProductListAdapter;
import app.adapters.BarAdapter;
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

public class CategoryFragment extends Fragment implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
    /**
     * quantity is a field rather than a local variable so the dialog's plus and minus lambdas can
     * change it; it is reset to 1 each time the dialog opens.
     */
    private int type = 0, employeeId, clientId, cardId, barId, userId, quantity;
    private boolean adminMode;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View rootView;
    /**
     * Set only by loadCallback; itemClickListener reads it by the clicked position.
     */
    private ArrayList<Article> items;
    private Cursor cursor;
    private CatalogDatabaseHelper dataHelper;
    private String token;
    /**
     * Hides the progress bar and ignores the response.
     */
    private final ResponseCallback hideProgressCallback = (s, bundle) -> progressBar.setVisibility (View.GONE);
    /**
     * Handles taps on the parsed admin search results, copying the article's fields into the
     * bundle keys EditarArtigoFragment reads, and updates MainActivity.currentFragment before the
     * replace.
     */
    ItemClickListener itemClickListener = (view, position) -> {
        final Bundle bundle = new Bundle ();
        bundle.putInt ("Tipo", type);
        final Article article = items.get (position);
        bundle.putInt ("Id_Marca", article.getBrandId ());
        bundle.putInt ("Id_Artigo", article.getId ());
        bundle.putString ("NomeArtigo", article.getName ());
        bundle.putString ("Descricao", article.getDescription ());
        bundle.putBoolean ("Alcool", article.isAlcohol ());
        bundle.putString ("Site", article.getSite ());
        bundle.putString ("Imagem", article.getImage ());
        Fragment fragment = new EditarArtigoFragment ();
        fragment.setArguments (bundle);
        MainActivity.currentFragment = adminMode ? MainActivity.FragmentoVisivel.AdicionarArtigoAdmin : MainActivity.FragmentoVisivel.AdicionarArtigoEmpregadoMesa;
        AppHelper.getInstance ().replaceFragment (Objects.requireNonNull (getActivity ()).getSupportFragmentManager (), fragment, R.id.frameMain, "AdicionarArtigoAdmin", false);
    };
    /**
     * Each response replaces both items and the grid's adapter, so results from an earlier query
     * are discarded.
     */
    private final ResponseCallback loadCallback = (response, bundle) -> {
        items = new ArticleListParser ().parse (response);
        ProductListAdapter productAdapter = new ProductListAdapter (getActivity (), items, itemClickListener);
        recyclerView.setAdapter (productAdapter);
        progressBar.setVisibility (View.GONE);
    };

    /**
     * Moves the shared cursor to the tapped row, taking the article id from column 0 and the brand
     * id from column 10.
     */
    ItemClickListener orderClickListener = (view, position) -> {
        cursor.moveToPosition (position);
        final Bundle bundle = new Bundle ();
        bundle.putInt ("Tipo", type);
        bundle.putInt ("Id_Artigo", cursor.getInt (0));
        bundle.putInt ("Id_Marca", cursor.getInt (10));
        if (adminMode) {
            // Admin mode opens the editor on the back stack, so back navigation returns to this
            // list.
            Fragment fragment = new EditarArtigoFragment ();
            fragment.setArguments (bundle);
            MainActivity.currentFragment = adminMode ? MainActivity.FragmentoVisivel.AdicionarArtigoAdmin : MainActivity.FragmentoVisivel.AdicionarArtigoEmpregadoMesa;
            FragmentTransaction transaction = Objects.requireNonNull (getActivity ()).getSupportFragmentManager ().beginTransaction ();
            transaction.replace (R.id.frameMain, fragment, "findThisFragment");
            transaction.addToBackStack (null);
            transaction.commit ();
        } else {
            final View dialogView = LayoutInflater.from (getActivity ()).inflate (R.layout.alert_artigo_mesa, (ViewGroup) view, false);
            final EditText text = dialogView.findViewById (R.id.etObs);
            // Starts at 1; the minus handler stops at 1, so from 3 two presses give 1 and a third
            // press leaves it at 1.
            quantity = 1;
            final TextView quantityTextView = dialogView.findViewById (R.id.tvQuant);
            quantityTextView.setText (String.valueOf (quantity));
            dialogView.findViewById (R.id.imgMenos).setOnClickListener (v -> {
                if (quantity != 1) quantityTextView.setText (String.valueOf (--quantity));
            });
            dialogView.findViewById (R.id.imgMais).setOnClickListener (v -> quantityTextView.setText (String.valueOf (++quantity)));
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (Objects.requireNonNull (getActivity ()));
            // Confirming sends one request for the whole quantity. Valor is quantity times the
            // price in column 11, e.g. 3 × 2.5 gives "7.5"; Cozinha is always "0".
            alertDialogBuilder.setTitle (R.string.aviso).setView (dialogView).setPositiveButton (R.string.terminar, (dialog, which) -> {
                progressBar.setVisibility (View.VISIBLE);
                final RequestPackage requestPackage = new RequestPackage ();
                requestPackage.setUri ("https://service.example/WebServiceFuncionario.asmx/InserirArtigoMesa");
                requestPackage.putParam ("Id_Funcionario", String.valueOf (employeeId));
                requestPackage.putParam ("Token", token);
                requestPackage.putParam ("Id_Cartao", String.valueOf (cardId));
                requestPackage.putParam ("Id_Artigo", String.valueOf (cursor.getInt (0)));
                requestPackage.putParam ("Quantidade", String.valueOf (quantity));
                requestPackage.putParam ("Id_Cliente", String.valueOf (clientId));
                // Reads the cursor when the button is pressed, relying on the position set when
                // the row was tapped.
                requestPackage.putParam ("Valor", String.valueOf (quantity * cursor.getDouble (11)));
                requestPackage.putParam ("Id_Bar", String.valueOf (barId));
                requestPackage.putParam ("Observacoes", text.getText ().toString ());
                requestPackage.putParam ("Id_Utilizador", String.valueOf (userId));
                requestPackage.putParam ("Cozinha", "0");
                // The progress bar shown above is hidden again by hideProgressCallback when the
                // response arrives.
                ConnectionTokenManager.getInstance ().start (getActivity (), requestPackage, hideProgressCallback, null, view, false);
                dialog.dismiss ();
            }).setNegativeButton (R.string.cancelar, (dialog, which) -> dialog.dismiss ());
            alertDialogBuilder.create ().show ();
        }
    };

    /**
     * Reads the category id from the cursor assigned by loadCategories and passes the admin flag on
     * to BrandFragment.
     */
    ItemClickListener categoryClickListener = (view, position) -> {
        cursor.moveToPosition (position);
        final Bundle bundle = new Bundle ();
        bundle.putInt ("Tipo", type);
        bundle.putInt ("Id_Categoria", cursor.getInt (0));
        bundle.putBoolean ("AdicionarArtigoAdmin", adminMode);
        final Fragment fragment = new BrandFragment ();
        fragment.setArguments (bundle);
        MainActivity.currentFragment = adminMode ? MainActivity.FragmentoVisivel.AdicionarArtigoAdmin : MainActivity.FragmentoVisivel.AdicionarArtigoEmpregadoMesa;
        final FragmentTransaction transaction = Objects.requireNonNull (getActivity ()).getSupportFragmentManager ().beginTransaction ();
        transaction.replace (R.id.frameMain, fragment, "findThisFragment");
        // Adding to the back stack lets back navigation return to the category list.
        transaction.addToBackStack (null);
        transaction.commit ();
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate (R.layout.fragment_categorias, container, false);
        MainActivity.toolbar.setTitle (R.string.categorias);
        recyclerView = rootView.findViewById (R.id.rvCategorias);
        progressBar = rootView.findViewById (R.id.progressBar);
        // Credentials are read once per view creation; here the token defaults to an empty string.
        SharedPreferences pref = Objects.requireNonNull (getActivity ()).getSharedPreferences ("Dados", Context.MODE_PRIVATE);
        employeeId = pref.getInt ("Id_Funcionario", 0);
        token = pref.getString ("Token", "");
        cardId = pref.getInt ("Id_Cartao", 0);
        clientId = pref.getInt ("Id_Cliente", 0);
        barId = pref.getInt ("Id_Bar", 0);
        userId = pref.getInt ("Id_Utilizador", 0);
        setHasOptionsMenu (true);
        dataHelper = new CatalogDatabaseHelper (getActivity ());
        final Bundle bundle = getArguments ();
        // Without arguments loadCategories is not called, so the list stays empty until search
        // text is typed and then cleared.
        if (bundle != null) {
            type = bundle.getInt ("Tipo");
            adminMode = bundle.getBoolean ("AdicionarArtigoAdmin");
            loadCategories ();
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate (R.menu.main, menu);
        final SearchView searchView = (SearchView) menu.findItem (R.id.pesquisa).getActionView ();
        searchView.setOnQueryTextListener (this);
        searchView.setQueryHint (getString (R.string.marcaOuArtigo));
        super.onCreateOptionsMenu (menu, inflater);
    }

    @Override
    public boolean onQueryTextChange(final String s) {
        // Blank or whitespace-only text returns to the category list; any other text runs a
        // product search. Returning false keeps the SearchView's default handling.
        if (s.trim ().isEmpty ()) loadCategories ();
        else searchProducts (s);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning true consumes the submit, so only text changes trigger searches.
        return true;
    }

    /**
     * Switches to a grid, and loadCategories switches back to a linear list. The admin result
     * arrives later through loadCallback, which sets the adapter.
     */
    private void searchProducts(String query) {
        recyclerView.setLayoutManager (new GridLayoutManager (getActivity (), AppHelper.getColumnCount (getActivity (), 91)));
        recyclerView.setHasFixedSize (true);
        // The admin search is asynchronous, so the previous adapter stays visible until
        // loadCallback runs; the local search replaces the shared cursor at once, which
        // orderClickListener then reads.
        if (adminMode) {
            final RequestPackage requestPackage = new RequestPackage ();
            requestPackage.setUri ("https://service.example/WebServiceFuncionario.asmx/PesquisarVinhos");
            requestPackage.putParam ("Id_Funcionario", String.valueOf (employeeId));
            requestPackage.putParam ("Token", token);
            requestPackage.putParam ("Pesquisa", query);
            ConnectionTokenManager.getInstance ().start (getActivity (), requestPackage, loadCallback, null, rootView, false);
        } else {
            cursor = dataHelper.searchArticlesByTextClientAndCategory (query, type, clientId);
            recyclerView.setAdapter (new ArticleCursorAdapter (getActivity (), cursor, orderClickListener));
        }
    }

    private void loadCategories() {
        // Replaces the shared cursor, which categoryClickListener reads for the category id; admin
        // mode lists every category of the type, otherwise only those for clientId.
        cursor = adminMode ? dataHelper.getCategoriesByType (type) : dataHelper.getCategoriesByTypeAndClient (clientId, type);
        recyclerView.setLayoutManager (new LinearLayoutManager (getActivity ()));
        recyclerView.setHasFixedSize (true);
        recyclerView.setAdapter (new BarAdapter (cursor, getActivity (), categoryClickListener));
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the action view expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Returning true lets the action view collapse.
        return true;
    }

}
