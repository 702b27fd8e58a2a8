/*
 * Carries one int API type code, which defaults to 0 when the sender never assigns it.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatProviderPossibleServerIssue {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public int                  mApiType;
}
