/*
 * Tests the playlist manager service's LOAD, SAVE, EXPAND and CANCEL actions, and Playlist's next
 * and previous rules. listen() records each manager broadcast in got as its action name, plus ":"
 * and the status extra when one is present. send() and await() start the service and pump until
 * the expected number of broadcasts has arrived, so the tests can compare the exact ordered list.
 * status() reads the manager's persisted status, and getCurrentPlaylist/setCurrentPlaylist read
 * and set the manager's static current list directly.
 */
package dev.bravevex.sixninemusic;

import static dev.bravevex.sixninemusic.Audio425710_PlaylistManager.*;
import static dev.bravevex.sixninemusic.Playlist.AdvanceReason.*;
import static dev.bravevex.sixninemusic.Playlist.PlaylistSource.AUTOMATIC;
import static dev.bravevex.sixninemusic.Playlist.RepeatMode.*;
import static dev.bravevex.sixninemusic.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import dev.bravevex.sixninemusic.Playlist.PlaybackOrder;
import dev.bravevex.sixninemusic.Playlist.PlaylistBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The same file name the audio screen uses; the first-start test checks that this file exists.
     */
    private static final String FILE = "Audio425710_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as the LOAD max age.
     */
    private static final long DAY = 86400000L;
    /**
     * JUnit makes a new test instance per method, so each test starts with an empty list.
     */
    private final List<String> got = new ArrayList<>();

    /** First start: LOAD finds no file, EXPAND fills the rows and saves; a row's tap and long press. */
    @Test
    public void firstStartExpandsSavesAndShowsRows() throws Exception {
        AppHost.setUp();
        listen();
        Audio425710 a = Robolectric.buildActivity(Audio425710.class).setup().get();
        await(3);
        // With no file yet, LOAD reports NOT_FOUND. The start then expands the list and saves it,
        // in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(SAVED, status());
        assertTrue(AppHost.app().getFileStreamPath(FILE).exists());
        ViewGroup rows = rows(a);
        assertEquals(3, rows.getChildCount());
        String[] titles = a.getResources().getStringArray(R.array.Audio425710_track_titles);
        String[] descriptions = a.getResources().getStringArray(R.array.Audio425710_track_descriptions);
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(rows.getChildAt(i), R.id.playlist_item_title));
            assertEquals(descriptions[i], text(rows.getChildAt(i), R.id.playlist_item_description));
        }
        Playlist playlist = AppHost.field(a, "playlist");
        // Before any tap the current index is -1; tapping row 0 makes it 0.
        assertEquals(-1, playlist.currentIndex());
        rows.getChildAt(0).performClick();
        assertEquals(0, playlist.currentIndex());

        assertTrue(rows.getChildAt(1).performLongClick());
        // The long press builds the window's private context menu. For row 1, its first item has
        // group 6 and item id 1.
        Menu menu = AppHost.field(a.getWindow(), "mContextMenu");
        assertEquals(6, menu.getItem(0).getGroupId());
        assertEquals(1, menu.getItem(0).getItemId());
    }

    /** SAVE then LOAD gives the same list (FRESH); a future-dated file is STALE. */
    @Test
    public void savedFileLoadsFreshFutureOneIsStale() throws Exception {
        AppHost.setUp();
        listen();
        PlaylistBuilder b = new PlaylistBuilder("Audio425710/p", AUTOMATIC);
        b.ownerId = "owner";
        b.playbackOrder = PlaybackOrder.SHUFFLE;
        b.repeatMode = ALL_TRACKS;
        Playlist saved = b.addTracks(new String[] {"a.ogg", "http://127.0.0.1:1/b.ogg"}, new String[] {"A", "B"},
                new String[] {"dA", "dB"}, new String[] {"ASSET", "REMOTE_FILE"}).build();
        // A fixed shuffle order lets the round trip be compared against known values.
        saved.shuffleOrder = Arrays.asList(1, 0);
        saved.setCurrentIndex(1);
        setCurrentPlaylist(saved);
        // A max age of 0 leaves the max-age extra out entirely; see intent().
        send(ACTION_SAVE, FILE, 0);
        assertEquals(SAVED, status());
        // Clearing the holder makes sure the LOAD below installs a new list and does not leave the
        // old one in place.
        setCurrentPlaylist(null);
        send(ACTION_LOAD, FILE, DAY);
        assertEquals(FRESH, status());
        Playlist loaded = getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertTrue(loaded.sameAs(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals("dB", loaded.itemAt(1).description);
        assertEquals(PlaybackOrder.SHUFFLE, loaded.playbackOrder);
        assertEquals(ALL_TRACKS, loaded.repeatMode);
        assertEquals(Arrays.asList(1, 0), loaded.shuffleOrder);
        assertEquals(1, loaded.currentIndex());

        // A timestamp one day in the future counts as STALE even though its age is under the max.
        // The current list is kept unchanged.
        write(json().put("timestamp", System.currentTimeMillis() + DAY).toString());
        send(ACTION_LOAD, FILE, DAY);
        assertEquals(STALE, status());
        assertSame(loaded, getCurrentPlaylist());
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE"), got);
    }

    /** A file older than the max age is STALE: the start rebuilds and saves the list. */
    @Test
    public void oldFileIsStaleAndRebuilt() throws Exception {
        AppHost.setUp();
        // A two-day-old file with no items is STALE for the screen's load, so the start rebuilds
        // three rows and rewrites the file with a new timestamp.
        write("{\"id\":\"x\",\"items\":[],\"timestamp\":" + (System.currentTimeMillis() - 2 * DAY) + "}");
        listen();
        Audio425710 a = Robolectric.buildActivity(Audio425710.class).setup().get();
        await(3);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(3, rows(a).getChildCount());
        JSONObject json = json();
        assertEquals(3, json.getJSONArray("items").length());
        assertTrue(System.currentTimeMillis() - json.getLong("timestamp") < 60000);
    }

    /** LOAD of no filename or of a non-JSON file; EXPAND without a current playlist. */
    @Test
    public void loadAndExpandErrors() throws Exception {
        AppHost.setUp();
        listen();
        // An empty file name gives a plain ERROR broadcast, while a file that is not JSON gives
        // NOT_LOADED with ERROR_LOADING. EXPAND with no current list gives ERROR with
        // ERROR_EXPANDING.
        send(ACTION_LOAD, "", DAY);
        assertEquals(ERROR_LOADING, status());
        write("not json");
        send(ACTION_LOAD, FILE, DAY);
        assertEquals(ERROR_LOADING, status());
        assertNull(getCurrentPlaylist());
        send(ACTION_EXPAND, FILE, 0);
        assertEquals(ERROR_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "PLAYLIST_NOT_LOADED:ERROR_LOADING", "ERROR:ERROR_EXPANDING"), got);
    }

    /** CANCEL stops the load and the expand queued behind it. */
    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        AppHost.setUp();
        listen();
        Playlist current = new PlaylistBuilder("Audio425710/p", AUTOMATIC).build();
        setCurrentPlaylist(current);
        Audio425710_PlaylistManager m = AppHost.service(Audio425710_PlaylistManager.class);
        // Start ids 1 to 3 reach one service instance in this order, so CANCEL is queued before
        // the LOAD and the EXPAND that follow it.
        m.onStartCommand(intent(ACTION_CANCEL, null, 0), 0, 1);
        m.onStartCommand(intent(ACTION_LOAD, FILE, DAY), 0, 2);
        await(1);
        assertEquals(CANCELLED_LOADING, status());
        m.onStartCommand(expand(), 0, 3);
        await(2);
        assertEquals(CANCELLED_EXPANDING, status());
        // Both tasks were cancelled, so the current list is the same object and no file was
        // written.
        assertSame(current, getCurrentPlaylist());
        assertFalse(AppHost.app().getFileStreamPath(FILE).exists());
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), got);
    }

    /** EXPAND with no screen bound hands the expanded list to the player holding the old one. */
    @Test
    public void expandUpdatesThePlayersList() throws Exception {
        AppHost.setUp();
        listen();
        Playlist current = new PlaylistBuilder("Audio425710/p", AUTOMATIC).build();
        setCurrentPlaylist(current);
        // The player holds the old list, and after the expand it holds the manager's new
        // three-item list.
        AudioService.setPlaylist(current);
        AppHost.app().startService(expand());
        await(2);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(3, getCurrentPlaylist().items.size());
        assertSame(getCurrentPlaylist(), AppHost.service(AudioService.class).getPlaylist());
    }

    /**
     * All four resource extras point to the same array; only the resulting item count is checked.
     * The save flag is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
     */
    private static Intent expand() {
        Intent expand = intent(ACTION_EXPAND, FILE, 0);
        for (String k : new String[] {EXTRA_FILES_RESID, EXTRA_TITLES_RESID, EXTRA_DESCRIPTIONS_RESID, EXTRA_TRACKTYPES_RESID}) {
            expand.putExtra(k, R.array.Audio425710_track_types);
        }
        return expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /** Next and previous per repeat mode and in shuffle order. */
    @Test
    public void advanceAndPreviousRules() {
        Playlist p = new PlaylistBuilder("p", AUTOMATIC).addTracks(
                new String[] {"a", "b", "c"}, new String[3], new String[3], new String[] {"ASSET", "ASSET", "ASSET"}).build();
        p.repeatMode = OFF;
        // Traced from index -1 with repeat off: MANUAL moves to 0; previous at 0 fails. At index
        // 2, COMPLETED fails and previous moves to 1.
        is(true, p.advance(MANUAL), p, 0);
        is(false, p.previous(), p, 0);
        p.setCurrentIndex(2);
        is(false, p.advance(COMPLETED), p, 2);
        is(true, p.previous(), p, 1);
        p.repeatMode = ONE_TRACK;
        // With single-track repeat, COMPLETED stays on 1 but reports true because the track
        // replays. MANUAL still moves to 2, and MANUAL at the end fails.
        is(true, p.advance(COMPLETED), p, 1);
        is(true, p.advance(MANUAL), p, 2);
        is(false, p.advance(MANUAL), p, 2);
        p.repeatMode = ALL_TRACKS;
        // With repeat-all, both directions wrap: COMPLETED at 2 goes to 0, and previous at 0 goes
        // to 2.
        is(true, p.advance(COMPLETED), p, 0);
        is(true, p.previous(), p, 2);

        p.playbackOrder = PlaybackOrder.SHUFFLE;
        // shuffle() must produce a permutation of every index; sorting the copy checks this
        // without depending on the random order.
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        order.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), order);
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        p.setCurrentIndex(-1);
        p.repeatMode = OFF;
        // With order [2, 0, 1], advancing follows that order and fails after 1, the last entry.
        // Under repeat-all it wraps from 1 back to 2, and previous from 2 wraps to 1.
        is(true, p.advance(MANUAL), p, 2);
        is(true, p.advance(MANUAL), p, 0);
        is(true, p.advance(MANUAL), p, 1);
        is(false, p.advance(MANUAL), p, 1);
        p.repeatMode = ALL_TRACKS;
        is(true, p.advance(MANUAL), p, 2);
        is(true, p.previous(), p, 1);
    }

    /**
     * Checks both the returned flag and the index reached afterwards.
     */
    private static void is(boolean expected, boolean moved, Playlist p, int index) {
        assertEquals(expected, moved);
        assertEquals(index, p.currentIndex());
    }

    /** Refresh re-expands the list; its item spins until PLAYLIST_EXPANDED. */
    @Test
    public void refreshSpinsUntilExpanded() throws Exception {
        AppHost.setUp();
        listen();
        Audio425710 a = Robolectric.buildActivity(Audio425710.class).setup().get();
        await(3);
        got.clear();
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // The refresh item's action view stays expanded while the list is being re-expanded and
        // collapses after the two broadcasts.
        assertTrue(refresh.isActionViewExpanded());
        await(2);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(3, rows(a).getChildCount());
    }

    private static ViewGroup rows(Audio425710 a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static JSONObject json() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(AppHost.app().getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8));
    }

    private static void write(String text) throws Exception {
        Files.write(AppHost.app().getFileStreamPath(FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static PlaylistStatus status() {
        return getStatus(AppHost.app());
    }

    private static Intent intent(String action, String file, long maxAge) {
        Intent i = new Intent(action, null, AppHost.app(), Audio425710_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, file);
        // A max age of 0 or less means the extra is not sent at all.
        return maxAge > 0 ? i.putExtra(EXTRA_MAX_AGE, maxAge) : i;
    }

    private void send(String action, String file, long maxAge) throws Exception {
        AppHost.app().startService(intent(action, file, maxAge));
        // Waits for one broadcast more than already recorded. A call that broadcasts nothing
        // therefore runs the full 10 s wait.
        await(got.size() + 1);
    }

    /** Pumps until n broadcasts arrived (at most 10 s). */
    private void await(int n) throws Exception {
        // The limit is measured in real time. The extra pump afterwards runs work queued behind
        // the last broadcast.
        for (long end = System.currentTimeMillis() + 10000; got.size() < n && System.currentTimeMillis() < end; ) {
            AppHost.pump(50);
        }
        AppHost.pump(50);
    }

    private void listen() {
        IntentFilter f = new IntentFilter();
        for (String s : new String[] {BCAST_PLAYLIST_LOADED, BCAST_PLAYLIST_NOT_LOADED, BCAST_PLAYLIST_EXPANDED,
                BCAST_PLAYLIST_SAVED, BCAST_ERROR}) {
            f.addAction(s);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String s = intent.getStringExtra(EXTRA_STATUS);
                // Strips the action prefix and the ten characters after it, leaving the recorded
                // name, for example "PLAYLIST_SAVED".
                got.add(intent.getAction().substring(getActionPrefix().length() + 10) + (s != null ? ":" + s : ""));
            }
        }, f);
    }
}
