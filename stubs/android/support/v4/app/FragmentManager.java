// A bare stand-in type for the Android support library's FragmentManager, written for this project:
// Glide 3's class verification loads it at run time.
package android.support.v4.app;

public class FragmentManager {
}
