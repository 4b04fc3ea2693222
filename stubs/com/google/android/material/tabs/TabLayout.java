/*
 * Stand-in for Material Components' TabLayout, written for this project: a row of equal tabs;
 * a tap selects a tab, the selected tab's view is in the selected state, and listeners hear of
 * every change. Tied to a ViewPager, it follows the pager's page and turns it.
 */
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's horizontally scrolling strip, this is a LinearLayout, so tabs always share
 * the width equally and never scroll.
 */
public class TabLayout extends LinearLayout {
    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selectedTab;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Tabs and titles are read from the adapter once, where the library rebuilds them when the
     * adapter's data changes. Each call adds another tab and page listener and keeps those of
     * earlier calls; the library removes its earlier setup's listeners.
     */
    public void setupWithViewPager(final ViewPager viewPager) {
        removeAllViews();
        tabs.clear();
        selectedTab = null;
        for (int position = 0; position < viewPager.getAdapter().getCount(); position++) {
            Tab tab = new Tab(position);
            TextView title = new TextView(getContext());
            title.setText(viewPager.getAdapter().getPageTitle(position));
            tab.setCustomView(title);
            tabs.add(tab);
            addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        selectTab(getTabAt(viewPager.getCurrentItem()));
        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(getTabAt(position));
            }
        });
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    private void selectTab(Tab tab) {
        Tab previous = selectedTab;
        List<OnTabSelectedListener> current = new ArrayList<>(listeners);
        if (tab == previous) {
            for (OnTabSelectedListener listener : current) {
                listener.onTabReselected(tab);
            }
            return;
        }
        selectedTab = tab;
        if (previous != null) {
            previous.view.setSelected(false);
            for (OnTabSelectedListener listener : current) {
                listener.onTabUnselected(previous);
            }
        }
        tab.view.setSelected(true);
        for (OnTabSelectedListener listener : current) {
            listener.onTabSelected(tab);
        }
    }

    public class Tab {
        private final int position;
        private final FrameLayout view;

        private Tab(int position) {
            this.position = position;
            view = new FrameLayout(getContext());
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(Tab.this);
                }
            });
        }

        public int getPosition() {
            return position;
        }

        public Tab setCustomView(View customView) {
            view.removeAllViews();
            view.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            customView.setSelected(view.isSelected());
            return this;
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }
}
