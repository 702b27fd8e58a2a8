/*
 * Names the chat routing request to ignore by its id string, the only field this event carries.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatRoutingRequestIgnore {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public String                       mChatRoutingRequestId;
}
