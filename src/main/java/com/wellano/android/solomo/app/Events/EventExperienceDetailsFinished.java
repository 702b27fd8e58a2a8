/*
 * Pairs a ModelExperience with a success flag, both public and mutable.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelExperience;

public class EventExperienceDetailsFinished {
    public ModelExperience mExperience;

    public boolean mFlagOk;
}
