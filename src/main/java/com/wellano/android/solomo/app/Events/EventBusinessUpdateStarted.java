/*
 * Carries only a business id string, which stays null unless the sender assigns it before handing
 * the event on.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:  BusinessUpdateStarted
//------------------------------------------------------------------------------------------------------------------
public class EventBusinessUpdateStarted {
    public String                   mBusinessId;
}
