/*
 * Hosts NewSubmitCardFragment, which collects card details and returns them to the caller; the
 * weak reference points at the created fragment.
 */
package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public class NewSubmitCardActivity extends SingleFragmentActivity {

    WeakReference<NewSubmitCardFragment> mWeakReference;

    @Override
    protected Fragment createFragment() {
        NewSubmitCardFragment fragment = new NewSubmitCardFragment();
        mWeakReference = new WeakReference<>(fragment);
        return fragment;
    }
}
