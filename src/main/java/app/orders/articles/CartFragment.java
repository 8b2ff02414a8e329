/*
 * Shows the catalog articles for one category level as sections built from a local database
 * cursor, and lets the user filter them with the toolbar search. onCreateView gathers the employee
 * credentials, maps the "Tipo" argument to a category level and toolbar title, and binds
 * finishButton to InsertArticlesTask before the first loadItems call. loadItems groups consecutive
 * cursor rows into sections and builds the SectionedArticleAdapter; onQueryTextChange calls it
 * again with the full list or with a search query. Entries of requests are sent one at a time:
 * sendCurrentRequest sends the entry at currentIndex, and requestCallback advances the index until
 * the list is exhausted.
 */
package app.orders.articles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SectionedArticleAdapter;
import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.Article;
import app.models.KitchenItem;

import java.util.ArrayList;
import java.util.Objects;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProgressPopup;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class CartFragment extends Fragment implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
    /**
     * Static selection state shared with code outside this instance; onCreateView clears both
     * selectedIds and selectedNames, so each new view starts with nothing selected.
     */
    public static ArrayList<Integer> selectedIds = new ArrayList<> ();
    public static SparseArray<String> selectedNames = new SparseArray<> ();
    View rootView;
    int type, clientId;
    private RecyclerView recyclerView;
    private SectionedArticleAdapter adapter;
    private boolean adminMode;
    /**
     * Position in requests of the entry being sent; requestCallback increments it after each
     * response and also reports it as the popup's progress value.
     */
    private int currentIndex = 0;
    /**
     * Category level passed to every database query; it stays 0 when type is not 3, 5 or 6,
     * because the switch in onCreateView has no default.
     */
    int categoryType = 0;
    ArrayList<RequestPackage> requests = new ArrayList<> ();
    /**
     * In non-admin mode headers.get(i) is the header for groupedItems.get(i), since loadItems adds
     * both together; in admin mode headers stays empty.
     */
    private ArrayList<ArrayList<Article>> groupedItems = new ArrayList<ArrayList<Article>> ();
    private ArrayList<KitchenItem> headers = new ArrayList<> ();
    Cursor cursor;
    private CatalogDatabaseHelper dataHelper;
    /**
     * Static, so it is reassigned to the new view's button on every onCreateView.
     */
    @SuppressLint("StaticFieldLeak") public static Button finishButton;
    ProgressPopup progressDialog = new ProgressPopup ();
    /**
     * Uses the same position both as the index into headers and as the adapter position to
     * refresh, then toggles that header's expanded flag.
     */
    private final ItemClickListener checkListener = (view, position) -> {
        final KitchenItem header = headers.get (position);
        header.setExpanded (!header.isExpanded ());
        adapter.notifyItemChanged (position);
    };
    /**
     * Chains the requests: the response itself is ignored. With three entries, the first response
     * sets currentIndex to 1 and sends entry 1, the second sends entry 2, and the third reaches 3,
     * dismisses the popup and triggers the activity's back navigation.
     */
    private final ResponseCallback requestCallback = (response, bundle) -> {
        currentIndex++;
        progressDialog.setProgress (currentIndex);
        if (currentIndex < requests.size ()) sendCurrentRequest ();
        else {
            progressDialog.dismissWhenReady ();
            Objects.requireNonNull (getActivity ()).onBackPressed ();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate (R.layout.fragment_carta, container, false);
        MainActivity.toolbar.setTitle ("");
        // Clearing here means a selection from an earlier visit to this screen is not carried
        // over.
        selectedIds.clear ();
        selectedNames.clear ();
        finishButton = rootView.findViewById (R.id.btnTerminar);
        recyclerView = rootView.findViewById (R.id.rvCarta);
        setHasOptionsMenu (true);
        recyclerView.setLayoutManager (new LinearLayoutManager (getActivity ()));
        recyclerView.setHasFixedSize (true);
        final SharedPreferences pref = Objects.requireNonNull (getActivity ()).getSharedPreferences ("Dados", Context.MODE_PRIVATE);
        // Credentials come from TableDetailFragment's static fields first; only when that employee
        // id is 0 are both the id and the token read from the "Dados" preferences, with "=" as the
        // token default.
        int employeeId = TableDetailFragment.employeeId;
        String token = TableDetailFragment.token;
        if (employeeId == 0) {
            employeeId = pref.getInt ("Id_Funcionario", 0);
            token = pref.getString ("Token", "=");
        }
        // Final copies are needed because the finishButton lambda captures them, and employeeId
        // and token are reassigned above, so they cannot be captured directly.
        final int permanentEmployeeId = employeeId, permanentCardId;
        final String permanentToken = token;
        clientId = pref.getInt ("Id_Cliente", 0);
        permanentCardId = pref.getInt ("Id_Cartao", 0);
        final int permanentBarId = pref.getInt ("Id_Bar", 0);
        final int permanentUserId = pref.getInt ("Id_Utilizador", 0);
        dataHelper = new CatalogDatabaseHelper (getActivity ());
        final Bundle bundle = getArguments ();
        // Without arguments, type stays 0 and adminMode stays false, so the switch below matches
        // no case.
        if (bundle != null) {
            type = bundle.getInt ("Tipo", 0);
            adminMode = bundle.getBoolean ("AdicionarArtigoAdmin", false);
        }
        // Maps the screen type to a category level: 3 gives 5, 5 gives 6 and 6 gives 7; any other
        // type keeps the empty title set earlier.
        switch (type) {
            case 3:
                MainActivity.toolbar.setTitle (getActivity ().getString (R.string.aLaCarte));
                categoryType = 5;
                break;
            case 5:
                MainActivity.toolbar.setTitle (getActivity ().getString (R.string.sobremesa));
                categoryType = 6;
                break;
            case 6:
                MainActivity.toolbar.setTitle (getActivity ().getString (R.string.cafe));
                categoryType = 7;
                break;
        }
        // Each click starts a new task with the values fixed at view creation, so later preference
        // changes are not seen until the view is recreated.
        finishButton.setOnClickListener (view -> new InsertArticlesTask (this, permanentEmployeeId, permanentToken, permanentCardId, permanentBarId, permanentUserId).execute ());
        // Admin mode lists brands for the category level; otherwise it lists the articles
        // available to clientId.
        loadItems (adminMode ? dataHelper.getBrandsByCategoryLevel (categoryType) : dataHelper.getArticlesByBrandCategoryLevel (clientId, categoryType));
        return rootView;
    }

    /**
     * Consumes and closes the given cursor. Rows are merged only while column 8 repeats, so the
     * query must be ordered by that column: values A, A, B, A give three sections [A, A], [B],
     * [A].
     */
    private void loadItems(Cursor existingCursor) {
        groupedItems.clear ();
        headers.clear ();
        // A new section starts whenever the value of column 8 changes
        if (adminMode) {
            int index = 0;
            String existingTitle = "";
            while (existingCursor.moveToNext ()) {
                // The first row opens a section unconditionally, so the initial empty
                // existingTitle is never compared. Admin rows use the shorter Article constructor,
                // which does not read columns 10 to 12, and no header is created.
                if (index == 0) {
                    final ArrayList<Article> itemsArrayList = new ArrayList<> ();
                    groupedItems.add (itemsArrayList);
                    itemsArrayList.add (new Article (existingCursor.getInt (0), existingCursor.getInt (1) == 1, existingCursor.getString (2), existingCursor.getString (3), existingCursor.getString (4), existingCursor.getString (5), existingCursor.getInt (6) == 1, existingCursor.getString (8), existingCursor.getInt (9)));
                } else {
                    final ArrayList<Article> itemsArrayList;
                    if (existingTitle.equals (existingCursor.getString (8))) itemsArrayList = groupedItems.get (groupedItems.size () - 1);
                    else {
                        itemsArrayList = new ArrayList<> ();
                        groupedItems.add (itemsArrayList);
                    }
                    itemsArrayList.add (new Article (existingCursor.getInt (0), existingCursor.getInt (1) == 1, existingCursor.getString (2), existingCursor.getString (3), existingCursor.getString (4), existingCursor.getString (5), existingCursor.getInt (6) == 1, existingCursor.getString (8), existingCursor.getInt (9)));
                }
                existingTitle = existingCursor.getString (8);
                index++;
            }
        } else {
            int index = 0;
            String existingTitle = "";
            while (existingCursor.moveToNext ()) {
                if (index == 0) {
                    // The header takes its id from column 9, its title from column 8 and a value
                    // from column 13, and starts collapsed; the article also reads the doubles in
                    // columns 10 and 11 and the int in column 12.
                    headers.add (new KitchenItem (existingCursor.getInt (9), existingCursor.getString (8), false, existingCursor.getString (13)));
                    final ArrayList<Article> itemsArrayList = new ArrayList<> ();
                    groupedItems.add (itemsArrayList);
                    itemsArrayList.add (new Article (existingCursor.getInt (0), existingCursor.getInt (1) == 1, existingCursor.getString (2), existingCursor.getString (3), existingCursor.getString (4), existingCursor.getString (5), existingCursor.getInt (6) == 1, existingCursor.getString (8), existingCursor.getInt (9), existingCursor.getDouble (10), existingCursor.getDouble (11), existingCursor.getInt (12)));
                    existingTitle = existingCursor.getString (8);
                } else if (!existingTitle.equals (existingCursor.getString (8))) {
                    headers.add (new KitchenItem (existingCursor.getInt (9), existingCursor.getString (8), false, existingCursor.getString (13)));
                    final ArrayList<Article> itemsArrayList = new ArrayList<> ();
                    groupedItems.add (itemsArrayList);
                    itemsArrayList.add (new Article (existingCursor.getInt (0), existingCursor.getInt (1) == 1, existingCursor.getString (2), existingCursor.getString (3), existingCursor.getString (4), existingCursor.getString (5), existingCursor.getInt (6) == 1, existingCursor.getString (8), existingCursor.getInt (9), existingCursor.getDouble (10), existingCursor.getDouble (11), existingCursor.getInt (12)));
                    existingTitle = existingCursor.getString (8);
                } else {
                    final ArrayList<Article> itemsArrayList = groupedItems.get (groupedItems.size () - 1);
                    itemsArrayList.add (new Article (existingCursor.getInt (0), existingCursor.getInt (1) == 1, existingCursor.getString (2), existingCursor.getString (3), existingCursor.getString (4), existingCursor.getString (5), existingCursor.getInt (6) == 1, existingCursor.getString (8), existingCursor.getInt (9), existingCursor.getDouble (10), existingCursor.getDouble (11), existingCursor.getInt (12)));
                    existingTitle = existingCursor.getString (8);
                }
                index++;
            }
        }
        // Closing here means each caller must pass a freshly queried cursor.
        existingCursor.close ();
        // On an empty result the existing adapter, if there is one, is notified instead of
        // replaced, after groupedItems and headers have been cleared above.
        if (groupedItems.size () > 0) {
            // Images are enabled only when the first article of the first section has brand id 71.
            final boolean viewImages = groupedItems.get (0).get (0).getBrandId () == 71;
            adapter = new SectionedArticleAdapter (groupedItems, getActivity (), Objects.requireNonNull (getActivity ()).getSupportFragmentManager (), adminMode, viewImages, checkListener, headers);
        } else if (adapter != null) adapter.notifyDataSetChanged ();
        // Passes null when no rows have ever been loaded, because adapter is only created when
        // there are results.
        recyclerView.setAdapter (adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate (R.menu.main, menu);
        // Registers this fragment as the query listener; only text changes do any work, since
        // submit is simply consumed.
        final SearchView searchView = (SearchView) menu.findItem (R.id.pesquisa).getActionView ();
        searchView.setOnQueryTextListener (this);
        searchView.setQueryHint (getString (R.string.categoriaOuArtigo));
        super.onCreateOptionsMenu (menu, inflater);
    }

    /**
     * Requires currentIndex to be a valid index into requests; passing requestCallback is what
     * makes each response send the next entry.
     */
    final void sendCurrentRequest() {
        ConnectionTokenManager.getInstance ().start (getActivity (), requests.get (currentIndex), requestCallback, null, rootView, false);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Notifies both before and after reloading, because loadItems may replace the adapter and
        // the expansion flags change after it returns.
        if (adapter != null) adapter.notifyDataSetChanged ();
        // Blank or whitespace-only text restores the full list with every section collapsed; any
        // other text loads matching rows with every section expanded so the matches are visible.
        if (s.trim ().isEmpty ()) {
            loadItems (adminMode ? dataHelper.getBrandsByCategoryLevel (categoryType) : dataHelper.getArticlesByBrandCategoryLevel (clientId, categoryType));
            for (KitchenItem header : headers)
                header.setExpanded (false);
        } else {
            loadItems (adminMode ? dataHelper.searchBrandsByCategory (s, categoryType) : dataHelper.searchArticlesByClientAndCategory (clientId, s, categoryType));
            for (KitchenItem header : headers)
                header.setExpanded (true);
        }
        if (adapter != null) adapter.notifyDataSetChanged ();
        // Returning false leaves the SearchView free to perform its default handling of the
        // change.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning true marks the submit as handled, so the SearchView performs no further
        // action.
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // Returning true lets the action view expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // Returning true lets the action view collapse.
        return true;
    }
}
