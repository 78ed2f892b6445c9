/*
 * The reference is weak, so callers must check serviceRef.get() for null once the service is gone.
 */
package com.bradador.farruko;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind: it hands the bound screen the service itself. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
