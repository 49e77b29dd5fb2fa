/*
 * Wraps the service in a weak reference, so a client that holds the binder does not keep the
 * service alive; get() may return null.
 */
package com.ixlerel.dev500880.app733542;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: only a weak reference to the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
