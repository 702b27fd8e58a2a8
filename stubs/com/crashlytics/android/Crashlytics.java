// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics/Fabric is not served here): a crash
// reporting service, so it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private boolean mDebugMode;

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }
}
