// Stand-in for com.crashlytics.android.answers.SignUpEvent (Fabric Answers is not served here).
package com.crashlytics.android.answers;

public class SignUpEvent {
    private boolean mSuccess;

    public SignUpEvent putSuccess(boolean success) {
        mSuccess = success;
        return this;
    }

    @Override
    public String toString() {
        return "SignUpEvent{success=" + mSuccess + "}";
    }
}
