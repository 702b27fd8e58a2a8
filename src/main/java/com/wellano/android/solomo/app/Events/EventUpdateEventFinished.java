/*
 * Public-field holder pairing a success flag with an event id and business id.
 */
package com.wellano.android.solomo.app.Events;

public class EventUpdateEventFinished {
    public boolean mFlagOK;
    public String mEventId;
    public String mBusinessId;
}
