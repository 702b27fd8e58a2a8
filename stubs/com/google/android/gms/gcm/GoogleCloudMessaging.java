// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm is not served,
// and GCM no longer exists): push messaging, so it only hands out its instance.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }
}
