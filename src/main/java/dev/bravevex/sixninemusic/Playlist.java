/*
 * Holds an ordered list of audio tracks with its play settings and a current position, and moves
 * through it either in sequence or by a shuffled index order, under repeat rules. A list comes
 * either from PlaylistBuilder, which gathers tracks and can be cancelled from another thread, or
 * from JSON that PlaylistFile.write saved and PlaylistFile.load read back, passed to the JSON
 * constructor. The currentIndex field is kept raw, but each read goes through currentIndex(),
 * which turns an index outside the items into -1.
 */
package dev.bravevex.sixninemusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    // MANUAL: next/previous asked for; COMPLETED: the current track came to its natural end
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by every playlist's shuffle(); reset() swaps in a fresh instance.
     */
    private static Random random = new Random();

    public String id;
    public PlaylistSource source;
    public String title;
    public String author;
    public String description;
    public String trackType;
    public String ownerId;
    public String audioFolder;
    public List<Integer> initialOrder;
    public PlaylistBuilder.State loadState;
    public String trackFilter;
    public List<AudioItem> items;
    /**
     * Maps play position to item index: shuffleOrder.get(p) is the item played p-th when
     * shuffling; null until shuffle() runs or a saved order is loaded.
     */
    public List<Integer> shuffleOrder;
    public PlaybackOrder playbackOrder;
    public RepeatMode repeatMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * May hold a stale or out-of-range value after items change; currentIndex() hides that from
     * readers.
     */
    private int currentIndex = -1;

    /**
     * id and audioFolder both take the builder's filePath; a builder without items yields an empty
     * list, not null.
     */
    private Playlist(PlaylistBuilder builder) {
        id = audioFolder = builder.filePath;
        source = builder.source;
        title = builder.title;
        author = builder.author;
        description = builder.description;
        trackType = builder.trackType;
        ownerId = builder.ownerId;
        items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
        playbackOrder = builder.playbackOrder;
        repeatMode = builder.repeatMode;
    }

    /**
     * Rebuilds a list written by PlaylistFile.write from file.json, so load must have succeeded
     * first. Missing keys fall back to null, AUTOMATIC, SEQUENTIAL, OFF and -1; an unknown enum
     * name, including an item with no type (read as ""), makes valueOf throw
     * IllegalArgumentException.
     */
    public Playlist(PlaylistFile file, Context context, byte flags) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
        title = json.optString("title", null);
        author = json.optString("author", null);
        description = json.optString("description", null);
        trackType = json.optString("trackType", null);
        ownerId = json.optString("ownerId", null);
        audioFolder = json.optString("audioFolder", null);
        playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", PlaybackOrder.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        currentIndex = json.optInt("currentIndex", -1);
        // Absent when it was written as null, since org.json's put with a null value removes the
        // key.
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>(order.length());
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        items = new ArrayList<>();
        JSONArray list = json.optJSONArray("items");
        // A missing items array leaves the list empty.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            AudioItem.Builder itemBuilder = new AudioItem.Builder();
            itemBuilder.uri = item.optString("uri", null);
            itemBuilder.title = item.optString("title", null);
            itemBuilder.description = item.optString("description", null);
            itemBuilder.type = AudioItem.ItemType.valueOf(item.optString("type"));
            items.add(itemBuilder.build());
        }
    }

    // Resets the shared random source of shuffle()
    public static void reset() {
        random = new Random();
    }

    // True when any track is not a bundled asset; such a list is built by the playlist manager
    public static boolean isExpandable(Context context) {
        // The answer comes from the resource array of track types, not from any list's items.
        for (String type : context.getResources().getStringArray(R.array.Audio425710_track_types)) {
            if (!AudioItem.ItemType.ASSET.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    // The same list (same id, and same owner when both have one), whatever its content
    public boolean sameAs(Playlist other) {
        // Two lists whose ids are both null count as the same, since ObjectUtils.equal treats two
        // nulls as equal.
        return other != null && ObjectUtils.equal(id, other.id)
                && (ownerId == null || other.ownerId == null || ownerId.equals(other.ownerId));
    }

    public int currentIndex() {
        // In a 3-item list, a stored 3 or 7 both read as -1.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex());
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Playable means the item exists and its uri is neither null nor empty.
     */
    public boolean isPlayable(int index) {
        String url = urlAt(index);
        return url != null && url.length() > 0;
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public void shuffle() {
        // Builds the identity order 0..n-1 and then permutes it, so each item appears exactly
        // once; any earlier order is discarded.
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    public boolean previous() {
        return step(-1);
    }

    public boolean advance(AdvanceReason reason) {
        // A finished track under ONE_TRACK repeats by keeping the current index; a manual skip
        // still moves on, and with no current track it starts the way step does.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex() != -1) {
            return true;
        }
        return step(1);
    }

    // Moves one track on in the play order (shuffleOrder when SHUFFLE) and returns whether there
    // is a track to play. Without a current track it starts at the first (or, backwards, the last)
    // of the order. Past either end only ALL_TRACKS wraps; otherwise there is no next track: the
    // current index stays as it is and false is returned.
    private boolean step(int delta) {
        int n = size();
        boolean shuffled = playbackOrder == PlaybackOrder.SHUFFLE;
        // A missing order, or one built for a different item count, is rebuilt before use.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != n)) {
            shuffle();
        }
        int pos = currentIndex();
        // Turns the item index into its place in the shuffled order: with order [2,0,4,1,3] and
        // item 4 current, pos becomes 2, and a step forward plays item 1.
        if (shuffled && pos != -1) {
            pos = shuffleOrder.indexOf(pos);
        }
        // Sequential with 5 items: forward from 4 gives 5, out of range, and under ALL_TRACKS (5 +
        // 5) % 5 = 0; backward from 0 gives -1, which wraps to 4.
        pos = pos == -1 ? (delta > 0 ? 0 : n - 1) : pos + delta;
        if (pos < 0 || pos >= n) {
            // An empty list never wraps, which also keeps the modulo below from dividing by zero.
            if (repeatMode != RepeatMode.ALL_TRACKS || n == 0) {
                return false;
            }
            pos = (pos + n) % n;
        }
        currentIndex = shuffled ? shuffleOrder.get(pos) : pos;
        return true;
    }

    /**
     * Collects a list's settings and tracks, possibly on a worker thread while another thread may
     * cancel it; state is volatile and is only changed under the builder's lock after
     * construction, so a cancel is never overwritten.
     */
    public static class PlaylistBuilder {

        public enum State { INITIALIZED, POPULATED, CANCELLED, STARTING, EXPANDING }

        public volatile State state = State.INITIALIZED;
        public String filePath;
        public List<AudioItem> items;
        public long timestamp;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerId;
        public String title;
        public String author;
        public String description;
        public String trackType;

        /**
         * Starts in INITIALIZED with no path and no items.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Starts in STARTING; the id becomes both the built list's id and its audioFolder.
         */
        public PlaylistBuilder(String id, PlaylistSource source) {
            filePath = id;
            this.source = source;
            state = State.STARTING;
        }

        // Adds one item per entry; each type must name an AudioItem.ItemType constant
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Marks expansion only when not already cancelled, so a cancel made before the call
            // sticks.
            synchronized (this) {
                if (state != State.CANCELLED) {
                    state = State.EXPANDING;
                }
            }
            // Repeated calls append to the same list.
            if (items == null) {
                items = new ArrayList<>(files.length);
            }
            // titles, descriptions and types must be at least as long as files; a cancel stops
            // adding part-way and keeps the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Builder itemBuilder = new AudioItem.Builder();
                itemBuilder.uri = files[i];
                itemBuilder.title = titles[i];
                itemBuilder.description = descriptions[i];
                itemBuilder.type = AudioItem.ItemType.valueOf(types[i]);
                items.add(itemBuilder.build());
            }
            // timestamp and POPULATED are set only when the run was not cancelled.
            synchronized (this) {
                if (state != State.CANCELLED) {
                    timestamp = System.currentTimeMillis();
                    state = State.POPULATED;
                }
            }
            return this;
        }

        /**
         * Does not check state: a cancelled builder still builds a list from whatever it holds.
         */
        public Playlist build() {
            return new Playlist(this);
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Moves one playlist to and from JSON text: write serializes the playlist given at
     * construction, and load parses a file into json for the Playlist JSON constructor. state is
     * volatile, so CANCELLED set from another thread stops a load that is in progress.
     */
    public static class PlaylistFile {

        public enum FileState { LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

        public volatile FileState state;
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        // Reads the JSON text of an app file; lastModified is the stored save time, or the
        // file's own time when the file holds none
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // Cancellation is checked before each 4096-char read.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    text.append(buffer, 0, n);
                }
            }
            // A cancelled load returns without parsing and leaves state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
            } catch (JSONException e) {
                // Bad JSON leaves state ERROR and surfaces as IOException; a read failure above
                // throws with state still LOADING.
                state = FileState.ERROR;
                throw new IOException(e);
            }
            lastModified = json.optLong("timestamp", context.getFileStreamPath(filename).lastModified());
            state = FileState.LOADED;
        }

        public void write(DataOutputStream out) throws IOException {
            // Taken once and written as "timestamp", so a later load gets back this same time.
            lastModified = System.currentTimeMillis();
            try {
                JSONArray items = new JSONArray();
                // Each item's type must be set, since its name() is written.
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // Null values such as a missing author or shuffleOrder drop their key, which the
                // JSON constructor reads back as its default; currentIndex() stores -1 for an
                // out-of-range index.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("source", playlist.source.name())
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("description", playlist.description)
                        .put("trackType", playlist.trackType)
                        .put("ownerId", playlist.ownerId)
                        .put("audioFolder", playlist.audioFolder)
                        .put("playbackOrder", playlist.playbackOrder.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex())
                        .put("shuffleOrder", playlist.shuffleOrder != null ? new JSONArray(playlist.shuffleOrder) : null)
                        .put("items", items)
                        .put("timestamp", lastModified);
                // Written as raw UTF-8 bytes with no length prefix; load parses the whole file as
                // one JSON object, so the output should hold nothing else.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
