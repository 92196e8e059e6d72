/*
 * Static state here lives as long as the JVM, across tests. get detects a new test by a changed
 * Application instance and resets it. The reset destroys the earlier services, clears the audio
 * cache registry and the local broadcast manager, and points java.io.tmpdir at the new cache dir.
 * bindable makes a service reachable through bindService and marks that intent so run skips it.
 * run alternates idling the main looper with delivering the next started intent until none remain.
 * waitFor repeats run for work done on other threads.
 */
package net.mivorio.dev341420.app361163;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part under Robolectric, which records the services the app starts or binds
 * but runs none of them: creates each such service, delivers its intents (an IntentService's
 * onHandleIntent runs on its worker thread) and gives bindService the service's real binder.
 */
public final class SystemServices {
    /**
     * The application of the test that last called get; a different instance means a new test has
     * begun.
     */
    private static Application app;
    /**
     * One controller per service class name, created once and reused, so every intent for a class
     * reaches the same instance.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows over every delivery and is never reset; the first startCommand gets 1.
     */
    private static int startId;
    /** Robolectric also lists a bindService intent among the started ones: it is not delivered. */
    private static final java.util.List<Intent.FilterComparison> bindIntents = new java.util.ArrayList<>();

    private SystemServices() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> type) {
        // True on the first call of each test, including the one setUp makes before anything else.
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            // A new test: the last one's app ends. The broadcast manager is static too: screens of
            // earlier tests, never stopped, would still hear this test's broadcasts.
            end();
            // Android points java.io.tmpdir at the app's cache dir, where the offline cache keeps its files.
            System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
            try {
                // Clearing the singleton makes the next getInstance build a fresh manager with no
                // receivers left from earlier tests.
                Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // create() runs only onCreate; start commands arrive later through run.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * The app ends, to be started again (its screens closed first): the system destroys its
     * services, what they start on the way (a last save) runs, then the process ends.
     */
    public static void restart() throws Exception {
        // Destroying before run lets anything onDestroy starts (a last save) be delivered; run may
        // recreate services through get to do so, and end destroys those again.
        for (ServiceController<? extends Service> old : services.values()) {
            old.destroy();
        }
        services.clear();
        run();
        end();
    }

    /**
     * The process ends: its services, and the offline cache's static registry (it outlives a
     * service, as it outlives a test).
     */
    private static void end() {
        for (ServiceController<? extends Service> old : services.values()) {
            old.destroy();
        }
        services.clear();
        try {
            // The registry is static and would outlive the service; cleared so the next process
            // starts without it.
            Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Registrations of an ended process must not make later starts of the same intent be
        // skipped.
        bindIntents.clear();
    }

    /** bindService with this intent connects to the real binder of the service it names. */
    @SuppressWarnings("unchecked")
    public static void bindable(Intent intent) throws ClassNotFoundException {
        // The service is created or fetched first, so onBind returns the binder of the same
        // instance that run later delivers intents to.
        Service service = get((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs the main looper and delivers every started intent until nothing is left to do. */
    @SuppressWarnings("unchecked")
    public static void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        while (true) {
            // Idling first runs main-looper work queued by the previous delivery, which may start
            // further services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(application).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Delivering a bind intent here would call onStartCommand for something that was only
            // bound.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Service service = get((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            // Flags 0 and a fresh start id, as a plain startService gives; get above guarantees
            // the map entry exists.
            services.get(service.getClass().getName()).withIntent(intent).startCommand(0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService hands the intent to a handler on its own worker looper; idling
                // that looper runs onHandleIntent before the loop goes on.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        }
    }

    /** Runs everything as run() does until the condition holds, for work on other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline; between checks it sleeps 20 ms and runs everything again.
        long end = System.currentTimeMillis() + 10000;
        run();
        // The condition is checked after the first run, so one already true returns without
        // sleeping.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            run();
        }
    }
}
