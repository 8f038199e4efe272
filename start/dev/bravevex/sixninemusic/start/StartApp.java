/*
 * Runs the app once inside Robolectric as a JUnit test. start() launches the package's launcher
 * activity, prints its screen and renders it to a PNG. When the tile property is set, it also taps
 * that clickable view in the recycler list and shows whatever explicit activity the tap started.
 * Every launch and tap is followed by idle(), which pumps the main looper and runs queued
 * IntentServices, so posted callbacks land before a screen is read.
 */
package dev.bravevex.sixninemusic.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs the app in its host, Robolectric (mvn -q -Pstart test [-Dtile=N]). It launches the
 * manifest's launcher activity, prints the screen (title and visible texts) and writes screen-0.png;
 * with -Dtile=N it taps tile N and shows the next screen the same way (screen-1.png).
 * It plays only the host's part: media info for Robolectric's MediaPlayer, real bound services, and
 * running the IntentServices the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts up across all idle() calls, so every service start it runs gets a distinct,
     * increasing start id.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        // Set first, so the property is already in place when the app binds services during
        // launch.
        System.setProperty("robolectric.bindRealServices", "true");
        // Every data source reports a 2000 ms duration and zero preparation delay, so the app's
        // MediaPlayer prepares at once instead of hitting a source the shadow does not know.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Needs a launcher activity in the manifest: without one the intent is null and launch()
        // throws.
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show(activity, 0);
        // An absent or empty tile stops after the first screen. Otherwise it must be a decimal
        // index below the tile count printed next, or parseInt or get throws.
        String tile = System.getProperty("tile", "");
        if (tile.isEmpty())
            return;
        List<View> tiles = new ArrayList<>();
        // The list is found by resource name, so the layout must define an id named recycler.
        ViewGroup recycler = activity.findViewById(app.getResources().getIdentifier("recycler", "id", app.getPackageName()));
        // Only views attached at this moment are searched. For each branch, clickables keeps just
        // the outermost clickable view, in depth-first order.
        for (int i = 0; i < recycler.getChildCount(); i++)
            clickables(recycler.getChildAt(i), tiles);
        System.out.println("tap tile " + tile + " of " + tiles.size());
        // performClick runs the listener synchronously, and idle() then lets posted work and
        // started services finish before the started activity is looked up.
        tiles.get(Integer.parseInt(tile)).performClick();
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        // A null intent means nothing was started. An intent without a component cannot be turned
        // into a class, so either one is only printed.
        if (next == null || next.getComponent() == null)
            System.out.println("started: " + next);
        else
            show(launch(next), 1);
    }

    private Activity launch(Intent intent) throws Exception {
        // The component's class must be on the classpath and extend Activity, or Class.forName or
        // asSubclass throws.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible, so its views are
        // attached and laid out before show() reads and draws them.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper (and the IntentServices started meanwhile) for about three seconds. */
    private void idle() throws Exception {
        // The 100 ms sleeps give background threads real time to post results back between looper
        // passes.
        for (int round = 0; round < 30; round++) {
            // Drains every recorded service start. Implicit intents and services that are not
            // IntentServices are popped and dropped without running.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> cls = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
                // Each IntentService is built fresh and handed its intent through startCommand
                // with the next shared start id.
                if (cls != null && IntentService.class.isAssignableFrom(cls))
                    Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, ++startId);
            }
            // Runs the tasks due on the main looper, including those posted by services or by the
            // previous round.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private void show(Activity activity, int n) {
        System.out.println("== screen " + n + ": " + activity.getComponentName().getShortClassName()
                + ", title \"" + activity.getTitle() + "\"");
        View decor = activity.getWindow().getDecorView();
        print(decor);
        try {
            // createBitmap throws when the width or height is zero, as for an unlaid-out decor;
            // the catch below turns that into a "no PNG" line.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // screenDir defaults to target, relative to the working directory; the directory must
            // already exist or FileOutputStream throws.
            File file = new File(System.getProperty("screenDir", "target"), "screen-" + n + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + file);
        } catch (Throwable t) {
            // Any failure here, native graphics errors included, is reported and skipped, so the
            // text output above still stands.
            System.out.println("no PNG: " + t);
        }
    }

    private static void print(View view) {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown())
            return;
        // Buttons and other TextView subclasses are printed too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    private static void clickables(View view, List<View> found) {
        // A clickable view ends the descent, so clickable views nested inside it are never
        // collected.
        if (view.isClickable())
            found.add(view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                clickables(((ViewGroup) view).getChildAt(i), found);
    }
}
