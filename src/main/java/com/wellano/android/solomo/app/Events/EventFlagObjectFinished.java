/*
 * Holds an int object type, a string id, a success flag and a message string.
 */
package com.wellano.android.solomo.app.Events;

public class EventFlagObjectFinished {

    public int mObjectType;
    public String mId;
    public boolean mFlagOK;
    public String mMessage;
}
