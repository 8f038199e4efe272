package dev.bravevex.sixninemusic;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme lookups: an activity's theme, the resources its attributes point at and the colours
 * of the toolbar theme.
 */
public class ThemeUtils {

    /** Application context for resolveAttribute, set by AndromoActivity. */
    static Context appContext;

    /** The theme the activity of that class runs with; the application's theme for other classes. */
    public static int getActivityTheme(Context context, String className) {
        try {
            // When the activity declares no theme, getThemeResource gives the application's theme.
            return context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown when className names no activity declared for this package.
            return context.getApplicationInfo().theme;
        }
    }

    /** The resource id that attr points at in the theme, or 0. */
    public static int resolveAttribute(int theme, int attr) {
        Resources.Theme t = appContext.getResources().newTheme();
        // force=true lets the style's values replace any already applied.
        t.applyStyle(theme, true);
        TypedValue value = new TypedValue();
        // resolveRefs=true follows references; resourceId stays 0 when the value is a literal
        // rather than a resource.
        return t.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The resource id that attr points at in the context's theme, or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A theme made of the style resource (e.g. the one toolbar_theme points at). */
    public static Resources.Theme getThemeForAttr(Context context, int style) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(style, true);
        return theme;
    }

    /** The theme's title colour (android:textColorPrimary), or -1. */
    public static int themeColorOf(Resources.Theme theme) {
        // -1 is 0xFFFFFFFF, opaque white, so this default reads the same as a white theme colour.
        return themeColorOrDefault(theme, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's inactive colour (android:textColorSecondary), or defaultColor. */
    public static int themeColorOrDefault(Resources.Theme theme, int defaultColor) {
        return themeColorOrDefault(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    /** The colour attr has in the context's theme, or -1. */
    public static int themeColorAttr(Context context, int attr) {
        return themeColorOrDefault(context.getTheme(), attr, -1);
    }

    private static int themeColorOrDefault(Resources.Theme theme, int attr, int defaultColor) {
        // The array holds exactly one attribute, read at index 0.
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, defaultColor);
        // The TypedArray is recycled only after the colour has been read from it.
        a.recycle();
        return color;
    }
}
