/*
 * Hosts a ReverseTranslateFragment, gives it the text passed under INPUT_KEY, and shows the
 * window's indeterminate progress indicator from the translation start event until the finish
 * event.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.wellano.android.solomo.app.Events.EventTranslateStarted;
import com.wellano.android.solomo.app.Events.EventTranslationFinished;

import java.lang.ref.WeakReference;

public class ReverseTranslateActivity extends SingleFragmentActivity {

    public final static String INPUT_KEY = "input_key";
    private WeakReference<ReverseTranslateFragment> mWeakReference;

    /**
     * Shows the progress indicator while a translation request started by the fragment is running.
     */
    public void onEventMainThread (EventTranslateStarted eventTranslateStarted) {
        setProgressBarIndeterminateVisibility(true);
    }

    public void onEventMainThread (EventTranslationFinished eventTranslationFinished) {
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected Fragment createFragment () {
        ReverseTranslateFragment fragment = new ReverseTranslateFragment();
        mWeakReference = new WeakReference<>(fragment);
        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String input = getIntent().getStringExtra(INPUT_KEY);

        // The text reaches the fragment only if createFragment has run and the fragment can still
        // be reached; a missing extra passes null, which setText leaves off the view.
        if (mWeakReference != null && mWeakReference.get() != null) mWeakReference.get().setText(input);

    }
}
