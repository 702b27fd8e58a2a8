/*
 * Holds a list id, an object type string and a success flag, all public.
 */
package com.wellano.android.solomo.app.Events;

public class EventDestroyListFinished {
    public String mListId;
    public boolean mFlagOK;
    public String mObjectType;
}
