// A small stand-in for the Android support library's ActivityCompat, written for this project:
// it hands on to the framework's Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * No SDK level check; the support library handles levels below 23 itself.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
