/*
 * Stand-in for androidx.swiperefreshlayout's SwipeRefreshLayout, written for this project: a
 * frame around one scrolling child; pulling down by 64 dp while that child is at its top asks the
 * listener to refresh. No spinner is drawn.
 */
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    private static final int PULL_DISTANCE_DP = 64;

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Watches the gesture on its way to the child, which keeps handling it as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && listener != null) {
            View child = getChildAt(0);
            float pulled = ev.getY() - downY;
            if (pulled > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density
                    && (child == null || !child.canScrollVertically(-1))) {
                refreshing = true;
                listener.onRefresh();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
