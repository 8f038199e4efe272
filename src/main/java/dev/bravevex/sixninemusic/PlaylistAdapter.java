/*
 * Shows a Playlist as rows of title and description, with an indicator on the row at the list's
 * current index. Taps and context-menu requests reach the two listeners as row positions. The
 * adapter reads the playlist live, so after a change the caller must notify it, as setPlaylist
 * does when the list is replaced.
 */
package dev.bravevex.sixninemusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistMenuListener {
        void onPlaylistContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, which shows no rows.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistMenuListener menuListener;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistMenuListener menuListener,
                           Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Full refresh, since the new list may differ in both length and content.
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    // A tap plays the row; a long press opens its context menu (the framework's default long click)
    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current row shows its indicator; INVISIBLE keeps the row the same size either
        // way.
        holder.indicator.setVisibility(position == playlist.currentIndex() ? View.VISIBLE : View.INVISIBLE);
        // Listeners are set on every bind, replacing those of the holder's earlier position when
        // the holder is reused.
        holder.itemView.setOnClickListener(v -> itemListener.onPlaylistItemClick(position));
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> menuListener.onPlaylistContextMenu(menu, position));
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Caches the three views of R.layout.audio_playlist_item so binding skips findViewById.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView indicator;
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            indicator = itemView.findViewById(R.id.playlist_item_indicator);
            title = itemView.findViewById(R.id.playlist_item_title);
            description = itemView.findViewById(R.id.playlist_item_description);
        }
    }
}
