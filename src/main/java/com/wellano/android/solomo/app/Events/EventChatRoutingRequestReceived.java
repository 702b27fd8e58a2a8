/*
 * Has no fields, so the event's type alone is the signal.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatRoutingRequestReceived {
}
