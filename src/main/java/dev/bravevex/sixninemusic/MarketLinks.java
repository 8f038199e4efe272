package dev.bravevex.sixninemusic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links by the device's maker.
 */
public class MarketLinks {

    private static final String ID_PREFIX = "details?id=";

    public static boolean isAmazonDevice() {
        // equalsIgnoreCase, so the manufacturer's letter case does not matter.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The app id after "details?id=" in the sublink, or "". */
    public static String getAmazonId(String sublink) {
        int start = sublink.indexOf(ID_PREFIX);
        // Takes everything after the first "details?id=", including any later query. For example,
        // "details?id=com.x&hl=en" gives "com.x&hl=en".
        return start == -1 ? "" : sublink.substring(start + ID_PREFIX.length());
    }

    /** The Samsung store link of the app in the sublink, or "" when it names none. */
    public static String findStoreLink(Context context, String sublink) {
        String id = getAmazonId(sublink);
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : "";
    }

    /** Views uri, or fallbackUri when no app handles uri. */
    public static void openLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            // If the fallback is also unhandled, its ActivityNotFoundException reaches the caller.
            context.startActivity(viewIntent(context, fallbackUri));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
