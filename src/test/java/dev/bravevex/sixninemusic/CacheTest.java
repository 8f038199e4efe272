/*
 * Robolectric tests that drive the audio cache end to end against a local HttpServer serving
 * audio, an HTML page and a slow stream. Most tests start the Audio425710 screen through AppHost
 * and put remote tracks into its playlist. They pick cache actions from a row's context menu by
 * group id, then pump the main looper until AudioCacheService reports the expected state. Others
 * check the saved map file, cancels in the loader, merging of an old cache file on connect, and
 * how states are reconciled when the screen restarts.
 */
package dev.bravevex.sixninemusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import dev.bravevex.sixninemusic.CacheItem.CacheState;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * 30000 bytes of value 7, filled in startServer; every /a answer is exactly this body, so
     * downloaded files are compared byte for byte.
     */
    private static final byte[] BODY = new byte[30000];
    private HttpServer server;
    /**
     * Handler threads add the Accept header of each /a request while the test thread reads the
     * list, hence the CopyOnWriteArrayList.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * Set on a server thread and polled by the test; slowServed only after all 200 chunks went
     * out, slowEnded whenever the handler returns.
     */
    private volatile boolean slowServed, slowEnded;

    @Before
    public void startServer() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system choose a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a slow or late handler run while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a", x -> {
            accepts.add(x.getRequestHeaders().getFirst("Accept"));
            // Paths containing "late" answer after one second, which keeps a download in
            // DOWNLOADING long enough for the test to act on it.
            if (x.getRequestURI().getPath().contains("late"))
                sleep(1000);
            x.getResponseHeaders().set("Content-Type", "audio/ogg");
            x.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(BODY);
            }
        });
        // An HTML answer, which the cache must treat as a failed download.
        server.createContext("/page", x -> {
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            x.sendResponseHeaders(200, 4);
            try (OutputStream out = x.getResponseBody()) {
                out.write("<p/>".getBytes());
            }
        });
        server.createContext("/slow", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/ogg");
            // 200 copies of BODY, 6,000,000 bytes sent 25 ms apart, take at least 5 s, which
            // leaves time to cancel mid-transfer. A client disconnect makes a write throw, and the
            // catch below swallows it.
            x.sendResponseHeaders(200, 200L * BODY.length);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(BODY);
                    out.flush();
                    Thread.sleep(25);
                }
                slowServed = true;
            } catch (Exception e) {
                // the client went away
            }
            slowEnded = true;
        });
        server.start();
    }

    /**
     * Wraps the checked exception so handler lambdas can call it.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void stopServer() {
        // A zero delay frees the port at once between tests.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Resets the host, then creates and resumes the screen. The 1.5 s pump lets started services
     * and bindings act before the test touches the playlist.
     */
    private static Audio425710 start() throws Exception {
        AppHost.setUp();
        Audio425710 a = Robolectric.buildActivity(Audio425710.class).setup().get();
        AppHost.pump(1500);
        return a;
    }

    /** Puts a remote track with the given url at index i of the activity's playlist. */
    private static Playlist put(Audio425710 a, int i, String url) throws Exception {
        // The private playlist is read by reflection and entry i is replaced in place. The row
        // must already exist, since List.set throws otherwise.
        Playlist p = AppHost.field(a, "playlist");
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = url;
        b.title = "track " + i;
        b.type = AudioItem.ItemType.REMOTE_FILE;
        p.items.set(i, b.build());
        return p;
    }

    /** The context menu of row i, as the list shows it. */
    private static List<MenuItem> menu(Audio425710 a, int i) {
        // Calls the screen's own handler for row i, so the menu holds what a long press would
        // show.
        ContextMenuBuilder m = new ContextMenuBuilder(a);
        a.onPlaylistContextMenu(m, i);
        List<MenuItem> items = new ArrayList<>();
        for (int k = 0; k < m.size(); k++)
            items.add(m.getItem(k));
        return items;
    }

    /**
     * Keeps only group ids from 11 up, the cache actions; other entries are dropped.
     */
    private static List<Integer> cacheGroups(Audio425710 a, int i) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : menu(a, i))
            if (item.getGroupId() >= 11)
                groups.add(item.getGroupId());
        return groups;
    }

    /**
     * Selects the first item of that group and requires the screen to report it handled; a row
     * that does not offer the group fails the test.
     */
    private static void select(Audio425710 a, int i, int group) {
        for (MenuItem item : menu(a, i))
            if (item.getGroupId() == group) {
                assertTrue(a.onContextItemSelected(item));
                return;
            }
        fail("group " + group + " not offered");
    }

    /**
     * Pumps 50 ms per round until the condition holds or ms run out. The final assert makes a
     * timeout fail the test.
     */
    private static void waitFor(BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            AppHost.pump(50);
        assertTrue(done.getAsBoolean());
    }

    private static CacheState state(String url) {
        return AppHost.service(AudioCacheService.class).getItem(url).state;
    }

    /**
     * Returns a list that gets the chosen string extra of each matching local broadcast. A
     * broadcast carrying CATEGORY_DEFAULT matches only a filter that lists it.
     */
    private static List<String> record(String action, String extra) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getStringExtra(extra));
            }
        }, filter);
        return seen;
    }

    /**
     * Reads the file from disk into a fresh map, so the assertions see what was saved rather than
     * the service's memory.
     */
    private static AudioCacheMap load(Context c, String file) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.load(c, file, new CancellableCacheTask());
        return map;
    }

    @Test
    public void downloadAndPlayAndDownloadSaveTheCopyThenDeleteRemovesIt() throws Exception {
        Audio425710 a = start();
        String one = url("/a/one.ogg"), two = url("/a/two.ogg");
        put(a, 0, one);
        // Row 1 is also given to the audio service, so the play that group 11 requests has a track
        // to play.
        AudioService.setPlaylist(put(a, 1, two));
        List<String> states = record("dev.bravevex.sixninemusic.AudioCache.broadcast.STATUS_CHANGE",
                "dev.bravevex.sixninemusic.extra.STATUS");
        // Before any download, a row offers exactly 11 and 12.
        assertEquals(Arrays.asList(11, 12), cacheGroups(a, 0));
        // Row 0 only downloads (12). Row 1 gets 11, which downloads and then plays, as the player
        // check below shows.
        select(a, 0, 12);
        select(a, 1, 11);
        waitFor(() -> state(one) == CacheState.DOWNLOADED && state(two) == CacheState.DOWNLOADED, 10000);
        AudioCacheService cs = AppHost.service(AudioCacheService.class);
        String path = cs.getPath(one);
        // The copy is named by the URL's last segment inside the cache directory.
        assertEquals(new File(cs.cacheMap.getDirectory(), "one.ogg").getPath(), path);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("audio/*", "audio/*"), accepts);
        // Both are queued before either starts, and the two downloads run one after the other.
        assertEquals(Arrays.asList("QUEUED", "QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), states);

        // the map is saved and loads back
        waitFor(() -> a.getFileStreamPath("audio_cache.dat").exists(), 3000);
        AudioCacheMap saved = load(a, "audio_cache.dat");
        assertEquals(CacheState.DOWNLOADED, saved.getState(one));
        assertEquals(path, saved.getPath(one));
        assertTrue(saved.isCached(two));
        // downloading a saved copy again is answered from the cache and ends the foreground
        cs.download(one);
        assertTrue(shadowOf(cs).isForegroundStopped());

        // the pending play plays the downloaded copy
        AppHost.pump(300);
        // The player is private to AudioService and is read by reflection.
        MediaPlayer player = AppHost.field(AppHost.service(AudioService.class), "mediaPlayer");
        // The pending play uses the local copy's path, not the URL.
        assertEquals(DataSource.toDataSource(cs.getPath(two)), shadowOf(player).getDataSource());

        List<String> deleted = record("dev.bravevex.sixninemusic.AudioCache.broadcast.DELETED",
                "dev.bravevex.sixninemusic.extra.TO_PATH");
        // A downloaded row offers only deletion (19); after deletion it returns to 11 and 12.
        assertEquals(Arrays.asList(19), cacheGroups(a, 0));
        select(a, 0, 19);
        waitFor(() -> !deleted.isEmpty(), 3000);
        assertEquals(Arrays.asList(path), deleted);
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList(11, 12), cacheGroups(a, 0));
    }

    @Test
    public void htmlAnswerAndNotFoundEndInError() throws Exception {
        Audio425710 a = start();
        String page = url("/page"), missing = url("/none.ogg");
        put(a, 0, page);
        put(a, 1, missing);
        // /page answers text/html, and no context matches /none.ogg, so the server answers 404;
        // both must end in ERROR.
        select(a, 0, 12);
        select(a, 1, 12);
        waitFor(() -> state(page) == CacheState.ERROR && state(missing) == CacheState.ERROR, 5000);
        // Nothing is left at the path reserved for the failed download.
        assertFalse(new File(AppHost.service(AudioCacheService.class).getPath(page)).exists());
    }

    @Test
    public void stopDownloadingCancelsTheRunningDownload() throws Exception {
        Audio425710 a = start();
        String slow = url("/slow/s.ogg");
        put(a, 1, slow);
        select(a, 1, 12);
        waitFor(() -> state(slow) == CacheState.DOWNLOADING, 5000);
        // While the download runs, the row also offers 13, which stops it.
        assertEquals(Arrays.asList(11, 12, 13), cacheGroups(a, 1));
        select(a, 1, 13);
        AppHost.pump(200);
        // The cancel stops the downloader (stopSelf); Android then destroys it, which the host does not do.
        FileDownloader downloader = AppHost.service(FileDownloader.class);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloader.onDestroy();
        // The server handler returns only once the client has gone, or once it has sent
        // everything, which the last assert rules out.
        waitFor(() -> slowEnded, 8000);
        AppHost.pump(300);
        assertEquals(CacheState.CANCELLED, state(slow));
        String path = AppHost.service(AudioCacheService.class).getPath(slow);
        assertFalse(new File(path).exists());
        // Neither the finished file nor the partial .part file remains.
        assertFalse(new File(path + ".part").exists());
        assertFalse(slowServed);
    }

    /** A lone cancel leaves the loader working; a cancel during a load, the loader then destroyed, reports CANCELLED. */
    @Test
    public void loaderCancelsAQueuedOrRunningLoad() throws Exception {
        AppHost.setUp();
        Context c = AppHost.app();
        String name = "dev.bravevex.sixninemusic.extra.FILENAME";
        List<String> cancelled = record("dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.CANCELLED", name);
        List<String> errors = record("dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.ERROR", name);
        // A cancel that arrives with nothing loading must still leave the loader able to take the
        // next request.
        Intent cancel = new Intent("dev.bravevex.sixninemusic.AudioCacheLoader.action.CANCEL", null, c, AudioCacheLoader.class);
        c.startService(cancel);
        AppHost.pump(300);
        // a cache file that is still being written: the load waits for it
        File slow = c.getFileStreamPath("slow_cache.dat");
        slow.getParentFile().mkdirs();
        // Reading a named pipe blocks until a writer opens it, which keeps the load in progress.
        // This needs a system that has mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        c.startService(new Intent(c, AudioCacheLoader.class).putExtra(name, "slow_cache.dat"));
        AudioCacheLoader loader = AppHost.service(AudioCacheLoader.class);
        // cacheTask becoming non-null shows the load has begun.
        waitFor(() -> {
            try {
                return AppHost.field(loader, "cacheTask") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 3000);
        c.startService(cancel);
        AppHost.pump(100);
        loader.onDestroy();
        // Writing to the pipe unblocks the read, so the cancelled load can finish and report.
        try (java.io.DataOutputStream out = new DataOutputStream(new FileOutputStream(slow))) {
            out.writeInt(1);
        }
        waitFor(() -> !cancelled.isEmpty(), 3000);
        assertEquals(Arrays.asList("slow_cache.dat"), cancelled);
        // The cancel is reported as CANCELLED under the file's name and never as ERROR.
        assertTrue(errors.isEmpty());
    }

    /** Stop downloading a queued track lets the running download finish; the cancel itself is no download. */
    @Test
    public void cancelOfAQueuedTrackIsNoDownload() throws Exception {
        Audio425710 a = start();
        String late = url("/a/late.ogg"), two = url("/a/two.ogg");
        put(a, 1, late);
        put(a, 2, two);
        select(a, 1, 12);
        select(a, 2, 12);
        // The late track holds the single running download, so the second stays QUEUED.
        waitFor(() -> state(late) == CacheState.DOWNLOADING, 3000);
        assertEquals(CacheState.QUEUED, state(two));
        select(a, 2, 13);
        waitFor(() -> state(late) == CacheState.DOWNLOADED && state(two) == CacheState.DOWNLOADED, 5000);
        // Extra pumping shows the second track stays DOWNLOADED after the cancel.
        AppHost.pump(500);
        assertEquals(CacheState.DOWNLOADED, state(two));
    }

    @Test
    public void oldScreenCacheIsMergedOnceOnConnect() throws Exception {
        AppHost.setUp();
        Context c = AppHost.app();
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("old-key", "/x/old.ogg");
        // An old per-screen cache file with one entry, which the first connect should fold into
        // audio_cache.dat.
        old.save(c, "Audio425710_cache.dat");
        ActivityController<Audio425710> controller = Robolectric.buildActivity(Audio425710.class).setup();
        AppHost.pump(1500);
        assertTrue(AudioCacheService.getMap("audio_cache.dat").isLoaded("old-key"));
        // After the merge the old file is deleted.
        assertFalse(c.getFileStreamPath("Audio425710_cache.dat").exists());

        // a second connect does not merge a file of that name again
        controller.stop();
        old.setPath("new-key", "/x/new.ogg");
        old.save(c, "Audio425710_cache.dat");
        controller.start();
        AppHost.pump(1000);
        assertTrue(AudioCacheService.getMap("audio_cache.dat").isLoaded("old-key"));
        assertFalse(AudioCacheService.getMap("audio_cache.dat").isLoaded("new-key"));
        assertTrue(c.getFileStreamPath("Audio425710_cache.dat").exists());
    }

    @Test
    public void downloadFinishedAfterTheFileWasClosedIsRecordedInThatFile() throws Exception {
        Audio425710 a = start();
        String late = url("/a/late.ogg");
        put(a, 1, late);
        select(a, 1, 12);
        waitFor(() -> state(late) == CacheState.DOWNLOADING, 3000);
        List<String> downloaded = record("dev.bravevex.sixninemusic.AudioCache.broadcast.DOWNLOADED",
                "dev.bravevex.sixninemusic.extra.TO_PATH");
        // another screen opens its own file, as the cache connection does
        AudioCacheService cs = AppHost.service(AudioCacheService.class);
        // Saving and closing the current file and then switching to another, before the late
        // download ends, is what another screen's connection does.
        cs.save(cs.currentFile);
        cs.closeFile(cs.currentFile);
        cs.switchFile("other_cache.dat", false);
        waitFor(() -> !downloaded.isEmpty(), 5000);
        // The finished download is written into audio_cache.dat, the file that was current when it
        // started.
        AudioCacheMap saved = load(a, "audio_cache.dat");
        assertEquals(CacheState.DOWNLOADED, saved.getState(late));
        assertEquals(downloaded.get(0), saved.getPath(late));
        assertTrue(new File(saved.getPath(late)).exists());
        // The now-current map does not hold the entry.
        assertFalse(cs.isLoaded(late));
    }

    /** Sends a player command for row 1 to the service, as the screen's controls do. */
    private static void player(String action) throws Exception {
        Context c = AppHost.app();
        // TRACK_INDEX 1 targets row 1, the remote track, and the pump lets the service act on it.
        c.startService(new Intent("dev.bravevex.sixninemusic.audio.action." + action, null, c, AudioService.class)
                .putExtra("dev.bravevex.sixninemusic.extra.TRACK_INDEX", 1));
        AppHost.pump(300);
    }

    @Test
    public void cacheTaskOnStartResetsMissingCopiesAndFollowsThePlayer() throws Exception {
        // External storage must read as mounted for the cached paths to be checked.
        ShadowEnvironment.setExternalStorageState("mounted");
        AppHost.setUp();
        ActivityController<Audio425710> c = Robolectric.buildActivity(Audio425710.class).setup();
        AppHost.pump(1500);
        String gone = url("/a/gone.ogg"), kept = url("/a/kept.ogg"), remote = url("/a/r.ogg");
        put(c.get(), 0, gone);
        put(c.get(), 1, remote);
        put(c.get(), 2, kept);
        AudioCacheService cs = AppHost.service(AudioCacheService.class);
        // Both keys get a planned path and DOWNLOADED, but only the kept track's file is written
        // below.
        for (String key : Arrays.asList(gone, kept)) {
            cs.cacheMap.setPath(key, cs.cacheMap.createPath(key));
            cs.setStatus(key, CacheState.DOWNLOADED);
        }
        new File(cs.getPath(kept)).getParentFile().mkdirs();
        Files.write(new File(cs.getPath(kept)).toPath(), BODY);
        player("PLAY");
        assertTrue(AppHost.service(AudioService.class).isStreaming());
        // The restart reconciles states: a missing copy falls back to NONE, an existing copy
        // stays, and the playing track shows STREAMING.
        c.stop().start();
        AppHost.pump(500);
        assertEquals(CacheState.NONE, state(gone));
        assertEquals(CacheState.DOWNLOADED, state(kept));
        assertEquals(CacheState.STREAMING, state(remote));
        // After a pause, the next restart reports the remote track as PAUSED.
        player("PAUSE");
        c.stop().start();
        AppHost.pump(500);
        assertEquals(CacheState.PAUSED, state(remote));
    }
}
