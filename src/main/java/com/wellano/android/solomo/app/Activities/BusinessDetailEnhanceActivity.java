/*
 * Hosts a BusinessDetailEnhanceFragment for the business whose id arrives as an intent extra,
 * falling back to the id BusinessDetailActivity last saved in preferences.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

public class BusinessDetailEnhanceActivity extends SingleFragmentActivity {
    private String mBusinessId;
    @Override
    protected Fragment createFragment() {
        Bundle args = new Bundle();
        // The fragment gets the id under "business_id", a different key from the one the intent
        // uses.
        args.putSerializable("business_id", mBusinessId);
        BusinessDetailEnhanceFragment fragment = new BusinessDetailEnhanceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mBusinessId = getIntent().getStringExtra("com.wellano.android.solomo.BUSINESS_ID");
        if (mBusinessId == null) {
            mBusinessId = PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .getString(BusinessDetailActivity.KEY_PREFERENCE_BUSINESS_DETAIL_ID,
                            null);
        }
        super.onCreate(savedInstanceState);
    }
}
