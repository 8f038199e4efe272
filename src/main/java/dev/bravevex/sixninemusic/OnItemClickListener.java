/*
 * Receives dashboard tile clicks with the tapped view and its holder.
 */
package dev.bravevex.sixninemusic;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, ItemViewHolder holder);
}
