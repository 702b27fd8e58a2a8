/*
 * Holds deal lists as one string plus a success flag.
 */
package com.wellano.android.solomo.app.Events;

public class EventDealRemoveFinished {
    public String                   mDealLists;
    public boolean                  mFlagOK;
}
