/*
 * Holds a success flag plus the follow-state boolean noted beside it.
 */
package com.wellano.android.solomo.app.Events;

public class EventFollowListFinished {
    public boolean mFollowing; // false if unfollow
    public boolean mFlagOK;
}
