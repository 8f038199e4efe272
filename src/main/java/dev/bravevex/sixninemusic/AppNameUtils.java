package dev.bravevex.sixninemusic;

import android.content.Context;

public class AppNameUtils {

    /** The app's label resource (android:label of the application). */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * labelRes is 0 when the label is no resource; getString then throws.
     */
    public static String getAppName(Context context, int res) {
        return context.getString(res);
    }
}
