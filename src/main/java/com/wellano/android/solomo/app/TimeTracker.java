/*
 * Measures wall-clock intervals for named events through one process-wide instance. start() stores
 * the current time under an event name, replacing any earlier entry with that name. stop() reads
 * that time, computes the elapsed milliseconds and removes the entry. A fair one-permit semaphore
 * guards the insert in start() and the removal in stop().
 */
package com.wellano.android.solomo.app;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class TimeTracker {
    public static final String EVENT_START_PROCESSING_CHAT_MESSAGE = "TEST_CHAT_MSG_T1";
    public static final String EVENT_CHAT_HISTORY_PROCESS = "CHAT_PROCESS_T1";
    public static final String EVENT_CHAT_LIST_UPDATE = "CHAT_LIST_UPDATE";
    public static final String EVENT_CHAT_HISTORY_UPDATE = "CHAT_HISTORY_UPDATE";
    public static final String EVENT_BADGE_UPDATE = "BADGE_UPDATE";

    private static TimeTracker mInstance = null;
    private HashMap<String,Interval> mEvents;
    private WeakReference<Context> mContextReference;
    private static Semaphore mSemaphore;

    private TimeTracker() {
    }

    /**
     * Only the first call creates the map and the semaphore and stores its context as a weak
     * reference. Later calls return the same instance and ignore their argument.
     */
    public static TimeTracker getInstance(Context inputContext) {
        if (mInstance == null) {
            mInstance = new TimeTracker();
            mInstance.mEvents = new HashMap<String,Interval>();
            // One permit makes this a mutex. Fairness hands it to waiting threads in arrival
            // order.
            mSemaphore = new Semaphore( 1, true );
            mInstance.mContextReference = new WeakReference<Context>(inputContext);
        }

        return mInstance;
    }

    /**
     * acquireUninterruptibly blocks until the permit is free and ignores thread interrupts.
     */
    private void accessEventListStart() {
        try {
            mSemaphore.acquireUninterruptibly();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void accessEventListStop() {
        try {
            mSemaphore.release();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void start(String eventName) {
        accessEventListStart();
        Interval  interval = new TimeTracker.Interval(System.currentTimeMillis());
        mEvents.put(eventName, interval);
        accessEventListStop();
    }

    public void stop(String eventName) {
        long millis = System.currentTimeMillis();
        // A name that was never started, or was already stopped, is skipped without any effect.
        if( mEvents.containsKey(eventName) ) {
            TimeTracker.Interval interval = mEvents.get(eventName);
            // For example, a start at 1000 ms and a stop at 1250 ms give an elapsed value of 250.
            long elapsed = millis - interval.mTicks;
            accessEventListStart();
            mEvents.remove(eventName);
            accessEventListStop();
        }
    }

    public class Interval {
        /**
         * Start time in milliseconds, as taken from System.currentTimeMillis().
         */
        public final long mTicks;
        public Interval(long ticks) {
            mTicks = ticks;
        }
    }
}
