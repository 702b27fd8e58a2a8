/*
 * Signals the end of setting a featured photo with a single public success flag, false by default.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:  BusinessSetFeaturedPhotoFinished
//------------------------------------------------------------------------------------------------------------------
public class EventBusinessSetFeaturedPhotoFinished {
    public boolean                  mFlagOK;
}
