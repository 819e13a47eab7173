/*
 * A client that binds in the same process reads the service with serviceRef.get(), which returns
 * null once the service has been collected.
 */
package com.dranolix.songs.amardig;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * In-process binder that hands the service itself to the client. The reference is weak, so a
 * client may find the service gone.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
