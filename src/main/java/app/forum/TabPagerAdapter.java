/*
 * Supplies the pages of a tab pager from two parallel lists. addFragment appends a fragment and
 * its title at the same index. getCount, getItem and getPageTitle then read both lists by
 * position.
 */
package app.forum;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Raw lists: the casts in getItem and getPageTitle depend on addFragment being the only
     * writer.
     */
    private final List fragments = new ArrayList();
    private final List titles = new ArrayList();
    public TabPagerAdapter(FragmentManager fragmentManager)
    {
        // Only the current fragment is resumed
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }
    @Override
    public int getCount()
    {
        return fragments.size();
    }
    @Override
    public CharSequence getPageTitle(int position)
    {
        return (CharSequence) titles.get(position);
    }
    @Override
    public Fragment getItem(int position)
    {
        return (Fragment) fragments.get(position);
    }
    /**
     * The fragment and its title share one index, so the page at position 2 is titled by the third
     * call's title.
     */
    public void addFragment(Fragment fragment, String title)
    {
        fragments.add(fragment);
        titles.add(title);
    }
}
