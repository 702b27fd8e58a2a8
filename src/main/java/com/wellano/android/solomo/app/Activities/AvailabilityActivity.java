/*
 * Hosts an AvailabilityFragment. When the launching intent carries both an experience and a guest
 * count, it logs a content view to Answers and passes the experience and count to that fragment.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.wellano.android.solomo.app.Models.ModelExperience;

import java.lang.ref.WeakReference;

public class AvailabilityActivity extends SingleFragmentActivity{

    public static final String EXTRA_EXPERIENCE = "AvailabilityActivity.experience";
    public static final String EXTRA_GUESTS = "AvailabilityActivity.guests";

    /**
     * Set only by createFragment; it is weak so this activity does not keep the fragment alive.
     */
    WeakReference<AvailabilityFragment> mWeakReference;

    @Override
    protected Fragment createFragment(){

        AvailabilityFragment fragment = new AvailabilityFragment();
        mWeakReference = new WeakReference<>(fragment);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();

        super.onCreate(savedInstanceState);

        // Both extras are required. guests defaults to 0, and the fragment is told nothing if
        // createFragment has not run or the fragment has been collected.
        if(intent.hasExtra(EXTRA_GUESTS)&& intent.hasExtra(EXTRA_EXPERIENCE)){
            ModelExperience mExperience = intent.getExtras().getParcelable(EXTRA_EXPERIENCE);
            int guests = intent.getIntExtra(EXTRA_GUESTS, 0);
            if (mExperience!=null) {
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName(mExperience.getName())
                        .putContentType("Disponibilidad")
                        .putContentId(String.valueOf(mExperience.getId())));
            }
            if(mWeakReference!=null
                    &&mWeakReference.get()!=null){
                mWeakReference.get().setExperience(mExperience, guests);
            }
        }
    }
}
