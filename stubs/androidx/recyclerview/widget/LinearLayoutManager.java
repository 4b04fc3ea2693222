/*
 * Stand-in for androidx.recyclerview's LinearLayoutManager, written for this project; the
 * RecyclerView stand-in always lays its items out as a vertical list.
 */
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }
}
