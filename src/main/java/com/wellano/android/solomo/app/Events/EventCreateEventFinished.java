/*
 * Reports an event-creation result: an errors string, the business id and a success flag, with the
 * errors kept as one string rather than a list.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:   CreateEventFinished
//------------------------------------------------------------------------------------------------------------------
public class EventCreateEventFinished {
    public String               mErrors,
                                mBusinessId;
    public boolean              mFlagOK;
}
