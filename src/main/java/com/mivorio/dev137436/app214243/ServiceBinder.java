/*
 * Lets a bound client reach the service object directly; the weak reference keeps the binder from
 * holding the service in memory.
 */
package com.mivorio.dev137436.app214243;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference can yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
