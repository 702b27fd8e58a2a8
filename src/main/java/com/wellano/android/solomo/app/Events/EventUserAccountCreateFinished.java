/*
 * Public-field holder pairing a success flag with a message string.
 */
package com.wellano.android.solomo.app.Events;

public class EventUserAccountCreateFinished {
    public boolean mFlagOK;
    public String mMessage;
}
