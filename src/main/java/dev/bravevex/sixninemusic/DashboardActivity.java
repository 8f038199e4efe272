/*
 * Sets up the dashboard list with a vertical LinearLayoutManager and the subclass's adapter,
 * remembers the first fully visible tile on pause and scrolls back to it on the next resume, and
 * loads the banner ad when the subclass allows it. The saved position lives in static
 * DashboardState fields, so every dashboard shares it: whichever one resumes next restores it.
 */
package dev.bravevex.sixninemusic;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the dashboards: the tile list in R.id.recycler, its position kept in DashboardState,
 * and the ad banner in R.id.contentAdLayout.
 */
public abstract class DashboardActivity extends AndromoActivity {

    protected boolean transitionsEnabled = true;
    private LinearLayoutManager layoutManager;

    /**
     * Subclass hooks; of these, only createAdapter and getShowAdsOnDashboard are called in this
     * class.
     */
    protected abstract boolean isRootDashboard();

    public abstract String[] getClassNamesArray(Context context);

    protected abstract DashboardAdapter createAdapter();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract float getLayoutMinSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must already be set when super.onCreate returns, since the recycler is
        // looked up right after it.
        RecyclerView recycler = findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(createAdapter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag makes the restore happen once per pause, so later resumes without a
        // pause do not jump back.
        if (DashboardState.pendingReset) {
            layoutManager.scrollToPosition(DashboardState.pendingPosition);
            DashboardState.pendingReset = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // findFirstCompletelyVisibleItemPosition gives RecyclerView.NO_POSITION (-1) when no tile
        // is fully on screen.
        DashboardState.pendingPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        DashboardState.pendingReset = true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (getShowAdsOnDashboard()) {
            AdLoader.load(this, findViewById(R.id.contentAdLayout));
        }
    }
}
