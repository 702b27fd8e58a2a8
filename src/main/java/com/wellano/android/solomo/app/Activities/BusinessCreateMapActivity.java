package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

/**
 * "Hosting" Activity class for the business creation map fragment.
 */
public class BusinessCreateMapActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        // A new fragment instance each time the hosting activity asks for one.
        return new BusinessCreateMapFragment();
    }
}
