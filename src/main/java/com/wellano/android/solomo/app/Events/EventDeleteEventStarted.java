/*
 * Carries only the business id for a deletion about to start, a public string left null until
 * assigned.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event: DeleteEventStarted
//------------------------------------------------------------------------------------------------------------------
public class EventDeleteEventStarted {
    public String                   mBusinessId;
}
