/*
 * Clients cast the IBinder they receive to this class; that cast works only inside the service's
 * own process.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.Service;
import android.os.Binder;

/**
 * Binder that a service hands to its bound clients; it gives them the running service itself.
 */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
