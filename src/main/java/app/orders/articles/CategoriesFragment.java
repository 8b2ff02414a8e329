/*
 * Shows the categories of one article type from the local catalog database, and switches to a grid
 * of matching articles while the toolbar search holds text. onCreateView reads session values from
 * the "Dados" preferences and the type and admin flag from the arguments, then loadCategories
 * fills the RecyclerView. onQueryTextChange switches between loadCategories and searchProducts,
 * and each of them replaces the shared cursor field that both click listeners read by position.
 * Tapping a category opens WineListFragment. Tapping an article opens EditarArtigoFragment for
 * admins, or otherwise a quantity dialog that posts the article to the table's card on the server.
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
import app.adapters.BarAdapter;
import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;
import pt.tous.tousfuncionarios.fragments.admin.EditarArtigoFragment;

/**
 * Fragment displaying the list of article categories.
 * <p>
 * The search box searches the articles of the current type.
 */

public class CategoriesFragment extends Fragment implements
        SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /* Item Click Listener for the list of categories */
    ItemClickListener categoryClickListener;
    /* Reference to the recycler view that will holds the categories */
    private RecyclerView categoriesList;
    /* Reference to the current database cursor */
    private Cursor cursor;
    /* Checks if it's an administrator or a table employee */
    private boolean isAdmin;
    /* Reference to the progress bar */
    private ProgressBar progressBar;
    /* Authentication token */
    private String token;
    /* Reference to the employee identification (Number) */
    private int employeeId;
    /* Reference to the amount of products to add */
    private int quantity;
    /* Reference to the card identifier */
    private int cardId;
    /* Reference to the identifier of the current client */
    private int clientId;
    /* Bar identification */
    private int barId;
    /* User identification */
    private int userId;
    /* Type of the articles shown */
    private int type = 0;
    /* Reference to the local database */
    private CatalogDatabaseHelper database;
    /*Listener for server responses*/
    private ResponseCallback serverCallback = (response, bundle) -> {
        // Only hides the progress bar that the dialog's confirm button showed; the response
        // content is not read.
        progressBar.setVisibility(View.GONE);
    };
    /* Item Click Listener for the list of products */
    ItemClickListener articleClickListener = (v, position) -> {
        /* Get the selected product */
        cursor.moveToPosition(position);
        // The cursor was just moved to the tapped row. This works only because cursor is the same
        // one the ArticleCursorAdapter was built from, since every search or reload replaces it.
        Bundle bundle = new Bundle();
        /* Bundle para passar ao fragmento */

        bundle.putInt("Tipo", type);
        bundle.putInt("Id_Artigo", cursor.getInt(0));
        // Column 0 of the article row is sent as Id_Artigo and column 10 as Id_Marca, so these
        // indices depend on the column order of the database helper's search queries.
        bundle.putInt("Id_Marca", cursor.getInt(10));

        // Admins open the article for editing; everyone else gets the order dialog.
        if (isAdmin) {
            /* Starts a new instance of the fragment to add products */
            EditarArtigoFragment addArticleFragment = new EditarArtigoFragment();

            addArticleFragment.setArguments(bundle);
            // Records in the static MainActivity.currentFragment which screen is about to be
            // shown, before the transaction runs.
            MainActivity.currentFragment = (isAdmin) ?
                    MainActivity.FragmentoVisivel.AdicionarArtigoAdmin :
                    MainActivity.FragmentoVisivel.AdicionarArtigoEmpregadoMesa;

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            ft.replace(R.id.frameMain, addArticleFragment, "findThisFragment");
            // Putting the transaction on the back stack lets Back return to this list.
            ft.addToBackStack(null);
            ft.commit();
        } else {
            // The clicked item view is passed only as a parent for layout params; attachToRoot
            // false keeps the layout detached so the dialog can own it.
            View dialogLayout = LayoutInflater.from(getActivity()).
                    inflate(R.layout.alert_artigo_mesa, (ViewGroup) v, false);
            // quantity is a field shared by the minus, plus and confirm handlers. It is reset to 1
            // on every open so a count from an earlier dialog does not carry over.
            quantity = 1;
            /* Indica que a quantidade é 1 por defeito*/
            final EditText obs = dialogLayout.findViewById(R.id.etObs);
            /* Edit Text para as observações */
            final TextView tvQuant = dialogLayout.findViewById(R.id.tvQuant);
            /* Quantidade selecionada*/

            tvQuant.setText(String.valueOf(quantity));

            final View imgMenos =
                    dialogLayout.findViewById(R.id.imgMenos);
            imgMenos.setOnClickListener(v1 -> {
                // The minus button does nothing at 1, so the quantity never drops below 1.
                if (quantity != 1) {
                    quantity--;
                    tvQuant.setText(String.valueOf(quantity));
                }

            });

            final View imgMais = dialogLayout.findViewById(R.id.imgMais);
            imgMais.setOnClickListener(v12 -> {
                // The plus button has no upper bound.
                quantity++;
                tvQuant.setText(String.valueOf(quantity));
            });


            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

            alertDialog.setTitle(R.string.aviso);
            alertDialog.setView(dialogLayout);
            // Confirm builds the order request from the dialog state and the row the cursor still
            // points at.
            alertDialog.setPositiveButton(R.string.terminar, (dialogInterface, which) -> {
                progressBar.setVisibility(View.VISIBLE);

                RequestPackage requestPackage = new RequestPackage();
                /* Pacote enviado para o servidor */
                /* URL do servidor para inserir o artigo na mesa */
                requestPackage.setUrl("https://service.example/WebServiceFuncionario.asmx/InserirArtigoMesa");
                requestPackage.addParam("Id_Funcionario", String.valueOf(employeeId));
                requestPackage.addParam("Token", token);
                requestPackage.addParam("Id_Cartao", String.valueOf(cardId));
                requestPackage.addParam("Id_Artigo", String.valueOf(cursor.getInt(0)));
                requestPackage.addParam("Quantidade", String.valueOf(quantity));
                requestPackage.addParam("Id_Cliente", String.valueOf(clientId));
                // Valor is the price in column 11 times quantity. For example 2.5 × 3 gives 7.5,
                // which is sent as "7.5" through String.valueOf(double).
                requestPackage.addParam("Valor", String.valueOf(cursor.getDouble(11) * quantity));
                requestPackage.addParam("Id_Bar", String.valueOf(barId));
                requestPackage.addParam("Observacoes", obs.getText().toString());
                requestPackage.addParam("Id_Utilizador", String.valueOf(userId));
                requestPackage.addParam("Cozinha", "0");
                // The clicked view goes along with the request, and serverCallback hides the
                // progress bar when the response arrives.
                ConnectionTokenManager.getInstance().start(getActivity(),requestPackage, serverCallback, null, v, false);


                // The dialog closes right after the request starts, without waiting for the
                // server.
                dialogInterface.dismiss();

            });
            alertDialog.setNegativeButton(R.string.cancelar, (dialogInterface, which) -> dialogInterface.dismiss());

            AlertDialog dialog = alertDialog.create();
            dialog.show();
        }
    };

    public CategoriesFragment() {
        // Built in the constructor but reads type, isAdmin and cursor only at click time, so the
        // values set later in onCreateView are the ones used.
        categoryClickListener = (view, position) -> {
            /* Get the selected category */
            cursor.moveToPosition(position);
            /* Starts a new instance of the fragment to display the category's articles */
            Bundle bundle = new Bundle();
            /* Bundle para passar ao fragmento */

            bundle.putInt("Tipo", type);
            // Category id comes from column 0. The admin flag is forwarded so the next screen runs
            // in the same mode.
            bundle.putInt("Id_Categoria", cursor.getInt(0));
            bundle.putBoolean("AdicionarArtigoAdmin", isAdmin);

            WineListFragment wineListFragment = new WineListFragment();
            wineListFragment.setArguments(bundle);
            MainActivity.currentFragment = (isAdmin) ?
                    MainActivity.FragmentoVisivel.AdicionarArtigoAdmin :
                    MainActivity.FragmentoVisivel.AdicionarArtigoEmpregadoMesa;
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            ft.replace(R.id.frameMain, wineListFragment, "findThisFragment");

            ft.addToBackStack(null);
            ft.commit();
        };
    }

    /**
     * Searches for products matching the query for the current type
     *
     * @param query Search text
     */
    private void searchProducts(String query) {
        /* Gets all products for the input query */
        cursor = (isAdmin) ? database.searchArticlesByTextAndType(query, type)
                : database.searchArticlesByTextClientAndCategory(query, type, clientId);

        /*
        Creates a adapter with all products matching the query and the click listener
         */
        categoriesList.setLayoutManager(new GridLayoutManager(getActivity(),
                AppHelper.getColumnCount(getActivity(), 91)));
        // Admins search by text and type only, while others are also filtered by clientId. Results
        // are shown in a grid whose column count AppHelper works out from the activity.
        categoriesList.setHasFixedSize(true);
        // Search results use articleClickListener, so a tap here follows the article flow rather
        // than the category flow.
        categoriesList.setAdapter(new ArticleCursorAdapter(getActivity(), cursor, articleClickListener));
    }

    /**
     * Loads all the categories into the display.
     */

    private void loadCategories() {
        /*Gets all categories from the database */
        cursor = (isAdmin)
                ? database.getCategoriesByType(type)
                : database.getCategoriesByTypeAndClient(clientId, type);

        /*Display categories on a vertical Recycler View */
        /* Creates a new list adapter on the content response of
         the database with the categories on a vertical Recycler View
         */
        categoriesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Categories are shown as a vertical list, replacing whatever grid a search left behind.
        categoriesList.setHasFixedSize(true);
        // BarAdapter gets categoryClickListener, so taps open the category's articles.
        categoriesList.setAdapter(new BarAdapter(cursor, getActivity(), categoryClickListener));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /*Inflating the layout for this fragment*/
        View v = inflater.inflate(R.layout.fragment_regioes, container, false);

        // Sets the title on the static MainActivity.toolbar.
        MainActivity.toolbar.setTitle(R.string.regioes);
        categoriesList = v.findViewById(R.id.rvCategorias);
        /*Initialization of the object Progress Bar */
        progressBar = v.findViewById(R.id.progressBar);

        // Missing keys leave the ids at 0 and the token empty.
        SharedPreferences settings = getActivity().getSharedPreferences("Dados",
                Context.MODE_PRIVATE);
        employeeId = settings.getInt("Id_Funcionario", 0);
        token = settings.getString("Token", "");
        cardId = settings.getInt("Id_Cartao", 0);
        clientId = settings.getInt("Id_Cliente", 0);
        barId = settings.getInt("Id_Bar", 0);
        userId = settings.getInt("Id_Utilizador", 0);

        // Needed so onCreateOptionsMenu is called and the search box appears.
        setHasOptionsMenu(true);

        // The database must exist before loadCategories, which queries it.
        database = new CatalogDatabaseHelper(getActivity());

        Bundle bundle = getArguments();

        // Without arguments no list is loaded. type stays 0 and isAdmin false until a query change
        // triggers a load.
        if (bundle != null) {
            type = bundle.getInt("Tipo");
            isAdmin = bundle.getBoolean("AdicionarArtigoAdmin");
            loadCategories();
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.pesquisa);

        SearchView searchView =
                (SearchView) searchItem.getActionView();
        // Only the query listener is registered on the SearchView.
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.marcaOuArtigo));

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onQueryTextChange(String s) {
        // Empty or whitespace-only text restores the categories. Any other text, such as "ab",
        // runs a new database search on every keystroke.
        if (s.trim().isEmpty())
            loadCategories(); /* Loads all category again */
        else
            searchProducts(s);
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submit is consumed with no action, because searching already happens as the text
        // changes.
        return true;
    }

    /* Lets the search item expand and collapse */
    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // Returning true allows the search item to expand; the collapse handler below does the
        // same.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        return true;
    }
}
