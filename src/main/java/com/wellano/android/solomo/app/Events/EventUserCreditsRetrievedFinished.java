/*
 * Public-field holder pairing a success flag with a double total.
 */
package com.wellano.android.solomo.app.Events;

public class EventUserCreditsRetrievedFinished {
    public boolean mFlagOK;
    public double total;
}
