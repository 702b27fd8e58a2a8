/*
 * Hosts a CompleteSignInFragment, created through SingleFragmentActivity's createFragment hook.
 */
package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Activity hosting the CompleteSignIn fragment.
 */
public class CompleteSignInActivity extends SingleFragmentActivity {
    /**
     * Weak, so holding it here does not keep the fragment alive.
     */
    WeakReference<CompleteSignInFragment> mWeakReference;

    @Override
    protected Fragment createFragment() {
        CompleteSignInFragment fragment = new CompleteSignInFragment();
        mWeakReference = new WeakReference<CompleteSignInFragment>(fragment);
        return fragment;
    }
}
