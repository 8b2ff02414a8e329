/*
 * Backs a tabbed pager with fragments registered in order through addFragment. Each page's
 * fragment, tab title and argument bundle are kept in three parallel lists.
 */
package app.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * addFragment grows all three lists together, so a page's entries share one index.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    ArrayList<String>   titles = new ArrayList<>();
    ArrayList<Bundle> fragmentArguments = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public int getCount()
    {
        // The page count equals the number of addFragment calls.
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return this.titles.get(position);
    }

    public void addFragment(Fragment fragment, String name, Bundle bundle)
    {
        fragments.add(fragment);
        titles.add(name);
        fragmentArguments.add(bundle);
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragmentToReturn = fragments.get(position);
        // Each time this page is requested, the bundle stored for this position is passed to the
        // fragment through setArguments().
        fragmentToReturn.setArguments(fragmentArguments.get(position));
        return fragmentToReturn;
    }
}
