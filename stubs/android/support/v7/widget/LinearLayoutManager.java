// A small stand-in for the Android support library's LinearLayoutManager, written for this project:
// it scrolls its RecyclerView's rows and finds the first row shown whole.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null)
            recyclerView.scrollToRow(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstCompletelyVisibleRow();
    }
}
