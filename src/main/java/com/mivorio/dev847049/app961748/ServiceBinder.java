package com.mivorio.dev847049.app961748;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service; the reference can yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
