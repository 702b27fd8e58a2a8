/*
 * Holds a success flag and a message string, both public.
 */
package com.wellano.android.solomo.app.Events;

public class EventLikeFinished {
    public boolean mFlagOK;
    public String mMessage;
}
