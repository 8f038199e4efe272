/*
 * Base activity for the app's screens: onCreate sets ThemeUtils.appContext, lets the subclass set
 * its layout, and installs the toolbar as the action bar when the subclass enables it.
 * onPostCreate then passes two colours to onToolbarSwatchReady, the theme's primary colour and the
 * colour resolved from the theme that toolbar_theme points to, and posts onDelayedAdLoad to run
 * later on the main thread. Subclasses fill in the abstract hooks and may override the empty ones.
 * The up arrow starts the dashboard and finishes this screen, and an optional share item sends the
 * app name with a store link.
 */
package dev.bravevex.sixninemusic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import java.util.Arrays;

/**
 * Base of the app's screens: content view, toolbar as action bar with up to the dashboard,
 * toolbar colours from the theme, share action and the delayed ad load.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Whatever view has the id toolbar in the subclass layout; it is cast to Toolbar only when
     * isToolbarEnabled returns true, so otherwise it may be null or another kind of view.
     */
    protected View toolbar;

    /**
     * Decides in onCreate whether the action bar shows the up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * ParentChecker looks for this activity's own class name in this array.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Off by default; a subclass that returns true gets a share item from onCreateOptionsMenu.
     */
    protected boolean isShareActionEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before setContentView, so anything that reads ThemeUtils.appContext while the
        // subclass layout inflates already finds it set.
        ThemeUtils.appContext = getApplicationContext();
        setContentView();
        // This must come after setContentView, because before that there are no views to find.
        toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            // Installing the toolbar first is what lets the next line get an action bar from
            // getActionBar.
            setActionBar((Toolbar) toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass' onCreate, so the views it inflates there exist.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.themeColorAttr(this, R.attr.colorPrimary),
                ThemeUtils.themeColorOf(ThemeUtils.getThemeForAttr(this, toolbarTheme)));
        // Posting to the decor view defers the ad hook to a later pass of the main thread's queue,
        // after onPostCreate has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void onToolbarSwatchReady(int swatch, int titleColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The framework entry point allows sharing; a subclass can call the three-argument form
        // with false to leave the share item out.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareAllowed) {
        if (isShareActionEnabled() && shareAllowed) {
            MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share);
            share.setIcon(R.drawable.ic_share_black_24dp);
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // The share item is added before super is called, and super's result is returned;
        // Activity's default returns true, so the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow does not return to an earlier back stack entry; it starts the dashboard and
        // finishes this screen, whichever screen this is.
        if (item.getItemId() == android.R.id.home) {
            startActivity(Dashboard_000.createIntent(this));
            finish();
            return true;
        }
        if (item.getItemId() == R.id.share) {
            // The name comes from the application's label resource in the manifest.
            String appName = AppNameUtils.getAppName(this, AppNameUtils.getAppNameRes(this));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, appName);
            // The shared text is the app name followed by a store link whose tail comes from the
            // Market274852_sublink string resource.
            intent.putExtra(Intent.EXTRA_TEXT, appName + " http://play.google.com/store/apps/" + getString(R.string.Market274852_sublink));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Forwards to the custom hook so subclasses override that one; its default returns null,
        // so nothing is retained.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Up target check: the "material" parent is the dashboard, reachable when it lists this
     * activity's class.
     */
    public static class ParentChecker {
        /**
         * Only the parent name "material" can match, and the context must be an AndromoActivity or
         * the cast throws ClassCastException. For example, a screen whose own class name is in its
         * getParentClassNamesArray gives true for "material" and false for any other parent
         * string.
         */
        public boolean isReachable(Context context, String parent) {
            return "material".equals(parent) && Arrays.asList(((AndromoActivity) context).getParentClassNamesArray()).contains(context.getClass().getName());
        }
    }

    public static class Navigator extends ParentChecker {
        public boolean canOpen(Context context, String parent) {
            return isReachable(context, parent);
        }
    }
}
