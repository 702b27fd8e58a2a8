package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

/**
 * Hosts PrimaryFragment: toolbar, content frame and bottom bar (explore, concierge, profile).
 * Screens go Up to it with CLEAR_TOP; the chat notification opens it with the int extra
 * "start_fragment" (the menu position to start on, 0 for none).
 */
public class PrimaryActivity extends SingleFragmentActivity {
    public static final String EXTRA_START_FRAGMENT = "start_fragment";

    @Override
    protected Fragment createFragment() {
        PrimaryFragment fragment = new PrimaryFragment();
        // A missing extra gives 0, meaning no start fragment. The position is handed over before
        // the fragment is attached.
        fragment.onStartFragment(getIntent().getIntExtra(EXTRA_START_FRAGMENT, 0));
        return fragment;
    }
}
