/*
 * Shows two photo galleries as swipeable tabs. onCreateView inflates the layout, sets the shared
 * toolbar title and builds one GalleryFragment per tab, each with a bundle whose "Tipo" key picks
 * the kind of image, then links the TabLayout to the ViewPager. The static visible flag is true
 * from onResume until onStop, and any class can read it.
 */
package app.projection.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.adapters.TabPagerAdapter;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;

public class ProjectionsFragment extends Fragment {
    /**
     * Static, so every instance shares one value and it can be read without a reference to the
     * fragment; it starts as false.
     */
    public static boolean visible = false;

    @Override
    public void onResume() {
        super.onResume();
        // Set only after super.onResume() has returned.
        visible = true; //Fragmento visivel
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop() runs, the reverse of the order in onResume().
        visible = false; //Fragmento deixa de estar visivel
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_projecoes, container, false);

        MainActivity.toolbar.setTitle(R.string.projecoes);

        ViewPager viewPager = rootView.findViewById(R.id.viewPager);
        TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);

        Bundle bundlePromocional = new Bundle();
        bundlePromocional.putInt("Tipo", 1); //Imagens promocionais

        Bundle bundleUtilizador = new Bundle();
        bundleUtilizador.putInt("Tipo", 2); //Imagens User

        // The child fragment manager makes the gallery pages belong to this fragment. The order of
        // adding fixes tab positions: user photos (Tipo 2) at 0 and promotional (Tipo 1) at 1.
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        tabPagerAdapter.addFragment(new GalleryFragment(), "Fotos Utilizador", bundleUtilizador);//0
        tabPagerAdapter.addFragment(new GalleryFragment(), "Fotos Promocionais", bundlePromocional);//1

        viewPager.setAdapter(tabPagerAdapter);

        tabLayout.setTabTextColors(getResources().getColor(android.R.color.white), getResources().getColor(R.color.gold2us));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.black2us));
        // Comes after setAdapter so the tabs are built from the adapter's pages. Unselected labels
        // are white and the selected one is gold2us.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }
}
