// Stand-in for com.appsflyer.AppsFlyerLib (AppsFlyer is not served here): an install/ads tracking
// service, so it keeps the user ids it is given and only writes events to the log.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer(stand-in)";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private String mCustomerUserId;
    private String[] mUserEmails;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    /**
     * Only logs here, while the real AppsFlyerLib starts sending install tracking data.
     */
    public void startTracking(Application application, String devKey) {
        Log.d(TAG, "startTracking");
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "event " + eventName + " " + eventValues);
    }

    public void setUserEmails(AppsFlyerProperties.EmailsCryptType cryptMethod, String... emails) {
        mUserEmails = emails;
    }

    public void setCustomerUserId(String id) {
        mCustomerUserId = id;
    }
}
