/*
 * Holds an object id and an object type, both strings.
 */
package com.wellano.android.solomo.app.Events;

public class EventLikeObjectStarted {
    public String mObjectId;
    public String mObjectType;
}
