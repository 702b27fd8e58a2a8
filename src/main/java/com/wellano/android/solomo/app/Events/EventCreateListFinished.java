/*
 * Reports a new list: its name, new id, object type and a success flag.
 */
package com.wellano.android.solomo.app.Events;

public class EventCreateListFinished {
    public String                   mName;
    public String                   mNewListId;
    public String                   mObjectType;
    public boolean                  mFlagOK;
}
