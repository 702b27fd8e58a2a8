/*
 * Holds a feedback string and a success flag, both public.
 */
package com.wellano.android.solomo.app.Events;

public class EventDealSaveFinished {
    public String                       mFeedback;
    public boolean                      mFlagOK;
}
