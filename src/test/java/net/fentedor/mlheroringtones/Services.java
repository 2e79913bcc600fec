/*
 * Each service class gets one ServiceController, kept under its class name. get() creates the
 * service on first use and then returns that same instance. deliver() drains the shadow
 * application's queue of started-service intents and runs startCommand on each one with a rising
 * startId. destroy() drops the controller, so the next get() or delivered intent creates a fresh
 * service.
 */
package net.fentedor.mlheroringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app's services: hands each started intent to its service,
 * creating the service once, and lets bindService reach the services given to bind().
 */
final class Services {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Shared by all services and never reset, not even by destroy(). The first delivered intent
     * gets 1.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) {
        // Keyed by class name, because deliver() only has the component's class name as a string.
        ServiceController<? extends Service> controller = this.controllers.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            this.controllers.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    void bind(Class<? extends Service> serviceClass) {
        // Registers the service's onBind(null) binder for its component. It must be called before
        // the app binds, so that bindService reaches this instance.
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, serviceClass), get(serviceClass).onBind(null));
    }

    /**
     * Delivers the intents started so far; returns how many.
     */
    int deliver() throws ClassNotFoundException {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            this.controllers.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++this.startId);
            count++;
        }
        return count;
    }

    /**
     * Destroys a service, as the system does once it has stopped; the next intent creates it anew.
     */
    void destroy(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = this.controllers.remove(serviceClass.getName());
        if (controller != null) {
            controller.destroy();
        }
    }
}
