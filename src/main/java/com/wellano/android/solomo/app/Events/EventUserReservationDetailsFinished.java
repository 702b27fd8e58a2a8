/*
 * Public-field holder pairing a success flag with one ModelReservationHistory.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelReservationHistory;

public class EventUserReservationDetailsFinished {
    public boolean mFlagOK;
    public ModelReservationHistory mReservation;
}
