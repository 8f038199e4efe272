/*
 * Sets up a root dashboard screen. Its DashboardActivity hooks return fixed flags, layout, grid
 * and decoration values, and its item-click handlers open the activity class listed at the clicked
 * position. A click passes from onItemClick(View, ItemViewHolder) to the four-argument overload.
 * That overload reads the class string array, can name shared-element transition views from the
 * item binding, calls ActivityNavigator.open and then resets the static DashboardState fields. The
 * binding methods give the adapter one DefaultItemBindingUtils, created on first request and kept
 * in a static field that every instance of this class shares.
 */
package dev.bravevex.sixninemusic;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import dev.bravevex.sixninemusic.databinding.ItemBinding;

public class Dashboard_000 extends DashboardActivity implements OnItemClickListener, ItemBindingProvider {

    // **********************************
    // Section: Dashboard

    private static DefaultItemBindingUtils itemBindingUtils;
    /**
     * Because this is true, isRootDashboard reports a root screen, and isParentReachable returns
     * false without asking the navigator.
     */
    private static final boolean rootDashboard = true;
    /**
     * Static, so one Navigator serves every instance; in this class only isParentReachable queries
     * it.
     */
    private static AndromoActivity.Navigator navigator = new AndromoActivity.Navigator();

    private boolean firstLaunch = true;
    private boolean fabVisible = true;

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads through the context passed in rather than the activity's own resources;
        // getParentClassNamesArray returns the same array resource through the activity.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Short-circuits while isRootDashboard is not overridden: !isRootDashboard() is false, so
        // navigator.canOpen is never called and the parent is not reachable.
        return !isRootDashboard() && navigator.canOpen(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected DashboardAdapter createAdapter() {
        return new DashboardAdapter(this, this, "3:1");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    // **********************************
    // region RecyclerView.Adapter

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on the first call and kept in a static field, so later instances and recreated
        // activities reuse the same helper.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }
    public Class<ItemBinding> getItemBindingClass() {
        return ItemBinding.class;
    }
    public ItemBinding getBinding(ViewDataBinding binding) throws ClassCastException {
        // A binding of another type throws ClassCastException, as the signature declares; a null
        // binding is returned as null by Class.cast.
        return ItemBinding.class.cast(binding);
    }

    // endregion

    // **********************************
    // region Intent Creator

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // If this dashboard is already in the task, the activities above it are closed instead of
        // a second copy being stacked on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    // endregion

    // **********************************
    // region Item Interactions

    @Override
    public void onItemClick(final View v, final ItemViewHolder holder) {
        // The adapter position can be RecyclerView.NO_POSITION (-1) while a layout change is
        // pending; the range check below ignores such a click.
        final int position = holder.getAdapterPosition();
        // The stable item id is carried into the overload, where it makes each item's transition
        // names unique.
        final long id = holder.getItemId();
        final ViewDataBinding binding = holder.binding;
        onItemClick(v, position, id, binding);
    }

    @SuppressWarnings({"ObjectAllocationInLoop"})
    public void onItemClick(final View v, final int position, final long id, final ViewDataBinding binding) {
        String[] dashboardTitles = getResources().getStringArray(R.array.activity_000_titles);
        // Adapter position indexes this array directly, so item order in the adapter must match
        // the order of the class names.
        String[] dashboardClasses = getResources().getStringArray(R.array.activity_000_classes);
        // Clicks outside the class array, NO_POSITION included, are ignored and leave the saved
        // dashboard state untouched.
        if (position >= 0 && position < dashboardClasses.length) {

            if (transitionsEnabled) {
                // The target activity's theme decides which transition names the clicked item's
                // views are paired with.
                final int theme = ThemeUtils.getActivityTheme(this, dashboardClasses[position]);
                final int appBarLayout = ThemeUtils.resolveAttribute(theme, R.attr.app_bar_layout);
                // Worked cases: collapsing_app_bar_no_image sets both noImage and collapse;
                // standard_app_bar_no_image sets only noImage; collapsing_app_bar_with_image sets
                // only collapse; any other app bar layout leaves both false.
                boolean noImage = (appBarLayout == R.layout.collapsing_app_bar_no_image) || (appBarLayout == R.layout.standard_app_bar_no_image);
                boolean collapse = (appBarLayout == R.layout.collapsing_app_bar_no_image) || (appBarLayout == R.layout.collapsing_app_bar_with_image);

                // The cast runs before any null check on the fields, so the holder's binding has
                // to be an ItemBinding.
                final ItemBinding b = ItemBinding.class.cast(binding);
                if (b.itemRoot != null) {
                    // Appending the item id keeps the names distinct between the items of the
                    // list.
                    ViewCompat.setTransitionName(b.itemRoot, "item_root_" + id);
                }

                // Image Transition

                final View image = b.itemImage;
                if (image != null) {
                    ViewCompat.setTransitionName(image, "item_image_" + id);
                }

                final View statusBar = findViewById(android.R.id.statusBarBackground);
                final View navigationBar = findViewById(android.R.id.navigationBarBackground);

                final List<Pair<View, String>> pairs = new ArrayList<>(8);
                if (image != null) {
                    // Cast without a type check, so the item image view has to be an ImageView.
                    final Drawable img = ((ImageView)image).getDrawable();
                    // A real picture is paired with activity_image only when the target theme has
                    // an image app bar. A ColorDrawable or a no-image theme pairs the view with
                    // app_bar_layout instead; for example, a ColorDrawable under
                    // collapsing_app_bar_with_image still maps to app_bar_layout.
                    if (!(img instanceof ColorDrawable) && !noImage) {
                        pairs.add(Pair.create(image, "activity_image"));
                    }
                    else {
                        pairs.add(Pair.create(image, "app_bar_layout"));
                    }
                }

                // Title Transition

                final View title = b.itemTitle;
                if (title != null) {
                    ViewCompat.setTransitionName(title, "item_title_" + id);
                    // A collapsing app bar in the target pairs the title with collapsing_toolbar;
                    // a standard one pairs it with toolbar.
                    if (collapse) {
                        pairs.add(Pair.create(title, "collapsing_toolbar"));
                    }
                    else {
                        pairs.add(Pair.create(title, "toolbar"));
                    }
                }

                pairs.add(Pair.create(statusBar, "android:status:background"));
                pairs.add(Pair.create(navigationBar, "android:navigation:background"));
                pairs.add(Pair.create(toolbar, "toolbar"));
                String activityClass = dashboardClasses[position];
                pairs.toArray(new Pair[pairs.size()]);
                ActivityNavigator.open(this, activityClass);
            }
            else {
                // With transitions off, the target is opened directly and no transition names are
                // set.
                ActivityNavigator.open(this, dashboardClasses[position]);
            }

            // Clear the saved dashboard state.
            DashboardState.pendingReset = false;
            DashboardState.pendingPosition = 0;
        }
    }

    /**
     * Walks the view tree depth first. Each background drawable drops its callback so it stops
     * referring back to its view, and a null view ends that branch.
     */
    private void unbindDrawables(final View view) {
        if (view == null) { return; }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            // getChildCount is read again on each pass, but children are only removed after the
            // loop ends, so the count does not change while it runs.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    // endregion

// **********************************
// Section: Customize Dashboard
// Section: Theme
//

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

// **********************************
// Section: Dashboard Layout
//

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutColumns() {
        // Equal to getLayoutMinSpans and the portrait maximum, all 4.
        return 4;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }
    @Override
    protected int getLayoutMaxSpansLandscape() {
        // Landscape allows one more span than portrait: 5 against 4.
        return 5;
    }

    @SuppressWarnings({"MagicNumber", "UnusedDeclaration"})
    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @SuppressWarnings({"MagicNumber", "UnusedDeclaration"})
    @Override
    protected float getLayoutMinSpanSize() {
        // Paired with a maximum span size of 0 and getLayoutMatchNaturalSpanSize returning true.
        return 180;
    }

    @SuppressWarnings("UnusedDeclaration")
    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

// **********************************
// Section: Customize Dashboard Layout
//

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

}
