package dev.bravevex.sixninemusic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityNavigator {

    /**
     * Starts the activity of that class; a class that is not an activity (a store link) is
     * created and its runIntent(Context) is run instead.
     */
    public static void open(Activity activity, String className) {
        try {
            Class<?> cls = Class.forName(className);
            if (Activity.class.isAssignableFrom(cls)) {
                activity.startActivity(new Intent(activity, cls));
            }
            else {
                // The other class needs a public runIntent(Context) and a no-argument constructor
                // it can reach; otherwise this ends in IllegalArgumentException.
                cls.getMethod("runIntent", Context.class).invoke(cls.getDeclaredConstructor().newInstance(), activity);
            }
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside runIntent also lands here, wrapped as
            // InvocationTargetException.
            throw new IllegalArgumentException("Cannot open " + className, e);
        }
    }
}
