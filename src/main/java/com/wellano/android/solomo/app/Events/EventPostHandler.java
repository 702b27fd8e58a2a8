package com.wellano.android.solomo.app.Events;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.greenrobot.event.EventBus;

/**
 * Posts EventBus events from any thread, delivering them on the looper's thread.
 */
public class EventPostHandler extends Handler {

//  Posts EventBus events on this handler's looper thread, possibly from a background thread

    public EventPostHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the looper's thread, so posting-thread subscribers receive the event there.
        EventBus.getDefault().post(msg.obj);
    }

    public void post(Object event) {
        // The what code is always 0; only the object carried matters.
        Message msg = obtainMessage(0, event);

        sendMessage(msg);
    }
}
