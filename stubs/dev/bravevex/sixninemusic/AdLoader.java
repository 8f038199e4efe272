// A small stand-in for the ad network's banner loader, written for this project:
// it loads no ads and leaves the banner layout empty.
package dev.bravevex.sixninemusic;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    public static void load(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
