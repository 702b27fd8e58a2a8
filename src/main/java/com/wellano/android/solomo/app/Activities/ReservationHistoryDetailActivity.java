/*
 * Opens the detail of one past reservation: onCreate reads a ModelReservationHistory parcelable
 * from EXTRA_RESERVATION and passes it to the fragment built by createFragment.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.wellano.android.solomo.app.Models.ModelReservationHistory;

import java.lang.ref.WeakReference;

public class ReservationHistoryDetailActivity extends SingleFragmentActivity {

    WeakReference<ReservationHistoryDetailFragment> mWeakReference;
    private ModelReservationHistory mReservation;
    public final static String EXTRA_RESERVATION = "ReservationHistoryDetailActivity.reservation";

    @Override
    protected Fragment createFragment() {
        ReservationHistoryDetailFragment fragment = new ReservationHistoryDetailFragment();
        mWeakReference = new WeakReference<>(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mReservation = getIntent().getParcelableExtra(EXTRA_RESERVATION);

        // A null reference means createFragment has not run, so the screen finishes; a missing
        // extra or a collected fragment only skips setReservation and leaves the screen open.
        if (mWeakReference != null) {
            if (mWeakReference.get() != null && mReservation != null) {
                mWeakReference.get().setReservation(mReservation);
            }
        } else {
            finish();
        }
    }


}
