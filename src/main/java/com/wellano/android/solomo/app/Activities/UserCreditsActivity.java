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
        // The new fragment is read back right away, before anything else could clear the weak
        // reference, so the value returned is the fragment just created.
        mWeakReference = new WeakReference<>(new UserCreditsFragment());
        return mWeakReference.get();
    }
}
