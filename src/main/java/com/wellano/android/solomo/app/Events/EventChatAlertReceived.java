/*
 * Wraps a single public message string, null until a sender assigns it.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatAlertReceived {
    public String                   mMessage;
}
