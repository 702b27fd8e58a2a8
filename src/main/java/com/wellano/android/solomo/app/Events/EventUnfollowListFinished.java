/*
 * Holds a single public success flag and has no behaviour.
 */
package com.wellano.android.solomo.app.Events;

public class EventUnfollowListFinished {
    public boolean mFlagOK;
}
