/*
 * Public-field holder for a business id and an event id, without behaviour.
 */
package com.wellano.android.solomo.app.Events;

public class EventUpdateEventStarted {
    public String mBusinessId;
    public String mEventId;
}
