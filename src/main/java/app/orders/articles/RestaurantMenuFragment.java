/*
 * Shows a restaurant menu as five cards, and each card opens a catalog screen for one section.
 * Every click builds a bundle holding a numeric "Tipo" and the admin flag, picks a target
 * fragment, sets MainActivity.currentFragment from the admin flag, and replaces the content of
 * frameMain, adding the step to the back stack. Cards for types 3, 5 and 6 go through
 * openCategory, type 4 goes through openDrinks, and type 8 is handled inline. The admin flag is
 * read from the arguments after the listeners are attached, which works because every listener
 * reads the field only when clicked.
 */
package app.orders.articles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.fragments.admin.CategoryListFragment;

public class RestaurantMenuFragment extends Fragment
{
    /**
     * menuVisible is public and static. It is true from view creation until onDestroyView runs.
     */
    private boolean adminMode = false; public static boolean menuVisible;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_menu_restaurant, container, false);

        MainActivity.toolbar.setTitle(R.string.menuRestaurante);
        View cardALaCarte = view.findViewById(R.id.cardALaCarte);
        View cardBebida = view.findViewById(R.id.cardBebida);
        View cardVinho = view.findViewById(R.id.cardVinho);
        View cardSobremesa = view.findViewById(R.id.cardSobremesa);
        View cardCafe = view.findViewById(R.id.cardCafe);

        // The numbers passed here become the "Tipo" value that the target fragment receives. Each
        // card has its own value.
        cardALaCarte.setOnClickListener(v -> openCategory(3));
        cardBebida.setOnClickListener(v -> openDrinks(4));
        cardVinho.setOnClickListener(v ->
        {
            Fragment newFragment;
            // The wine card cannot use either helper: its non-admin target is CategoriesFragment,
            // while openCategory would open CartFragment and openDrinks always opens
            // CategoryFragment.
            int type = 8;

            Bundle bundle = new Bundle();
            bundle.putInt("Tipo", type);
            bundle.putBoolean("AdicionarArtigoAdmin", adminMode);

            if(adminMode)
                newFragment = new CategoryFragment();
            else
                newFragment = new CategoriesFragment();

            newFragment.setArguments(bundle);

            // Abrir o fragmento referente aos vinhos
            MainActivity.currentFragment = adminMode ? MainActivity.FragmentoVisivel.AdicionarArtigoAdmin : MainActivity.FragmentoVisivel.AdicionarArtigoEmpregadoMesa;
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frameMain, newFragment, "findThisFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        });
        cardSobremesa.setOnClickListener(v -> openCategory(5));
        cardCafe.setOnClickListener(v -> openCategory(6));

        // This is read after the listeners are set, but that is safe because the lambdas read
        // adminMode when clicked, not when created.
        Bundle bundle = getArguments();

        if(bundle != null)
            adminMode = bundle.getBoolean("AdicionarArtigoAdmin");

        menuVisible = true;

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Clearing menuVisible here pairs with setting it in onCreateView, so the flag follows the
        // view's lifetime and not the fragment's.
        super.onDestroyView();

        menuVisible = false;
    }

    /**
     * Example: openCategory(5) with adminMode false opens CartFragment with "Tipo" 5 and
     * "AdicionarArtigoAdmin" false. In admin mode it opens CategoryListFragment instead.
     */
    private void openCategory(int type)
    {
        Fragment newFragment;

        Bundle bundle = new Bundle();
        bundle.putInt("Tipo", type);
        bundle.putBoolean("AdicionarArtigoAdmin", adminMode);

        if(adminMode)
            newFragment = new CategoryListFragment();
        else
            newFragment = new CartFragment();

        newFragment.setArguments(bundle);

        // Abrir o fragmento referente à categoria escolhida
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameMain, newFragment, "findThisFragment");
        transaction.addToBackStack(null);
        transaction.commit();

        // Assigning this after commit() still happens before the replacement runs, because
        // commit() only schedules the transaction on the main thread.
        MainActivity.currentFragment = adminMode ? MainActivity.FragmentoVisivel.AdicionarArtigoAdmin : MainActivity.FragmentoVisivel.AdicionarArtigoEmpregadoMesa;
    }

    /**
     * The target is CategoryFragment in both modes. adminMode only changes the bundle flag and the
     * value of currentFragment.
     */
    private void openDrinks(int type)
    {
        Fragment newFragment;

        Bundle bundle = new Bundle();
        bundle.putInt("Tipo", type);
        bundle.putBoolean("AdicionarArtigoAdmin", adminMode);

        newFragment = new CategoryFragment();

        newFragment.setArguments(bundle);

        // Abrir o fragmento referente ao Menu de Bebidas
        MainActivity.currentFragment = adminMode ? MainActivity.FragmentoVisivel.AdicionarArtigoAdmin : MainActivity.FragmentoVisivel.AdicionarArtigoEmpregadoMesa;
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameMain, newFragment, "findThisFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
