/*
 * Holds a success flag and a message string.
 */
package com.wellano.android.solomo.app.Events;

public class EventReviewCreateFinished {
    public boolean mFlagOK;

    public String mMessage;
}
