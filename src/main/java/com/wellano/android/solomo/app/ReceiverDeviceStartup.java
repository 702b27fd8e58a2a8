/*
 * Starts ChatProviderService whenever this receiver gets a broadcast and logs the action it
 * received; which broadcasts arrive depends on how the receiver is registered.
 */
package com.wellano.android.solomo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReceiverDeviceStartup extends BroadcastReceiver {
    private static final String TAG = "ReceiverDeviceStartup";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "received intent " + intent.getAction());
        // An explicit intent with no extras, so every action received leads to the same start.
        Intent startServiceIntent = new Intent(context, ChatProviderService.class);
        context.startService(startServiceIntent);
    }
}
