// A small stand-in for the Android support library's ViewCompat, written for this project:
// it hands on to the framework's View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void setTransitionName(View view, String transitionName) {
        view.setTransitionName(transitionName);
    }
}
