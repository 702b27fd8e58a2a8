/*
 * Carries one object type string, null until the sender sets it.
 */
package com.wellano.android.solomo.app.Events;

public class EventCreateListStarted {
    public String       mObjectType;
}
