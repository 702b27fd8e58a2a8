/*
 * Holds a success flag, a ModelExperience list and an int total that is set apart from the list's
 * size.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelExperience;

import java.util.ArrayList;

public class EventExperienceSearchFinished {
    public int total;

    public boolean mFlagOk;

    public ArrayList<ModelExperience> mExperiences;
}
