package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Hosts a single UserCreditsFragment.
 */
public class UserCreditsActivity extends SingleFragmentActivity {

    WeakReference<UserCreditsFragment> mWeakReference;

    @Override
    protected Fragment createFragment() {
        // The new fragment is held by a local reference until it is returned, so the value
        // returned is the fragment just created.
        UserCreditsFragment fragment = new UserCreditsFragment();
        mWeakReference = new WeakReference<>(fragment);
        return fragment;
    }
}
