package com.QuaveTec.SongsMusicMp3.Insurance;

import android.os.Binder;

/**
 * The binder a bound service returns; the client gets the service back from it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients reach this same instance directly through the binder.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
