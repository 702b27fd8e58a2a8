/*
 * Holds a single public object type string and nothing else.
 */
package com.wellano.android.solomo.app.Events;

public class EventDestroyListStarted {
    public String mObjectType;
}
