// Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers is not served here): an
// analytics service, so events are only written to the log.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final String TAG = "Answers(stand-in)";
    private static Answers sInstance;

    public Answers() {
        sInstance = this;
    }

    /**
     * Never null here (the real one is null before Fabric.with), so callers can log at any time.
     */
    public static synchronized Answers getInstance() {
        if (sInstance == null) {
            sInstance = new Answers();
        }
        return sInstance;
    }

    public void logSignUp(SignUpEvent event) {
        Log.d(TAG, "signUp " + event);
    }

    public void logLogin(LoginEvent event) {
        Log.d(TAG, "login " + event);
    }

    public void logContentView(ContentViewEvent event) {
        Log.d(TAG, "contentView " + event);
    }
}
