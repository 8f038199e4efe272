// A small stand-in for the Android support library's ArraySet, written for this project:
// a java.util.HashSet under the support name.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
