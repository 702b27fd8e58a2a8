/*
 * Hosts NewSubmitOxxoFragment, which collects contact details and returns them to the caller as a
 * result with an "oxxo" flag.
 */
package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public class NewSubmitOxxoActivity extends SingleFragmentActivity {

    WeakReference<NewSubmitOxxoFragment> mWeakReference;

    @Override
    protected Fragment createFragment() {
        NewSubmitOxxoFragment fragment = new NewSubmitOxxoFragment();
        mWeakReference = new WeakReference<>(fragment);
        return fragment;
    }
}
