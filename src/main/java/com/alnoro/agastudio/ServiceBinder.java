/*
 * A Binder that returns the service it was built with to bound clients.
 */
package com.alnoro.agastudio;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a local service to the components bound to it.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(final Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
