/*
 * Holds its service only weakly, so a client must check serviceRef.get() for null, which it
 * returns once the service has been collected.
 */
package com.pelvitix.monlaferte;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns: clients take the service from serviceRef.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
