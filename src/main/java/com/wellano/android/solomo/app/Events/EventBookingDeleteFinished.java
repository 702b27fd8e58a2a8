/*
 * Signals the end of a booking delete with nothing but a public success flag, which is false
 * unless set.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:   BookingDeleteFinished
//------------------------------------------------------------------------------------------------------------------
public class EventBookingDeleteFinished {
    public boolean                          mFlagOK;
}
