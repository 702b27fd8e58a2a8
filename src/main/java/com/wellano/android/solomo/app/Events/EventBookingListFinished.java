/*
 * Carries a booking list result as a raw JSONArray, with a success flag and an int count.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONArray;

//------------------------------------------------------------------------------------------------------------------
// event:   BookingListFinished
//------------------------------------------------------------------------------------------------------------------
public class EventBookingListFinished {
    public JSONArray                    mReservations;
    public boolean                      mFlagOK;
    /**
     * A separate int, not derived from mReservations, so it need not equal the array's length.
     */
    public int                          entries;
}
