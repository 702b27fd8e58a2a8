package com.wellano.android.solomo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import backend.BackendServer;
import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the device under Robolectric, and no more: Robolectric only records the intents that
 * startActivity and startService send, so this launches each recorded activity, creates and starts each
 * recorded service (an IntentService then runs onHandleIntent on its own worker thread), and idles the main
 * looper so that EventBus main-thread events arrive.
 */
public final class Host {
    /**
     * Start ids keep rising across services and tests and are never reset, so each startCommand
     * gets its own id.
     */
    private static int sStartId = 1;
    /** The running instance of each service: the device hands a new start to it (an IntentService queues it). */
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();

    private Host() {
    }

    /** Errors thrown on the app's background threads since prepare(). */
    public static final List<Throwable> sCrashes = new CopyOnWriteArrayList<>();

    /**
     * Call first in each test. Robolectric runs the main looper only when the test idles it, so the app's
     * ANR watchdog would take every slow step for a hang and its crash handler would end the whole JVM
     * (System.exit): the host stops the watchdog and records background crashes instead, for the test to see.
     */
    public static void prepare() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads of exactly this class are interrupted; a subclass would not match.
            if (thread.getClass().getName().equals("com.github.anrwatchdog.ANRWatchDog")) {
                thread.interrupt();
            }
        }
        sCrashes.clear();
        // Forgetting the services means the next start creates each one anew.
        sServices.clear();
        freshEventBus();
        // a device has an ANDROID_ID, which the app sends as its device id; Robolectric starts without one
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e1b7d2468");
        // This replaces the default handler for every thread in the JVM; each prepare installs it
        // again.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            sCrashes.add(e);
        });
    }

    /**
     * Each test starts the app as a fresh process would, but the app's static EventBus outlives a test:
     * it would keep the earlier tests' screens as subscribers, and its main-thread poster would wait
     * forever for a message that Robolectric dropped from the main looper at the end of the earlier test.
     * So each test gets a new default bus.
     */
    private static void freshEventBus() {
        try {
            java.lang.reflect.Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            // With the static field set to null, the next EventBus.getDefault() builds a new bus.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's process ended: its services are gone, and the next start creates each anew. */
    public static void endServices() {
        sServices.clear();
    }

    /** Starts the backend stand-in (once per JVM) on the port that the app's mi_api_url setting names. */
    public static void startBackend() {
        // The port comes from the URL; Uri.getPort() gives -1 when the URL names none.
        BackendServer.start(Uri.parse(app().getString(R.string.mi_api_url)).getPort());
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume, so the activity is showing when it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next activity that the app started, or null. */
    public static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Launches the activity that the given intent names or resolves to, as the device would; null when it is
     * the device's own (browser, dialer, camera...), which the host doesn't have.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        // An explicit component wins; an implicit intent is resolved through the package manager.
        ComponentName component = intent.getComponent() != null
                ? intent.getComponent() : intent.resolveActivity(app().getPackageManager());
        if (component == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            return launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts every service that the app asked for so far, creating it when it isn't running; returns how many. */
    @SuppressWarnings("unchecked")
    public static int runServices() {
        int count = 0;
        Intent intent;
        // Every recorded start is taken off the queue once, whether it is run or dropped.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                android.content.pm.ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
                // A start that resolves to no service is logged and dropped, and not counted.
                if (info == null) {
                    System.out.println("host: no service for " + intent);
                    continue;
                }
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                // Services are keyed by class name, so a second start reaches the running instance
                // without a new onCreate.
                ServiceController<? extends Service> controller = sServices.get(cls.getName());
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    sServices.put(cls.getName(), controller);
                }
                controller.withIntent(intent).startCommand(0, sStartId++);
                count++;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return count;
    }

    /** Idles the main looper and runs recorded services until the condition holds or the time is up. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        // The condition is tried before the time check, so even with a timeout of 0 it is tested
        // once. Services run before the looper idles, so results they post are delivered in the
        // same pass.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // 20 ms between polls gives background threads time to progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and the wait gives up as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
