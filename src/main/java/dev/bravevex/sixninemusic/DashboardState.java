package dev.bravevex.sixninemusic;

/**
 * The dashboard's saved list state: pendingReset marks a position saved on leaving the
 * dashboard that is restored when it shows again.
 */
public class DashboardState {

    /**
     * Static, so one saved position is shared by every dashboard.
     */
    public static boolean pendingReset;
    public static int pendingPosition;
}
