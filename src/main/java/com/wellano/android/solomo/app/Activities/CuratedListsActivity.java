/*
 * Hosts a CuratedListsFragment through SingleFragmentActivity by returning a new one from
 * createFragment, and sets the screen title from routes_title before the base onCreate runs.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.wellano.android.solomo.app.R;

/**
 * Activity to host the CuratedListsFragment.
 */
public class CuratedListsActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new CuratedListsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(getString(R.string.routes_title));
        super.onCreate(savedInstanceState);
    }
}
