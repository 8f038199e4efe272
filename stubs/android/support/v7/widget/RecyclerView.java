// A small stand-in for the Android support library's RecyclerView, written for this project:
// a ScrollView holding a vertical LinearLayout with one row (view holder) per adapter item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private int pendingRow = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.owner = null;
        this.adapter = adapter;
        if (adapter != null)
            adapter.owner = this;
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * The recycle flag is ignored.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    /**
     * Empty: the fixed-size hint has no effect in this stub.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (layoutManager != null)
            layoutManager.recyclerView = this;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    void rebuild() {
        for (ViewHolder holder : holders)
            holder.position = NO_POSITION;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null)
            bindAll(adapter);
    }

    /**
     * Unlike the real RecyclerView, which creates holders only for rows on screen and recycles
     * them, every item here gets its own newly created and bound holder.
     */
    private <VH extends ViewHolder> void bindAll(Adapter<VH> adapter) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            VH holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
            holder.position = i;
            holder.id = adapter.getItemId(i);
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            rows.addView(holder.itemView);
        }
    }

    void scrollToRow(int position) {
        pendingRow = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingRow >= 0 && pendingRow < rows.getChildCount()) {
            scrollTo(0, rows.getChildAt(pendingRow).getTop());
            // Kept until the rows outgrow the view, so rows sized after this pass still scroll.
            if (rows.getHeight() > getHeight())
                pendingRow = NO_POSITION;
        } else {
            pendingRow = NO_POSITION;
        }
    }

    int firstCompletelyVisibleRow() {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            int top = rows.getTop() + row.getTop();
            if (top >= getScrollY() && top + row.getHeight() <= getScrollY() + getHeight())
                return i;
        }
        return NO_POSITION;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView owner;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public long getItemId(int position) {
            return NO_ID;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Rebuilds all rows at once, where the real RecyclerView defers the rebind to its next
         * layout pass.
         */
        public final void notifyDataSetChanged() {
            if (owner != null)
                owner.rebuild();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        long id = NO_ID;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        public final long getItemId() {
            return id;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
