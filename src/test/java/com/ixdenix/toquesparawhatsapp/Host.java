/*
 * Lets Robolectric tests run started and bound services by acting as the Android system. A test
 * makes one Host and gets service instances from service(), which keeps each one in a map so later
 * calls and deliveries reach the same object. It calls bindable before the code under test binds,
 * and deliver after anything that starts services. deliver drains Robolectric's queue of
 * started-service intents and idles the main looper between them, so broadcasts and posted work
 * run in the order a device would run them.
 */
package com.ixdenix.toquesparawhatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the Android host's part that Robolectric leaves out, and no more: one running instance per
 * service, its binder handed to bindService, and each started-service intent delivered to it.
 */
public final class Host {
	/**
	 * One instance per service class. The map is the only reference that keeps a created service
	 * alive, so every delivery to that class shares its fields.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Start ids for onStartCommand. It is pre-incremented, so the first delivery passes 1 and each
	 * later one a higher number.
	 */
	private int startId;

	/** The running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			// create() runs the service's onCreate once, here, before any intent reaches it.
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (T) service;
	}

	/** Registers the real service's binder, so that bindService hands it to the connection. */
	public Host bindable(Class<? extends Service> serviceClass) {
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(application, serviceClass);
		// The binder comes from the shared instance, so a bound client talks to the same object
		// that deliver feeds. This must run before the code under test calls bindService.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, serviceClass), service(serviceClass).onBind(intent));
		return this;
	}

	/** Delivers every started-service intent so far (and those they start) to its service. */
	public void deliver() {
		Application application = RuntimeEnvironment.getApplication();
		Intent intent;
		// Idling first runs queued broadcasts and callbacks, which may start services, before the
		// queue is read.
		idle();
		// getNextStartedService takes each intent off the queue as it returns it, so the loop ends
		// once a delivery starts nothing new.
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			deliver(intent);
			// Idling after each intent lets the broadcasts it caused reach receivers before the
			// next intent runs.
			idle();
		}
	}

	/** Delivers one intent to its service: onHandleIntent for an IntentService, else onStartCommand. */
	public void deliver(Intent intent) {
		try {
			// Only explicit intents work here: the service class is loaded by the component's
			// class name and looked up in the map.
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			if (service instanceof IntentService) {
				// onHandleIntent is protected, so it is called by reflection on the calling
				// thread, without the IntentService's own worker. A test can therefore run it on a
				// thread it owns.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, ++startId);
			}
		} catch (ReflectiveOperationException e) {
			// Reflection failures, such as an unknown class name, become unchecked so tests need
			// not declare them.
			throw new IllegalStateException(e);
		}
	}

	/** The device decoder's part: every MediaPlayer data source plays for 300 ms, as the tones last. */
	public static void playableMedia() {
		// The second argument is the preparation delay, 0, so prepare completes at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** Runs what is due on the main looper: broadcasts and posted callbacks. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
