/*
 * Robolectric tests of the dashboard activity: its tile list and Glide-loaded image, the share
 * menu, the store-link tile and its fallbacks, scroll position on return, and the audio screen's
 * up navigation. Each test builds a fresh screen with dashboard() and reads started intents one at
 * a time with next(), so each assertion sees only what was started since the previous read. Tiles
 * are found through tile(), which depends on the recycler holding a single child group whose
 * children are the tiles.
 */
package dev.bravevex.sixninemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Application whose shadow records started activities for next() and whose package manager
     * receives the fake handlers from handle().
     */
    private final Application app = AppHost.app();

    /**
     * Glide keeps one process-wide instance, so its private static tearDown is invoked by
     * reflection (hence setAccessible and a null receiver) to stop one test reusing the instance
     * built by another.
     */
    @Before
    public void resetGlide() throws Exception {
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    /**
     * setup() takes the activity through create, start and resume, so views exist and the recycler
     * has been laid out.
     */
    private Dashboard_000 dashboard() {
        return Robolectric.buildActivity(Dashboard_000.class).setup().get();
    }

    /**
     * Index i counts children of the recycler's first child; the tile exists only after layout and
     * only for rows that are currently attached.
     */
    private static ViewGroup tile(Dashboard_000 d, int i) {
        RecyclerView recycler = d.findViewById(R.id.recycler);
        return (ViewGroup) ((ViewGroup) recycler.getChildAt(0)).getChildAt(i);
    }

    /**
     * Pops the oldest started intent not yet read, or null when nothing else was started.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Registers an activity that accepts VIEW intents for the scheme. With checkActivities(true),
     * only intents with a handler can start, so this decides which link the store tile may open.
     */
    private void handle(String scheme) {
        ComponentName c = new ComponentName("test." + scheme, "test." + scheme + ".Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    @Test
    public void dashboardListsTilesDecodesArgbSharesAndOpensAudio() throws Exception {
        Dashboard_000 d = dashboard();
        assertEquals(d.getString(R.string.Dashboard_000_activity_title), ((Toolbar) d.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = d.getResources().getStringArray(R.array.activity_000_titles);
        ViewGroup rows = (ViewGroup) ((RecyclerView) d.findViewById(R.id.recycler)).getChildAt(0);
        // One tile per entry of the titles array, in the same order.
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) tile(d, i).findViewById(R.id.item_title)).getText().toString());

        ImageView image = (ImageView) tile(d, 0).findViewById(R.id.item_image);
        // Glide decodes on background threads and delivers the result through the main looper.
        // Each round advances the fake clock 50 ms and also sleeps 20 ms of real time, up to 200
        // rounds.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // getCurrent() unwraps the displayed drawable so its bitmap's config can be checked.
        assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) image.getDrawable().getCurrent()).getBitmap().getConfig());

        // The options menu is inflated into a RoboMenu directly, so the share item can be selected
        // without a toolbar. A true return means the item was handled.
        RoboMenu menu = new RoboMenu(d);
        d.onCreateOptionsMenu(menu);
        MenuItem share = menu.findItem(R.id.share);
        assertTrue(d.onOptionsItemSelected(share));
        Intent send = next();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Six Nine Music http://play.google.com/store/apps/details?id=dev.bravevex.sixninemusic",
                send.getStringExtra(Intent.EXTRA_TEXT));

        tile(d, 0).performClick();
        assertEquals(Audio425710.class.getName(), next().getComponent().getClassName());

        // a tile clicked after its list changed, before the new layout, has no position and opens nothing
        ViewGroup old = tile(d, 0);
        ((RecyclerView) d.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
        old.performClick();
        assertNull(next());
    }

    @Test
    public void googlePlayLinkAndItsWebFallback() {
        Dashboard_000 d = dashboard();
        // With only an http handler the tile opens the web page; once a market handler exists the
        // same tile opens the market URI, so the market link wins whenever it resolves.
        shadowOf(app).checkActivities(true);
        handle("http");
        tile(d, 1).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=dev.bravevex.sixninemusic", next().getDataString());
        handle("market");
        tile(d, 1).performClick();
        assertEquals("market://details?id=dev.bravevex.sixninemusic", next().getDataString());
    }

    @Test
    public void amazonLinkAndEmptyIdToast() {
        // Another build manufacturer makes the same tile open that maker's web store link in place
        // of the Google Play one.
        ShadowBuild.setManufacturer("Amazon");
        Dashboard_000 d = dashboard();
        shadowOf(app).checkActivities(true);
        handle("http");
        tile(d, 1).performClick();
        assertEquals("http://www.amazon.com/gp/mas/dl/dev.bravevex.sixninemusic", next().getDataString());

        Resources base = app.getResources();
        // Only the store sublink string is replaced; every other id falls through to the real
        // resources.
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market274852_sublink ? "developer?id=Someone" : super.getString(id);
            }
        };
        final Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
        // runIntent reads its resources through getApplicationContext(), so wrapping twice is
        // enough to feed it the replaced sublink. The result is no started activity and the
        // unable_to_open_market_link toast.
        new Market274852().runIntent(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        });
        assertNull(next());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void listPositionKeptWhenComingBack() {
        ActivityController<Dashboard_000> first = Robolectric.buildActivity(Dashboard_000.class).setup();
        RecyclerView recycler = (RecyclerView) first.get().findViewById(R.id.recycler);
        recycler.scrollTo(0, tile(first.get(), 1).getTop());
        // The second screen is built without a saved-state bundle after the first is destroyed, so
        // a scrollY above zero shows the position is kept outside the instance state.
        first.pause().stop().destroy();
        Dashboard_000 back = dashboard();
        // Runs the posted work that restores the scroll before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView again = back.findViewById(R.id.recycler);
        assertTrue(again.getScrollY() > 0);
    }

    @Test
    public void upFromAudioScreenOpensDashboardAndControlsTakeToolbarColours() throws Exception {
        AppHost.setUp();
        Audio425710 a = Robolectric.buildActivity(Audio425710.class).setup().get();
        ColorDrawable controls = (ColorDrawable) a.findViewById(R.id.music_controls).getBackground();
        // The control strip's background takes the primary colour, and the track title is drawn in
        // opaque white.
        assertEquals(a.getColor(R.color.primary), controls.getColor());
        assertEquals(0xFFFFFFFF, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
        assertNotEquals(0, a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = next();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        // The up intent carries CLEAR_TOP, and the audio screen finishes after sending it.
        assertNotEquals(0, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(a.isFinishing());
    }
}
