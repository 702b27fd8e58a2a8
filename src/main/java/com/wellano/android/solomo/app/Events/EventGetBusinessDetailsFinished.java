/*
 * Holds a business id with a success flag, both public.
 */
package com.wellano.android.solomo.app.Events;

public class EventGetBusinessDetailsFinished {
    public String mBusinessId;
    public boolean mFlagOK;
}
