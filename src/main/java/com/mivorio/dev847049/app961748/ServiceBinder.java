/*
 * Wraps a service in a Binder so a client that binds locally can reach the service object through
 * serviceRef; callers must check get() for null before use.
 */
package com.mivorio.dev847049.app961748;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What the app's services return from onBind. The service is held weakly, so serviceRef.get()
 * can yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
