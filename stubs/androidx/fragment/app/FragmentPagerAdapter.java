/*
 * Stand-in for androidx.fragment's FragmentPagerAdapter, written for this project: each page is a
 * fragment added into the ViewPager, whose view is then the page.
 */
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction curTransaction;

    public FragmentPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    /**
     * Unlike the library, which reattaches a fragment already found under this tag, this always
     * adds a new one from getItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        curTransaction.add(container.getId(), fragment, "android:switcher:" + container.getId() + ":" + position);
        return fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            curTransaction.commitNowAllowingStateLoss();
            curTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).host.getView() == view;
    }
}
