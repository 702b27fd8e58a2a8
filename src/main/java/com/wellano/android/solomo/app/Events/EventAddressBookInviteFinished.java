/*
 * Carries a target name and an OK flag, defaulting to null and false.
 */
package com.wellano.android.solomo.app.Events;

public class EventAddressBookInviteFinished {
    public String                               mTargetName;
    public boolean                              mFlagOK;
}
