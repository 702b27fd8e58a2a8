package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public class DealSavedListActivity extends SingleFragmentActivity {
    public static final String LIST_MODE_KEY = "list_mode_key";
    public static final String JSONIZED_DEALS = "deals_key";
    public static final String MODE_REDEEMED_DEALS = "redeemed";
    public static final String MODE_SAVED_DEALS = "saved";
    private WeakReference<DealSavedListFragment> mFragment;

    @Override
    protected Fragment createFragment() {
        // Only a weak reference is kept. The fragment manager holds the strong one once the
        // fragment has been added.
        DealSavedListFragment fragment = new DealSavedListFragment();
        mFragment = new WeakReference<DealSavedListFragment>(fragment);  // fragment hosted by this activity
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must come first, so that createFragment has run and mFragment is set
        // before setup.
        super.onCreate(savedInstanceState);// call the base class, which will call the factory

        // get info passed in saved list or saved redeem
        Intent intent = getIntent();
        String mode = intent.getStringExtra(LIST_MODE_KEY);
        // mode will be MODE_SAVED_DEALS or MODE_REDEEMED_DEALS
        boolean modeBool = mode.equals(MODE_SAVED_DEALS)? true : false;
        String json = intent.getStringExtra(JSONIZED_DEALS);

        // check for null
        if (mFragment != null && mFragment.get() != null) {
            mFragment.get().setup(modeBool,json);
        }
    }



}
