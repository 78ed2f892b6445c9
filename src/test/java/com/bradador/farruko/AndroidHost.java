/*
 * Stands in for the system around services in tests. The constructor registers each bound
 * service's binder with the Robolectric application shadow. service() keeps one instance per
 * class, keyed by class name. runUntil feeds queued started-service intents to those instances'
 * onStartCommand and idles the main looper between deliveries, so callbacks that worker threads
 * post get to run.
 */
package com.bradador.farruko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the app under Robolectric: creates the services the app binds, hands
 * every started service its intent, and runs the main looper while their worker threads answer.
 */
final class AndroidHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * An increasing start id shared by all services, so each delivery gets a distinct id.
     */
    private int startId;

    /** The services a screen binds get their binders up front, as Android would create them on bind. */
    @SafeVarargs
    AndroidHost(Class<? extends Service>... bound) {
        for (Class<? extends Service> type : bound) {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    service(type).onBind(new Intent(app, type)));
        }
    }

    <T extends Service> T service(Class<T> type) {
        // A service is created and runs onCreate on first use; later calls, including those from
        // runUntil, reuse that instance.
        return type.cast(services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get()));
    }

    /** Delivers started intents and idles the main looper until done holds or about 10 s pass. */
    @SuppressWarnings("unchecked")
    boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets main-thread work queued before the call run before any intents are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) return true;
            // On timeout or interrupt this returns false instead of throwing, and the caller
            // decides whether that fails.
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }
}
