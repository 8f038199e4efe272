// A bare stand-in type for the Android support library's FragmentActivity, written for this project:
// it only lets javac resolve Glide 3's with(...) overloads and Glide's class verification pass.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
