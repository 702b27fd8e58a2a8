/*
 * Hosts an ExperienceReviewListFragment and gives it the experience id from the EXTRA_EXPERIENCE
 * extra; the fragment then sends that id with its review requests.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public class ExperienceReviewListActivity extends SingleFragmentActivity {

    public static final String EXTRA_EXPERIENCE = "experienceId";

    /**
     * Held weakly so the activity does not keep the fragment alive; it stays null until
     * createFragment runs.
     */
    WeakReference<ExperienceReviewListFragment> mWeakReference;

    @Override
    protected Fragment createFragment() {
        ExperienceReviewListFragment fragment = new ExperienceReviewListFragment();
        mWeakReference = new WeakReference<>(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        super.onCreate(savedInstanceState);

        if (intent.hasExtra(EXTRA_EXPERIENCE)) {
            String experienceId = intent.getExtras().getString(EXTRA_EXPERIENCE);

            // The hand-off is skipped if no fragment was created here or if it has already been
            // collected.
            if (mWeakReference != null && mWeakReference.get() != null) {
                mWeakReference.get().setExperience(experienceId);
            }
        }
    }
}
