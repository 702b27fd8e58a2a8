/*
 * Holds a success flag, an int total, and separate ModelExperience and ModelExperienceCategory
 * lists; total is its own field and is not read from either list's size.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.Models.ModelExperienceCategory;

import java.util.ArrayList;

public class EventExperienceListFinished {
    public int total;

    public boolean mFlagOk;

    public ArrayList<ModelExperience> mExperiences;

    public ArrayList<ModelExperienceCategory> mCategories;
}
