/*
 * Keeps two parallel lists that only add fills. The pager reads the page count from getCount, each
 * page's fragment from getItem and its tab label from getPageTitle, all by the same index.
 */
package br.com.allaria.movit.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the events screen, one fragment and one tab title per page, in the order added.
 */
public class EventsTabsAdapter extends FragmentPagerAdapter {
    /**
     * Index i here and in titles describe the same page; add keeps both lists the same length.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public EventsTabsAdapter(FragmentManager manager) {
        super(manager);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Pages added after the pager already has this adapter appear only after notifyDataSetChanged.
     */
    public void add(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
