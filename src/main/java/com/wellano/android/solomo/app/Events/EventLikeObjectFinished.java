/*
 * Holds an object id and type, a success flag, and a like count kept as a String.
 */
package com.wellano.android.solomo.app.Events;

public class EventLikeObjectFinished {

    public String mObjectId;
    public String mObjectType;
    public boolean mFlagOK;
    public String mLikeCount;

}
