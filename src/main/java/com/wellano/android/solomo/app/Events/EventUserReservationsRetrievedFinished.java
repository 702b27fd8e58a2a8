/*
 * Public-field holder for a success flag, a list of ModelReservationHistory entries and an int
 * total.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelReservationHistory;

import java.util.ArrayList;

public class EventUserReservationsRetrievedFinished {
    public boolean mFlagOK;
    public ArrayList<ModelReservationHistory> mReservations;
    public int total;
}
