/*
 * Reports a booking outcome: the resulting ModelReservation, a message, a user token and a success
 * flag, all public fields with no methods.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelReservation;

//------------------------------------------------------------------------------------------------------------------
// event:   BookingFinished
//------------------------------------------------------------------------------------------------------------------
public class EventBookingFinished {
    public ModelReservation                 mReservation;
    public String                           mMessage,
                                            userToken;
    /**
     * Defaults to false until the sender sets it.
     */
    public boolean                          mFlagOK;
}
