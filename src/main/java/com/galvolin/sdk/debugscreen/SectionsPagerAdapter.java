/*
 * Fragment pager adapter for three debug tabs, with the count taken from the titles array.
 * FragmentPagerAdapter calls getItem only when it has no fragment for a position. instantiateItem
 * records whichever fragment the superclass returns, created or restored, and destroyItem removes
 * it, so getFragment reflects only fragments currently attached.
 */
package com.galvolin.sdk.debugscreen;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Pager adapter for the debug tabs: beacons at index 0, actions at 1 and triggers at 2. It keeps
 * the fragments the ViewPager currently holds so that DebugActivity can update them.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {
    private static final String[] TITLES = {"Beacons", "Actions", "Triggers"};

    /**
     * Keyed by tab position; an entry exists only between instantiateItem and destroyItem for that
     * position.
     */
    private final SparseArray<Fragment> mFragments = new SparseArray<>();

    public SectionsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return BeaconsFragment.newInstance();
            case 1:
                return ActionsFragment.newInstance();
            case 2:
                return TriggersFragment.newInstance();
            default:
                // Positions outside 0 to 2 throw instead of returning null; the pager asks only
                // for positions below getCount, which is 3.
                throw new IllegalArgumentException("No debug tab at position " + position);
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The superclass may hand back an existing fragment, found after a configuration change,
        // without calling getItem. For that reason the map is filled here rather than in getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns the fragment the ViewPager holds at position, or null when it holds none there. No
     * fragment is created here.
     */
    @Nullable
    public Fragment getFragment(int position) {
        return mFragments.get(position);
    }
}
