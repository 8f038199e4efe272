// A small stand-in for the Android support library's Pair, written for this project:
// the framework's android.util.Pair under the support name.
package android.support.v4.util;

public class Pair<F, S> extends android.util.Pair<F, S> {
    public Pair(F first, S second) {
        super(first, second);
    }

    public static <A, B> Pair<A, B> create(A a, B b) {
        return new Pair<>(a, b);
    }
}
