/*
 * Reports a booking payment result: a message, a password, an oxxoReference string and a success
 * flag, all public.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:   BookingPaymentFinished
//------------------------------------------------------------------------------------------------------------------
public class EventBookingPaymentFinished {
    /**
     * All three strings start null, so a receiver gets only what the sender filled in.
     */
    public String                           mMessage,
                                            mPassword,
                                            oxxoReference;
    public boolean                          mFlagOK;
}
