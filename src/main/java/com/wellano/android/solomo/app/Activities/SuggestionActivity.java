package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Lets the user suggest a correction to a business's information. The business details screen
 * starts it with BusinessDetailEnhanceFragment.EXTRA_BUSINESS_ID and EXTRA_BUSINESS_NAME, which go
 * on to SuggestionFragment as arguments.
 */
public class SuggestionActivity extends SingleFragmentActivity {

    /**
     * Filled from the intent in onCreate before super.onCreate. Null when the extra is missing;
     * the fragment shows a null name as empty.
     */
    private String mBizId;
    private String mBizName;

    @Override
    protected Fragment createFragment() {
        Bundle args = new Bundle();
        args.putString(BusinessDetailEnhanceFragment.EXTRA_BUSINESS_ID, mBizId);
        args.putString(BusinessDetailEnhanceFragment.EXTRA_BUSINESS_NAME, mBizName);
        SuggestionFragment fragment = new SuggestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which calls createFragment.
        mBizId = getIntent().getStringExtra(BusinessDetailEnhanceFragment.EXTRA_BUSINESS_ID);
        mBizName = getIntent().getStringExtra(BusinessDetailEnhanceFragment.EXTRA_BUSINESS_NAME);
        super.onCreate(savedInstanceState);
    }
}
