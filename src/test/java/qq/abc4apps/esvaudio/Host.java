/*
 * Keeps one live Service per class for the current Robolectric Application, registers their
 * binders so bindService connects, and hands intents that Robolectric records as started to
 * onStartCommand. Tests call bindAll during setup. After each action they call settle or waitFor,
 * which repeatedly deliver started intents and drain the main looper. reset destroys the instances
 * and drops the LocalBroadcastManager singleton after each test. All state is static and shared
 * across tests in the process: the instance map, the bind-only list and the start id counter.
 */
package qq.abc4apps.esvaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the host's part under Robolectric, which records startService and bindService but runs no
 * service: one live instance per service class, its binder registered for bindService, and every
 * started intent delivered to it.
 */
final class Host {
    /**
     * Keyed by service class; emptied on reset or when a different Application is seen.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric lists bindService intents among the started ones; these are only ever bound. */
    private static final List<Intent> bindOnly = new ArrayList<>();
    /**
     * The Application the cached instances belong to, compared by identity so instances left from
     * an earlier test are dropped on the next lookup even without a reset.
     */
    private static Application servicesApp;
    /**
     * Never reset, so every onStartCommand in the process gets a distinct, increasing start id,
     * including across tests.
     */
    private static int startId;

    private Host() {
    }

    /** The live instance of a service class, created on first use in each test. */
    static synchronized <T extends Service> T service(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != servicesApp) {
            services.clear();
            servicesApp = app;
        }
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate once; caching the instance makes later lookups, deliveries
            // and binds all reach the same object.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /**
     * Ends a test as the end of its process would: the live services are destroyed and the
     * process-wide LocalBroadcastManager, which outlives Robolectric's Application, is dropped.
     * Every test class calls it after each test.
     */
    static synchronized void reset() {
        for (Service service : services.values()) {
            // Only onDestroy is called; nothing is unbound or stopped first.
            service.onDestroy();
        }
        services.clear();
        try {
            // Reaches the support library's private singleton field by name; if it is not found,
            // the test fails with an AssertionError instead of keeping a stale manager.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets bindService connect the screens to the live AudioService and AudioCacheService. */
    static void bindAll() {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared first so repeated calls do not pile up duplicate entries.
        bindOnly.clear();
        bindOnly.add(new Intent(app, AudioCacheService.class));
        bindOnly.add(new Intent("qq.abc4apps.esvaudio.audio.action.START", null, app, AudioService.class));
        for (Intent intent : bindOnly) {
            bind(intent, serviceFor(intent));
        }
        // Bound but kept out of bindOnly, so a started PLAY intent is still delivered to
        // onStartCommand, while a started START intent matching the one above is discarded.
        bind(new Intent("qq.abc4apps.esvaudio.audio.action.PLAY", null, app, AudioService.class),
                service(AudioService.class));
    }

    private static void bind(Intent intent, Service service) {
        // onBind runs once per registration; the returned binder is what any later bindService
        // with a matching intent receives.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** Delivers every started intent to its service's onStartCommand; returns how many. */
    static int deliverStarted() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        Intent intent;
        // getNextStartedService removes each intent from Robolectric's queue, so each one is
        // delivered or discarded exactly once.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (isBindOnly(intent)) {
                continue;
            }
            serviceFor(intent).onStartCommand(intent, 0, ++startId);
            count++;
        }
        return count;
    }

    private static Service serviceFor(Intent intent) {
        try {
            // Only explicit intents resolve: the component's class is loaded by name and must
            // extend Service, or asSubclass throws.
            return service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean isBindOnly(Intent intent) {
        for (Intent bound : bindOnly) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so a started intent differing only in extras still counts as bind-only.
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    static void idle() {
        // Runs the main-looper tasks already due, without moving the looper clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers, idles and waits for background work until the condition holds (10 s at most). */
    static boolean waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock, not the looper clock, because background threads run
        // in real time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            deliverStarted();
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return false;
    }

    /** Delivers, idles and waits until nothing has moved for a quarter of a second (10 s at most). */
    static void settle() {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 25 && System.currentTimeMillis() < end) {
            // Work counts as movement if any intent was delivered or the main looper still had
            // tasks before this pass idled it.
            boolean moved = deliverStarted() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
            idle();
            // Any movement restarts the count; 25 quiet passes with a 10 ms sleep each give the
            // quarter second.
            quiet = moved ? 0 : quiet + 1;
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
