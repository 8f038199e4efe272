// A bare stand-in type for the Android support library's Fragment, written for this project:
// it only lets javac resolve Glide 3's with(...) overloads.
package android.support.v4.app;

public class Fragment {
}
