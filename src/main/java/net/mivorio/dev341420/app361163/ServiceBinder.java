/*
 * The service is held only weakly, so the binder does not keep it alive; get() may return null.
 */
package net.mivorio.dev341420.app361163;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out: clients take the service from it (it may be gone).
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
