/*
 * Reports an event deletion with the business id, the event id and a success flag, so a receiver
 * can tell which event under which business was removed.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event: DeleteEventFinished
//------------------------------------------------------------------------------------------------------------------
public class EventDeleteEventFinished {
    public String                   mBusinessId,
                                    mEventId;
    public boolean                  mFlagOK;
}
