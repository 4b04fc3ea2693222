/*
 * Serves a list of fragments to a ViewPager in the order they were added. addFragment appends to
 * the list, the page count follows its size, and replaceFragment swaps one fragment while keeping
 * the others at their positions.
 */
package com.milatro.stringeeapp.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragmentList = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    public void addFragment(Fragment fragment) {
        mFragmentList.add(fragment);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Defers to the default PagerAdapter title, which is null, so pages have no titles.
        return super.getPageTitle(position);
    }

    public Fragment getFragment(int position) {
        return mFragmentList.get(position);
    }

    /**
     * The fragment is removed and the new one inserted at the same index, so the others keep their
     * positions; an out-of-range index throws before the list changes.
     */
    public void replaceFragment(int position, Fragment fragment) {
        mFragmentList.remove(position);
        mFragmentList.add(position, fragment);
    }
}
