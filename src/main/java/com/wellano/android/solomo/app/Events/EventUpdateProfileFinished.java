/*
 * Public-field holder pairing a success flag with an error text string.
 */
package com.wellano.android.solomo.app.Events;

public class EventUpdateProfileFinished {
    public boolean mFlagOk;
    public String mErrors;
}
