/*
 * Lists the brands of one category and leads either to their articles or to a form for adding a
 * brand. The arguments bundle supplies a type, an admin flag and a category id, and the admin flag
 * decides which catalog query fills the brands cursor and whether the add button is shown. The
 * cursor is a field that both the adapter and the click listener use. The listener moves the
 * cursor to the tapped row and reads the brand id from it, so rows and positions must stay in
 * step.
 */
package app.orders.articles;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.BarAdapter;
import app.listeners.ItemClickListener;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;
import pt.tous.tousfuncionarios.fragments.admin.AddBrandFragment;

public class BrandFragment extends Fragment implements View.OnClickListener
{
    /**
     * Comes from the "AdicionarArtigoAdmin" argument and is passed on to ArticlesFragment, so the
     * article screen runs in the same mode.
     */
    private boolean adminMode;
    /**
     * type is forwarded unchanged under "Tipo". It stays 0 when the fragment has no arguments.
     */
    private int type = 0, categoryId;
    /**
     * Kept open for the fragment's lifetime because the adapter and brandClickListener both read
     * rows from it by position.
     */
    private Cursor brands;
    private Button addButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_marcas, container, false);

        addButton = view.findViewById(R.id.btnAdicionar);
        addButton.setOnClickListener(this);

        MainActivity.toolbar.setTitle(R.string.marcas);
        // The client id is read from the "Dados" preferences under "Id_Cliente". It falls back to
        // 0 when no value is stored.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        Bundle bundle = getArguments();
        CatalogDatabaseHelper catalogDb = new CatalogDatabaseHelper(getActivity());

        // Without arguments no adapter is attached and brands stays null, so the list shows
        // nothing and brandClickListener can never fire.
        if (bundle != null)
        {
            type = bundle.getInt("Tipo");
            adminMode = bundle.getBoolean("AdicionarArtigoAdmin");
            categoryId = bundle.getInt("Id_Categoria");

            if(adminMode)
            {
                // Retrieve brands from a category (Admin Mode)
                brands = catalogDb.getBrandsByCategory(categoryId);
                // This is the only place the add button is made visible, so it appears only in
                // admin mode.
                addButton.setVisibility(View.VISIBLE);
            }
            else
            {
                // Retrieve brands from a category for the current client
                brands = catalogDb.getBrandsByClientAndCategory(sharedPreferences.getInt("Id_Cliente", 0), categoryId);
            }

            RecyclerView rvBrands = view.findViewById(R.id.rvMarcas);
            rvBrands.setLayoutManager(new LinearLayoutManager(getActivity()));
            rvBrands.setHasFixedSize(true);
            // The adapter receives the same cursor and listener, so the position passed back on a
            // tap indexes a row of brands.
            rvBrands.setAdapter(new BarAdapter(brands, getActivity(), brandClickListener));
        }

        return view;
    }

    /**
     * As a field initializer, this lambda exists before onCreateView runs. It reads brands, type
     * and adminMode only when a row is tapped, so it sees the values set there.
     */
    ItemClickListener brandClickListener = ((view, position) -> {

        // Retrieve the brand id and open ArticlesFragment
        brands.moveToPosition(position);

        Bundle bundle = new Bundle();
        bundle.putInt("Tipo", type);
        // Column 0 of either brand query is taken as the brand id, so both queries must keep the
        // id as their first column.
        bundle.putInt("Id_Marca", brands.getInt(0));
        bundle.putBoolean("AdicionarArtigoAdmin", adminMode);

        Fragment newFragment = new ArticlesFragment();
        newFragment.setArguments(bundle);

        // Changing the fragment at runtime
        MainActivity.currentFragment = adminMode ? MainActivity.FragmentoVisivel.AdicionarArtigoAdmin : MainActivity.FragmentoVisivel.AdicionarArtigoEmpregadoMesa;
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameMain, newFragment, "findThisFragment");
        // Adding to the back stack means Back pops ArticlesFragment and returns to this brand
        // list.
        transaction.addToBackStack(null);
        transaction.commit();

    });

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The add button is the only view registered with this listener. It is reachable only
            // in admin mode.
            case R.id.btnAdicionar:

                Bundle bundle = new Bundle();
                // Only the category id is passed on. AddBrandFragment receives neither "Tipo" nor
                // the admin flag.
                bundle.putInt("Id_Categoria", categoryId);

                Fragment newFragment = new AddBrandFragment();
                newFragment.setArguments(bundle);

                AppHelper.getInstance().replaceFragment(getActivity().getSupportFragmentManager(), newFragment, R.id.frameMain, "AdicionarMarca", true);

                break;
        }
    }

}
