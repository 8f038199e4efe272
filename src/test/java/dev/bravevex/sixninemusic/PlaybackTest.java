/*
 * Drives the audio screen and AudioService through its views and menu, then checks both the
 * service state and the screen. open() builds the screen and overwrites its first three playlist
 * rows with bundled asset tracks. tapRow() and click() pump after each action so service work and
 * UI updates are done before any assertion. idle() advances only the main looper's clock, which
 * runs progress updates, blinking and track ends. The bundled tone lasts about two seconds: the
 * seek bar max is 2000 and the total reads "0:02". That is why 2100 ms of idling is enough to
 * reach a track's end.
 */
package dev.bravevex.sixninemusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The audio screen's player controls, driving the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** Opens the screen with three bundled-asset tracks (the last titled lastTitle, file lastFile). */
    private static ActivityController<Audio425710> open(String lastTitle, String lastFile) throws Exception {
        ActivityController<Audio425710> c = Robolectric.buildActivity(Audio425710.class).setup();
        // The screen's playlist is only read after the pump, so the swap acts on the list the
        // screen holds by then.
        AppHost.pump(1500);
        Playlist p = AppHost.field(c.get(), "playlist");
        String[][] tracks = {{"tone.ogg", "Tone"}, {"tone.ogg", "Second"}, {lastFile, lastTitle}};
        for (int i = 0; i < 3; i++) {
            AudioItem.Builder b = new AudioItem.Builder();
            b.uri = tracks[i][0];
            b.title = tracks[i][1];
            b.type = AudioItem.ItemType.ASSET;
            // set() replaces existing entries, so the playlist must already hold at least three
            // items, or it throws IndexOutOfBoundsException.
            p.items.set(i, b.build());
        }
        return c;
    }

    private static void tapRow(Audio425710 a, int row) throws Exception {
        // Rows are children of the recycler's first child group, indexed from 0.
        ViewGroup rows = (ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
        rows.getChildAt(row).performClick();
        AppHost.pump(300);
    }

    private static void click(Audio425710 a, int id) throws Exception {
        a.findViewById(id).performClick();
        AppHost.pump(300);
    }

    private static String title(Audio425710 a) {
        return ((TextView) a.findViewById(R.id.track_title)).getText().toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static AudioService service() {
        return AppHost.service(AudioService.class);
    }

    /**
     * Checks the service state together with the screen: the shown title, a visible pause button
     * and a hidden play button.
     */
    private static void assertPlaying(Audio425710 a, String title) {
        assertTrue(service().isPlaying());
        assertEquals(title, title(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowPlaysAndControlsDriveIt() throws Exception {
        AppHost.setUp();
        Audio425710 a = open("Third", "tone.ogg").get();
        tapRow(a, 0);
        assertPlaying(a, "Tone");
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // The seek bar max is the track length in milliseconds, and times are shown as m:ss. For
        // example, 2000 ms shows as "0:02" and 1000 ms as "0:01".
        assertEquals(2000, seekBar.getMax());
        assertEquals("0:02", ((TextView) a.findViewById(R.id.time_total)).getText().toString());
        idle(1000);
        assertEquals("0:01", ((TextView) a.findViewById(R.id.time_current)).getText().toString());

        // Dragging the thumb seeks the service
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        // idle(0) runs the posted seek without moving the clock, so the position is exactly 1200.
        idle(0);
        assertEquals(1200, service().getPosition());

        // Pause blinks the current time on the controller's interval; play resumes the same track
        click(a, R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        BlinkController blink = AppHost.field(a, "blinkController");
        // While paused, the current time toggles visibility once per interval, starting with
        // hidden.
        idle(blink.intervalMillis);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(blink.intervalMillis);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(blink.intervalMillis);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(a, R.id.play);
        assertPlaying(a, "Tone");
        // After resuming, the position lies between 1200 and 1500 ms, so play continues from near
        // where it was paused rather than from zero.
        assertTrue(service().getPosition() >= 1200 && service().getPosition() < 1500);
        // Once playback resumes the blinking stops and the time stays visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(blink.intervalMillis);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next and previous move through the list
        click(a, R.id.next);
        assertPlaying(a, "Second");
        click(a, R.id.next);
        assertPlaying(a, "Third");
        click(a, R.id.prev);
        assertPlaying(a, "Second");

        // Share sends the playing title; the menu's stop stops
        shadowOf(a).clickMenuItem(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Second", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(a).clickMenuItem(R.id.stop);
        AppHost.pump(300);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // Stopping also resets the seek bar to 0.
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void trackEndFollowsRepeatModeAndModesSurviveRestart() throws Exception {
        AppHost.setUp();
        ActivityController<Audio425710> c = open("Third", "tone.ogg");
        Audio425710 a = c.get();

        // Each click on the repeat indicator moves one step through the cycle: current song, then
        // all songs, then off, then current song again.
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        tapRow(a, 0);
        // 2100 ms passes the two-second track's end. Under single-track repeat the same track
        // restarts, so the position is back below 500.
        idle(2100);
        assertPlaying(a, "Tone");
        assertTrue(service().getPosition() < 500);

        click(a, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // Starting from the last row under repeat-all, the track end wraps around to row 0,
        // "Tone".
        tapRow(a, 2);
        idle(2100);
        assertPlaying(a, "Tone");

        click(a, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // With repeat off, each track end moves one row on: Tone, then Second, then Third. After
        // the last row the player stops.
        idle(2100);
        assertPlaying(a, "Second");
        idle(2100);
        assertPlaying(a, "Third");
        idle(2100);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

        // Modes chosen with the indicators come back in a new screen
        click(a, R.id.indicator_repeat);
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The screen is destroyed and a new one is built, so the modes must come back from
        // somewhere outside the activity instance. The new screen shows them through the indicator
        // drawable and the checked menu items.
        c.pause().stop().destroy();
        AppHost.pump(500);
        AppHost.setUp();
        Audio425710 b = Robolectric.buildActivity(Audio425710.class).setup().get();
        AppHost.pump(1500);
        Playlist p = AppHost.field(b, "playlist");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, p.playbackOrder);
        ImageButton repeat = b.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        android.view.Menu menu = shadowOf(b).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void unplayableTrackShowsError() throws Exception {
        AppHost.setUp();
        // The last row points to an asset that does not exist, so playing it leaves the service
        // Stopped and the title shows the error text.
        Audio425710 a = open("Gone", "missing.ogg").get();
        tapRow(a, 2);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertEquals("Unable to play Gone", title(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playWithLoadIntentLoadsTheSavedListAndPlaysTheIndex() throws Exception {
        AppHost.setUp();
        open("Third", "tone.ogg").pause().stop(); // onStop saves the list through the manager
        AppHost.pump(500);
        AudioService.setPlaylist(null); // as after a process restart
        Context app = AppHost.app();
        // The PLAY start carries a PendingIntent for the manager's load request together with
        // track index 1. The service loads the saved list through it and then plays row 1,
        // "Second".
        Intent load = Audio425710_PlaylistManager.createLoadIntent(app, "Audio425710_playlist.json");
        app.startService(new Intent("dev.bravevex.sixninemusic.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("dev.bravevex.sixninemusic.extra.TRACK_INDEX", 1)
                .putExtra("dev.bravevex.sixninemusic.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        AppHost.pump(500);
        assertTrue(service().isPlaying());
        assertEquals("Second", service().getTitle());
        assertEquals(1, service().getPlaylist().currentIndex());
    }
}
