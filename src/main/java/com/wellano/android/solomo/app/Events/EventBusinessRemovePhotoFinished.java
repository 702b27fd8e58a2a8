/*
 * Signals the end of a photo removal through one public success flag that reads false unless
 * explicitly set.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:  BusinessRemovePhotoFinished
//------------------------------------------------------------------------------------------------------------------
public class EventBusinessRemovePhotoFinished {
    public boolean              mFlagOK;
}
