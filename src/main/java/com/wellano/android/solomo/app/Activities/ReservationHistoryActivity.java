/*
 * Shows a ReservationHistoryFragment and keeps a weak reference to it, set only in createFragment.
 */
package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public class ReservationHistoryActivity extends SingleFragmentActivity {

    WeakReference<ReservationHistoryFragment> mWeakReference;

    @Override
    protected Fragment createFragment() {
        ReservationHistoryFragment fragment = new ReservationHistoryFragment();
        mWeakReference = new WeakReference<>(fragment);
        return fragment;
    }
}
