/*
 * Stand-in for androidx.viewpager's ViewPager, written for this project: it shows the current
 * page of its adapter and hides the others; setCurrentItem switches at once, without a swipe.
 * Pages are made, as in the library, when the pager is first measured, for the current item and
 * up to the off-screen limit on each side, and are kept from then on.
 */
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    private PagerAdapter adapter;
    private int currentItem;
    private int offscreenPageLimit = 1;
    private final SparseArray<Object> items = new SparseArray<>();
    private final List<OnPageChangeListener> onPageChangeListeners = new ArrayList<>();

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        items.clear();
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = limit;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        if (item == currentItem) {
            return;
        }
        currentItem = item;
        requestLayout();
        showCurrentItem();
        for (OnPageChangeListener listener : new ArrayList<>(onPageChangeListeners)) {
            listener.onPageSelected(item);
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        onPageChangeListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        populate();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A page's view may be added later than its page object is made (a fragment's view comes
     * when the fragment reaches that state), so each added view is shown or hidden as it comes.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showCurrentItem();
    }

    private void populate() {
        if (adapter == null) {
            return;
        }
        int first = Math.max(0, currentItem - offscreenPageLimit);
        int last = Math.min(adapter.getCount() - 1, currentItem + offscreenPageLimit);
        for (int position = first; position <= last; position++) {
            if (items.get(position) == null) {
                items.put(position, adapter.instantiateItem(this, position));
            }
        }
        adapter.finishUpdate(this);
        showCurrentItem();
    }

    private void showCurrentItem() {
        Object current = items.get(currentItem);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean isCurrent = current != null && adapter.isViewFromObject(child, current);
            child.setVisibility(isCurrent ? VISIBLE : GONE);
        }
    }

    /**
     * Told the new page each time the current item changes.
     */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }
}
