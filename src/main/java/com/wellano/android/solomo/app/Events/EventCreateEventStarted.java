/*
 * Carries only the business id for the event being created, a public string that stays null until
 * assigned.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:   CreateEventStarted
//------------------------------------------------------------------------------------------------------------------
public class EventCreateEventStarted {
    public String                   mBusinessId;
}
