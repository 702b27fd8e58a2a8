package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Lets the user pick a translation language. The "source_language" extra tells which side of the
 * stored pair the choice replaces: true the source, false the target.
 */
public class TranslateLanguageListActivity extends SingleFragmentActivity {

    public final static String EXTRA_SOURCE_LANGUAGE = "source_language";

    @Override
    protected Fragment createFragment() {
        Bundle args = new Bundle();
        // A missing extra defaults to true, the source side, the same default the fragment uses.
        args.putBoolean(EXTRA_SOURCE_LANGUAGE, getIntent().getBooleanExtra(EXTRA_SOURCE_LANGUAGE, true));
        TranslateLanguageListFragment fragment = new TranslateLanguageListFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
