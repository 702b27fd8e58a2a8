package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Hosts NewSubmitOxxoFragment.
 */
public class NewSubmitOxxoActivity extends SingleFragmentActivity {

    WeakReference<NewSubmitOxxoFragment> mWeakReference;

    @Override
    protected Fragment createFragment() {
        mWeakReference = new WeakReference<>(new NewSubmitOxxoFragment());
        return mWeakReference.get();
    }
}
