/*
 * Wraps a service in a Binder for the clients bound to it.
 */
package net.fentedor.mlheroringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands its clients; they reach the service through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // The weak reference does not keep the service alive; get() returns null once the service
        // is collected.
        this.serviceReference = new WeakReference<T>(service);
    }
}
