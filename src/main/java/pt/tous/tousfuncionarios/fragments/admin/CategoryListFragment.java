/*
 * Lists the catalog items of one category, read from the local CatalogDatabaseHelper, and lets the
 * user search them or open one for editing. The Tipo argument picks both the toolbar title and the
 * category id. populateList turns each cursor row into a KitchenItem and rebuilds the adapter; it
 * runs on creation and on every search submit. Clicking an item replaces this fragment with
 * EditarArtigoFragment and records that in MainActivity.currentFragment.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ItemAdapter;
import app.listeners.ItemClickListener;
import app.models.KitchenItem;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;

/**
 * Fragment responsável por mostrar todos os artigos na carta de um determinado Tipo
 */
public class CategoryListFragment extends Fragment implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Shared by populateList and the click listener; an adapter position indexes straight into
     * this list.
     */
    private ArrayList<KitchenItem> items = new ArrayList<>();
    private CatalogDatabaseHelper database;
    private ItemAdapter adapter;
    private int tipo;
    /**
     * Stays 0 when tipo matches none of the switch cases.
     */
    private int categoryId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_marcas_carta, container, false);

        recyclerView = rootView.findViewById(R.id.rvMarcas);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            tipo = args.getInt("Tipo");
        }

        // Tipo 3 maps to category 5, 5 to 6 and 6 to 7; any other value leaves the title unchanged
        // and queries category 0.
        switch (tipo) {
            case 3:
                MainActivity.toolbar.setTitle(getActivity().getString(R.string.aLaCarte));
                categoryId = 5;
                break;

            case 5:
                MainActivity.toolbar.setTitle(getActivity().getString(R.string.sobremesa));
                categoryId = 6;
                break;

            case 6:
                MainActivity.toolbar.setTitle(getActivity().getString(R.string.cafe));
                categoryId = 7;
                break;
        }

        database = new CatalogDatabaseHelper(getActivity());
        Cursor cursor = database.getItemsByCategory(categoryId);
        populateList(cursor);

        return rootView;
    }

    /**
     * Este método preenche a RecyclerView através de um cursor
     * @param cursor cursor com os artigos da categoria selecionada
     */
    private void populateList(Cursor cursor) {
        // Clearing first makes a search replace the list instead of appending to it.
        items.clear();
        while (cursor.moveToNext()) {
            KitchenItem item = new KitchenItem();
            // Columns are read by position: 0 id, 1 name, 2 category id, 3 description, 4 order,
            // so the helper's queries must return them in this order.
            item.setId(cursor.getInt(0));
            item.setName(cursor.getString(1));
            item.setCategoryId(cursor.getInt(2));
            item.setDescription(cursor.getString(3));
            item.setOrder(cursor.getInt(4));

            items.add(item);
        }

        // A new adapter is created on every call, wrapping the same items list.
        adapter = new ItemAdapter(getActivity(), items, itemClickListener);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Listener para cada item da lista. Ao clicar, redireciona o utilizador para
     * o EditarArtigoFragment
     */
    private ItemClickListener itemClickListener = (view, position) -> {
        // The position resolves against the list as last populated, so after a search it picks
        // from the filtered results.
        KitchenItem item = items.get(position);
        Bundle arguments = new Bundle();
        // The editor gets Tipo 3 and Id_Artigo 0, and the clicked item's id goes in Id_Marca.
        arguments.putInt("Tipo", 3);
        arguments.putInt("Id_Artigo", 0);
        arguments.putInt("Id_Marca", item.getId());
        arguments.putString("Nome", item.getName());

        Fragment fragment = new EditarArtigoFragment();
        fragment.setArguments(arguments);
        // The editor replaces this fragment in frameMain under the tag AdicionarArtigos.
        AppHelper.getInstance().replaceFragment(getActivity().getSupportFragmentManager(), fragment, R.id.frameMain, "AdicionarArtigos", false);
        MainActivity.currentFragment = MainActivity.FragmentoVisivel.AdicionarArtigo;
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the toolbar if it is present.
        inflater.inflate(R.menu.main, menu);

        MenuItem searchItem = menu.findItem(R.id.pesquisa);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.categoria));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Cursor cursor;
        // A blank or whitespace-only query reloads the whole category instead of searching.
        if (query.trim().isEmpty()) {
            cursor = database.getItemsByCategory(categoryId);
        } else {
            cursor = database.searchItemsByCategory(query, categoryId);
        }

        populateList(cursor);
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does nothing; the list is filtered only when a query is submitted.
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the action view expand; the collapse handler below likewise lets it
        // collapse.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
    }
}
