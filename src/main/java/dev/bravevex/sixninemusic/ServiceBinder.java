package dev.bravevex.sixninemusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services; the bound client reads the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // The service is held only weakly, so a client that keeps this binder does not keep the
        // service alive; get() can then return null.
        serviceRef = new WeakReference<T>(service);
    }
}
