/*
 * Stand-in for androidx.recyclerview's RecyclerView, written for this project: a scrolling
 * vertical list that creates and binds one view holder per item of its adapter when the adapter
 * is set. Views are not recycled.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
    public static final int VERTICAL = LinearLayout.VERTICAL;

    private final LinearLayout list;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Every item is laid out, so the size never depends on the adapter's contents alone.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * The items always form a vertical list, whatever the layout manager.
     */
    public void setLayoutManager(LayoutManager layout) {
    }

    public void setAdapter(Adapter adapter) {
        list.removeAllViews();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            list.addView(holder.itemView);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }
}
