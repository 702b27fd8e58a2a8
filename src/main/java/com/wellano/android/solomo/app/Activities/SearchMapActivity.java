package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

/**
 * "Hosting" Activity class for the map search fragment.
 */
public class SearchMapActivity extends SingleFragmentActivity {
    /**
     * SingleFragmentActivity calls this for the one fragment it hosts.
     */
    @Override
    protected Fragment createFragment() {
        return new SearchMapFragment();
    }
}
