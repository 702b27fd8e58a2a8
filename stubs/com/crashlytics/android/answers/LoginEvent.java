// Stand-in for com.crashlytics.android.answers.LoginEvent (Fabric Answers is not served here).
package com.crashlytics.android.answers;

public class LoginEvent {
    private boolean mSuccess;

    public LoginEvent putSuccess(boolean success) {
        mSuccess = success;
        return this;
    }

    @Override
    public String toString() {
        return "LoginEvent{success=" + mSuccess + "}";
    }
}
