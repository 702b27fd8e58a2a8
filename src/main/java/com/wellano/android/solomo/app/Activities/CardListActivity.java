package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public class CardListActivity extends SingleFragmentActivity {
    public static final String EXTRA_SELECTING = "selecting";
    public static final String EXTRA_CARD = "CardListActivity.card";

    WeakReference<CardListFragment> mWeakReference;

    @Override
    protected Fragment createFragment() {
        // The new fragment is held by a local reference until it is returned, so it cannot be
        // collected before then.
        CardListFragment fragment = new CardListFragment();
        mWeakReference = new WeakReference<>(fragment);
        return fragment;
    }
}
