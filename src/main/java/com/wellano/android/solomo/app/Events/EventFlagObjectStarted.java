/*
 * Holds an int object type and a string id, both public.
 */
package com.wellano.android.solomo.app.Events;

public class EventFlagObjectStarted {
    public int mObjectType;
    public String mId;
}
