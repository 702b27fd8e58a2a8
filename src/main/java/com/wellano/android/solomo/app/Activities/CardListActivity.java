package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public class CardListActivity extends SingleFragmentActivity {
    public static final String EXTRA_SELECTING = "selecting";
    public static final String EXTRA_CARD = "CardListActivity.card";

    WeakReference<CardListFragment> mWeakReference;

    @Override
    protected Fragment createFragment() {
        // The reference is filled right before get(), so the fragment is returned before it can be
        // collected.
        mWeakReference = new WeakReference<>(new CardListFragment());
        return mWeakReference.get();
    }
}
