/*
 * Acts as a bare signal: it exposes no public data, and its one field is package-private.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatProviderGetHistoryFromServerCommand {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    @SuppressWarnings("unused")
    int                     dummy;
}
