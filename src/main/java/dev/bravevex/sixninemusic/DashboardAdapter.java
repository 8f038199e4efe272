/*
 * Builds the dashboard's tile list: one holder per title string, each wired once at creation with
 * a click forwarder and a layout listener that keeps its height at the aspect ratio of its width.
 * Binding goes through the dashboard, which must implement ItemBindingProvider, and every tile
 * uses the same R.raw.tile image.
 */
package dev.bravevex.sixninemusic;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dev.bravevex.sixninemusic.databinding.ItemBinding;

/**
 * One tile per entry of R.array.activity_000_titles; the aspect "w:h" sets each tile's height
 * from its width.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final DashboardActivity dashboard;
    private final OnItemClickListener listener;
    private final String aspect;
    private final String[] titles;

    public DashboardAdapter(DashboardActivity dashboard, OnItemClickListener listener, String aspect) {
        this.dashboard = dashboard;
        this.listener = listener;
        this.aspect = aspect;
        this.titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = new ItemViewHolder(ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        // The holder itself is passed on, so the listener can read its current adapter position at
        // click time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, holder);
            }
        });
        // aspect must be two integers joined by ':', the first nonzero, or the parse or division
        // below throws.
        final String[] ratio = aspect.split(":");
        holder.itemView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Integer math truncates: aspect "16:9" with width 320 gives 320 * 9 / 16 = 180,
                // and width 325 gives 182.
                int height = (right - left) * Integer.parseInt(ratio[1]) / Integer.parseInt(ratio[0]);
                // Setting the height only when it differs ends the cycle: the relayout it causes
                // computes the same height and changes nothing.
                if (v.getLayoutParams().height != height) {
                    v.getLayoutParams().height = height;
                    // A layout request made during layout waits for the next pass.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.requestLayout();
                        }
                    });
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ((ItemBindingProvider) dashboard).getItemBindingUtils().bind((ItemBinding) holder.binding, titles[position], R.raw.tile);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
