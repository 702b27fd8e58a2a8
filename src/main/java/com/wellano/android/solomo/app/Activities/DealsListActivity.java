/*
 * Hosts DealsListFragment in the single-fragment activity, setting the business deals title before
 * super.onCreate builds the screen.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.wellano.android.solomo.app.R;

public class DealsListActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new DealsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(getString(R.string.businessDeals));
        super.onCreate(savedInstanceState);
    }

}
