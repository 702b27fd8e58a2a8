package com.wellano.android.solomo.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the app's started activities, so that services (on any thread) can tell whether the app
 * is in the foreground. SolomoApplication registers one instance; the last one made is the one
 * asked.
 */
public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Volatile so service threads see the last monitor made.
     */
    private static volatile ActivityMonitor sCurrent;

    /**
     * Atomic because it is changed on the main thread and read from other threads.
     */
    private final AtomicInteger mStartedCount = new AtomicInteger();

    public ActivityMonitor() {
        sCurrent = this;
    }

    public static boolean isApplicationInForeground() {
        ActivityMonitor monitor = sCurrent;
        return monitor != null && monitor.mStartedCount.get() > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCount.incrementAndGet();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop without a counted start, e.g. for an activity started before registration, would
        // go negative; it is clamped to 0.
        if (mStartedCount.decrementAndGet() < 0) {
            mStartedCount.set(0);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
