/*
 * Public-field holder for display text and two boolean flags.
 */
package com.wellano.android.solomo.app.Events;

public class EventVersionCheckFinished {
    public String mDisplayText;
    public boolean mShouldQuitApp;
    public boolean mLoginFailedDueToVersion;
}
