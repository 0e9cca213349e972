/*
 * Clients read the service through service.get(), which returns null once the service has been
 * collected, so each use must check it.
 */
package com.ixtato.innossbyopesept;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a service hands its clients from onBind. The service is held weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
