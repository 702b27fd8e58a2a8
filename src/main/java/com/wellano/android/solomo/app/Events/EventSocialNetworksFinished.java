/*
 * Holds only a success boolean.
 */
package com.wellano.android.solomo.app.Events;

public class EventSocialNetworksFinished {
    public boolean mFlagOK;
}
